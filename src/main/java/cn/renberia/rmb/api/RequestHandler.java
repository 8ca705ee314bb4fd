/*
 * Server side of a synchronous call: a subclass returns a reply from handle, and
 * RMB.registerRequestHandler derives the topic it listens on from destination.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;

import java.io.Serializable;

// 同步服务调用的服务端处理接口
public abstract class RequestHandler implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	protected Destination destination;

	public abstract Message handle(Message message);

	public Destination getDestination() {
		return destination;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

}
