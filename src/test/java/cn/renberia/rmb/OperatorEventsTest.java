/*
 * Sends operator control messages and service governance data through the test broker, then
 * watches their effect on publishing, logging and listener sizing. The tests run in name order and
 * share one broker and the Global singleton, so each test starts from the state the one before it
 * left. z_ has to run last because it stops RMB. After most commands, sendAndSettle flips the
 * debug switch and waits for it, which confirms the command has been processed before the test
 * asserts anything.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.common.EncryptUtil;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.ServiceGovernanceDataFetcher;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.CheckedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import stubs.Broker;

/**
 * Control events and governance data, sent through the broker's console as an operator does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OperatorEventsTest {

	/**
	 * CODE_A and CODE_B are two different 32-character codes that both begin with 1; BAD_CODE is
	 * all zeros.
	 */
	static final String ZEROS = "0000000000000000000000000000000";
	static final String CODE_A = "1" + ZEROS;
	static final String CODE_B = "10000000000000000000100000000000";
	static final String BAD_CODE = "0" + ZEROS;

	static Broker broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = TestBroker.start();
		// The second governance message replaces the first, so 30000001 is expected to use the
		// later value of 0 (which a_ sees as 12), not 99.
		broker.send("SRV_GOV_DATA_LVQ", "001/s/1000/30000001/01,1,99");
		broker.send("SRV_GOV_DATA_LVQ", "001/s/1000/30000001/01,1,0|001/s/1000/30000002/01,2,300|001/s/1000/30000003/01,1,50");
	}

	/**
	 * Returns null when the publish is accepted, or the error code of the CheckedException when it
	 * is refused.
	 */
	static String publish(Destination destination) throws Exception {
		try {
			RMB.publish(TestBroker.message(destination, "x"));
			return null;
		} catch (CheckedException e) {
			return e.getErrCode();
		}
	}

	static String publishService() throws Exception {
		return publish(Util.createDestination("30000099", "001", "01"));
	}

	/** Sends, then flips the debug switch and waits for it, so the first command has been handled. */
	static void sendAndSettle(String topic, String text) throws Exception {
		broker.send(topic, text);
		// The target level is always the opposite of the current one, so the await below always
		// has a change to see; SYS=* makes the command apply regardless of system id.
		final boolean next = !Global.onlyInstance().isDebugToInfo();
		broker.send("OPEN_DEBUG_LOG_TOPIC", "SYS=*,LEVEL=" + (next ? "INFO" : "DEBUG"));
		TestBroker.await("the debug switch", new Callable<Boolean>() {
			public Boolean call() {
				return Global.onlyInstance().isDebugToInfo() == next;
			}
		});
	}

	static String command(String code, String cmd) {
		// A command is the MD5 of code plus command word, followed by the code and the word, for
		// example md5(CODE_A + "stop") + CODE_A + "stop".
		return EncryptUtil.md5(code + cmd) + code + cmd;
	}

	@Test
	public void a_governanceDataSizesTheListenedQueues() throws Exception {
		RMB.registerSubscriber(new MessagingTest.Collector(Util.createDestination("30000001", "001", "01")));
		// From the loaded data, 0 becomes 12, 300 is held at 256, and 50 stays 50.
		assertEquals(12, ServiceGovernanceDataFetcher.getSGData("001/s/1000/30000001/01").getWorkNumber());
		assertEquals(256, ServiceGovernanceDataFetcher.getSGData("001/s/1000/30000002/01").getWorkNumber());
		assertEquals(50, ServiceGovernanceDataFetcher.getSGData("001/s/1000/30000003/01").getWorkNumber());
		// An id that is not in the governance data falls back to the flow transport ack window.
		assertEquals(Global.onlyInstance().getFlowTransAckWindow(),
				ServiceGovernanceDataFetcher.getSGData("001/s/1000/30000004/01").getWorkNumber());
	}

	@Test
	public void a_governanceDataTakesSpacesAndSkipsShortEntries() throws Exception {
		// This message checks that spaces around fields and a trailing newline are tolerated, and
		// that an entry without commas is skipped; reLoad makes the fetcher read the latest
		// message before the lookups.
		broker.send("SRV_GOV_DATA_LVQ", "001/s/1000/30000004/01, 1, 40 |001/s/1000/30000005/01|001/s/1000/30000006/01,1,30\n");
		ServiceGovernanceDataFetcher.reLoad();
		assertEquals(40, ServiceGovernanceDataFetcher.getSGData("001/s/1000/30000004/01").getWorkNumber());
		assertEquals(30, ServiceGovernanceDataFetcher.getSGData("001/s/1000/30000006/01").getWorkNumber());
	}

	@Test
	public void b_spoolQuotaListRefusesPublishing() throws Exception {
		// A comma-separated list of queue names whose publishers are refused because of spool
		// quota.
		String list = "001/s/1000/30000099/01,000/e/1000/30030009/01";
		sendAndSettle("VPN_AD_MSG_SPOOL_TOPIC", list);
		assertEquals("RMB0002", publishService());
		assertEquals("by value for DCN 000", "RMB0002", publish(Util.createEventDestination("30030009", "000", "01")));
		// Only the listed DCN is blocked: the same event id on DCN 001 can still publish.
		assertEquals(null, publish(Util.createEventDestination("30030009", "001", "01")));

		// After the map is cleared, sending the identical list again does not refill it, so a list
		// equal to the last one received is ignored.
		Global.onlyInstance().getMsgSpoolEventMap().clear();
		sendAndSettle("VPN_AD_MSG_SPOOL_TOPIC", list);
		assertEquals("the same list again is ignored", null, publishService());

		sendAndSettle("VPN_AD_MSG_SPOOL_TOPIC", "001/s/1000/30000099/01");
		assertEquals("RMB0002", publishService());
		// A message with no attachment empties the refusal list.
		sendAndSettle("VPN_AD_MSG_SPOOL_TOPIC", null);
		assertEquals("no attachment clears it", null, publishService());
	}

	@Test
	public void c_debugToInfoSwitch() throws Exception {
		// The appender can be called from other threads, so the list is synchronized, and the loop
		// below holds its lock while iterating over it.
		final List<LoggingEvent> events = Collections.synchronizedList(new ArrayList<LoggingEvent>());
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		broker.send("OPEN_DEBUG_LOG_TOPIC", "SYS=1000,LEVEL=INFO");
		TestBroker.await("debug to info", new Callable<Boolean>() {
			public Boolean call() {
				return Global.onlyInstance().isDebugToInfo();
			}
		});
		// While the switch is on, a debug call through RMB's LoggerFactory is logged at INFO with
		// a "@DebugToInfo : " prefix.
		LoggerFactory.getLogger(OperatorEventsTest.class).debug("probe");
		synchronized (events) {
			boolean atInfo = false;
			for (LoggingEvent event : events) {
				atInfo |= "@DebugToInfo : probe".equals(event.getMessage()) && Level.INFO.equals(event.getLevel());
			}
			assertTrue("the debug line at INFO", atInfo);
		}

		broker.send("OPEN_DEBUG_LOG_TOPIC", "SYS=9999,LEVEL=DEBUG");
		// Nothing is expected to change, so there is nothing to await; a fixed pause gives the
		// command time to be handled.
		Thread.sleep(500);
		assertTrue("another system's command changes nothing", Global.onlyInstance().isDebugToInfo());
		broker.send("OPEN_DEBUG_LOG_TOPIC", "SYS=1000,LEVEL=DEBUG");
		TestBroker.await("debug back to debug", new Callable<Boolean>() {
			public Boolean call() {
				return !Global.onlyInstance().isDebugToInfo();
			}
		});
	}

	@Test
	public void d_invalidPublishCommandsChangeNothing() throws Exception {
		String badMd5 = EncryptUtil.md5("other") + CODE_A + "stop";
		// Four pairs: a hash that does not match, a code beginning with 0, the same code twice,
		// and a stop followed by an allow. None of these may stop publishing.
		String[][] pairs = { { badMd5, command(CODE_B, "stop") }, { command(CODE_A, "stop"), command(BAD_CODE, "stop") },
				{ command(CODE_A, "stop"), command(CODE_A, "stop") }, { command(CODE_A, "stop"), command(CODE_B, "allow") } };
		for (String[] pair : pairs) {
			sendAndSettle("ALLOW_PUBLISH_MESSAGE_TOPIC", pair[0]);
			sendAndSettle("ALLOW_PUBLISH_MESSAGE_TOPIC", pair[1]);
			assertEquals(null, publishService());
			// A stop under BAD_CODE is sent after each pair, before the next pair is tried.
			sendAndSettle("ALLOW_PUBLISH_MESSAGE_TOPIC", command(BAD_CODE, "stop"));
		}
	}

	@Test
	public void e_stopThenAllowPublishing() throws Exception {
		sendAndSettle("ALLOW_PUBLISH_MESSAGE_TOPIC", command(CODE_A, "stop"));
		// A stop takes effect only once two different valid codes have each sent it.
		assertEquals("one command alone", null, publishService());
		sendAndSettle("ALLOW_PUBLISH_MESSAGE_TOPIC", command(CODE_B, "stop"));
		assertEquals("RMB0005", publishService());
		// Requests are refused with the same code as publishes while publishing is stopped.
		MessagingTest.assertCode("RMB0005", new Callable<Object>() {
			public Object call() throws Exception {
				return RMB.sendRequest(Util.createRequest(
						TestBroker.message(Util.createDestination("30000099", "001", "01"), "x"), 100L));
			}
		});
		// Allowing again also needs both codes.
		sendAndSettle("ALLOW_PUBLISH_MESSAGE_TOPIC", command(CODE_A, "allow"));
		sendAndSettle("ALLOW_PUBLISH_MESSAGE_TOPIC", command(CODE_B, "allow"));
		assertEquals(null, publishService());
	}

	@Test
	public void z_twoDisconnectCommandsStopRmb() throws Exception {
		Global global = Global.onlyInstance();
		// The disconnect topic for this process is home, host address with dots replaced by
		// underscores, system id and process id.
		String topic = global.getLocalHostHome() + "/" + global.getLocalHostAddress().replace(".", "_") + "/"
				+ global.getSystemId() + "/" + global.getCurrentProcessId();
		sendAndSettle(topic, null);
		assertEquals("one alone does nothing", null, publishService());
		// This second command is not settled, because RMB stops and may never handle the debug
		// switch; the await polls until publish reports RMB0011.
		broker.send(topic, null);
		TestBroker.await("RMB to stop", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "RMB0011".equals(publishService());
			}
		});
	}
}
