/*
 * Converts between the application Message model and the Solace JCSMP BytesXMLMessage, and keeps
 * two shared in-memory tables of messages keyed by id. Outbound, createBytesXMLMessageByRmbMessage
 * writes the content as the UTF-8 body, the AppHeader as a JSON attachment and the SysHeader as a
 * property map built by getSolaceHeader. Inbound, createRMBMessageBySolMessage reverses each step
 * through getSysHeaderFromSDTMap, getAppHeaderFromJsonString, generateDestinationFromTopic and
 * getContentFromBytesXMLMessage, so property keys must match on both sides. The two buffers are
 * static maps shared by every thread, filled and emptied by caller-supplied ids, while the
 * remaining helpers stamp type codes, ids and timestamps into a SysHeader or format them for logs.
 */
package cn.renberia.rmb.message;

import cn.renberia.rmb.api.ReplyTo;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.common.BufferedMessage;
import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.DateUtil;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.destination.SimpleDestination;
import cn.renberia.rmb.exception.RMBValidationException;

import com.alibaba.fastjson.JSON;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Create Message for JCSMP
 *
 */
 
public class MessageUtil {
	
	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(MessageUtil.class);
	
	/**
	 * Each buffer maps a caller's id to the message plus the time it was added in milliseconds; an
	 * entry stays until the matching remove call, and the getters below hand out these live maps
	 * rather than copies.
	 */
	private static ConcurrentHashMap<String, BufferedMessage> syncMessageBuffer = new ConcurrentHashMap<String, BufferedMessage>();
	private static ConcurrentHashMap<String, BufferedMessage> asyncMessageBuffer = new ConcurrentHashMap<String, BufferedMessage>();

	/**
	 * @param id
	 * @param msg
	 */
	public static void addSyncMessageBuffer(String id, Message msg) {
        // Putting an id already present replaces its entry and resets its timestamp; a null id
        // throws NullPointerException, since ConcurrentHashMap rejects null keys.
        syncMessageBuffer.put(id, new BufferedMessage(msg, System.currentTimeMillis(), id));
    }

    /**
	 * @param id
	 */
	public static void removeBufferedSyncMessage(String id) {
        // An absent id leaves the map unchanged; a null id throws NullPointerException from get.
        if (syncMessageBuffer.get(id) != null) {
        	syncMessageBuffer.remove(id);
        }
    }

    /**
     * @param id
     * @param msg
     */
    public static void addAsyncMessageBuffer(String id, Message msg) {
    	asyncMessageBuffer.put(id, new BufferedMessage(msg, System.currentTimeMillis(), id));
     }
    
	/**
     * @param id
     */
    public static void removeBufferedAsyncMessage(String id) {
        if (asyncMessageBuffer.get(id) != null) {
        	asyncMessageBuffer.remove(id);
        }
    }

    /**
     * @return syncMessageBufferSize
     */
    public static int getSyncMessageBufferSize() {
    	return syncMessageBuffer.size();
    }
    
	/**
	 * @return syncMessageBuffer
	 */
	public static ConcurrentHashMap<String, BufferedMessage> getSyncMessageBuffer(){
		return syncMessageBuffer;
	}
    
	/**
     * @return asyncMessageBufferSize
     */
    public static int getAsyncMessageBufferSize() {
    	return asyncMessageBuffer.size();
    }
    
	/**
	 * @return asyncMessageBuffer
	 */
	public static ConcurrentHashMap<String, BufferedMessage> getAsyncMessageBuffer(){
		return asyncMessageBuffer;
	}
	
	public static int getMessageBufferSize() {
    	// The two sizes are read one after another, so while other threads add or remove entries
    	// the sum may match neither moment.
    	return (getSyncMessageBufferSize() + getAsyncMessageBufferSize());
    }
	
