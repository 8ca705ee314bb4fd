/*
 * Publishes messages with set creation times to one queue and checks that getPositionByTime finds
 * positions by browsing without taking anything. It then starts two pipe subscribers from given
 * positions, one moving backwards by an offset and one moving forwards. The second pipe runs on
 * the same queue after the first has pulled and been deregistered, so its result depends on what
 * the first left behind. A queue the broker does not know is refused with RMB0003.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * getPositionByTime and a pipe subscriber's start position (positions, offset, reverseOffset).
 */
public class PositionTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		TestBroker.start();
	}

	/**
	 * The creation time is set on each message before it is published, so positions can be looked
	 * up by time; the await makes sure the broker has all of them first.
	 */
	static void publishCreatedAt(Destination destination, long... times) throws Exception {
		for (long time : times) {
			Message message = TestBroker.message(destination, "t" + time);
			message.setCreateTime(new Date(time));
			RMB.publish(message);
		}
		TestBroker.await("the broker to take them", new Callable<Boolean>() {
			public Boolean call() {
				return MessageUtil.getAsyncMessageBufferSize() == 0;
			}
		});
	}

	/**
	 * Joins the batch's contents with single spaces, for comparison as one string.
	 */
	static String contents(List<Message> batch) {
		StringBuilder sb = new StringBuilder();
		for (Message message : batch) {
			sb.append(message.getContent()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void positionByTimeAndStartPositions() throws Exception {
		Destination destination = Util.createDestination("30000007", "001", "01");
		publishCreatedAt(destination, 1000, 2000, 3000, 4000, 5000);

		String position = RMB.getPositionByTime(3000, destination);
		// With messages at 1000 to 5000, time 3000 gives position 2. Time 500 gives 0, and time
		// 9000 gives 5, which is past the last message.
		assertEquals("2", position);
		assertEquals("browsing takes nothing", "2", RMB.getPositionByTime(3000, destination));
		assertEquals("0", RMB.getPositionByTime(500, destination));
		assertEquals("5", RMB.getPositionByTime(9000, destination));

		PipeSubscriberTest.Pipe back = new PipeSubscriberTest.Pipe();
		back.setDestinations(Collections.singletonList(destination));
		back.setPositions(Collections.singletonMap(destination, position));
		back.setOffset(1);
		// Position 2 moved back by an offset of 1 gives position 1, so the pull starts at t2000.
		back.setReverseOffset(true);
		RMB.registerSubscriber(back);
		assertEquals("t2000 t3000 t4000 t5000", contents(back.pull(10)));
		RMB.deregisterSubscriber(back);

		publishCreatedAt(destination, 6000, 7000, 8000, 9000);
		PipeSubscriberTest.Pipe forward = new PipeSubscriberTest.Pipe();
		forward.setDestinations(Collections.singletonList(destination));
		forward.setPositions(Collections.singletonMap(destination, "1"));
		forward.setOffset(2);
		// Starts from position 1 moved forward by 2; only t9000 is expected.
		RMB.registerSubscriber(forward);
		assertEquals("t9000", contents(forward.pull(10)));
	}

	@Test
	public void positionOfUnprovisionedQueueIsRefused() throws Exception {
		MessagingTest.assertCode("RMB0003", new Callable<Object>() {
			public Object call() throws Exception {
				// Queue 30000097 is not provisioned on the test broker.
				return RMB.getPositionByTime(0, Util.createDestination("30000097", "001", "01"));
			}
		});
	}
}
