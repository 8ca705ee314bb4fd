/*
 * Runs publish, broadcast, request-reply and registration calls of RMB end to end over TestBroker,
 * which is started once for the class. Collector queues each delivered message, and the tests poll
 * that queue with a timeout. Echo answers requests with "echo:" plus the content, and assertCode
 * checks the error code of a CheckedException. Every test uses its own destination ids, and
 * registrations stay in place for the rest of the run unless a test is about deregistering.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.RMBInternalErrorCodes;
import cn.renberia.rmb.api.RequestHandler;
import cn.renberia.rmb.api.Response;
import cn.renberia.rmb.api.SimpleFactory;
import cn.renberia.rmb.api.SimpleSubscriber;
import cn.renberia.rmb.api.Subscriber;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.core.intf.IMessagePublisher;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.CheckedException;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import com.ralvitia.yak.mq.config.AbcdefghigkmslxyjAppHeader;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Messaging through RMB, over the stand-in broker.
 */
public class MessagingTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		TestBroker.start();
	}

	/**
	 * handle only queues the message, so the assertions run on the test thread after poll.
	 */
	static class Collector extends SimpleSubscriber {
		private static final long serialVersionUID = 1L;
		/**
		 * The queue is unbounded and thread-safe, because handle may run on a different thread
		 * from the one that polls.
		 */
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		Collector(Destination destination) {
			setDestinations(Collections.singletonList(destination));
		}

		@Override
		public void handle(Message message) {
			received.add(message);
		}
	}

	static class Echo extends RequestHandler {
		private static final long serialVersionUID = 1L;

		Echo(Destination destination) {
			setDestination(destination);
		}

		@Override
		public Message handle(Message message) {
			// The reply is built from the request's SysHeader and replyTo; the tests show this is
			// enough for sendRequest to receive it.
			return Util.createReplyMessage(message.getSysHeader(), new AppHeader(), message.getReplyTo(),
					"echo:" + message.getContent());
		}
	}

	/**
	 * Fails if call returns normally or the code differs, including a null code; an exception
	 * other than CheckedException propagates and fails the test.
	 */
	static void assertCode(String code, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("expected " + code);
		} catch (CheckedException e) {
			assertEquals(code, e.getErrCode());
		}
	}

	@Test
	public void initSendsTheProbeAndReturns() {
		RMB.init();
	}

	@Test
	public void publishToServiceReachesSimpleSubscriberAndIsAcked() throws Exception {
		Destination destination = Util.createDestination("30000001", "001", "01");
		Collector subscriber = new Collector(destination);
		RMB.registerSubscriber(subscriber);

		Message sent = TestBroker.message(destination, "hello service");
		RMB.publish(sent);

		// Waits up to 10 s, and a null result means nothing arrived.
		Message got = subscriber.received.poll(10, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals("hello service", got.getContent());
		assertEquals(sent.getSysHeader().getBizSeqNo(), got.getSysHeader().getBizSeqNo());
		// The received message has messageType 3 and a destination name of the form
		// DCN/s/id/scenario/0. Its AppHeader comes back as AbcdefghigkmslxyjAppHeader, keeping the
		// values TestBroker.message set, including the code of the second Ret.
		assertEquals(3, got.getSysHeader().getMessageType());
		assertEquals("001/s/30000001/01/0", got.getDestination().getName());
		assertEquals("is MockAppHeader", ((AbcdefghigkmslxyjAppHeader) got.getAppHeader()).getFeng());
		assertEquals("002", got.getAppHeader().getRetList().get(1).getCode());
		// The acknowledgement comes in asynchronously, so the test waits for the async buffer to
		// empty instead of checking once.
		TestBroker.await("the async buffer to empty", new Callable<Boolean>() {
			public Boolean call() {
				return MessageUtil.getAsyncMessageBufferSize() == 0;
			}
		});
	}

	@Test
	public void broadcastReachesBroadcastSubscriber() throws Exception {
		Destination destination = Util.createEventDestination("30030001", "01");
		Collector subscriber = new Collector(destination);
		RMB.registerSubscriber(subscriber);

		RMB.publish(TestBroker.message(Util.createEventDestination("30030001", "01"), "to all"));

		Message got = subscriber.received.poll(10, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals("to all", got.getContent());
	}

	@Test
	public void subscriberReplyAnswersSendRequest() throws Exception {
		// Unlike SimpleSubscriber, Subscriber returns a message from handle, and sendRequest
		// receives that return value as its response.
		Subscriber subscriber = new Subscriber() {
			private static final long serialVersionUID = 1L;

			@Override
			public Message handle(Message message) {
				return Util.createReplyMessage(message.getSysHeader(), new AppHeader(), message.getReplyTo(),
						"sync_async:" + message.getContent());
			}
		};
		subscriber.setDestinations(Collections.singletonList(Util.createDestination("30000002", "001", "01")));
		RMB.registerSubscriber(subscriber);

		Response response = RMB.sendRequest(Util.createRequest(
				TestBroker.message(Util.createDestination("30000002", "001", "01"), "ping"), 5000L));
		// A null errCode marks a successful call.
		assertNull(response.getErrCode());
		assertEquals("sync_async:ping", response.getMessage().getContent());
	}

	@Test
	public void requestHandlerAnswersAndMissingHandlerTimesOut() throws Exception {
		RMB.registerRequestHandler(new Echo(Util.createDestination("30000003", "001", "01")));

		Response response = RMB.sendRequest(Util.createRequest(
				TestBroker.message(Util.createDestination("30000003", "001", "01"), "ping"), 5000L));
		assertEquals("echo:ping", response.getMessage().getContent());
		// A reply carries messageType 2, where a published message carries 3.
		assertEquals(2, response.getMessage().getSysHeader().getMessageType());

		// One guaranteed synchronous publisher makes two calls, and each must get its own reply
		// back: "echo:one", then "echo:two".
		IMessagePublisher publisher = SimpleFactory.newSynGuaranteedPublisher();
		for (String content : new String[] { "one", "two" }) {
			Message request = TestBroker.message(Util.createDestination("30000003", "001", "01"), content);
			assertEquals("one publisher, one reply a call", "echo:" + content, publisher.publish(request, 5000L).getContent());
		}

		// Nothing handles 30000099, so after 300 ms the response holds RQUEST_TIMEOUT and no
		// message, and no exception is thrown.
		Response none = RMB.sendRequest(Util.createRequest(
				TestBroker.message(Util.createDestination("30000099", "001", "01"), "nobody"), 300L));
		assertEquals(RMBInternalErrorCodes.RQUEST_TIMEOUT, none.getErrCode());
		assertNull(none.getMessage());
	}

	@Test
	public void replyPublishedToReplyToAnswersTheRequest() throws Exception {
		final Destination destination = Util.createDestination("30000009", "001", "01");
		// Here the reply is not returned from handle but published by hand to the request's
		// replyTo, and sendRequest still receives it.
		SimpleSubscriber replier = new SimpleSubscriber() {
			private static final long serialVersionUID = 1L;

			@Override
			public void handle(Message message) {
				try {
					RMB.publish(Util.createReplyMessage(message.getSysHeader(), new AppHeader(),
							message.getReplyTo(), "reply:" + message.getContent()));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		replier.setDestinations(Collections.singletonList(destination));
		RMB.registerSubscriber(replier);

		Response response = RMB.sendRequest(Util.createRequest(TestBroker.message(destination, "question"), 5000L));
		assertEquals("reply:question", response.getMessage().getContent());
	}

	@Test
	public void deregisteredSubscriberGetsNothingMore() throws Exception {
		final Destination destination = Util.createDestination("30000004", "001", "01");
		Collector subscriber = new Collector(destination);
		RMB.registerSubscriber(subscriber);
		RMB.publish(TestBroker.message(destination, "first"));
		assertEquals("first", subscriber.received.poll(10, TimeUnit.SECONDS).getContent());

		RMB.deregisterSubscriber(subscriber);
		RMB.publish(TestBroker.message(destination, "second"));
		// After deregistering, one second with nothing queued is taken to mean nothing was
		// delivered.
		assertNull(subscriber.received.poll(1, TimeUnit.SECONDS));

		// A second deregistration for this destination, made with a new Collector, is refused with
		// RMB0005.
		assertCode("RMB0005", new Callable<Object>() {
			public Object call() throws Exception {
				RMB.deregisterSubscriber(new Collector(destination));
				return null;
			}
		});
	}

	@Test
	public void deregisteredRequestHandlerAnswersNoMore() throws Exception {
		Echo handler = new Echo(Util.createDestination("30000008", "001", "01"));
		RMB.registerRequestHandler(handler);
		// The handler is deregistered before any request is sent, so the 500 ms request times out.
		RMB.deregisterRequestHandler(handler);

		Response response = RMB.sendRequest(Util.createRequest(
				TestBroker.message(Util.createDestination("30000008", "001", "01"), "late"), 500L));
		assertEquals(RMBInternalErrorCodes.RQUEST_TIMEOUT, response.getErrCode());
	}

	@Test
	public void unprovisionedQueueAndSecondRegistrationAreRefused() throws Exception {
		// Service 30000098 has no queue at the broker, so registering fails with RMB0003. A second
		// subscriber for event 30030002 gets RMB0007 while the first one stays registered.
		assertCode("RMB0003", new Callable<Object>() {
			public Object call() throws Exception {
				RMB.registerSubscriber(new Collector(Util.createDestination("30000098", "001", "01")));
				return null;
			}
		});
		RMB.registerSubscriber(new Collector(Util.createEventDestination("30030002", "01")));
		assertCode("RMB0007", new Callable<Object>() {
			public Object call() throws Exception {
				RMB.registerSubscriber(new Collector(Util.createEventDestination("30030002", "01")));
				return null;
			}
		});
	}
}
