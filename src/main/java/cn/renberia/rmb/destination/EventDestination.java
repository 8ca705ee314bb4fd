/*
 * A deprecated event destination of type "e" whose name is the topic RMBUtil.generateEDATopic
 * builds from eventId, dcnNo and scenario. Both constructors set the name, and each setter
 * rebuilds it from the current three fields, so the name stays in step with them.
 */
package cn.renberia.rmb.destination;

import cn.renberia.rmb.common.RMBUtil;

/**
 * @deprecated
 *
 */
@Deprecated
public class EventDestination extends Destination {
	private String eventId;

	/**
	 * The two-argument constructor keeps this value, taken from RMBUtil.getSystemDcn() when the
	 * object is created.
	 */
	private String dcnNo = RMBUtil.getSystemDcn();

	protected String scenario;

	public EventDestination(String eventId, String scenario) {
		this.eventId = eventId;
		this.scenario = scenario;
		this.type = "e";
		this.name = RMBUtil.generateEDATopic(eventId, dcnNo, scenario);
	}

	public EventDestination(String eventId, String dcnNo, String scenario) {
		this.eventId = eventId;
		this.dcnNo = dcnNo;
		this.scenario = scenario;
		this.type = "e";
		this.name = RMBUtil.generateEDATopic(eventId, dcnNo, scenario);
	}

	public String getEventId() {
		return eventId;
	}

	/**
	 * Changing eventId, dcnNo or scenario through a setter always recomputes the name.
	 */
	public void setEventId(String eventId) {
		this.eventId = eventId;
		this.name = RMBUtil.generateEDATopic(eventId, dcnNo, scenario);
	}

	public String getDcnNo() {
		return dcnNo;
	}

	public void setDcnNo(String dcnNo) {
		this.dcnNo = dcnNo;
		this.name = RMBUtil.generateEDATopic(eventId, dcnNo, scenario);
	}

	public String getScenario() {
		return scenario;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
		this.name = RMBUtil.generateEDATopic(eventId, dcnNo, scenario);
	}

	@Override
	public String toString() {
		return "EventDestination [eventId=" + eventId + ", dcnNo=" + dcnNo + ", scenario=" + scenario + "]";
	}
}
