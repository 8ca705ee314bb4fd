/*
 * Holds one BytesXMLMessage and a notified flag as a plain mutable pair. The class does no
 * synchronization of its own, so any locking is up to callers.
 */
package cn.renberia.rmb.core;

import com.solacesystems.jcsmp.BytesXMLMessage;

public class Lock {
    private BytesXMLMessage bytesXMLMessage = null;

    private boolean isNotified = false;

    public BytesXMLMessage getBytesXMLMessage() {
        return bytesXMLMessage;
    }

    public void setBytesXMLMessage(BytesXMLMessage bytesXMLMessage) {
        this.bytesXMLMessage = bytesXMLMessage;
    }

    public boolean isNotified() {
        return isNotified;
    }

    public void setNotified(boolean isNotified) {
        this.isNotified = isNotified;
    }

}
