/*
 * Checks that a publish is refused with RMB0011 after stopWait and with RMB0004 after destroy. A
 * subscriber is registered first, and stopWait must return true.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * stopWait and destroy refuse the calls that follow them.
 */
public class LifecycleTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		TestBroker.start();
	}

	/**
	 * The same publish to service 30000001 runs after each step, so only the error code shows the
	 * difference.
	 */
	static final Callable<Object> PUBLISH = new Callable<Object>() {
		public Object call() throws Exception {
			RMB.publish(TestBroker.message(Util.createDestination("30000001", "001", "01"), "late"));
			return null;
		}
	};

	@Test
	public void stopWaitThenDestroy() throws Exception {
		RMB.registerSubscriber(new MessagingTest.Collector(Util.createEventDestination("30030003", "01")));

		assertTrue(RMB.stopWait());
		MessagingTest.assertCode("RMB0011", PUBLISH);

		RMB.destroy();
		MessagingTest.assertCode("RMB0004", PUBLISH);
	}
}
