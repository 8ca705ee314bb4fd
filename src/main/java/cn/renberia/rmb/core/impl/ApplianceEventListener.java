/*
 * Receives control messages from the appliance on four topics and applies them to settings held in
 * Global or to the process lifecycle. The single instance is built at class load, and its
 * constructor computes a disconnect topic for this process. start() subscribes to all four topics
 * on the event receive session, and stop() or removeSubscription() takes them off again.
 * onReceive() routes each message by destination name: spool messages rebuild the high-quota queue
 * map, debug-log messages switch the log level, disconnect messages count toward a two-command
 * stop, and allow-publish messages need two confirming messages before the publish flag changes.
 * The paired-command state lives in static fields, so it carries over between messages until
 * reset.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.common.EncryptUtil;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.core.Session;
import cn.renberia.rmb.core.intf.IMessageListener;
import cn.renberia.rmb.exception.RMBIllegalAccessException;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessageListener;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to get appliance events.
 */
public class ApplianceEventListener implements XMLMessageListener, IMessageListener {
  private static final LoggerFactory.Logger LOGGER = LoggerFactory
	  .getLogger(ApplianceEventListener.class);

  private static final String VPN_AD_MSG_SPOOL_TOPIC = "VPN_AD_MSG_SPOOL_TOPIC";
  private static final String OPEN_DEBUG_LOG_TOPIC = "OPEN_DEBUG_LOG_TOPIC";
  private static final String ALLOW_PUBLISH_MESSAGE_TOPIC = "ALLOW_PUBLISH_MESSAGE_TOPIC";
  /**
   * Set by the constructor to host name, address with dots turned into underscores, system id and
   * pid, joined by slashes; for example host h, address a.b.c.d, system S and pid 42 give
   * h/a_b_c_d/S/42, so each process listens on a disconnect topic of its own.
   */
  private static String DISCONNECT_TOPIC = "";

  private Session eventReceiveSession = null;

  /**
   * Hash of the last non-empty spool attachment; an attachment with the same hash is dropped as a
   * duplicate, and 0 means nothing is remembered.
   */
  private static int lastContentHashCode = 0;

  /**
   * Time of the first disconnect command of the current pair; stays 0 until one arrives.
   */
  private static long lastReceiveDisconnectCommandTimestamp = 0L;
  /**
   * Disconnect commands counted in the current pair; reaching 2 within five minutes of the first
   * stops the process wait.
   */
  private static int receiveDisconnectCommandTimes = 0;

  //refrest SDK allowPublishMessage attribute.
  private static long lastReceiveAllowPubCommandTimestamp = 0L;
  /**
   * Validate code of the stored first allow-publish command, or null when none is pending; null is
   * what makes the next command count as a first one.
   */
  private static String lastReceiveAllowPubCommandValidateCode = null;
  private static String lastReceiveAllowPubCommandCmd = null;
  /**
   * Window in milliseconds (300000) that both the disconnect pair and the allow-publish pair must
   * fall within.
   */
  private static final long five_minutes = 5 * 60 * 1000L;

  /**
   * Built eagerly at class load, so the constructor's Global and RMBUtil lookups run at that
   * point.
   */
  private static ApplianceEventListener instance = new ApplianceEventListener();

  private ApplianceEventListener() {
    String hostName = Global.onlyInstance().getLocalHostHome();
    String hostAddr = Global.onlyInstance().getLocalHostAddress();
    String systemId = RMBUtil.getSystemId();
    int pid = RMBUtil.getCurrentProcessId();
    DISCONNECT_TOPIC = hostName + "/" + hostAddr.replace(".", "_") + "/"
	    + systemId + "/" + pid;
  }

  /**
   * Only create one object which can be invoked.
   * 
   * @return The only one appliance event listener.
   */
  public static ApplianceEventListener onlyInstance() {
    return instance;
  }

