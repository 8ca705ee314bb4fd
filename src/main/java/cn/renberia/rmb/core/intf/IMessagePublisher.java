/*
 * Contract for publishing a message with a timeout, returning a Message or raising validation or
 * access errors.
 */
package cn.renberia.rmb.core.intf;

import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.Message;

public interface IMessagePublisher {
	
	public Message publish(Message message,long timeout) throws RMBValidationException, RMBIllegalAccessException;
	
}
