/*
 * Handles publish acknowledgements and errors for the asynchronous send session. An
 * acknowledgement removes the matching message from the async buffer by its correlation id. An
 * InvalidOperationException, or a null-key transport error caused by an unknown-flow-name error
 * response, restarts the async send session and then resends the buffered async messages. Every
 * other error is only logged.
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
 * Description: eventHandler of asynFlowSender
 *
 */
public class AsynSendProducerEventHandler implements JCSMPStreamingPublishCorrelatingEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(AsynSendProducerEventHandler.class);

    private String sessionName;

    /**
     * AsynSendProducerEventHandler constructor
     * 
     * @param sessionName
     */
    public AsynSendProducerEventHandler(String sessionName) {
        this.sessionName = sessionName;
    }

    /*
     * responseReceivedEx
     */
    @Override
    public void responseReceivedEx(Object key) {
        // The correlation key must be a CorrelationKey; a key of another type fails this cast, and
        // a null key fails at getUniqueId below.
        CorrelationKey correlationKey = (CorrelationKey) key;
        LOGGER.debug("Appliance received async message(" + key + ")");
        // The buffered entry is found by the key's unique id, so acknowledging an id that is no
        // longer buffered only means there is nothing left to remove for it.
        MessageUtil.removeBufferedAsyncMessage(correlationKey.getUniqueId());
    }

    /*
     * handleErrorEx
     */
    @Override
    public void handleErrorEx(Object key, JCSMPException cause, long timestamp) {
        LOGGER.error("AsynSendProducerEventHandler handleErrorEx(session name:" + sessionName + ") ,key:" + key, cause);
        // This check ignores the key, so an InvalidOperationException restarts and resends whether
        // or not a correlation key came with it.
        if (cause != null && cause instanceof InvalidOperationException) {
            // The session is restarted first, and the buffered async messages are resent after it.
            CacheSessionFactory.restartAsynSendSession();
            MessageResender.resendAsyncMsg();
            // Returning here keeps the null-key check below from running, so one error triggers at
            // most one restart and resend.
            return;
        }
        // With a null key, only a transport error caused by an error response for an unknown flow
        // name triggers the same restart and resend. Every other error is only logged.
        if (key == null && cause != null && cause instanceof JCSMPTransportException) {
            if (cause.getCause() != null && cause.getCause() instanceof JCSMPErrorResponseException) {
                JCSMPErrorResponseException errorRespEx = (JCSMPErrorResponseException) cause.getCause();

                // Any other subcode, or a transport error without an error-response cause, leaves
                // the session as it is.
                if (errorRespEx.getSubcodeEx() == JCSMPErrorResponseSubcodeEx.UNKNOWN_FLOW_NAME) {
                    CacheSessionFactory.restartAsynSendSession();
                    MessageResender.resendAsyncMsg();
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
