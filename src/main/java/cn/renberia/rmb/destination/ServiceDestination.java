/*
 * A deprecated service destination of type "s" whose name is the topic RMBUtil.generateSOATopic
 * builds from serviceId, dcnNo and scenario. The three-argument constructors and each setter
 * rebuild the name from the current fields, so the name follows any change made through them.
 */
package cn.renberia.rmb.destination;

import cn.renberia.rmb.common.RMBUtil;

/**
 * @deprecated
 *
 */
@Deprecated
public class ServiceDestination extends Destination {
	protected String serviceId;

	/**
	 * Kept by the two-argument and no-argument constructors, so those instances use the system
	 * dcnNo read when the object is created.
	 */
	protected String dcnNo = RMBUtil.getSystemDcn();

	protected String scenario;

	/**
	 * Only the type is set; name, serviceId and scenario stay null until a setter is called.
	 */
	public ServiceDestination() {
		this.type = "s";
	}

	public ServiceDestination(String serviceId, String dcnNo, String scenario) {
		this.serviceId = serviceId;
		this.dcnNo = dcnNo;
		this.scenario = scenario;
		this.name = RMBUtil.generateSOATopic(serviceId, dcnNo, scenario);
		this.type = "s";
	}

	public ServiceDestination(String serviceId, String scenario) {
		this.serviceId = serviceId;
		this.scenario = scenario;
		this.name = RMBUtil.generateSOATopic(serviceId, dcnNo, scenario);
		this.type = "s";
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
		this.name = RMBUtil.generateSOATopic(serviceId, dcnNo, scenario);
	}

	public String getDcnNo() {
		return dcnNo;
	}

	public void setDcnNo(String dcnNo) {
		this.dcnNo = dcnNo;
		this.name = RMBUtil.generateSOATopic(serviceId, dcnNo, scenario);
	}

	public String getScenario() {
		return scenario;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
		this.name = RMBUtil.generateSOATopic(serviceId, dcnNo, scenario);
	}

	@Override
	public String toString() {
		return "ServiceDestination [serviceId=" + serviceId + ", dcnNo=" + dcnNo + ", scenario=" + scenario + "]";
	}
}