  /**
   * This method will start appliance listener and subscribe to the
   * appliance event topics.
   * 
   * @throws RMBIllegalAccessException
   * The exception when start appliance event listener is abnormal.
   */
  public void start() throws RMBIllegalAccessException {
    LOGGER.info("Appliance Event Listener Is Starting...");

    // Obtain the event receive session.
    this.eventReceiveSession = CacheSessionFactory.getEventReceiveSession();

    // Topic objects are rebuilt from the constant names here and again in stop(); the disconnect
    // topic uses the value computed in the constructor.
    Topic eventTopic = JCSMPFactory.onlyInstance().createTopic(
	  VPN_AD_MSG_SPOOL_TOPIC);
    Topic debugLogTopic = JCSMPFactory.onlyInstance().createTopic(
	  OPEN_DEBUG_LOG_TOPIC);
    Topic disconnectTopic = JCSMPFactory.onlyInstance().createTopic(
	  DISCONNECT_TOPIC);

    Topic allowPubTopic = JCSMPFactory.onlyInstance().createTopic(
  		  ALLOW_PUBLISH_MESSAGE_TOPIC);

    // Each subscription has its own try block, so a failure on one topic is only logged and the
    // remaining topics are still subscribed.
    try {
      this.eventReceiveSession.getJcsmpSession().addSubscription(eventTopic,
	    true);
    } catch (JCSMPException e) {
      LOGGER.error("error when add " + eventTopic, e);
    }
    try {
      this.eventReceiveSession.getJcsmpSession().addSubscription(
	    debugLogTopic, true);
    } catch (JCSMPException e) {
      LOGGER.error("error when add " + debugLogTopic, e);
    }
    try {
      this.eventReceiveSession.getJcsmpSession().addSubscription(
	    disconnectTopic, true);
    } catch (JCSMPException e) {
      LOGGER.error("error when add " + disconnectTopic, e);
    }
    
    try {
        this.eventReceiveSession.getJcsmpSession().addSubscription(
          allowPubTopic, true);
   } catch (JCSMPException e) {
        LOGGER.error("error when add " + allowPubTopic, e);
   }

    LOGGER.info("Appliance Event Listener Is Running...");
  }

  /**
   * Removes the four subscriptions but leaves the session open, since close() is what closes it;
   * does nothing if start() never obtained a session.
   */
  public void stop() {
    if (this.eventReceiveSession != null
	  && this.eventReceiveSession.getJcsmpSession() != null) {
      Topic eventTopic = JCSMPFactory.onlyInstance().createTopic(
	    VPN_AD_MSG_SPOOL_TOPIC);
      Topic debugLogTopic = JCSMPFactory.onlyInstance().createTopic(
	    OPEN_DEBUG_LOG_TOPIC);
      Topic disconnectTopic = JCSMPFactory.onlyInstance().createTopic(
	    DISCONNECT_TOPIC);
      Topic allowPubTopic = JCSMPFactory.onlyInstance().createTopic(
    		    ALLOW_PUBLISH_MESSAGE_TOPIC);
      
      try {
	this.eventReceiveSession.getJcsmpSession().removeSubscription(
	      eventTopic);
      } catch (JCSMPException e) {
	LOGGER.warn("warn when delete " + eventTopic, e);
      }
      try {
	this.eventReceiveSession.getJcsmpSession().removeSubscription(
	      debugLogTopic);
      } catch (JCSMPException e) {
	LOGGER.warn("warn when delete " + debugLogTopic, e);
      }
      try {
	this.eventReceiveSession.getJcsmpSession().removeSubscription(
	      disconnectTopic);
      } catch (JCSMPException e) {
	LOGGER.warn("warn when delete " + disconnectTopic, e);
      }
      try {
  		this.eventReceiveSession.getJcsmpSession().removeSubscription(
  	      allowPubTopic);
  	  } catch (JCSMPException e) {
  		LOGGER.warn("warn when delete " + allowPubTopic, e);
  	  }
    }
  }

  public void onReceive(BytesXMLMessage bytesXMLMessage) {
    if (bytesXMLMessage == null) {
	LOGGER.debug("Got a null message in ApplianceEventListener");
    	return;
    }
      
    // Matching is by exact topic name against the three constants and the per-process disconnect
    // topic; any other topic is logged and dropped.
    String topic = bytesXMLMessage.getDestination().getName();
    if (topic.equals(VPN_AD_MSG_SPOOL_TOPIC)) {
      this.refreshHighQuotaTopicCache(bytesXMLMessage);
    } else if (topic.equals(OPEN_DEBUG_LOG_TOPIC)) {
      this.openDebugLog(bytesXMLMessage);
    } else if (topic.equals(DISCONNECT_TOPIC)) {
      this.disconnect();
    } else if(topic.equals(ALLOW_PUBLISH_MESSAGE_TOPIC)){
    	this.refreshAllowPublishMessageCache(bytesXMLMessage);
    } else {
      LOGGER.info("Unknow topic:" + topic + ",ignore it.");
    }
  }

