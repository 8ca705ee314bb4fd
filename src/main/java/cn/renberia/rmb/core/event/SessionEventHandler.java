/*
 * Logs every session event at error level, prefixed with the session name, whatever kind of event
 * it is. It takes no recovery action.
 */
package cn.renberia.rmb.core.event;

import cn.renberia.rmb.common.LoggerFactory;

import com.solacesystems.jcsmp.SessionEventArgs;

public class SessionEventHandler implements com.solacesystems.jcsmp.SessionEventHandler {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SessionEventHandler.class);

    /**
     * Used only to tag log lines, so several sessions can share this class and still be told
     * apart.
     */
    private String sessionName;

    public SessionEventHandler(String sessionName) {
        this.sessionName = sessionName;
    }

    @Override
    public void handleEvent(SessionEventArgs event) {
        // The event is rendered with toString, so the log holds whatever details that rendering
        // includes.
        LOGGER.error(sessionName + " session get error:" + event.toString());
    }
}