	/**
	 * Create a Message Object for JCSMP API from RMB Message Object
	 * @param rmbMessage
	 * @return
	 * @throws RMBValidationException 
	 */
	public static BytesXMLMessage createBytesXMLMessageByRmbMessage(Message rmbMessage) throws RMBValidationException {

		final BytesXMLMessage bytesXMLMessage =
				JCSMPFactory.onlyInstance().createMessage(BytesXMLMessage.class);
		// The body must be written before getSolaceHeader runs, because the contentLength property
		// is taken from the message's content length at that point; null content writes no body.
		final String content = rmbMessage.getContent();
		SDTMap sdtMap;
		try {
			if (content != null)
				bytesXMLMessage.writeBytes(content.getBytes("UTF-8"));
			final AppHeader appHeader = rmbMessage.getAppHeader();
			sdtMap = getSolaceHeader(rmbMessage, bytesXMLMessage.getContentLength());
			// The concrete header class name travels with its JSON so the receiver can rebuild the
			// same subclass; the create time is written only alongside an app header, falling back
			// to the current time when the message has none set.
			if(appHeader != null) {
				bytesXMLMessage.writeAttachment(RMBUtil.getJsonStringFromBean(appHeader).getBytes("UTF-8"));
				sdtMap.putString(Constants.KEY_APPHEADER_CLASS_NAME, appHeader.getClass().getName());
				if(rmbMessage.getCreateTime() != null) {
					sdtMap.putLong(Constants.KEY_MESSAGE_CREATE_TIME, rmbMessage.getCreateTime().getTime());
				}else {
					sdtMap.putLong(Constants.KEY_MESSAGE_CREATE_TIME, System.currentTimeMillis());
				}
			}
			bytesXMLMessage.setProperties(sdtMap);
			// Any mode other than exactly "direct", null included, makes the message persistent;
			// "direct" leaves the delivery mode as created.
			if(!"direct".equals(Global.onlyInstance().getMessageDeliveryMode())) {
				bytesXMLMessage.setDeliveryMode(DeliveryMode.PERSISTENT);
			}
			// A positive TTL is capped at the global TTL and anything else uses the global value:
			// with a global 3000, a message TTL of 5000 becomes 3000, 1000 stays 1000 and 0
			// becomes 3000.
			if(rmbMessage.getTimeToLive() > 0l) {
				bytesXMLMessage.setTimeToLive(rmbMessage.getTimeToLive() > Global.onlyInstance().getMessageTTL() ? Global.onlyInstance().getMessageTTL() : rmbMessage.getTimeToLive());
			}else {
				bytesXMLMessage.setTimeToLive(Global.onlyInstance().getMessageTTL());
			}
			bytesXMLMessage.setCorrelationId(rmbMessage.getCorrelationId());
			bytesXMLMessage.setDMQEligible(true);
		} catch (SDTException e) {
			// Encoding and map failures are logged and turn into a null return, so callers must
			// check for null; an RMBValidationException from getSolaceHeader is not caught and
			// propagates.
			LOGGER.error("get SDTException in createBytesXMLMessageByRmbMessage", e);
			return null;
		} catch (UnsupportedEncodingException e1) {
			LOGGER.error("get UnsupportedEncodingException in createBytesXMLMessageByRmbMessage", e1);
			return null;
		}  

		return bytesXMLMessage;
	}