  /**
   * Stops only on a second command within five minutes of the first. Trace: the first at t0 sets
   * count 1 and timestamp t0; a second at t0+2min makes count 2 and calls RMB.stopWait(); a second
   * at t0+6min instead restarts the pair with count 1 and the current time.
   */
  private void disconnect() {
    LOGGER.info("Receive disconnect command.");
    receiveDisconnectCommandTimes++;
    if (lastReceiveDisconnectCommandTimestamp == 0L) {
      lastReceiveDisconnectCommandTimestamp = System.currentTimeMillis();
    }

    if (receiveDisconnectCommandTimes == 2
	  && (System.currentTimeMillis() - lastReceiveDisconnectCommandTimestamp) <= five_minutes) {
      LOGGER.info("Do disconnect.");
      RMB.stopWait();
    } else if (receiveDisconnectCommandTimes < 2) {
      LOGGER.info("Only one disconnect command received,will not do disconnect.");
    } else {
      LOGGER
	    .info("Time between two disconnect command bigger than 5 minutes,will not do disconnect.");
      // This command counts as the first of a new pair.
      receiveDisconnectCommandTimes = 1;
      lastReceiveDisconnectCommandTimestamp = System.currentTimeMillis();
    }
  }

  /**
   * Counts spool messages that carry no attachment; used only to write a debug line after a run of
   * clears.
   */
  int highQuotaQueueClearCount = 0;

  /**
   * The attachment is a comma-separated list of queue names, and Global's spool event map is
   * cleared and refilled from it each time; a message with no attachment leaves the map empty.
   */
  private void refreshHighQuotaTopicCache(BytesXMLMessage bytesXMLMessage) {
    try {

      String rxAttachment = null;
      if (bytesXMLMessage.hasAttachment()) {
	byte[] attachment = new byte[bytesXMLMessage
	      .getAttachmentContentLength()];
	bytesXMLMessage.readAttachmentBytes(attachment);
	rxAttachment = new String(attachment);
	if (rxAttachment != null &&
	      rxAttachment.hashCode() == lastContentHashCode) {
	  LOGGER.debug("Receive duplicate over quota message,ignore it.");
	  return;
	}
	LOGGER.debug("Receive High Quota Queue:" + rxAttachment);
	lastContentHashCode = rxAttachment.hashCode();
	String[] queues = rxAttachment.split(",");
	// Clearing before parsing means an error partway through leaves only the entries put before
	// it.
	Global.onlyInstance()
	      .getMsgSpoolEventMap()
	      .clear();
	for (String queue : queues) {
	  // Blank entries, such as the empty one between two adjacent commas, are skipped.
	  if (queue != null && queue.trim().equals("")) {
	    continue;
	  }
	  // Key and value are built from the slash-separated queue name segments.
	  String[] strings = queue.split("/");
	  // Needs at least five slash segments with the fourth at least four characters long;
	  // otherwise an exception is thrown and caught below. Example: a/b/c/d123/e gives key
	  // a/b/d123/e/3 and value b/d123/e/3, with the third segment left out of both.
	  String key = strings[0]
		+ "/" + strings[1]
		+ "/" + strings[3]
		+ "/" + strings[4]
		+ "/" + strings[3].substring(3, 4);
	  String value = strings[1]
		+ "/" + strings[3]
		+ "/" + strings[4]
		+ "/" + strings[3].substring(3, 4);
	  Global.onlyInstance()
		.getMsgSpoolEventMap()
		.put(key, value);
	}
      } else {
	Global.onlyInstance()
	      .getMsgSpoolEventMap()
	      .clear();
	// Reset so the next non-empty list is applied even if it matches the one before the clear.
	lastContentHashCode = 0;
	// The post-increment compares the old value: when it was 1200 the counter becomes 1201, that
	// is logged, and it is reset to 0.
	if (highQuotaQueueClearCount++ >= 1200) {
	  LOGGER.debug("High Quota Queue List Cleared Count:"
		+ highQuotaQueueClearCount);
	  highQuotaQueueClearCount = 0;
	}
      }
    } catch (Exception e) {
      LOGGER.error("Application Event Browser Data Error.", e);
    }
  }

