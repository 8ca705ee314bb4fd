/*
 * Two-field bean with getters and setters and no logic. The class name is a plain string set by
 * the caller and is not compared with the class of the message's header.
 */
package cn.renberia.rmb.common;

import cn.renberia.rmb.message.Message;

/**
 * <font color="#0000FF"><b>简要描述：</b></font>
 * <p>
 * 业务方用来封装消息内容的对象的序列化时需要用到的类.
 * <p>
 * <p>
 * 详细描述：保存消息对象及其appheader的类名，以便反序列化时可以还原appheader子类对象。
 * </p>
 */
public class SerialMessage {
	private Message message;
	private String appHeaderClassName;
	
	public Message getMessage() {
		return message;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
	public String getAppHeaderClassName() {
		return appHeaderClassName;
	}
	public void setAppHeaderClassName(String appHeaderClassName) {
		this.appHeaderClassName = appHeaderClassName;
	}
	
	

}
