/*
 * Handles reconnect events of the session behind the fetch receiver. Each reconnect attempt is
 * counted and logged and is always allowed to go ahead. After reconnecting, governance data is
 * reloaded and the fetch listener is restarted, but only when the global container exists.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.ServiceGovernanceDataFetcher;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPReconnectEventHandler;

/**
 * Description: eventHandler of FetchFlowReceiver
 *
 */
public class FetchConsumerEventHandler implements JCSMPReconnectEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(FetchConsumerEventHandler.class);

    private String sessionName = null;

    /**
     * Number of reconnect attempts seen by this instance; it is only increased, never reset after
     * a success.
     */
    private int retryTimes = 0;

    /**
     * Constructor for FetchConsumerEventHandler.
     * 
     * @param sessionName
     */
    public FetchConsumerEventHandler(String sessionName) {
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
        retryTimes++;
        LOGGER.info("Session " + sessionName + " reconnect retry times: " + retryTimes);
        // Returning true means this handler never stops a reconnect attempt.
        return true;
    }

    /**
     * postReconnect
     * 
     * @throws JCSMPException
     */
    @Override
    public void postReconnect() throws JCSMPException {
        LOGGER.info("Session:" + sessionName + " postReconnect begin.");
        // With a null container, only the begin and end lines are logged.
        if (Global.onlyInstance().getContainer() != null) {
            ServiceGovernanceDataFetcher.reLoad();
            // Reloading runs first, then the container's fetch listener is restarted.
            Global.onlyInstance().getContainer().restartFetchListener();
        }
        LOGGER.info("Session:" + sessionName + " postReconnect end.");
    }
}
