/*
 * Tests pull-mode subscription: a PipeSubscriber over one or two queues hands messages to handle
 * only when opened, and takes at most handleMax of them. Pipe queues each delivered batch, so a
 * test can open the pipe and wait for the batch that results. The first test runs all four
 * strategies over the same pipe and drains both queues after each round. The second checks that a
 * raw message without RMB headers does not lose the messages around it.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.PipeSubscriber;
import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Pull mode: the four strategies with handleMax, over two queues, and a message that cannot be read.
 */
public class PipeSubscriberTest {

	/**
	 * A pipe subscriber whose handle stores a copy of each delivered batch, so pull can wait for
	 * it on the test thread.
	 */
	static class Pipe extends PipeSubscriber {
		private static final long serialVersionUID = 1L;
		final BlockingQueue<List<Message>> batches = new LinkedBlockingQueue<List<Message>>();

		@Override
		public void handle(List<Message> messages) {
			batches.add(new ArrayList<Message>(messages));
		}

		/**
		 * Sets the maximum, opens the pipe and waits up to ten seconds for the next batch; if no
		 * batch arrives, the assertion fails the test.
		 */
		List<Message> pull(int max) throws InterruptedException {
			setHandleMax(max);
			setOpen(true);
			List<Message> batch = batches.poll(10, TimeUnit.SECONDS);
			assertNotNull("no batch", batch);
			return batch;
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		TestBroker.start();
	}

	static void publishAndWait(Destination destination, String... contents) throws Exception {
		for (String content : contents) {
			RMB.publish(TestBroker.message(destination, content));
		}
		TestBroker.await("the broker to take them", new Callable<Boolean>() {
			public Boolean call() {
				return MessageUtil.getAsyncMessageBufferSize() == 0;
			}
		});
		// The async buffer being empty shows that RMB has sent the messages; the short pause gives
		// the broker time to queue them.
		Thread.sleep(300);
	}

	@Test
	public void eachStrategyTakesAtMostHandleMaxInItsShares() throws Exception {
		Destination a = Util.createDestination("30000005", "001", "01");
		Destination b = Util.createDestination("30000006", "001", "01");
		Pipe pipe = new Pipe();
		pipe.setDestinations(Arrays.asList(a, b));
		pipe.setTimeout(2000L);
		RMB.registerSubscriber(pipe);

		for (String strategy : new String[] { PipeSubscriber.SUB_STRATEGY_POLL_TOTAL,
				PipeSubscriber.SUB_STRATEGY_POLL_AVERAGE, PipeSubscriber.SUB_STRATEGY_RANDOM_TOTAL,
				PipeSubscriber.SUB_STRATEGY_RANDOM_AVERAGE }) {
			publishAndWait(a, "a1", "a2", "a3");
			publishAndWait(b, "b1", "b2", "b3");
			pipe.setStrategy(strategy);

			// Each queue holds three messages and the maximum is 4, so a total strategy takes 3 +
			// 1 (fromA is 1 or 3) and an average strategy takes 2 + 2.
			List<Message> batch = pipe.pull(4);
			assertEquals(strategy, 4, batch.size());
			int fromA = 0;
			for (Message message : batch) {
				fromA += message.getContent().startsWith("a") ? 1 : 0;
			}
			if (strategy.endsWith("total")) {
				assertEquals(strategy + " drains one queue first", 1, Math.abs(fromA - 2));
			} else {
				assertEquals(strategy + " shares evenly", 2, fromA);
			}
			// Poll strategies start with the first destination in the list, so a1 comes first.
			if (strategy.startsWith("sub_strategy_poll")) {
				assertEquals(strategy + " keeps the destination order", "a1", batch.get(0).getContent());
			}
			// The remaining two messages are pulled so that the next strategy starts with both
			// queues empty.
			assertEquals("the rest", 2, pipe.pull(100).size());
		}
	}

	@Test
	public void aMessageThatCannotBeReadKeepsTheOnesTakenBeforeIt() throws Exception {
		Destination c = Util.createDestination("30000007", "001", "01");
		Pipe pipe = new Pipe();
		pipe.setDestinations(Arrays.asList(c));
		RMB.registerSubscriber(pipe);

		publishAndWait(c, "c1");
		// start returns the running broker; the raw message goes straight to c's topic and lies
		// between c1 and c2.
		TestBroker.start().send("001/s/30000007/01/0", "no RMB headers");
		publishAndWait(c, "c2");
		assertEquals("c1", pipe.pull(10).get(0).getContent());
		assertEquals("the pipe goes on", "c2", pipe.pull(10).get(0).getContent());
	}
}
