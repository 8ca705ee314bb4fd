/*
 * Contract for pulling up to maxCount messages from given topics within a timeout, plus stopping
 * the receiver.
 */
package cn.renberia.rmb.core.intf;

import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.message.Message;

import java.util.List;

public interface IMessageReceiver {
	public List<Message> receive(String[] topic, int maxCount, long timeout, String replyTo) throws RMBIllegalAccessException;	
	public void stop();
}
