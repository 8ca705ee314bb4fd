/*
 * Push consumer whose handle returns a Message. SUB_TYPE_SYNC_ASYNC routes it through the same
 * asynchronous listener registration as SimpleSubscriber.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.message.Message;

// 异步消息的“推”消息方式且需要同步处理消费者
public abstract class Subscriber extends AbstractSubscriber implements ISubscriber{

	private static final long serialVersionUID = 1L;

	abstract public Message handle(Message message);

	@Override
	public String getSubscriberType() {
		return SUB_TYPE_SYNC_ASYNC;
	}
	
}
