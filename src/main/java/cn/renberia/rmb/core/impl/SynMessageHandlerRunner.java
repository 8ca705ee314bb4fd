/*
 * Runs one request-handler call for a received synchronous request and sends the handler's result
 * back as a direct reply. The listener creates one runner per incoming message and submits it to a
 * thread pool. The constructor converts the broker message into a Message and stamps its receive
 * time. call() then invokes the handler, acknowledges the original message, and builds and sends
 * the reply. The original broker message is kept so the reply can copy its unique ID and
 * correlation ID and be sent as an answer to it.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.RequestHandler;
import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.exception.RMBExecuteRunnerException;
import cn.renberia.rmb.exception.RMBFatalException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;
import cn.renberia.rmb.message.MessageValidation;
import cn.renberia.rmb.message.SysHeader;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.util.concurrent.Callable;

public class SynMessageHandlerRunner implements Callable<String>{
	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SynMessageHandlerRunner.class);
	
	private RequestHandler messageHandler = null;
	
	private Message  message =  null;
	
	private XMLMessageProducer producer =  null;
	
	private Destination replyDestination =  null;
	
	private BytesXMLMessage originalMsg = null;
	
	/**
	 * Rejects a null reply-to before any conversion, so a request that cannot be answered never
	 * reaches the handler; the conversion itself may throw SDTException.
	 */
	public SynMessageHandlerRunner(RequestHandler messageHandler, BytesXMLMessage bytesXMLMessage, XMLMessageProducer producer, Destination replyDestination) throws SDTException{
		if(replyDestination == null){
			throw new RMBFatalException("Missed replyto destination");
		}
		
		this.messageHandler = messageHandler;
		this.message =  MessageUtil.createRMBMessageBySolMessage(bytesXMLMessage);
		MessageUtil.setMessageReceiveTimestamp(this.message);
		this.producer =  producer;
		this.replyDestination =  replyDestination;
		this.originalMsg = bytesXMLMessage;
	}

	@Override
	public String call() {
		LOGGER.debug("Handle message [bizSeqNo:"+message.getSysHeader().getBizSeqNo()+",uniqueId:"+message.getSysHeader().getUniqueId()+","+MessageUtil.getMessageTimestampStr(message)+"] begin.");
		final long beginTime = System.currentTimeMillis();
		Message result = null;
		try{
			result = messageHandler.handle(message);	
	        // The ack comes only after handle returns, so a handler failure leaves the message
	        // unacked, while a later failure building or sending the reply does not undo the ack.
	        RMBUtil.ackBytesXMLMessage(originalMsg);
		} catch(Throwable e){
			LOGGER.error("Error when call["+messageHandler.getClass().getName()+"],queue["+RMBUtil.getRealQueueOrTopicName(message.getDestination().getName())+"] will produce unacked messages.", e);
			// Wrapping and rethrowing ends call() here, so no reply is attempted for a failed
			// handler.
			throw new RMBExecuteRunnerException(e);
		} finally{
			LOGGER.debug("Handle message [bizSeqNo:"+message.getSysHeader().getBizSeqNo()+",uniqueId:"+message.getSysHeader().getUniqueId()+","+MessageUtil.getMessageTimestampStr(message)+"],cost: "+(System.currentTimeMillis()-beginTime)+" end.");
		}
		
		// send response back
		if(producer != null && result != null){
			// A null result from the handler, or no producer, means nothing is sent back.
			try {				
				MessageUtil.setResponsedMessageType(result);
			    SysHeader sysHeader = result.getSysHeader();
			    // Validation and the size check run before the broker message is built, so a bad
			    // result fails as RMBValidationException and is rethrown below as
			    // RMBExecuteRunnerException.
			    MessageValidation.validateSysHeader(sysHeader);	 
			    MessageValidation.checkMessageSize(result);
			    MessageUtil.setMessageReplyTimestamp(result);
			    BytesXMLMessage replyMsg = MessageUtil.createBytesXMLMessageByRmbMessage(result);	    
			    replyMsg.setDeliveryMode(DeliveryMode.DIRECT);
				
				// The reply takes the request's unique ID, and its correlation ID only when that
				// is non-null, which ties the reply to the request it answers.
				replyMsg.getProperties().putString(Constants.KEY_MESSAGE_UNIQUE_ID, originalMsg.getProperties().getString(Constants.KEY_MESSAGE_UNIQUE_ID));
				if(originalMsg.getCorrelationId()!=null) {
				    replyMsg.setCorrelationId(originalMsg.getCorrelationId());					
				}
					
				sendReply(replyMsg);			
			} catch (SDTException e) {
				// An SDTException is only logged: the request is already acked and call() returns
				// normally with no reply sent.
				LOGGER.error("SDTException in SynMessageHandlerRunner", e);
			} catch (RMBValidationException e) {
				LOGGER.error("RMBValidationException in SynMessageHandlerRunner", e);
				throw new RMBExecuteRunnerException(e);
			} catch (Exception e) {
				LOGGER.error("error in SynMessageHandlerRunner", e);
				throw new RMBFatalException(e);
			}
		}			
		// The value is always null; failures reach the caller only as thrown exceptions.
		return null;		
	}
	
	private void sendReply(BytesXMLMessage reply) throws Exception{
		LOGGER.debug("Reply sync message message [bizSeqNo:"+message.getSysHeader().getBizSeqNo()+",uniqueId:"+message.getSysHeader().getUniqueId()+","+MessageUtil.getMessageTimestampStr(message)+"] to "+replyDestination.getName());
		// The producer addresses the reply using the original request message passed alongside it.
		producer.sendReply(originalMsg, reply);		
		// reply is successful, no resend
	}

}
