/*
 * Static builders for headers, messages, requests and destinations. They only call setters or
 * constructors and do no validation; checks happen later in RMB's send paths, which also replace a
 * message's logical destination with a physical one.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.destination.EventDestination;
import cn.renberia.rmb.destination.ServiceDestination;
import cn.renberia.rmb.destination.SimpleDestination;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

public class Util {
	public static SysHeader createSysHeader(String bizSeqNo, String consumerSeqNo,
			String orgSysId) {
		SysHeader header = new SysHeader();
		
		header.setBizSeqNo(bizSeqNo);
		header.setConsumerSeqNo(consumerSeqNo);
		header.setOrgSysId(orgSysId);
		
		return header;
	}

	/**
	 * This overload leaves the application header unset; the overload below also sets it.
	 */
	public static Message createMessage(SysHeader header,
			Destination destination, String content) {
		Message msg = new Message();
		
		msg.setSysHeader(header);
		msg.setContent(content);
		msg.setDestination(destination);
		
		return msg;
	}
	
	// for reply message
	public static Message createReplyMessage(SysHeader header, AppHeader appHeader, ReplyTo replyTo,
			String content) {
		Message msg = new Message();
		
		msg.setSysHeader(header);
		msg.setContent(content);
		msg.setReplyTo(replyTo);
		msg.setAppHeader(appHeader);
		
		return msg;
	}

	public static Message createMessage(SysHeader header, AppHeader appHeader,
			Destination destination, String content) {
		Message msg = new Message();
		
		msg.setSysHeader(header);
		msg.setContent(content);
		msg.setDestination(destination);
		msg.setAppHeader(appHeader);
		
		return msg;
	}
	
	/**
	 * The Request constructor takes the timeout first and the message second, the reverse of this
	 * method's parameters.
	 */
	public static Request createRequest(Message msg, long timeout) {
		return new Request(timeout, msg);
	}
	
	
	/**
	 * The deprecated builders create service- or event-specific destinations, while
	 * createSimpleDestination uses one type for both services and events.
	 */
	@Deprecated
	public static Destination createDestination(String serviceId, String DCN, String scenario) {
		return new ServiceDestination(serviceId, DCN, scenario);
	}
	
	@Deprecated
	public static Destination createDestination(String serviceId, String scenario) {
		return new ServiceDestination(serviceId, scenario);
	}
	
	@Deprecated
	public static Destination createEventDestination(String eventId, String scenario) {
		return new EventDestination(eventId, scenario);
	}
	
	@Deprecated
	public static Destination createEventDestination(String eventId, String dcn, String scenario) {
		return new EventDestination(eventId, dcn, scenario);
	}
	
	public static Destination createSimpleDestination(String serviceOrEventId, String scenario, String dcnNo) {
		// dcnNo is passed as the first constructor argument, ahead of the id and scenario.
		return new SimpleDestination(dcnNo, serviceOrEventId, scenario);
	}
	
	public static Destination createSimpleDestination(String serviceOrEventId, String scenario) {
		return new SimpleDestination(serviceOrEventId, scenario);
	}
	
	public static Destination createSimpleDestination(String orgId, String serviceOrEventId, String scenario, String dcnNo) {
		// The constructor order is orgId, dcnNo, id, scenario, which differs from this method's
		// parameter order.
		return new SimpleDestination(orgId, dcnNo, serviceOrEventId, scenario);
	}
}
