package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.LoggerFactory;

import com.solacesystems.jcsmp.FlowEventArgs;

/**
 * This is for capturing flow events that happen once flow creation or if flow is
 * taken down.
 * 
 *
 */
public class FlowEventHandler implements com.solacesystems.jcsmp.FlowEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(FlowEventHandler.class);

    // Just used for troubleshooting purpose
    private String flowName;

    /**
     * flowName only labels log lines.
     */
    public FlowEventHandler(String flowName) {
        super();
        this.flowName = flowName;
    }

    @Override
    public void handleEvent(Object source, FlowEventArgs flowEvent) {
        // Every flow event is logged at error level, whatever its kind; nothing else reacts to it.
        LOGGER.error(flowName + "get error,fist param:" + source + ",flowEvent:" + flowEvent);
    }
}
