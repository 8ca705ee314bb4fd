/*
 * Handles publish acknowledgements and errors for the synchronous send session. An acknowledgement
 * removes the matching message from the sync buffer by its correlation id. An
 * InvalidOperationException, or a null-key transport error caused by an unknown-flow-name error
 * response, restarts the sync send session and then resends the buffered sync messages. Any other
 * error is only logged.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.CorrelationKey;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.core.MessageResender;
import cn.renberia.rmb.message.MessageUtil;

import com.solacesystems.jcsmp.InvalidOperationException;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPErrorResponseSubcodeEx;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.JCSMPTransportException;

/**
 * Description: eventHandler of syncFlowSender
 *
 */
public class SyncSendProducerEventHandler implements JCSMPStreamingPublishCorrelatingEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SyncSendProducerEventHandler.class);

    private String sessionName;

    /**
     * SyncSendProducerEventHandler constructor
     * 
     * @param sessionName
     */
    public SyncSendProducerEventHandler(String sessionName) {
        this.sessionName = sessionName;
    }

    /*
     * responseReceivedEx
     */
    @Override
    public void responseReceivedEx(Object key) {
        // The correlation key must be a CorrelationKey; another type fails this cast and a null
        // key fails at getUniqueId.
        CorrelationKey correlationKey = (CorrelationKey) key;
        LOGGER.debug("Appliance received sync message(" + key + ")");
        // The buffered sync message is looked up by the key's unique id.
        MessageUtil.removeBufferedSyncMessage(correlationKey.getUniqueId());
    }

    /*
     * handleErrorEx
     */
    @Override
    public void handleErrorEx(Object key, JCSMPException cause, long timestamp) {
        LOGGER.error("SyncSendProducerEventHandler handleErrorEx(session name: " + sessionName + "),key:" + key, cause);
        // This test does not look at the key, so an InvalidOperationException restarts and resends
        // with or without a correlation key.
        if (cause != null && cause instanceof InvalidOperationException) {
            // The sync send session restarts before the buffered sync messages are resent.
            CacheSessionFactory.restartSynSendSession();
            MessageResender.resendSynMsg();
            // Returning here stops the null-key check below from running a second restart and
            // resend for the same error.
            return;
        }

        // With a null key, only a transport error whose cause is an error response for an unknown
        // flow name restarts and resends. Other errors are only logged.
        if (key == null && cause != null && cause instanceof JCSMPTransportException) {
            if (cause.getCause() != null && cause.getCause() instanceof JCSMPErrorResponseException) {

                JCSMPErrorResponseException errorRespEx = (JCSMPErrorResponseException) cause.getCause();
                // Other subcodes leave the session running, with the error only logged.
                if (errorRespEx.getSubcodeEx() == JCSMPErrorResponseSubcodeEx.UNKNOWN_FLOW_NAME) {
                    CacheSessionFactory.restartSynSendSession();
                    MessageResender.resendSynMsg();
                }
            }
        }
    }

    /*
     * handleError
     */
    @Override
    public void handleError(String s, JCSMPException cause, long timestamp) {
        // Errors reported without a correlation key are only logged; nothing is restarted or
        // resent.
        LOGGER.error("Error when publish(session name:" + sessionName + ")", cause);
    }

    /*
     * responseReceived
     */
    @Override
    public void responseReceived(String messageID) {
        // do nothing
    }
}
