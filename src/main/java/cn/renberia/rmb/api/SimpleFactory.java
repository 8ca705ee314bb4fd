/*
 * Each method returns a new instance. RMB calls the synchronous publisher for sendRequest and the
 * asynchronous one for publish, making a fresh one per call.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.core.MessageListenerContainer;
import cn.renberia.rmb.core.impl.AsynGuaranteedPublisher;
import cn.renberia.rmb.core.impl.SynGuaranteedPublisher;
import cn.renberia.rmb.core.intf.IMessagePublisher;

public final class SimpleFactory {
	
	public static IMessagePublisher newSynGuaranteedPublisher() {
		return new SynGuaranteedPublisher();
	}
	
	public static IMessagePublisher newAsynGuaranteedPublisher() {
		return new AsynGuaranteedPublisher();
	}
	
	public static MessageListenerContainer newMessageListenerContainer() {
		return new MessageListenerContainer();
	}
		
}
