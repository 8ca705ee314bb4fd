/*
 * Consumes synchronous requests from a broker queue and hands each one to a thread pool for
 * handling and reply. start() derives the listen queue from the topic, opens a flow on the shared
 * synchronous receive session with this object as the message listener, and starts it. onReceive
 * then builds a SynMessageHandlerRunner per message with the shared reply session's producer. The
 * receiver field is the state the lifecycle methods share: close, closeSync and removeSubscription
 * set it to null, and hasSubscription reports whether it is set.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.RMBInternalErrorCodes;
import cn.renberia.rmb.api.RequestHandler;
import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.common.ThreadUtil;
import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.core.ServiceGovernanceDataFetcher;
import cn.renberia.rmb.core.Session;
import cn.renberia.rmb.core.event.FlowEventHandler;
import cn.renberia.rmb.core.intf.IMessageListener;
import cn.renberia.rmb.exception.RMBIllegalAccessException;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFlowTransportException;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.XMLMessageProducer;

public final class SynMessageListener implements XMLMessageListener,IMessageListener {
	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SynMessageListener.class);

	private RequestHandler messageHandler = null;

	private String topicName = null;

	private FlowReceiver receiver = null;

	public SynMessageListener(RequestHandler messageHandler, String topic) {
		this.topicName = topic;
		this.messageHandler = messageHandler;
	}

	@Override
	public void start() throws RMBIllegalAccessException {
		Queue topicQueue = null;
		try {
			String listenQueueName =  RMBUtil.getListenQueueName(this.topicName);
			topicQueue = RMBUtil.createQueueByTopicName(listenQueueName);

			final Session session = CacheSessionFactory.getOnlySynReceiveSession(this);
			ConsumerFlowProperties properties = new ConsumerFlowProperties();
			properties.setEndpoint(topicQueue);
			//设置消费线程与transportWinodwSize的关系。
			int transWinSize =  ServiceGovernanceDataFetcher.getSGData(topicQueue.getName()).getWorkNumber() -1;
			properties.setTransportWindowSize(transWinSize >0? transWinSize : 1);
	        receiver = session.getJcsmpSession().createFlow(this, properties, null,new FlowEventHandler(topicQueue.getName()));
			receiver.start();
			
			LOGGER.info("Listening to " + topicQueue + " .....");
		} catch (Exception e) {
			// Any failure, from the queue lookup to flow creation, is reported as a permission
			// error; topicQueue shows as null in the message if the queue was never created.
			LOGGER.error("error when start listener " + topicQueue, e);
			throw new RMBIllegalAccessException(RMBInternalErrorCodes.PERMISSION_NOT_ALLOWED,"Permission denied for ["+topicQueue+"]",e);
		} 
	}
	
	@Override
	public void stop() {
		if(this.receiver != null) {
			this.receiver.stop();			
		}
	}

	@Override
	public void onReceive(BytesXMLMessage message) {
		try {
			LOGGER.debug("OnReceive message [bizSeqNo:"+message.getProperties().getString("bizSeqNo")+",uniqueId:"+message.getProperties().getString(Constants.KEY_MESSAGE_UNIQUE_ID)+"] begin.");
			XMLMessageProducer producer =  CacheSessionFactory.getOnlyReplySession().getProducer();
			// A missing reply-to makes the constructor throw. The catch below logs it and acks the
			// message, which no one can answer, so it does not hold a place in the flow.
			SynMessageHandlerRunner runner = new SynMessageHandlerRunner(this.messageHandler, message, producer, message.getReplyTo());
			// Submission returns at once, so the flow callback does not wait for the handler; the
			// ack happens inside the runner after handling.
			Global.onlyInstance().getThreadPool().submit(runner);
			LOGGER.debug("OnReceive message [bizSeqNo:"+message.getProperties().getString("bizSeqNo")+",uniqueId:"+message.getProperties().getString(Constants.KEY_MESSAGE_UNIQUE_ID)+"] end.");
		} catch (Exception e) {
			LOGGER.error("error when onReceive", e);
			message.ackMessage();
		}
	}

	@Override
	public void onException(JCSMPException exception) {
		LOGGER.error("error in SynMessageListener.onException",exception);
		// Only flow transport exceptions trigger recovery; any other exception is just logged.
		if (exception instanceof JCSMPFlowTransportException) {
			LOGGER.info("Got JCSMPFlowTransportException,try to recovery flow:" + this.receiver.getDestination().getName());

			// restart flow
			boolean success = false;
			// Retries start once a second until it succeeds, blocking the thread that delivered
			// the exception for as long as the flow stays down.
			do {
				try {
					this.receiver.start();
					success = true;
				} catch (JCSMPException e) {
					LOGGER.error("Error when restart flow:" + this.receiver.getDestination().getName(), e);

					ThreadUtil.sleep(1000L);
				}

			} while (!success);
		}
	}

	@Override
	public void close() {
		if(this.receiver != null) {
			this.receiver.close();
			this.receiver = null;
		}
	}

	@Override
	public void closeSync() {
		// Unlike close(), this stops the flow first and pauses for the configured stop wait time
		// before closing it.
		if (this.receiver != null) {
			this.receiver.stop();
			ThreadUtil.sleep(Global.onlyInstance().getFlowsSopWaitTime());
			this.receiver.close();
			this.receiver = null;
		}
		
	}

	@Override
	public void removeSubscription(String topic) {
		// The topic argument is not consulted: the topic name and the handler's destination are
		// cleared and the flow is closed, so hasSubscription() then returns false.
		this.topicName = null;
		if (this.messageHandler != null) {
			this.messageHandler.setDestination(null);	
		}
		if (this.receiver != null) {
		this.receiver.close();
		this.receiver = null;
		}
	}

	@Override
	public boolean hasSubscription() {
		// stop() keeps the receiver, so a stopped but unclosed flow still counts as a
		// subscription.
		return this.receiver != null;
	}
}
