/*
 * A destination of type "se" for either a service or an event, whose name is built by
 * RMBUtil.generateTopic from the ID, dcnNo and scenario. The dcnNo setter and constructors map two
 * keywords: "myDcn" becomes the system dcnNo and "anyDcn" becomes "000"; any other value is stored
 * as given. It also carries an organization ID with a flag telling whether that ID came from the
 * caller or from RMBUtil.
 */
package cn.renberia.rmb.destination;

import cn.renberia.rmb.common.RMBUtil;

public class SimpleDestination extends Destination {
	protected String serviceOrEventId;
	protected String scenario;
	protected String dcnNo;
	/**
	 * cross-org
	 */
	// cross org is default to be current org.
	protected String organizationId = RMBUtil.getOrganizationId();
	// by default, orgnization Id is filled by rmb
	protected int organizationIdInputFlag = 1;

	public SimpleDestination(String serviceOrEventId, String scenario) {
		// Passing "myDcn" makes the stored dcnNo the system one.
		this("myDcn", serviceOrEventId, scenario);
	}

	/**
	 * For example, dcnNo "anyDcn" is stored as "000", and "123" is stored unchanged.
	 */
	public SimpleDestination(String dcnNo, String serviceOrEventId, String scenario) {
		setDcnNoWithDefault(dcnNo);
		this.serviceOrEventId = serviceOrEventId;
		this.scenario = scenario;
		this.type = "se";
		this.name = RMBUtil.generateTopic(serviceOrEventId, dcnNo, scenario);
	}

	/**
	 * A null or empty orgId falls back to RMBUtil.getOrganizationId() with flag 1; any other value
	 * is kept with flag 0.
	 */
	public SimpleDestination(String orgId, String dcnNo, String serviceOrEventId, String scenario) {
		this.serviceOrEventId = serviceOrEventId;
		this.scenario = scenario;
		setDcnNoWithDefault(dcnNo);
		if (orgId == null || "".equals(orgId)) {
			this.organizationId = RMBUtil.getOrganizationId();
			this.organizationIdInputFlag = 1;
		} else {
			this.organizationId = orgId;
			this.organizationIdInputFlag = 0;
		}
		this.type = "se";
		this.name = RMBUtil.generateTopic(serviceOrEventId, dcnNo, scenario);
	}

	/**
	 * Same keyword mapping as setDcnNo, but without rebuilding the name, which the constructors do
	 * themselves.
	 */
	private void setDcnNoWithDefault(String dcnNo) {
		if ("myDcn".equals(dcnNo)) {
			this.dcnNo = RMBUtil.getSystemDcn();
		} else if ("anyDcn".equals(dcnNo)) {
			this.dcnNo = "000";
		} else {
			this.dcnNo = dcnNo;
		}
	}

	public String getServiceOrEventId() {
		return serviceOrEventId;
	}

	public void setServiceOrEventId(String serviceOrEventId) {
		this.serviceOrEventId = serviceOrEventId;
		this.name = RMBUtil.generateTopic(serviceOrEventId, dcnNo, scenario);
	}

	public String getScenario() {
		return scenario;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
		this.name = RMBUtil.generateTopic(serviceOrEventId, dcnNo, scenario);
	}

	public String getDcnNo() {
		return dcnNo;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	/**
	 * The input flag is left as it was, so callers must set it themselves when replacing the ID.
	 */
	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public int getOrganizationIdInputFlag() {
		return organizationIdInputFlag;
	}

	public void setOrganizationIdInputFlag(int organizationIdInputFlag) {
		this.organizationIdInputFlag = organizationIdInputFlag;
	}

	/**
	 * Applies the "myDcn" and "anyDcn" mapping and then rebuilds the name.
	 */
	public void setDcnNo(String dcnNo) {
		if ("myDcn".equals(dcnNo)) {
			this.dcnNo = RMBUtil.getSystemDcn();
		} else if ("anyDcn".equals(dcnNo)) {
			this.dcnNo = "000";
		} else {
			this.dcnNo = dcnNo;
		}
		this.name = RMBUtil.generateTopic(serviceOrEventId, dcnNo, scenario);
	}

	@Override
	public String toString() {
		return "SimpleDestination [serviceOrEventId=" + serviceOrEventId + ", scenario=" + scenario + ", dcnNo="
				+ dcnNo + ", organizationId=" + organizationId + ", organizationIdInputFlag="
				+ organizationIdInputFlag + "]";
	}
}
