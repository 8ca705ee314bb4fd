/*
 * Receives messages from broker queues and broadcast topics, and hands each one to an
 * AsynMessageHandlerRunner on the global thread pool. start() opens a consumer flow for each queue
 * topic and adds a session subscription for each broadcast topic. Both are recorded in two static
 * maps keyed by the name from its first slash onward, and onReceive looks up the message
 * destination in those maps to choose the subscriber. Because the maps are static, every instance
 * shares them, so stop, close, closeSync and hasSubscription act on all entries and not only this
 * instance's. onException restarts every flow after a flow transport failure.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.RMBInternalErrorCodes;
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
import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFlowTransportException;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AsynMessageListener implements XMLMessageListener, IMessageListener {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(AsynMessageListener.class);
    private ISubscriber subscriber = null;
    private String[] topicName = null;
    /**
     * Holds queue-topic flows under their generateTopicKey key. Being static, it collects flows
     * opened by every listener instance.
     */
    private static Map<String, FlowReceiver> flowReceiverMap = new ConcurrentHashMap<>();
    /**
     * Maps a broadcast topic key to the subscriber of the first listener that registered it. Later
     * listeners for the same key neither replace that subscriber nor add another session
     * subscription.
     */
    private static Map<String, ISubscriber> topicSubsciberMap = new ConcurrentHashMap<>();
    private Session session = null;

    public AsynMessageListener(ISubscriber subscriber, String[] topic) {
        this.topicName = topic;
        this.subscriber = subscriber;
    }

    public void start() throws RMBIllegalAccessException {
        String listenName = null;
        try {
            // The session is needed before any topic is processed, so a failure here aborts start
            // before anything is opened.
            session = CacheSessionFactory.getOnlyAsynReceiveSession(this);
        } catch (RMBValidationException e) {
            LOGGER.error("error in start,get session error", e);
            throw new RMBIllegalAccessException(e.getErrCode(), e.getMessage(), e);
        }
        // Only flows created in this call go into localMap. On failure the rollback can then close
        // those without touching flows that other listeners opened.
        Map<String, FlowReceiver> localMap = new HashMap<String, FlowReceiver>();
        for (String t : topicName) {
            listenName = null;
            try {
                if (!RMBUtil.isBroadCastTopic(t)) {
                    Queue topicQueue = RMBUtil.createQueueByTopicName(RMBUtil.getListenQueueName(t));
                    listenName = topicQueue.getName();
                    final ConsumerFlowProperties properties = new ConsumerFlowProperties();
                    properties.setEndpoint(topicQueue);
                    // The transport window is the governed worker count minus one, with a floor of
                    // 1. For example, 4 workers give a window of 3, and 1 worker gives 0, which
                    // becomes 1.
                    int transWinSize = ServiceGovernanceDataFetcher.getSGData(topicQueue.getName()).getWorkNumber() - 1;
                    properties.setTransportWindowSize(transWinSize > 0 ? transWinSize : 1);
                    FlowReceiver receiver = session.getJcsmpSession().createFlow(this, properties,
                        null, new FlowEventHandler(topicQueue.getName()));
                    // The flow is put in the shared map before start, so a message delivered right
                    // after start already finds its key, and the rollback can close the flow if
                    // start throws.
                    flowReceiverMap.put(generateTopicKey(t), receiver);
                    localMap.put(generateTopicKey(t), receiver);
                    receiver.start();
                } else {
                    listenName = "broadcast:" + RMBUtil.createBroadCastTopic(t);
                    if (topicSubsciberMap.get(generateTopicKey(t)) == null) {
                        session.getJcsmpSession().addSubscription(RMBUtil.createBroadCastTopic(t), true);
                        topicSubsciberMap.put(generateTopicKey(t), subscriber);
                    }
                }
                LOGGER.info("Listening to " + listenName + " .....");
            } catch (Exception e) {
                LOGGER.error("error when start listener " + listenName, e);
                // Any exception closes this call's flows and removes them from the shared map.
                // Every such failure is reported as a permission denial for the name being set up.
                for (Map.Entry<String, FlowReceiver> entry : localMap.entrySet()) {
                    entry.getValue().close();
                    flowReceiverMap.remove(entry.getKey());
                }
                throw new RMBIllegalAccessException(RMBInternalErrorCodes.PERMISSION_NOT_ALLOWED, "Permission denied for [" + listenName + "]", e);
            }
        }
    }

    @Override
    public void stop() {
        // Every flow in the shared map is stopped and broadcast subscriptions are removed from the
        // session. Unlike close, both maps keep their entries.
        for (Map.Entry<String, FlowReceiver> entry : flowReceiverMap.entrySet()) {
            if (entry.getValue() != null) {
                FlowReceiver cachedReceiver = entry.getValue();
                cachedReceiver.stop();
            }
        }
        for (Map.Entry<String, ISubscriber> entry : topicSubsciberMap.entrySet()) {
            try {
                session.getJcsmpSession().removeSubscription(RMBUtil.createBroadCastTopic(entry.getKey()));
            } catch (JCSMPException e) {
                LOGGER.warn("warning when stop " + entry.getKey(), e);
            }
        }
    }

    @Override
    public void onReceive(BytesXMLMessage message) {
        // Messages for any other subscriber type are logged and dropped without an ack.
        if (ISubscriber.SUB_TYPE_PUSH.equals(subscriber.getSubscriberType()) || ISubscriber.SUB_TYPE_SYNC_ASYNC.equals(subscriber.getSubscriberType())) {
            handleAsyncMessage(message);
        } else {
            LOGGER.error("Unknow subscriber type : " + subscriber.getSubscriberType());
        }
    }

    private void handleAsyncMessage(final BytesXMLMessage msg) {
        try {
            LOGGER.debug("OnReceive message [bizSeqNo:" + msg.getProperties().getString("bizSeqNo") + ",uniqueId:"
                + msg.getProperties().getString(Constants.KEY_MESSAGE_UNIQUE_ID) + "] begin.");
            // The reply producer is fetched for every message and passed even to push subscribers,
            // whose branch never uses it.
            XMLMessageProducer producer = CacheSessionFactory.getOnlyReplySession().getProducer();
            String topic = generateTopicKey(msg.getDestination().getName());
            // A destination whose key is in neither map is logged and dropped without an ack.
            if (topicSubsciberMap.get(topic) == null && flowReceiverMap.get(topic) == null) {
                LOGGER.error("Received unkown message , msg destination : " + msg.getDestination().getName());
                return;
            }
            // Queue messages go to this listener's subscriber. Broadcast messages go to the
            // subscriber stored in the shared map, which may belong to another listener instance.
            if (flowReceiverMap.get(topic) != null) {
                AsynMessageHandlerRunner runner = new AsynMessageHandlerRunner(this.subscriber, msg, producer);
                Global.onlyInstance().getThreadPool().submit(runner);
            } else {
                AsynMessageHandlerRunner runner = new AsynMessageHandlerRunner(topicSubsciberMap.get(topic), msg, producer);
                Global.onlyInstance().getThreadPool().submit(runner);
            }
            LOGGER.debug("OnReceive message [bizSeqNo:" + msg.getProperties().getString("bizSeqNo") + ",uniqueId:"
                + msg.getProperties().getString(Constants.KEY_MESSAGE_UNIQUE_ID) + "] end.");
        } catch (Exception e) {
            // Failures here, including a conversion failure in the runner constructor, are only
            // logged, and the message is not acked here.
            LOGGER.error("error in handleAsyncMessage", e);
        }
    }

    /**
     * Keeps the name from its first slash onward, so "a/b/c" becomes "/b/c". A name with no slash
     * gives indexOf -1, and substring(-1) throws StringIndexOutOfBoundsException.
     */
    private String generateTopicKey(String topic) {
        return topic.substring(topic.indexOf("/"));
    }

    @Override
    public void onException(JCSMPException exception) {
        LOGGER.error("Error from solace", exception);
        // Only flow transport errors trigger recovery; any other broker error is just logged.
        if (exception instanceof JCSMPFlowTransportException) {
            for (Map.Entry<String, FlowReceiver> entry : flowReceiverMap.entrySet()) {
                if (entry.getValue() != null) {
                    FlowReceiver cachedReceiver = entry.getValue();
                    LOGGER.info("Got JCSMPFlowTransportException,try to recovery flow :" + cachedReceiver.getDestination().getName());
                    // start is retried once a second with no limit until it succeeds. This blocks
                    // the callback thread, and flows are recovered one after another.
                    while (true) {
                        try {
                            cachedReceiver.start();
                            break;
                        } catch (JCSMPException e) {
                            LOGGER.error("Error when restart flow:" + cachedReceiver.getDestination().getName());
                        }
                        ThreadUtil.sleep(1000L);
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        // close closes each flow without stopping it first, whereas closeSync stops it, waits,
        // then closes it.
        for (Map.Entry<String, FlowReceiver> entry : flowReceiverMap.entrySet()) {
            if (entry.getValue() != null) {
                FlowReceiver cachedReceiver = entry.getValue();
                cachedReceiver.close();
                cachedReceiver = null;
            }
        }
        for (Map.Entry<String, ISubscriber> entry : topicSubsciberMap.entrySet()) {
            try {
                session.getJcsmpSession().removeSubscription(RMBUtil.createBroadCastTopic(entry.getKey()));
            } catch (JCSMPException e) {
                LOGGER.warn("warning when close " + entry.getKey(), e);
            }
        }
        // Clearing the static maps removes the entries of every listener instance.
        flowReceiverMap.clear();
        topicSubsciberMap.clear();
    }

    @Override
    public void closeSync() {
        for (Map.Entry<String, FlowReceiver> entry : flowReceiverMap.entrySet()) {
            if (entry.getValue() != null) {
                FlowReceiver cachedReceiver = entry.getValue();
                cachedReceiver.stop();
                // The configured wait runs once per flow, so closeSync's total delay grows with
                // the number of flows.
                ThreadUtil.sleep(Global.onlyInstance().getFlowsSopWaitTime());
                cachedReceiver.close();
                cachedReceiver = null;
            }
        }
        for (Map.Entry<String, ISubscriber> entry : topicSubsciberMap.entrySet()) {
            try {
                session.getJcsmpSession().removeSubscription(RMBUtil.createBroadCastTopic(entry.getKey()));
            } catch (JCSMPException e) {
                LOGGER.error("warning when stop " + entry.getKey(), e);
            }
        }
        flowReceiverMap.clear();
        topicSubsciberMap.clear();
    }

    @Override
    public void removeSubscription(String topic) {
        // A broadcast topic loses its session subscription and map entry. A queue topic has its
        // flow stopped, waited on, closed and removed under its generated key.
        if (RMBUtil.isBroadCastTopic(topic)) {
            try {
                session.getJcsmpSession().removeSubscription(RMBUtil.createBroadCastTopic(topic));
            } catch (JCSMPException e) {
                LOGGER.warn("warning when remove " + topic, e);
            }
            if (topicSubsciberMap != null) {
                topicSubsciberMap.remove(generateTopicKey(topic));
            }
        } else {
            if (flowReceiverMap != null) {
                String topicKey = generateTopicKey(topic);
                FlowReceiver flowReceiver = flowReceiverMap.get(topicKey);
                if (flowReceiver != null) {
                    flowReceiver.stop();
                    ThreadUtil.sleep(Global.onlyInstance().getFlowsSopWaitTime());
                    flowReceiver.close();
                    flowReceiver = null;
                }
                flowReceiverMap.remove(topicKey);
            }
        }
        // Only the first entry equal to the topic is removed from this instance's array, so a
        // later start no longer covers it.
        if (topicName != null) {
            List<String> topicList = new ArrayList<String>(Arrays.asList(topicName));
            topicList.remove(topic);
            topicName = topicList.toArray(new String[0]);
        }
    }

    @Override
    public boolean hasSubscription() {
        // Reports true while any listener instance still holds a flow or a broadcast entry.
        if (flowReceiverMap.isEmpty() && topicSubsciberMap.isEmpty()) {
            return false;
        }
        return true;
    }

}
