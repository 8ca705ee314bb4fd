/*
 * Pairs a message with the timeout of a synchronous call; both are fixed by the constructor, as
 * there are no setters.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.message.Message;

import java.io.Serializable;

// 同步服务调用的请求
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private long timeout;
	private Message message;

	public Request(long timeout, Message message) {
		this.timeout = timeout;
		this.message = message;
	}

	public long getTimeout() {
		return timeout;
	}

	public Message getMessage() {
		return message;
	}
}
