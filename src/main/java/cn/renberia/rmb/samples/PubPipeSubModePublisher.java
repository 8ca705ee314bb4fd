/*
 * Sample that publishes a run of messages to one service and scenario in two DCNs. Nine messages
 * go to DCN 001, then ten to DCN 002. A single SysHeader is reused, with its business sequence
 * number overwritten from the clock before each message. The first exception stops all remaining
 * publishes and is printed.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

import org.apache.log4j.Logger;

public class PubPipeSubModePublisher {
	private static final Logger logger = Logger.getLogger(PubPipeSubModePublisher.class);
	static final String sysTransId ="20140812001000199999999999999900";
	static final String consumerTransId ="20140812001000199999999999999900";
	static final String sourceSysId ="1000";

	static final String targetDCN1 = "001";
	static final String targetDCN2 = "002";
	
	static final String serviceId = "20200001";
	static final String scenario = "10";
	static final AppHeader appHeader = MockAppHeaderUtil.createAppHeader();
	
	
	public static void main(String[] args) {
		try {
			SysHeader msgHeader = Util.createSysHeader(sysTransId,consumerTransId,sourceSysId);
			Destination destination1 = Util.createDestination(serviceId,targetDCN1,scenario);
			Destination destination2 = Util.createDestination(serviceId,targetDCN2,scenario);
			// i runs from 1 to 9, giving nine messages. The second loop runs from 10 to 19, giving
			// ten, so the number in each text tells the two groups apart.
			for(int i= 1;i<10;++i){
				String bizNo = System.currentTimeMillis()+"";
				// msgHeader is one object used for every message. Messages published within the
				// same millisecond get the same bizSeqNo.
				msgHeader.setBizSeqNo(bizNo);
				Message textMessage = Util.createMessage(msgHeader, appHeader, destination1, i+"-pub_pipe_sub mode say hello to dcn1.");
				RMB.publish(textMessage);
			}
			
			for(int i= 10;i<20;++i){
				String bizNo = System.currentTimeMillis()+"";
				// Only the second group logs its sequence numbers.
				logger.info("biz:"+bizNo);
				
				msgHeader.setBizSeqNo(bizNo);
				Message textMessage = Util.createMessage(msgHeader, appHeader, destination2, i+"-pub_pipe_sub mode say hello to dcn2.");
				RMB.publish(textMessage);
			}
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}
}
