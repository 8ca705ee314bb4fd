/*
 * Sample that publishes one broadcast message to an event destination. It builds a SysHeader from
 * fixed ids and stamps a business sequence number from the clock. It then wraps the text with the
 * shared mock app header and hands the message to RMB.publish. Every exception is printed and the
 * program ends.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

public class BroadCastPublisher {
	
	
	static final String sysTransId ="2014081200100019999999999999990000";
	static final String consumerTransId ="2014081200100019999";
	static final String sourceSysId ="1000";
	
	
	static final String eventId = "98765432";
	static final String scenario = "10";
	/**
	 * Built once at class initialisation by MockAppHeaderUtil, so it is the
	 * AbcdefghigkmslxyjAppHeader subclass rather than a bare AppHeader.
	 */
	static final AppHeader appHeader = MockAppHeaderUtil.createAppHeader();
	
	
	public static void main(String[] args) {
		try {
			broadcastMessage();
		} catch (RMBValidationException e) {
			e.printStackTrace();
		} catch (RMBIllegalAccessException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * <font color="#009900"><b>方法说明：</b></font>发布消息
	 * @return void
	 * @throws RMBValidationException
	 */
	private static void broadcastMessage() throws RMBValidationException,RMBIllegalAccessException{
		SysHeader msgHeader = Util.createSysHeader(sysTransId,consumerTransId,sourceSysId);
		// The current time in milliseconds, as a decimal string, gives a sequence number that
		// differs between runs, for example "1410768980123".
		String bizNo = System.currentTimeMillis()+"";
		msgHeader.setBizSeqNo(bizNo);
		
		// An event destination takes only the event id and scenario here; the id is eight
		// characters and the scenario two, matching the lengths MessageValidation demands.
		Destination destination = Util.createEventDestination(eventId, scenario);
		Message textMessage = Util.createMessage(msgHeader, appHeader, destination, "broad cast mode say hello.");
		RMB.publish(textMessage);
	}
}
