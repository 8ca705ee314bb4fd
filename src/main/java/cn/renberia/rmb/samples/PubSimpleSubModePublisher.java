/*
 * Sample that publishes one text message to service 76876899 in DCN 001, scenario 10. It uses the
 * shared mock app header and a SysHeader built from fixed transaction ids. Any failure is printed
 * and the program ends.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

public class PubSimpleSubModePublisher {
	
	
	static final String sysTransId ="20140812001000199999999999999900";
	static final String consumerTransId ="20140812001000199999999999999900";
	static final String sourceSysId ="1000";
	
	
	static final String targetDCN = "001";

	
	static final String serviceId = "76876899";
	static final String scenario = "10";
	/**
	 * Built once at class initialisation from MockAppHeaderUtil, so the message carries that
	 * subclass header.
	 */
	static final AppHeader appHeader = MockAppHeaderUtil.createAppHeader();
	
	
	/**
	 * 
	 * <font color="#009900"><b>方法说明：</b></font>发布消息
	 * @return void
	 */
	public static void main(String[] args) {
		
		try {
			
			// Unlike the other publishers, this one sets no bizSeqNo, so the header keeps whatever
			// Util.createSysHeader gives it.
			SysHeader msgHeader = Util.createSysHeader(sysTransId,consumerTransId,sourceSysId);			
			
			Destination destination = Util.createDestination(serviceId,targetDCN,scenario);
			Message textMessage = Util.createMessage(msgHeader, appHeader, destination, "pub_sub mode say hello.");
			RMB.publish(textMessage);
			
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}

}
