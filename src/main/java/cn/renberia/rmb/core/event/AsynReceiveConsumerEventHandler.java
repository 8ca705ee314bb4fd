/*
 * Handles reconnect events of the session that receives asynchronous messages. Before each
 * reconnect attempt it counts and logs the attempt and lets the attempt go ahead. After
 * reconnecting it reloads governance data and restarts the async listener, but only once the
 * global container exists. The retry count belongs to this handler instance and is only ever
 * increased, so it totals every attempt made over the handler's lifetime.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.ServiceGovernanceDataFetcher;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPReconnectEventHandler;

/**
 * Description: eventHandler of asynFlowReceiver
 *
 */
public class AsynReceiveConsumerEventHandler implements JCSMPReconnectEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(AsynReceiveConsumerEventHandler.class);

    private String sessionName = null;

    /**
    * preReconnect retry times
    */
    private int retryTimes = 0;

    /**
     * Constructor for AsynReceiveConsumerEventHandler.
     * 
     * @param sessionName
     */
    public AsynReceiveConsumerEventHandler(String sessionName) {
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
        // The count is not reset after a successful reconnect, so the log shows cumulative
        // attempts, for example 3 after three separate outages of one attempt each.
        retryTimes++;
        LOGGER.info("Session " + sessionName + " reconnect retry times: " + retryTimes);
        // Returning true lets the reconnect go ahead on every attempt; this handler never vetoes
        // one.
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
        // With no container (null), nothing is reloaded or restarted and only the begin and end
        // lines are logged.
        if (Global.onlyInstance().getContainer() != null) {
            ServiceGovernanceDataFetcher.reLoad();
            Global.onlyInstance().getContainer().restartAsyncListener();
        }
        LOGGER.info("Session:" + sessionName + " postReconnect end.");
    }
}
