/*
 * Tests CacheSessionFactory directly, on its own, before RMB has loaded. Getters called before
 * init must block until init has created their sessions. The tests run in name order: restart in
 * b_ needs the sessions made in a_, and with the broker stopped it must fail with
 * RMBFatalException.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.exception.RMBFatalException;

import com.solacesystems.jcsmp.JCSMPProperties;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The session factory on its own, before RMB loads: creation, waiting for a session, restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionFactoryTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		TestBroker.start();
	}

	/**
	 * Runs the call on a daemon thread, so a getter that never returns cannot keep the JVM alive;
	 * the result is null, and any exception comes out of get as an ExecutionException.
	 */
	static FutureTask<Object> inDaemon(Runnable call) {
		FutureTask<Object> task = new FutureTask<Object>(call, null);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	@Test
	public void a_initRunsWhileGettersWaitForTheirSessions() throws Exception {
		FutureTask<Object> reply = inDaemon(new Runnable() {
			public void run() {
				CacheSessionFactory.getOnlyReplySession();
			}
		});
		FutureTask<Object> event = inDaemon(new Runnable() {
			public void run() {
				CacheSessionFactory.getEventReceiveSession();
			}
		});
		// The pause lets both getters start waiting before init begins.
		Thread.sleep(300);
		FutureTask<Object> init = inDaemon(new Runnable() {
			public void run() {
				CacheSessionFactory.init();
			}
		});
		// Each get throws TimeoutException after ten seconds, which fails the test if init or
		// either getter is still blocked.
		init.get(10, TimeUnit.SECONDS);
		reply.get(10, TimeUnit.SECONDS);
		event.get(10, TimeUnit.SECONDS);
		assertEquals("the broker's certificate is checked by default", Boolean.TRUE, CacheSessionFactory
				.getOnlyAsynSendSession().getJcsmpSession().getProperty(JCSMPProperties.SSL_VALIDATE_CERTIFICATE));
	}

	@Test
	public void b_restartWithTheBrokerGoneFails() throws Exception {
		TestBroker.stop();
		FutureTask<Object> restart = inDaemon(new Runnable() {
			public void run() {
				CacheSessionFactory.restart();
			}
		});
		try {
			restart.get(10, TimeUnit.SECONDS);
			fail("restart without a broker");
		} catch (ExecutionException e) {
			// The fatal exception thrown by restart reaches the test as the cause of the
			// ExecutionException.
			assertTrue(e.getCause() instanceof RMBFatalException);
		}
	}
}
