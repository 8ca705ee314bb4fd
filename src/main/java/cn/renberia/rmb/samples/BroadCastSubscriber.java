/*
 * Sample subscriber for the broadcast sent by BroadCastPublisher, using the same event id and
 * scenario. main wraps one event destination in a list and attaches it to a
 * PointsSystemSubscriber. It registers that subscriber with RMB and then blocks on standard input.
 * Each delivered message's content is logged by the subscriber's handle method.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.SimpleSubscriber;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BroadCastSubscriber {
	
	private static final Logger logger = Logger.getLogger(BroadCastSubscriber.class);

	static final String eventId = "98765432";
	static final String scenario = "10";


	public static void main(String[] args) {
		try {
			subBroadcastMessage();
		} catch (RMBValidationException e) {
			e.printStackTrace();
		} catch (RMBIllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	private static void subBroadcastMessage() throws IOException, RMBValidationException,RMBIllegalAccessException {
		//订阅广播消息，只需要配置eventId,scenario
		Destination destination = Util.createEventDestination(eventId, scenario);

		// 订阅者类型初始化
		List<Destination> desList = new ArrayList<Destination>();
		// The eventId and scenario must equal the publisher's values for its broadcasts to arrive
		// here.
		desList.add(destination);
		SimpleSubscriber pointsSystemSubscriber = new PointsSystemSubscriber();
		pointsSystemSubscriber.setDestinations(desList);
		// Destinations are set before registration, so RMB receives a subscriber that already
		// lists what it wants.
		RMB.registerSubscriber(pointsSystemSubscriber);
		// Blocks until a byte arrives on standard input, so pressing Enter ends main.
		System.in.read();
	}



	static class SmsSystemSubscriber extends SimpleSubscriber {

		@Override
		public void handle(Message msg) {
			logger.info("-----UserSystemSubscriber received:"+ msg.getContent());
		}

	}
	
	/**
	 * Each call to handle gets one message and logs only its content.
	 */
	static class PointsSystemSubscriber extends SimpleSubscriber {

		@Override
		public void handle(Message msg) {
			logger.info("-----PointsSystemSubscriber received:"+ msg.getContent());
		}

	}

}
