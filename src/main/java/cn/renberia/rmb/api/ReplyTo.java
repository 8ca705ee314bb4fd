/*
 * Wraps the name of the address a synchronous reply goes back to; the name is set only by the
 * constructor.
 */
package cn.renberia.rmb.api;

import java.io.Serializable;

// 同步请求的应答地址
public class ReplyTo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public ReplyTo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