	public static Message createRMBMessageBySolMessage(BytesXMLMessage bytesXMLMessage){
		Message retMessge = null;
		if(bytesXMLMessage == null) {
			return retMessge;
		}

		retMessge = new Message();
		 SDTMap sdtMap = bytesXMLMessage.getProperties();
		 
		  // Any exception during conversion, for instance an unknown or non-AppHeader class name
		  // or a topic that splits into too few parts, is logged and yields null, so a half-filled
		  // Message is never returned.
		  try {
			  SysHeader sysHeader = getSysHeaderFromSDTMap(bytesXMLMessage);
			  retMessge.setCorrelationId(bytesXMLMessage.getCorrelationId());
			  String rxAttachment = null;
			  if(bytesXMLMessage.hasAttachment()){	
				  // The whole attachment is copied into a buffer of its exact length and decoded
				  // as UTF-8 JSON.
				  byte[] attachment = new byte[bytesXMLMessage.getAttachmentContentLength()];
				  bytesXMLMessage.readAttachmentBytes(attachment);
				  rxAttachment = new String(attachment,"UTF-8");
			  }
			  if(rxAttachment != null) {
				  String appHeaderClassName = sdtMap.getString(Constants.KEY_APPHEADER_CLASS_NAME);
				  AppHeader appHeader = getAppHeaderFromJsonString(rxAttachment, appHeaderClassName);
			 	  retMessge.setAppHeader(appHeader);
			  }
			  retMessge.setDestination(generateDestinationFromTopic(bytesXMLMessage.getDestination().getName()));
			  retMessge.setContent(getContentFromBytesXMLMessage(bytesXMLMessage));
			  retMessge.setSysHeader(sysHeader);
			  
			  // A reply-to destination is what marks the message as synchronous; its name is
			  // copied into a ReplyTo.
			  if(bytesXMLMessage.getReplyTo() != null) {
				  retMessge.setSyn(true);
				  retMessge.setReplyTo(new ReplyTo(bytesXMLMessage.getReplyTo().getName())); 
			  }
			  
		  	  //If sdtMap contains property messageDate, set the value in retMessage CreateTime
			  if(sdtMap != null && sdtMap.getLong(Constants.KEY_MESSAGE_CREATE_TIME) != null) {
				  // The sender writes this property only alongside an app header, so messages sent
				  // without one get no create time from the properties.
				  retMessge.setCreateTime(new Date(sdtMap.getLong(Constants.KEY_MESSAGE_CREATE_TIME)));
			  }
		  } catch (Exception e) {
			  LOGGER.error("get error in createRMBMessageBySolMessage", e);
			  return null;
		  }

		  return retMessge;
	  }
	
	public static Message fetchRMBMessageBySolMessage(BytesXMLMessage bytesXMLMessage){
		// Precondition: the input converts and carries properties, since otherwise the message or
		// its SysHeader is null and the next lines throw NullPointerException.
		Message message = MessageUtil.createRMBMessageBySolMessage(bytesXMLMessage);
		
		SysHeader sysHeader = message.getSysHeader();
		// Receive mode 2 and the current time replace the values read from the properties, where a
		// missing receive mode would have defaulted to 1.
		sysHeader.setReceiveMode(2);
		sysHeader.setReceiveTimestamp(new Date());
		message.setSysHeader(sysHeader);
		
		return message;
	}
	
	public static void setRequestedMessageType(Message message) {
		// Type codes written by these setters are 1 for request, 2 for response and 3 for event;
		// they travel in the messageType property, which reads back as 0 when absent.
		SysHeader sysHeader = message.getSysHeader();
		sysHeader.setMessageType(1);
		message.setSysHeader(sysHeader);
	}
	
	public static void setEventMessageType(Message message) {
		SysHeader sysHeader = message.getSysHeader();
		sysHeader.setMessageType(3);
		message.setSysHeader(sysHeader);
	}
	
	public static void setResponsedMessageType(Message message) {
		SysHeader sysHeader = message.getSysHeader();
		sysHeader.setMessageType(2);
		message.setSysHeader(sysHeader);
	}
	
	public static void resentMessage(Message message, String uniqueId) {
		SysHeader sysHeader = message.getSysHeader();
		// The new id is set on the header object the message returns, and the message is flagged
		// as resent.
		sysHeader.setUniqueId(uniqueId);
		message.setResent(true);
	}

