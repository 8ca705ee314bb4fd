/*
 * Runs against TestBroker, with GslService registered as a request handler, and checks how simple
 * destinations get their DCN. A destination without a DCN is looked up and the answer cached, and
 * a DCN given by the caller is kept. Error answers map to error codes, and once the handler is
 * removed a cached entry still serves. The methods run in name order, a_ to e_, because they share
 * the lookup counter and the cache, and the last one removes the handler for good.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Response;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.message.Message;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

import stubs.GslService;

/**
 * Simple destinations get their DCN from the GSL stand-in, with GSLClient's two caches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GslTest {

	/**
	 * Shared by every test; getLookups counts the lookups it has answered, and each test compares
	 * the count before and after.
	 */
	static GslService gsl;

	@BeforeClass
	public static void startBrokerAndGsl() throws Exception {
		TestBroker.start();
		gsl = new GslService("stubs/gsl.properties");
		RMB.registerRequestHandler(gsl);
		// the first lookups may miss GSLClient's 50 ms while the JVM warms up
		for (int i = 0; i < 50 && gsl.getLookups() == 0; i++) {
			try {
				publish(Util.createSimpleDestination("40000005", "01", "005"));
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Returns the published message, so the test can read the destination name RMB filled in.
	 */
	static Message publish(cn.renberia.rmb.destination.Destination destination) throws Exception {
		Message message = TestBroker.message(destination, "lookup");
		RMB.publish(message);
		return message;
	}

	@Test
	public void a_gslDcnIsSentToAndCached() throws Exception {
		int before = gsl.getLookups();
		// No DCN is given here, so 002 comes from the lookup; the name reads DCN/s/id/scenario/0.
		assertEquals("002/s/40000001/01/0", publish(Util.createSimpleDestination("40000001", "01")).getDestination().getName());
		assertEquals(before + 1, gsl.getLookups());
		// The same destination again leaves both the name and the counter unchanged, so this
		// answer came from the cache.
		assertEquals("002/s/40000001/01/0", publish(Util.createSimpleDestination("40000001", "01")).getDestination().getName());
		assertEquals("within the cache interval", before + 1, gsl.getLookups());
	}

	@Test
	public void b_appAndGnsInputKeepTheCallersDcn() throws Exception {
		int before = gsl.getLookups();
		// The caller gave 005, and the name keeps it.
		assertEquals("005/s/40000002/01/0", publish(Util.createSimpleDestination("40000002", "01", "005")).getDestination().getName());
		// Two requests to 40000003 with DCN 006 each end with RMB0001 after 100 ms, yet the name
		// still carries 006.
		for (int i = 0; i < 2; i++) {
			Message request = TestBroker.message(Util.createSimpleDestination("40000003", "01", "006"), "ask");
			Response response = RMB.sendRequest(Util.createRequest(request, 100L));
			assertEquals("RMB0001", response.getErrCode());
			assertEquals("006/s/40000003/01/0", request.getDestination().getName());
		}
		// A second publish to 40000002 adds no lookup, so 40000002 and 40000003 together account
		// for two lookups.
		publish(Util.createSimpleDestination("40000002", "01", "005"));
		assertEquals("each asked once", before + 2, gsl.getLookups());
	}

	@Test
	public void c_notExistingAndNotAvailable() throws Exception {
		// These rest on the entries in stubs/gsl.properties: a publish to 40000009 must fail with
		// RMB0010, and a request to 40000004 with RMB0009.
		MessagingTest.assertCode("RMB0010", new Callable<Object>() {
			public Object call() throws Exception {
				return publish(Util.createSimpleDestination("40000009", "01"));
			}
		});
		MessagingTest.assertCode("RMB0009", new Callable<Object>() {
			public Object call() throws Exception {
				return RMB.sendRequest(Util.createRequest(
						TestBroker.message(Util.createSimpleDestination("40000004", "01"), "ask"), 100L));
			}
		});
	}

	@Test
	public void d_probeIdIsNeverLookedUp() throws Exception {
		int before = gsl.getLookups();
		// Id 00000000 with scenario 00 is published and no lookup is counted.
		assertEquals("000/s/00000000/00/0", publish(Util.createSimpleDestination("00000000", "00", "000")).getDestination().getName());
		assertEquals(before, gsl.getLookups());
	}

	@Test
	public void e_withoutGslExpiredCacheServesElseRMB0012() throws Exception {
		// With the handler removed, no lookup can be answered. After the 3100 ms sleep, 40000001,
		// cached in a_, still resolves to 002, while 40000006, never cached, fails with RMB0012.
		RMB.deregisterRequestHandler(gsl);
		Thread.sleep(3100);
		assertEquals("002/s/40000001/01/0", publish(Util.createSimpleDestination("40000001", "01")).getDestination().getName());
		MessagingTest.assertCode("RMB0012", new Callable<Object>() {
			public Object call() throws Exception {
				return publish(Util.createSimpleDestination("40000006", "01"));
			}
		});
	}
}
