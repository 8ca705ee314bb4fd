/*
 * Handles reconnect events of the session used for synchronous sending. Every reconnect attempt is
 * allowed, and each completed reconnect logs and then resends the buffered sync messages.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.MessageResender;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPReconnectEventHandler;

/**
 * Description: eventHandler of syncFlowSender
 *
 */
public class SyncSendConsumerEventHandler implements JCSMPReconnectEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SyncSendConsumerEventHandler.class);

    private String sessionName = null;

    /**
     * Constructor for SyncSendConsumerEventHandler.
     * 
     * @param sessionName
     */
    public SyncSendConsumerEventHandler(String sessionName) {
        super();
        this.sessionName = sessionName;
    }

    /**
     * preReconnect
     * 
     * @throws JCSMPException
     */
    @Override
    public boolean preReconnect() throws JCSMPException {
        // Allows every reconnect attempt; attempts are neither counted nor logged.
        return true;
    }

    /**
     * postReconnect
     * 
     * @throws JCSMPException
     */
    @Override
    public void postReconnect() throws JCSMPException {
        LOGGER.info("Session:" + sessionName + " reconnected.");
        // Every completed reconnect triggers a resend, with no check on the container or on
        // whether anything is buffered.
        MessageResender.resendSynMsg();
    }
}
