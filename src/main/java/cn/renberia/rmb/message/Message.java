/*
 * Mutable holder for one message: its headers, its target or reply address, its text and its
 * delivery state. Every field is set through a plain setter with no checks. MessageValidation
 * applies the rules, as the tests show. Apart from the defaults below, each reference is null
 * until a caller sets it.
 */
package cn.renberia.rmb.message;

import cn.renberia.rmb.api.ReplyTo;
import cn.renberia.rmb.destination.Destination;

import java.io.Serializable;
import java.util.Date;

/**
 * An RMB message: system and application headers, a destination (or a replyTo for replies) and a
 * text content.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private SysHeader sysHeader;
	private AppHeader appHeader;
	private Destination destination;
	/**
	 * The tests show that a message with only replyTo passes asynchronous validation but fails
	 * synchronous validation, which needs a destination.
	 */
	private ReplyTo replyTo;
	private String content;
	/**
	 * A message counts as asynchronous unless setSyn(true) is called.
	 */
	private boolean syn = false;
	private long timeToLive = 0L;
	/**
	 * Nothing here fills in createTime; it stays null until set.
	 */
	private Date createTime;
	private String correlationId;
	/**
	 * resent stays false and deliveryTimes stays 0 until a caller changes them; no method here
	 * updates them.
	 */
	private boolean resent = false;
	private int deliveryTimes = 0;

	public SysHeader getSysHeader() {
		return sysHeader;
	}

	public void setSysHeader(SysHeader sysHeader) {
		this.sysHeader = sysHeader;
	}

	public AppHeader getAppHeader() {
		return appHeader;
	}

	public void setAppHeader(AppHeader appHeader) {
		this.appHeader = appHeader;
	}

	public Destination getDestination() {
		return destination;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public ReplyTo getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(ReplyTo replyTo) {
		this.replyTo = replyTo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSyn() {
		return syn;
	}

	public void setSyn(boolean syn) {
		this.syn = syn;
	}

	public long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public boolean isResent() {
		return resent;
	}

	public void setResent(boolean resent) {
		this.resent = resent;
	}

	public int getDeliveryTimes() {
		return deliveryTimes;
	}

	public void setDeliveryTimes(int deliveryTimes) {
		this.deliveryTimes = deliveryTimes;
	}
}