  /**
   * Expects an attachment such as SYS=<id>,LEVEL=INFO or LEVEL=DEBUG; SYS=* applies to every
   * process, otherwise only to a matching system id. INFO sets Global's debug-to-info flag to
   * true, DEBUG sets it to false, and any other level changes nothing.
   */
  private void openDebugLog(BytesXMLMessage bytesXMLMessage) {
    LOGGER.info("Receive a message about change log level.");
    try {

      String rxAttachment = null;
      if (bytesXMLMessage.hasAttachment()) {
	byte[] attachment = new byte[bytesXMLMessage
	      .getAttachmentContentLength()];
	bytesXMLMessage.readAttachmentBytes(attachment);
	rxAttachment = new String(attachment, "UTF-8");
	LOGGER.info("Message Content:" + rxAttachment);
	if (StringUtils.isEmpty(rxAttachment)) {
	  return;
	}
	// When the SYS part is accepted but there is no comma, strings[1] throws and the exception is
	// caught below.
	String[] strings = rxAttachment.split(",");
	
	if (strings[0].startsWith("SYS=")) {
	  
	  String sys = strings[0].substring(4);
	  if (sys.equals("*")) {
		if (strings[1].startsWith("LEVEL=")
			    && strings[1].substring(6)
			    .equals("INFO")) {
			  Global.onlyInstance().setDebugToInfo(true);
		}
		else if (strings[1].startsWith("LEVEL=")
		  && strings[1].substring(6)
		  .equals("DEBUG")) {
		  Global.onlyInstance().setDebugToInfo(false);
		}
	  } else {
		String systemId = RMBUtil.getSystemId();
		if (sys.equals(systemId)) {
			if (strings[1].startsWith("LEVEL=")
				    && strings[1].substring(6)
				    .equals("INFO")) {
					  Global.onlyInstance().setDebugToInfo(true);
					} else if (strings[1].startsWith("LEVEL=")
			&& strings[1].substring(6).equals("DEBUG")) {
			  Global.onlyInstance().setDebugToInfo(false);
			}
	    }
	  }
	} else {
	  LOGGER.warn("wrong message content.");
	}
      }
    } catch (Exception e) {
      LOGGER.error("Open debug log error.", e);
    }
  }
  
