package cn.renberia.rmb.core;

/**
 * Governance data of one queue, from SRV_GOV_DATA_LVQ: its flow number and its work number (the
 * window size the listeners size their flows by).
 */
public class ServiceGovernanceData {

	private String queueName;
	private int flowNumber;
	private int workNumber;

	public ServiceGovernanceData(String queueName, int flowNumber, int workNumber) {
		this.queueName = queueName;
		this.flowNumber = flowNumber;
		this.workNumber = workNumber;
	}

	public int getWorkNumber() {
		return workNumber;
	}

	public void setWorkNumber(int workNumber) {
		this.workNumber = workNumber;
	}
}
