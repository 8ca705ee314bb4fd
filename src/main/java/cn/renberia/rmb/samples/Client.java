/*
 * Sample that acts as both publisher and subscriber. main first calls sendMsg, which publishes one
 * message with an empty AppHeader to service 10011001 in DCN 088. main then registers a Client
 * instance for service 10010001 in DCN 077 and waits on standard input. handle logs the content of
 * each message received.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.SimpleSubscriber;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Client extends SimpleSubscriber {
	private static final Logger logger = Logger.getLogger(Client.class);
	
	static final String sysTransId ="20140812001000199999999999999900";
	static final String consumerTransId ="20140812001000199999999999999900";
	static final String sourceSysId ="1000";
	
	
	public static void main(String[] args) throws IOException {
		// sendMsg catches every exception itself, so a failed publish still lets the subscription
		// below start.
		sendMsg();
		
		try {
			// Arguments follow the service id, DCN, scenario order used by the other samples.
			// Their lengths of 8, 3 and 2 match the destination tables in MessageValidation.
			Destination destination = Util.createDestination("10010001",
					"077", "00");
			SimpleSubscriber subscriber = new Client();

			List<Destination> desList = new ArrayList<Destination>();
			subscriber.setDestinations(desList);
			desList.add(destination);

			RMB.registerSubscriber(subscriber);
			// Blocks until a byte arrives on standard input; main ends after that.
			System.in.read();
		} catch (RMBValidationException e) {
			e.printStackTrace();
		} catch (RMBIllegalAccessException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void handle(Message msg) {
		logger.info("!!!!!client reveived:" + msg.getContent());
	}
	
	private static void sendMsg(){
		try {
			SysHeader msgHeader = Util.createSysHeader(sysTransId,consumerTransId,sourceSysId);			
			
			Destination destination = Util.createDestination("10011001",
					"088", "00");
			// A bare AppHeader with no fields set. MessageValidation has no field rules for app
			// headers, so only its non-null presence counts.
			AppHeader appHeader = new  AppHeader();
			Message textMessage = Util.createMessage(msgHeader, appHeader, destination, "send from client.");
			RMB.publish(textMessage);
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}
}