	/**
	 * Every key written here is read back under the same name by getSysHeaderFromSDTMap, so
	 * renaming one side breaks the round trip. tranTimestamp must be set, as its getTime is called
	 * unguarded, while send, receive and reply times are written only when present; apiType is
	 * always 1.
	 */
	private static SDTMap getSolaceHeader(Message message, int contentLength ) throws RMBValidationException {
		final SDTMap map = JCSMPFactory.onlyInstance().createMap();
		final SysHeader header = message.getSysHeader();
		try {
			map.putString("bizSeqNo", header.getBizSeqNo());
			map.putString("consumerSeqNo", header.getConsumerSeqNo());
			map.putString("consumerSvrId", header.getConsumerSvrId());
			map.putString("orgSysId", header.getOrgSysId());
			map.putString("consumerId", header.getConsumerId());
			map.putLong("tranTimestamp", header.getTranTimestamp().getTime());
			map.putString(Constants.KEY_MESSAGE_UNIQUE_ID, header.getUniqueId());
			map.putString("consumerDCN", header.getConsumerDCN());
			map.putString("organizationId", header.getOrganizationId());
			// The receiving side takes content length from the message body itself, not from this
			// property.
			map.putInteger("contentLength", contentLength);
			map.putInteger("messageType", header.getMessageType());
			map.putInteger("receiveMode", header.getReceiveMode());
			map.putInteger("apiType", 1);
			if(header.getSendTimestamp() != null) {
				map.putLong("sendTimestamp", header.getSendTimestamp().getTime());
				
			}
			
			if(header.getReceiveTimestamp() != null) {
				map.putLong("receiveTimestamp", header.getReceiveTimestamp().getTime());
			}
			if(header.getReplyTimestamp() != null) {
				map.putLong("replyTimestamp", header.getReplyTimestamp().getTime());
			}
	        
		} catch (SDTException e) {
				// A map failure becomes a checked RMBValidationException, which the outbound
				// converter lets propagate.
				throw new RMBValidationException(e);
		}
		return map;
	}

	/**
	 * Null properties give a null header. Missing values fall back to message type 0, receive mode
	 * 1 and null timestamps, and apiType is set to 1 whatever was sent.
	 */
	private static SysHeader getSysHeaderFromSDTMap(BytesXMLMessage bytesXMLMessage) throws SDTException {
		SDTMap sdtMap = bytesXMLMessage.getProperties();
		if(sdtMap == null) {
			return null;
		}
		SysHeader sysHeader = new SysHeader();
		sysHeader.setBizSeqNo(sdtMap.getString("bizSeqNo"));
		sysHeader.setConsumerId(sdtMap.getString("consumerId"));
		sysHeader.setConsumerSeqNo(sdtMap.getString("consumerSeqNo"));
		sysHeader.setConsumerSvrId(sdtMap.getString("consumerSvrId"));
		sysHeader.setOrgSysId(sdtMap.getString("orgSysId"));
		sysHeader.setTranTimestamp(RMBUtil.getDateFromLong(sdtMap.getLong("tranTimestamp")));
		sysHeader.setUniqueId(sdtMap.getString(Constants.KEY_MESSAGE_UNIQUE_ID));
		sysHeader.setConsumerDCN(sdtMap.getString("consumerDCN"));
		sysHeader.setOrganizationId(sdtMap.getString("organizationId"));
		sysHeader.setContentLength(bytesXMLMessage.getContentLength());
		
		sysHeader.setMessageType(sdtMap.getInteger("messageType") == null ? 0 : sdtMap.getInteger("messageType"));
		sysHeader.setReceiveMode(sdtMap.getInteger("receiveMode") == null ? 1 : sdtMap.getInteger("receiveMode"));
		sysHeader.setSendTimestamp(sdtMap.getLong("sendTimestamp") == null ? null : new Date(sdtMap.getLong("sendTimestamp")));
		sysHeader.setReceiveTimestamp(sdtMap.getLong("receiveTimestamp") == null ? null : new Date(sdtMap.getLong("receiveTimestamp")));
		sysHeader.setReplyTimestamp(sdtMap.getLong("replyTimestamp") == null ? null : new Date(sdtMap.getLong("replyTimestamp")));
		sysHeader.setApiType(1);
		return sysHeader;
	}

	public static AppHeader getAppHeaderFromJsonString(String json, String className) throws ClassNotFoundException {
		// The class is loaded without running its static initializers, and anything that is not an
		// AppHeader subtype is rejected with ClassNotFoundException before fastjson parses the
		// JSON into it.
		final Class<?> headerClass = Class.forName(className, false, MessageUtil.class.getClassLoader());
		if (!AppHeader.class.isAssignableFrom(headerClass)) {
			throw new ClassNotFoundException(className);
		}
		return (AppHeader)JSON.parseObject(json, headerClass);
	}

	private static Destination generateDestinationFromTopic(String topicName) {
		
		// Topics starting with "#P2P" have no destination and give null.
		if(topicName.startsWith("#P2P")) {
			return null;
		}
		
		// Otherwise segments 0, 2 and 3 of the slash-split name are used and segment 1 is skipped:
		// "a/b/c/d" gives SimpleDestination("a", "c", "d"); fewer than four segments throws
		// ArrayIndexOutOfBoundsException.
		final String[] array = topicName.split("/");
		return new SimpleDestination(array[0], array[2], array[3]);
	}

