/*
 * Mutable holder of a message's system fields: sequence numbers, consumer and organisation ids, a
 * unique id, content length, message type, receive mode, API type and four timestamps. Only
 * tranTimestamp has a value at construction. Every other reference starts as null and every int as
 * 0 until it is set.
 */
package cn.renberia.rmb.message;

import java.io.Serializable;
import java.util.Date;

/**
 * System header, carried in the message's SDT map (see MessageUtil.getSolaceHeader). tranTimestamp
 * starts at the header's creation time.
 */
public class SysHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bizSeqNo;
	private String consumerSeqNo;
	private String consumerSvrId;
	private String orgSysId;
	private String consumerId;
	/**
	 * This is set to the current time when the header is made, and setTranTimestamp can replace it
	 * or set it to null.
	 */
	private Date tranTimestamp = new Date();
	private String uniqueId;
	private String consumerDCN;
	private String organizationId;
	/**
	 * The content length is not derived from any content here; it stays 0 until a caller sets it.
	 */
	private int contentLength;
	/**
	 * In the tests, a published service message arrives with messageType 3 and a reply to a
	 * request with messageType 2.
	 */
	private int messageType;
	private int receiveMode;
	private int apiType;
	/**
	 * These are null until set; nothing in this class stamps the send, receive or reply time.
	 */
	private Date sendTimestamp;
	private Date receiveTimestamp;
	private Date replyTimestamp;

	public String getBizSeqNo() {
		return bizSeqNo;
	}

	public void setBizSeqNo(String bizSeqNo) {
		this.bizSeqNo = bizSeqNo;
	}

	public String getConsumerSeqNo() {
		return consumerSeqNo;
	}

	public void setConsumerSeqNo(String consumerSeqNo) {
		this.consumerSeqNo = consumerSeqNo;
	}

	public String getConsumerSvrId() {
		return consumerSvrId;
	}

	public void setConsumerSvrId(String consumerSvrId) {
		this.consumerSvrId = consumerSvrId;
	}

	public String getOrgSysId() {
		return orgSysId;
	}

	public void setOrgSysId(String orgSysId) {
		this.orgSysId = orgSysId;
	}

	public String getConsumerId() {
		return consumerId;
	}

	public void setConsumerId(String consumerId) {
		this.consumerId = consumerId;
	}

	public Date getTranTimestamp() {
		return tranTimestamp;
	}

	public void setTranTimestamp(Date tranTimestamp) {
		this.tranTimestamp = tranTimestamp;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getConsumerDCN() {
		return consumerDCN;
	}

	public void setConsumerDCN(String consumerDCN) {
		this.consumerDCN = consumerDCN;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getReceiveMode() {
		return receiveMode;
	}

	public void setReceiveMode(int receiveMode) {
		this.receiveMode = receiveMode;
	}

	public int getApiType() {
		return apiType;
	}

	public void setApiType(int apiType) {
		this.apiType = apiType;
	}

	public Date getSendTimestamp() {
		return sendTimestamp;
	}

	public void setSendTimestamp(Date sendTimestamp) {
		this.sendTimestamp = sendTimestamp;
	}

	public Date getReceiveTimestamp() {
		return receiveTimestamp;
	}

	public void setReceiveTimestamp(Date receiveTimestamp) {
		this.receiveTimestamp = receiveTimestamp;
	}

	public Date getReplyTimestamp() {
		return replyTimestamp;
	}

	public void setReplyTimestamp(Date replyTimestamp) {
		this.replyTimestamp = replyTimestamp;
	}
}
