/*
 * Lets a PipeSubscriber pull messages from broker queues by polling instead of through a callback.
 * start() opens one flow without a listener for each destination queue and keeps it in a static
 * cache shared by all instances. It then skips ahead to any requested start positions and launches
 * a daemon thread running PipeMessageRunner. getPosition turns a creation time into a message
 * count by browsing a queue without consuming anything. stop, close and closeSync each clear the
 * runner's fetch flag first, then stop or close every cached flow.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.PipeSubscriber;
import cn.renberia.rmb.api.RMBInternalErrorCodes;
import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.MessageOffsetRequest;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.common.ThreadUtil;
import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.core.ServiceGovernanceDataFetcher;
import cn.renberia.rmb.core.event.FlowEventHandler;
import cn.renberia.rmb.core.intf.IMessageListener;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;

import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageFetcher implements IMessageListener {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(MessageFetcher.class);
    private PipeSubscriber pipeSubscriber;
    /**
     * The cache is keyed by listen queue name and is static, so all fetchers share it.
     * getFlowReceiverCache returns this same map, not a copy.
     */
    private static Map<String, FlowReceiver> flowReceiverCache = new ConcurrentHashMap<>();
    private PipeMessageRunner pipeMessageRunner;

    public MessageFetcher(PipeSubscriber pipeSubscriber) {
        this.pipeSubscriber = pipeSubscriber;
    }

    public void start() throws RMBIllegalAccessException {
        JCSMPSession jcsmpSession = CacheSessionFactory.getOnlyFetchSession().getJcsmpSession();
        String[] topics = null;
        try {
            topics = RMBUtil.generateTopics(pipeSubscriber.getDestinations());
        } catch (RMBValidationException e) {
            LOGGER.error("generate topics error.", e);
            throw new RMBIllegalAccessException(e.getErrCode(), e.getMessage(), e);
        }
        Map<String, FlowReceiver> localMap = new HashMap<String, FlowReceiver>();
        for (String topicName : topics) {
            Queue topicQueue = null;
            try {
                topicName = RMBUtil.getListenQueueName(topicName);
                // A queue already cached, possibly by another fetcher, is reused as it is. It is
                // not added to localMap, so a rollback leaves it open.
                if (flowReceiverCache.get(topicName) == null) {
                    topicQueue = RMBUtil.createQueueByTopicName(topicName);
                    final ConsumerFlowProperties properties = new ConsumerFlowProperties();
                    properties.setEndpoint(topicQueue);
                    // The window is the governed worker count minus one, with a floor of 1. For
                    // example, 5 workers give 4, and 1 worker gives 1.
                    int transWinSize = ServiceGovernanceDataFetcher.getSGData(topicQueue.getName()).getWorkNumber() - 1;
                    properties.setTransportWindowSize(transWinSize > 0 ? transWinSize : 1);
                    // Passing a null listener makes the flow synchronous, so messages come only
                    // from calls to receive(), as in seek.
                    FlowReceiver receiver = jcsmpSession.createFlow(null, properties,
                        null, new FlowEventHandler(topicQueue.getName()));
                    // Cached before start, so the rollback below closes it if start fails.
                    flowReceiverCache.put(topicName, receiver);
                    localMap.put(topicName, receiver);
                    receiver.start();
                }
            } catch (JCSMPException e) {
                LOGGER.error("error when start " + (topicQueue == null ? "null" : topicQueue.getName()), e);
                // Only flows created in this call are closed and removed. Any JCSMPException is
                // reported as a permission denial for the queue being opened.
                for (Map.Entry<String, FlowReceiver> entry : localMap.entrySet()) {
                    entry.getValue().close();
                    flowReceiverCache.remove(entry.getKey());
                }
                throw new RMBIllegalAccessException(RMBInternalErrorCodes.PERMISSION_NOT_ALLOWED, "Permission denied for ["
                    + (topicQueue == null ? "null" : topicQueue.getName()) + "]", e);
            }
        }

        // Seeking runs before the fetch thread starts, so the skipped messages are consumed here
        // and never reach the subscriber.
        seekStartPositions();

        pipeMessageRunner = new PipeMessageRunner(pipeSubscriber);
        Thread th = new Thread(pipeMessageRunner, "RMB_Fetcher");
        // As a daemon thread, the fetcher does not keep the JVM running on its own.
        th.setDaemon(true);
        th.start();
    }

    /**
     * For each destination with a start position, takes and acks the messages before the one at
     * pos - offset (reverse, floored at 0) or pos + offset, so the subscriber's first message is
     * that one.
     */
    private void seekStartPositions() throws RMBIllegalAccessException {
        Map<Destination, String> positions = pipeSubscriber.getPositions();
        // Without a positions map, no destination is sought and fetching starts at the head of
        // each queue.
        if (positions == null) {
            return;
        }
        for (Destination dest : pipeSubscriber.getDestinations()) {
            if (positions.get(dest) == null) {
                continue;
            }
            MessageOffsetRequest request = new MessageOffsetRequest();
            request.setType(MessageOffsetRequest.TYPE.MSG);
            MessageOffsetRequest.MessagePositon position = request.new MessagePositon();
            // The stored position is parsed with Integer.valueOf. getPosition returns its count as
            // a decimal string in this form.
            position.setPos(Integer.valueOf(positions.get(dest)));
            position.setOffest(pipeSubscriber.getOffset());
            position.setReverse(pipeSubscriber.isReverseOffset());
            position.setDest(dest);
            request.setMessagePositon(position);
            seek(request);
        }
    }

    private void seek(MessageOffsetRequest request) throws RMBIllegalAccessException {
        MessageOffsetRequest.MessagePositon position = request.getMessagePositon();
        String topicName = null;
        try {
            topicName = RMBUtil.getListenQueueName(RMBUtil.generateTopic(position.getDest()));
            // If the queue has no cached flow, the receive below throws a NullPointerException.
            // The catch turns it into the same permission denial.
            FlowReceiver receiver = flowReceiverCache.get(topicName);
            // For example, with pos 10 and offset 3, reverse gives 7 and forward gives 13. Reverse
            // with pos 2 and offset 5 floors at 0, so nothing is skipped.
            int first = position.isReverse() ? Math.max(0, position.getPos() - position.getOffest())
                : position.getPos() + position.getOffest();
            // A single deadline, taken from the subscriber's timeout, bounds the whole skip rather
            // than each receive.
            long deadline = System.currentTimeMillis() + pipeSubscriber.getTimeout();
            for (int i = 0; i < first; i++) {
                long left = deadline - System.currentTimeMillis();
                // Once the deadline passes, or a receive times out, the loop ends early. Fewer
                // than first messages may then be skipped, though the log still reports first.
                BytesXMLMessage msg = left > 0 ? receiver.receive((int) left) : null;
                if (msg == null) {
                    break;
                }
                // Each skipped message is acked so it is not handed to the subscriber later.
                msg.ackMessage();
            }
            LOGGER.info("Start position of " + topicName + ":" + first);
        } catch (Exception e) {
            LOGGER.error("error when seek " + topicName, e);
            throw new RMBIllegalAccessException(RMBInternalErrorCodes.PERMISSION_NOT_ALLOWED, "Permission denied for [" + topicName + "]", e);
        }
    }

    /**
     * Browses the destination's queue and counts the messages created before the request's time, up
     * to the first created at or after it. Nothing is taken from the queue.
     */
    public static String getPosition(MessageOffsetRequest request) throws RMBValidationException, RMBIllegalAccessException {
        Queue queue = RMBUtil.createQueueByTopicName(RMBUtil.generateTopic(request.getDestination()));
        int pos = 0;
        try {
            BrowserProperties brProp = new BrowserProperties();
            brProp.setEndpoint(queue);
            Browser browser = CacheSessionFactory.getOnlyFetchSession().getJcsmpSession().createBrowser(brProp);
            try {
                BytesXMLMessage msg = null;
                // getNext waits up to 50 ms for each message. A null result ends the browse, so an
                // empty queue or a longer pause yields the count so far.
                while ((msg = browser.getNext(50)) != null) {
                    // A message with no properties or no create time counts as earlier. For
                    // example, create times 100, 200 and 300 with a request time of 250 return
                    // "2".
                    Long createTime = msg.getProperties() == null ? null
                        : msg.getProperties().getLong(Constants.KEY_MESSAGE_CREATE_TIME);
                    if (createTime != null && createTime >= request.getTime()) {
                        break;
                    }
                    pos++;
                }
            } finally {
                browser.close();
            }
        } catch (JCSMPException e) {
            LOGGER.error("error when browse " + queue.getName(), e);
            throw new RMBIllegalAccessException(RMBInternalErrorCodes.PERMISSION_NOT_ALLOWED, "Permission denied for [" + queue.getName() + "]", e);
        }
        return String.valueOf(pos);
    }

    @Override
    public void stop() {
        if (pipeMessageRunner != null) {
            // The fetch flag is cleared before the flows stop. Stopped flows stay cached, so a
            // later start skips recreating them.
            pipeMessageRunner.setFetch(false);
        }
        Set<String> keySet = flowReceiverCache.keySet();
        for (String key : keySet) {
            FlowReceiver flowReceiver = flowReceiverCache.get(key);
            if (flowReceiver != null) {
                flowReceiver.stop();
            }
        }
    }

    public static Map<String, FlowReceiver> getFlowReceiverCache() {
        return flowReceiverCache;
    }

    @Override
    public void close() {
        if (pipeMessageRunner != null) {
            pipeMessageRunner.setFetch(false);
        }
        Set<String> keySet = flowReceiverCache.keySet();
        for (String key : keySet) {
            FlowReceiver flowReceiver = flowReceiverCache.get(key);
            if (flowReceiver != null) {
                // Flows are closed without being stopped first, and the cache is then cleared for
                // every fetcher.
                flowReceiver.close();
                flowReceiver = null;
            }
        }
        flowReceiverCache.clear();
    }

    @Override
    public void closeSync() {
        if (pipeMessageRunner != null) {
            pipeMessageRunner.setFetch(false);
        }
        Set<String> keySet = flowReceiverCache.keySet();
        for (String key : keySet) {
            FlowReceiver flowReceiver = flowReceiverCache.get(key);
            if (flowReceiver != null) {
                flowReceiver.stop();
                // The configured wait runs between stop and close for each flow in turn.
                ThreadUtil.sleep(Global.onlyInstance().getFlowsSopWaitTime());
                flowReceiver.close();
                flowReceiver = null;
            }
        }
        flowReceiverCache.clear();
    }

    @Override
    public void removeSubscription(String topic) {
        if (flowReceiverCache != null) {
            // The topic is used directly as the cache key and compared against each destination's
            // name. Destinations whose name matches are dropped from the subscriber, and a null
            // topic drops none.
            FlowReceiver flowReceiver = flowReceiverCache.get(topic);
            if (flowReceiver != null) {
                flowReceiver.close();
            }
            flowReceiverCache.remove(topic);
        }
        List<Destination> destinations = pipeSubscriber.getDestinations();
        List<Destination> remainingDestinations = new ArrayList<Destination>();
        for (Destination dest : destinations) {
            if (topic != null && topic.equals(dest.getName())) {
                continue;
            }
            remainingDestinations.add(dest);
        }
        pipeSubscriber.setDestinations(remainingDestinations);
    }

    @Override
    public boolean hasSubscription() {
        // Reports true while any fetcher's flow is still cached.
        return !flowReceiverCache.isEmpty();
    }

}
