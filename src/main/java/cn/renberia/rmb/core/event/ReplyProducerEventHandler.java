/*
 * Handles publish acknowledgements and errors for the session that sends replies. Acknowledgements
 * are ignored. Which errors restart the reply session depends on whether a correlation key is
 * present. The session is restarted but nothing is resent, and every other error is only logged.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.CacheSessionFactory;

import com.solacesystems.jcsmp.InvalidOperationException;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPErrorResponseSubcodeEx;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.JCSMPTransportException;

/**
 * Description: eventHandler of replyMsgProducer
 *
 */
public class ReplyProducerEventHandler implements JCSMPStreamingPublishCorrelatingEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(ReplyProducerEventHandler.class);

    private String sessionName;

    /**
     * ReplyProducerEventHandler constructor.
     * 
     * @param sessionName
     */
    public ReplyProducerEventHandler(String sessionName) {
        this.sessionName = sessionName;
    }

    /*
     * responseReceivedEx
     */
    @Override
    public void responseReceivedEx(Object key) {
        //do nothing
    }

    /*
     * handleErrorEx
     */
    @Override
    public void handleErrorEx(Object key, JCSMPException cause, long timestamp) {
        // Every error is logged first, whichever branch follows.
        LOGGER.error("ReplyProducerEventHandler handleErrorEx(session name:" + sessionName + ") ,key:" + key, cause);
        // With a null key, the reply session restarts only for a transport error caused by an
        // error response for an unknown flow name.
        if (key == null) {
            if (cause != null && cause instanceof JCSMPTransportException) {
                if (cause.getCause() != null && cause.getCause() instanceof JCSMPErrorResponseException) {
                    JCSMPErrorResponseException errorRespEx = (JCSMPErrorResponseException) cause.getCause();

                    if (errorRespEx.getSubcodeEx() == JCSMPErrorResponseSubcodeEx.UNKNOWN_FLOW_NAME) {
                        CacheSessionFactory.restartReplySession();
                    }
                }
            }
        } else {
            // With a non-null key, only an InvalidOperationException restarts the session. Because
            // the key is tested first, an InvalidOperationException that arrives with a null key
            // restarts nothing, unlike in the send handlers.
            if (cause != null && cause instanceof InvalidOperationException) {
                // Restarting here resends nothing, so any reply that failed with this error is not
                // republished by this handler.
                CacheSessionFactory.restartReplySession();
            }
        }
    }

    /*
     * handleError
     */
    @Override
    public void handleError(String s, JCSMPException cause, long timestamp) {
        // Errors reported without a correlation key are only logged; the reply session is left as
        // it is.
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
