/*
 * Push consumer that handles one message with no reply. SUB_TYPE_PUSH makes RMB attach it as an
 * asynchronous listener on its topics.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.message.Message;

// 推消息方式的异步消费者
public abstract class SimpleSubscriber extends AbstractSubscriber implements ISubscriber{

	private static final long serialVersionUID = 1L;
	
	abstract public void handle(Message message);

	@Override
	public String getSubscriberType() {
		return SUB_TYPE_PUSH;
	}
	
}
