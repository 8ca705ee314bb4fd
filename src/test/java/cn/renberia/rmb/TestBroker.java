/*
 * Holds the single test broker for this JVM and starts it on the port configured in
 * rmb-client.properties. The other tests also use it to build messages with fixed system headers
 * and to poll for conditions with a deadline.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.common.ConfigUtil;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.samples.MockAppHeaderUtil;

import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

import stubs.Broker;

/**
 * Starts the stand-in broker in this JVM, on the port of rmb-client.properties, before RMB loads.
 */
public final class TestBroker {

	public static final int PORT = Integer.valueOf(ConfigUtil.getStringByKey("rmb.client.sol.port"));

	private static Broker broker;

	/**
	 * Repeated calls return the same running broker; a call after stop creates a new one on the
	 * same port.
	 */
	public static synchronized Broker start() throws IOException {
		if (broker == null) {
			broker = new Broker(PORT, "stubs/broker.properties");
		}
		return broker;
	}

	public static synchronized void stop() throws IOException {
		broker.stop();
		broker = null;
	}

	/**
	 * Each message gets a new business id from nanoTime, consumer01, and system 1000, the id that
	 * shows up in queue names.
	 */
	public static Message message(Destination destination, String content) {
		return Util.createMessage(Util.createSysHeader("biz" + System.nanoTime(), "consumer01", "1000"),
				MockAppHeaderUtil.createAppHeader(), destination, content);
	}

	/**
	 * Checks the condition at least once, then every 20 ms, and fails the test once twenty seconds
	 * have passed without it becoming true.
	 */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
