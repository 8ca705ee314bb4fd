/*
 * Handles reconnect events of the session that receives synchronous messages. Each reconnect
 * attempt is counted, logged and allowed to go ahead. After reconnecting, governance data is
 * reloaded and the sync listener is restarted, but only when the global container exists. The
 * retry count belongs to this instance and only grows over its lifetime.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.ServiceGovernanceDataFetcher;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPReconnectEventHandler;

/**
 * Description: eventHandler of synFlowReceiver
 *
 */
public class SynReceiveConsumerEventHandler implements JCSMPReconnectEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SynReceiveConsumerEventHandler.class);

    private String sessionName = null;

    /**
    * preReconnect retry times
    */
    private int retryTimes = 0;

    /**
     * Constructor for SynReceiveConsumerEventHandler.
     * 
     * @param sessionName
     */
    public SynReceiveConsumerEventHandler(String sessionName) {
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
        // The count is never reset, so after two outages needing two attempts each the log reads
        // 4.
        retryTimes++;
        LOGGER.info("Session " + sessionName + " reconnect retry times: " + retryTimes);
        // Always true, so no reconnect attempt is ever refused here.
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
        // When the container is null, the reload and listener restart are skipped and only the log
        // lines are written.
        if (Global.onlyInstance().getContainer() != null) {
            ServiceGovernanceDataFetcher.reLoad();
            // The sync listener restarts after the governance data has been reloaded.
            Global.onlyInstance().getContainer().restartSyncListener();
        }
        LOGGER.info("Session:" + sessionName + " postReconnect end.");
    }
}
