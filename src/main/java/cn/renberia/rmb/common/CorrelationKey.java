package cn.renberia.rmb.common;

/**
 * Key sent with a guaranteed message; the broker's acknowledgement hands it back, so the message can
 * leave the buffer by its unique id.
 */
public class CorrelationKey {

	private String bizSeqNo;
	private String uniqueId;

	public CorrelationKey(String bizSeqNo, String uniqueId) {
		this.bizSeqNo = bizSeqNo;
		this.uniqueId = uniqueId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public String toString() {
		return "CorrelationKey [bizSeqNo=" + bizSeqNo + ", uniqueId=" + uniqueId + "]";
	}
}
