/*
 * Collects a batch of up to count messages from broker flows, one flow per topic, looked up in the
 * flow-receiver cache held by MessageFetcher. receive picks one of four loops by the strategy
 * string. Each loop visits topics either in array order or in the order from
 * RMBUtil.generateRandomArray, and either drains a topic with no per-topic cap or caps it at
 * ceil(count / topics). Every message taken is converted to a Message and acknowledged at once, so
 * the returned batch has already been acked. Each topic gets timeout divided by the topic count as
 * its time share, checked only after a message is taken, since receiveNoWait does not block.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.PipeSubscriber;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.common.ThreadUtil;
import cn.renberia.rmb.core.intf.IMessageReceiver;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBUnkonwException;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ClosedFacilityException;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFlowTransportException;

import java.util.ArrayList;
import java.util.List;

public class MessageReceiver implements IMessageReceiver {
	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(MessageReceiver.class);

	/**
	 * Strategies are matched exactly with equals, so a null or unrecognised strategy throws
	 * RMBUnkonwException instead of falling back to a default.
	 */
	@Override
	public List<Message> receive(String[] topicNames, int count, long timeout, String strategy)
			throws RMBIllegalAccessException {
		if (PipeSubscriber.SUB_STRATEGY_POLL_TOTAL.equals(strategy)) {
			return receivePollTotal(topicNames, count, timeout);
		} else if (PipeSubscriber.SUB_STRATEGY_POLL_AVERAGE.equals(strategy)) {
			return receivePollAverage(topicNames, count, timeout);
		} else if (PipeSubscriber.SUB_STRATEGY_RANDOM_TOTAL.equals(strategy)) {
			return receiveRandomTotal(topicNames, count, timeout);
		} else if (PipeSubscriber.SUB_STRATEGY_RANDOM_AVERAGE.equals(strategy)) {
			return receiveRandomAverage(topicNames, count, timeout);
		} else {
			throw new RMBUnkonwException("Invalid pipesubscribe strategy:" + strategy);
		}
	}

	/**
	 * Visits topics in array order and drains each flow until it is empty, its time share is
	 * spent, or count messages are held. Example: count 10 with topics A and B holding 7 and 8
	 * messages returns 7 from A and then 3 from B.
	 */
	private List<Message> receivePollTotal(String[] topicNames, int count, long timeout)
			throws RMBIllegalAccessException {
		List<Message> retList = new ArrayList<>();
		if (topicNames.length == 0) {
			return retList;
		}
		// The per-topic share is measured from begin, taken when each topic starts.
		// For example, 1000 ms over 4 topics gives each topic 250 ms.
		long timeoutAverage = timeout / topicNames.length;
		// Integer division gives 0 when timeout is smaller than the topic count, e.g. 3 ms over 4
		// topics, so each topic is given 10 ms instead.
		timeoutAverage = timeoutAverage == 0 ? 10 : timeoutAverage;
		BytesXMLMessage byteMsg = null;
		FlowReceiver receiver = null;
		for (String topicName : topicNames) {
			try {
				// Checked before each topic; with count 0 this returns an empty list before any
				// flow is read.
				if (retList.size() >= count) {
					return retList.subList(0, count);
				}
				receiver = getFlowReceiverByTopic(topicName);
				// A topic with no cached flow is passed over without error.
				if (null != receiver) {
					long begin = System.currentTimeMillis();
					while (true) {
						// receiveNoWait returns null as soon as nothing is buffered on the flow,
						// which ends this topic's turn.
						byteMsg = receiver.receiveNoWait();
						if (byteMsg == null) {
							break;
						}
						retList.add(MessageUtil.fetchRMBMessageBySolMessage(byteMsg));
						// Acked right after conversion, before the batch reaches the caller; if
						// conversion throws, the message is neither added nor acked.
						ackFetchMessage(byteMsg);

						// The share is checked only after a message is taken, so each topic with
						// buffered messages yields at least one even when its share is already
						// spent.
						if (checkTimeout(timeoutAverage, begin) || retList.size() >= count) {
							break;
						}
					}
					if (retList.size() >= count) {
						return retList;
					}
				}
			} catch (ClosedFacilityException cfe) {
				// A closed flow skips just this topic; the loop moves on to the next one.
				LOGGER.warn("flow of topic:" + topicName + " was closed,ignore it.", cfe);
			} catch (Exception e) {
				// On a flow transport failure the flow is restarted, retrying once a second until
				// start succeeds. The messages gathered so far are then returned and the remaining
				// topics are not visited in this call.
				if (e instanceof JCSMPFlowTransportException) {
					while (true) {
						LOGGER.error(
								"Got JCSMPFlowTransportException,try to recovery flow:" + receiver.getDestination()
										.getName(),
								e);

						try {
							receiver.start();
							return retList;
						} catch (JCSMPException e1) {
							LOGGER.error("Error when restart flow:" + receiver.getDestination().getName(), e1);
							ThreadUtil.sleep(1000L);
						}
					}
				}
				// Any other failure returns the messages already collected and acked; with none, it
				// surfaces as RMBUnkonwException.
				if (!retList.isEmpty()) {
					LOGGER.error("error when receive " + topicName + ",return the messages already taken.", e);
					return retList;
				}
				throw new RMBUnkonwException(e);
			} 
		}
		// Reached when every topic was visited without filling count, so the list may be shorter
		// than count or empty.
		return retList;
	}

	/**
	 * Works like receivePollTotal but takes at most average messages from each topic. Example:
	 * count 10 over 3 topics gives ceil(10 / 3.0) = 4, so the topics yield up to 4, 4 and then 2,
	 * where the count check stops the third.
	 */
	private List<Message> receivePollAverage(String[] topicNames, int count, long timeout)
			throws RMBIllegalAccessException {
		List<Message> retList = new ArrayList<>();
		if (topicNames.length == 0) {
			return retList;
		}
		// Float division before ceil rounds the share up, so the per-topic caps add up to at least
		// count.
		int average = (int) Math.ceil(count / (float) topicNames.length);
		// The share is 0 only when count is 0; raising it to 1 keeps the inner loop meaningful,
		// though the size check returns first in that case.
		average = average == 0 ? 1 : average;
		long timeoutAverage = timeout / topicNames.length;
		timeoutAverage = timeoutAverage == 0 ? 10 : timeoutAverage;
		BytesXMLMessage byteMsg = null;
		FlowReceiver receiver = null;
		for (String topicName : topicNames) {
			try {
				if (retList.size() >= count) {
					return retList.subList(0, count);
				}
				receiver = getFlowReceiverByTopic(topicName);
				if (null != receiver) {
					long begin = System.currentTimeMillis();
					for (int i = 0; i < average; i++) {
						byteMsg = receiver.receiveNoWait();
						if (byteMsg == null) {
							break;
						}
						retList.add(MessageUtil.fetchRMBMessageBySolMessage(byteMsg));
						ackFetchMessage(byteMsg);
						if (checkTimeout(timeoutAverage, begin) || retList.size() >= count) {
							break;
						}
					}
					if (retList.size() >= count) {
						return retList;
					}
				}
			} catch (ClosedFacilityException cfe) {
				LOGGER.warn("flow of topic:" + topicName + " was closed,ignore it.", cfe);
			} catch (Exception e) {
				if (e instanceof JCSMPFlowTransportException) {
					while (true) {
						LOGGER.error(
								"Got JCSMPFlowTransportException,try to recovery flow:" + receiver.getDestination()
										.getName(),
								e);

						try {
							receiver.start();
							return retList;
						} catch (JCSMPException e1) {
							LOGGER.error("Error when restart flow:" + receiver.getDestination().getName(), e1);
							ThreadUtil.sleep(1000L);
						}
					}
				}
				if (!retList.isEmpty()) {
					LOGGER.error("error when receive " + topicName + ",return the messages already taken.", e);
					return retList;
				}
				// Unlike the other three loops, the topic name is also passed into the exception.
				throw new RMBUnkonwException(topicName, e);
			} 
		}
		return retList;
	}

	/**
	 * Uses the same per-topic cap as receivePollAverage, but visits topics in the order given by
	 * RMBUtil.generateRandomArray.
	 */
	private List<Message> receiveRandomAverage(String[] topicNames, int count, long timeout)
			throws RMBIllegalAccessException {
		List<Message> retList = new ArrayList<>();
		if (topicNames.length == 0) {
			return retList;
		}
		int average = (int) Math.ceil(count / (float) topicNames.length);
		average = average == 0 ? 1 : average;
		int index = 0;
		// Each entry is used as an index into topicNames, so every entry must lie between 0 and
		// topicNames.length - 1.
		int[] topicNameIndexs = RMBUtil.generateRandomArray(topicNames.length);
		long timeoutAverage = timeout / topicNames.length;
		timeoutAverage = timeoutAverage == 0 ? 10 : timeoutAverage;
		String topicName = null;
		BytesXMLMessage byteMsg = null;
		FlowReceiver receiver = null;
		while (index < topicNameIndexs.length) {
			topicName = topicNames[topicNameIndexs[index]];
			try {
				if (retList.size() >= count) {
					return retList.subList(0, count);
				}
				receiver = getFlowReceiverByTopic(topicName);
				if (null != receiver) {
					long begin = System.currentTimeMillis();
					for (int i = 0; i < average; i++) {
						byteMsg = receiver.receiveNoWait();
						if (byteMsg == null) {
							break;
						}
						retList.add(MessageUtil.fetchRMBMessageBySolMessage(byteMsg));
						ackFetchMessage(byteMsg);
						if (checkTimeout(timeoutAverage, begin) || retList.size() >= count) {
							break;
						}
					}
					if (retList.size() >= count) {
						return retList;
					}
				}
			} catch (ClosedFacilityException cfe) {
				LOGGER.warn("flow of topic:" + topicName + " was closed,ignore it.", cfe);
			} catch (Exception e) {
				if (e instanceof JCSMPFlowTransportException) {
					while (true) {
						LOGGER.error(
								"Got JCSMPFlowTransportException,try to recovery flow:" + receiver.getDestination()
										.getName(),
								e);

						try {
							receiver.start();
							return retList;
						} catch (JCSMPException e1) {
							LOGGER.error("Error when restart flow:" + receiver.getDestination().getName(), e1);
							ThreadUtil.sleep(1000L);
						}
					}
				}
				if (!retList.isEmpty()) {
					LOGGER.error("error when receive " + topicName + ",return the messages already taken.", e);
					return retList;
				}
				throw new RMBUnkonwException(e);
			}
			// index advances only after a topic that neither returned nor threw; a
			// ClosedFacilityException also reaches here, so the next topic is still tried.
			index = index + 1;
		}
		return retList;
	}

	/**
	 * Drains topics in the index order from RMBUtil.generateRandomArray, with the same 10 ms floor
	 * on the share as the other strategies.
	 */
	private List<Message> receiveRandomTotal(String[] topicNames, int count, long timeout)
			throws RMBIllegalAccessException {
		List<Message> retList = new ArrayList<>();
		if (topicNames.length == 0) {
			return retList;
		}
		int index = 0;
		// Same index ordering as receiveRandomAverage, but each topic is drained with no per-topic
		// cap, as in receivePollTotal.
		int[] topicNameIndexs = RMBUtil.generateRandomArray(topicNames.length);
		long timeoutAverage = timeout / topicNames.length;
		timeoutAverage = timeoutAverage == 0 ? 10 : timeoutAverage;
		String topicName = null;
		BytesXMLMessage byteMsg = null;
		FlowReceiver receiver = null;
		while (index < topicNameIndexs.length) {
			topicName = topicNames[topicNameIndexs[index]];
			try {
				if (retList.size() >= count) {
					return retList.subList(0, count);
				}
				receiver = getFlowReceiverByTopic(topicName);
				if (null != receiver) {
					long begin = System.currentTimeMillis();
					while (true) {
						byteMsg = receiver.receiveNoWait();
						if (byteMsg == null) {
							break;
						}
						retList.add(MessageUtil.fetchRMBMessageBySolMessage(byteMsg));
						ackFetchMessage(byteMsg);

						if (checkTimeout(timeoutAverage, begin) || retList.size() >= count) {
							break;
						}
					}
					if (retList.size() >= count) {
						return retList;
					}
				}
			} catch (ClosedFacilityException cfe) {
				LOGGER.warn("flow of topic:" + topicName + " was closed,ignore it.", cfe);
			} catch (Exception e) {
				if (e instanceof JCSMPFlowTransportException) {
					while (true) {
						LOGGER.error(
								"Got JCSMPFlowTransportException,try to recovery flow:" + receiver.getDestination()
										.getName(),
								e);

						try {
							receiver.start();
							return retList;
						} catch (JCSMPException e1) {
							LOGGER.error("Error when restart flow:" + receiver.getDestination().getName(), e1);
							ThreadUtil.sleep(1000L);
						}
					}
				}
				if (!retList.isEmpty()) {
					LOGGER.error("error when receive " + topicName + ",return the messages already taken.", e);
					return retList;
				}
				throw new RMBUnkonwException(e);
			}
			index = index + 1;
		}
		return retList;
	}

	/**
	 * Reads the shared cache owned by MessageFetcher; callers treat a null result as no flow for
	 * the topic and skip it.
	 */
	private FlowReceiver getFlowReceiverByTopic(String topicName) throws RMBIllegalAccessException {

		return (FlowReceiver) MessageFetcher.getFlowReceiverCache().get(topicName);
	}

	/**
	 * Returns true once at least timeout ms have passed since start. Example: a 250 ms share begun
	 * at time t turns true from t + 250.
	 */
	private boolean checkTimeout(long timeout, long start) {
		if ((System.currentTimeMillis() - start) >= timeout) {
			start = System.currentTimeMillis();
			return true;
		}

		return false;
	}

	/**
	 * Does nothing here; the flows belong to MessageFetcher's cache.
	 */
	@Override
	public void stop() {
	}

	/**
	 * Ack failures are logged and swallowed, so a message already placed in the result list stays
	 * there even when its ack fails.
	 */
	private void ackFetchMessage(BytesXMLMessage byteMsg) {
		try {
			byteMsg.ackMessage();
		} catch (Exception e) {
			LOGGER.warn("got error when ackFetchMessage", e);
		}
	}
}