  /**
   * Changes Global's allow-publish flag only after two matching commands. The attachment holds 32
   * characters of MD5, then a 32-character validate code, then the command; with fewer than 64
   * characters substring throws, and the exception is caught and logged. A command that passes the
   * MD5 and parity checks is stored if none is pending. The next passing command must have a
   * different validate code, arrive within five minutes and carry the same command, allow or stop,
   * before the flag is set.
   */
  private void refreshAllowPublishMessageCache(BytesXMLMessage bytesXMLMessage) {
	LOGGER.info("Receive a message about change allow publish message.");
	String rxAttachment = null;
    try {
      if (bytesXMLMessage.hasAttachment()) {
    	byte[] attachment = new byte[bytesXMLMessage
    	      .getAttachmentContentLength()];
        bytesXMLMessage.readAttachmentBytes(attachment);
    	rxAttachment = new String(attachment, "UTF-8");
        LOGGER.info("Message Content:" + rxAttachment);
        String md5 = rxAttachment.substring(0, 32);
        String validateCode = rxAttachment.substring(32, 64);
        String cmd = rxAttachment.substring(64);
        
        //if md5 does not match then don't change allow message.
        if (!md5.equals(EncryptUtil.md5(validateCode + cmd))) {
          LOGGER.info("Invalid content(bad md5):" + rxAttachment);
          return;
        }
        // Parity rule on the character codes of the validate code: positions 1, 3, 7 and 13 must
        // sum to an even number, and positions 0, 6, 8 and 16 to an odd one. A failure also
        // discards any pending first command.
        int value2 = (int)validateCode.charAt(1);
        int value4 = (int)validateCode.charAt(3);
        int value8 = (int)validateCode.charAt(7);
        int value14 = (int)validateCode.charAt(13);
        
        int value1 = (int)validateCode.charAt(0);
        int value9 = (int)validateCode.charAt(8);
        int value7 = (int)validateCode.charAt(6);
        int value17 = (int)validateCode.charAt(16);
        //if code does not match rule then don't chang allow message.
        if ((value2 + value4 + value8 + value14) % 2 != 0
        	|| (value1 + value9 + value7 + value17) % 2 == 0) {
          //reset the stored command.
          cleanLastReceiveAllowPubCommand();
          LOGGER.info("Invalid content(bad validatecode):" + rxAttachment);
          return;
        }
        //not first command.
        if (lastReceiveAllowPubCommandValidateCode != null) {
      	  // A repeated validate code is rejected, so resending the same message cannot complete
      	  // the pair.
      	  if (validateCode.equals(lastReceiveAllowPubCommandValidateCode)) {
            //rule: two different command must have two different validate code.
            LOGGER.info("Invalid content(same validatecode):" + rxAttachment);
            cleanLastReceiveAllowPubCommand();
            return;
          } else if (System.currentTimeMillis() - lastReceiveAllowPubCommandTimestamp
            > five_minutes) {
            LOGGER.info("Invalid content(timestamp expired):" + rxAttachment);
            cleanLastReceiveAllowPubCommand();
            return;
          } else {
        	//same allow
            if ("allow".equals(cmd)) {
              if (!"allow".equals(lastReceiveAllowPubCommandCmd)) {
            	LOGGER.info("Invalid content(last command not allow):" + rxAttachment);
                cleanLastReceiveAllowPubCommand();
                return;
              }
              LOGGER.info("Set allow message to true,current:" + Global.onlyInstance().isAllowPubMessage());
              Global.onlyInstance().setAllowPubMessage(true);
            //same stop.
            } else if ("stop".equals(cmd)) {
              if (!"stop".equals(lastReceiveAllowPubCommandCmd)) {
            	LOGGER.info("Invalid content(last command not stop):" + rxAttachment);
                cleanLastReceiveAllowPubCommand();
                return;
              }
              LOGGER.info("Set allow message to false,current:" + Global.onlyInstance().isAllowPubMessage());
              Global.onlyInstance().setAllowPubMessage(false);
            } else {
            	LOGGER.info("Invalid command(" + cmd + "):" + rxAttachment);
            }
            // Whatever the outcome, the pair is used up, so the next command starts a new one; an
            // unknown command also ends here after being logged.
            cleanLastReceiveAllowPubCommand();
          }
        } else { //store current command in static variable, wait for next command.
          // A first command is kept even if it is neither allow nor stop; such a pair never
          // reaches a branch that changes the flag.
          lastReceiveAllowPubCommandValidateCode = validateCode;
          lastReceiveAllowPubCommandTimestamp = System.currentTimeMillis();
          lastReceiveAllowPubCommandCmd = cmd;
          LOGGER.info("Waitting next command.");
        }
      }
    } catch (Exception e) {
      LOGGER.error("error in refreshAllowPublishMessageCache", e);
    }
	  
  }
  
  /**
   * Returns the pair state to no command pending.
   */
  private void cleanLastReceiveAllowPubCommand() {
	  lastReceiveAllowPubCommandValidateCode = null;
	  lastReceiveAllowPubCommandTimestamp = 0L;
	  lastReceiveAllowPubCommandCmd = null;
  }

  @Override
  public void onException(JCSMPException exception) {
    LOGGER.error("Appliance event listner error.", exception);
  }

  @Override
  public void close() {
    // Closes the event receive session obtained in start(); nothing happens if start() was never
    // called.
    if (this.eventReceiveSession != null) {
      this.eventReceiveSession.close();
    }
  }

  @Override
  public void closeSync() {

  }

  @Override
  public void removeSubscription(String topic) {
    // Removes a single topic by name; errors are only logged.
    if (this.eventReceiveSession != null
	  && this.eventReceiveSession.getJcsmpSession() != null) {
      try {
	Topic topicToRm = JCSMPFactory.onlyInstance().createTopic(topic);
	this.eventReceiveSession.getJcsmpSession().removeSubscription(
	      topicToRm);
      } catch (JCSMPException e) {
	LOGGER.warn("warning when deleteSubscriber", e);
      }
    }
  }

  @Override
  public boolean hasSubscription() {
    // Reports true whatever subscriptions are currently active.
    return true;
  }

}