	private static String getContentFromBytesXMLMessage(BytesXMLMessage msg){
		if(msg == null) {
			return null;
		}
		try {
			// The whole body is read into a buffer of its exact length and decoded as UTF-8; an
			// empty body gives an empty string.
			byte[] data = new byte[msg.getContentLength()];
			msg.readContentBytes(data);
			return new String(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("get UnsupportedEncodingException", e);
			return null;
		}
	}

	public static Message createDummyMessage(){
		// The ids are fresh random 32-digit numeric strings on every call, and the content is
		// always "forceInit".
		final SysHeader msgHeader = Util.createSysHeader(RandomStringUtils.randomNumeric(32), RandomStringUtils.randomNumeric(32), "0000");
		final Destination destination = Util.createSimpleDestination("00000000", "00", "000");
		final Message textMessage = 
				Util.createMessage(msgHeader, new AppHeader(), destination, RandomStringUtils.randomNumeric(32));
		
		textMessage.setContent("forceInit");
		return textMessage;
	}

	public static String getMessageUniqueId() {
		return JCSMPFactory.onlyInstance().createUniqueName("r");
	}

	public static int getStringSize(String str) {
		try {
			// Counts UTF-8 bytes, not characters: "abc" gives 3, "中" gives 3 and null gives 0.
			return (str == null ? 0 : str.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("error in getStringSize", e);
			return 0;
		}
	}
	
	/**
	 * Transmit message delivery times adding 1
	 * @param message
	 */
	public static void addMessageDeliveryTimes(Message message) {
		message.setDeliveryTimes(message.getDeliveryTimes() + 1);
	}
	
	public static void setMessageUniqueId(Message message, String uniqueId) {
		SysHeader header = message.getSysHeader();
		header.setUniqueId(uniqueId);
		message.setSysHeader(header);
	}

	public static void setMessageSendTimestamp(Message message) {
		SysHeader header = message.getSysHeader();
		header.setSendTimestamp(new Date());
		message.setSysHeader(header);
	}

	public static void setMessageReceiveTimestamp(Message message) {
		SysHeader header = message.getSysHeader();
		header.setReceiveTimestamp(new Date());
		message.setSysHeader(header);
	}

	public static void setMessageReplyTimestamp(Message message) {
		SysHeader header = message.getSysHeader();
		header.setReplyTimestamp(new Date());
		message.setSysHeader(header);
	}

	public static String getSolMessageTimestampStr(BytesXMLMessage message) {
		SDTMap sdtMap = message.getProperties();
		// An SDTException while reading the three stored longs is logged and gives null.
		try {
			return "sendTimestamp:" + DateUtil.getDateTimeStr(sdtMap.getLong("sendTimestamp"))
			+ ",receiveTimestamp:" + DateUtil.getDateTimeStr(sdtMap.getLong("receiveTimestamp"))
			+ ",replyTimestamp:" + DateUtil.getDateTimeStr(sdtMap.getLong("replyTimestamp"));
		} catch (SDTException e) {
			LOGGER.error("error in getSolMessageTimestampStr", e);
			return null;
		}
	}

	public static String getMessageTimestampStr(Message message) {
		SysHeader header = message.getSysHeader();
		// The reply time is included only when the message has a reply-to, that is only for
		// synchronous messages.
		if(message.getReplyTo() != null) {
			return "sendTimestamp:" + DateUtil.getDateTimeStr(header.getSendTimestamp())
			+ ",receiveTimestamp:" + DateUtil.getDateTimeStr(header.getReceiveTimestamp())
			+ ",replyTimestamp:" + DateUtil.getDateTimeStr(header.getReplyTimestamp());
		}else {
			return "sendTimestamp:" + DateUtil.getDateTimeStr(header.getSendTimestamp())
			+ ",receiveTimestamp:" + DateUtil.getDateTimeStr(header.getReceiveTimestamp());
		}
	}
	
}
