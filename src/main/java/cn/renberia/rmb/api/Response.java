/*
 * Holds the result of RMB.sendRequest, which sets exactly one field: the reply message, or
 * RQUEST_TIMEOUT when no reply arrived.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.message.Message;

import java.io.Serializable;

public class Response implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String errCode;
	private Message message;
	
	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	public Message getMessage() {
		return message;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
	
	
	
}
