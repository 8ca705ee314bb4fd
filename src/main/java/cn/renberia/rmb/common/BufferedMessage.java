/*
 * Wraps a Message together with a millisecond count; the three-argument constructor also stamps
 * the given unique id onto that message through MessageUtil.
 */
package cn.renberia.rmb.common;

import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

public class BufferedMessage {
	private Message message;
	private long bufferedMilSeconds;
	public BufferedMessage() {
		
	}

    /**
     * The message is stored before the id is set, so the id lands on the same object that
     * getMessage later returns.
     */
    public BufferedMessage(Message message, long bufferedMilSeconds, String uniqueId) {
        this.message = message;
        MessageUtil.setMessageUniqueId(this.message, uniqueId);
        this.bufferedMilSeconds = bufferedMilSeconds;
    }

	public Message getMessage() {
		return message;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
	public long getBufferedMilSeconds() {
		return bufferedMilSeconds;
	}
	public void setBufferedMilSeconds(long bufferedMilSeconds) {
		this.bufferedMilSeconds = bufferedMilSeconds;
	}
}
