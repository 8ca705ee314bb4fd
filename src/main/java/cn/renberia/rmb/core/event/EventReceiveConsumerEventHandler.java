/*
 * Handles reconnect events of the session that receives event messages. It lets every reconnect
 * attempt go ahead and logs once the reconnect completes. Unlike the other receive handlers, it
 * keeps no retry count and restarts no listener.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.LoggerFactory;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPReconnectEventHandler;

/**
 * Description: eventHandler of eventFlowReceiver
 *
 */
public class EventReceiveConsumerEventHandler implements JCSMPReconnectEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(EventReceiveConsumerEventHandler.class);

    private String sessionName = null;

    /**
     * Constructor for EventReceiveConsumerEventHandler.
     * 
     * @param sessionName
     */
    public EventReceiveConsumerEventHandler(String sessionName) {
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
        // Always allows the reconnect, and logs nothing about the attempt.
        return true;
    }

    /**
     * postReconnect
     * 
     * @throws JCSMPException
     */
    @Override
    public void postReconnect() throws JCSMPException {
        // Completing the reconnect only logs; no governance data is reloaded and no listener is
        // restarted.
        LOGGER.info("Session:" + sessionName + " reconnected.");
    }
}
