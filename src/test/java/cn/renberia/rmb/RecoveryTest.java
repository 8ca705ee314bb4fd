/*
 * Registers a request handler, a push subscriber and a pipe subscriber, then stops the broker and
 * sends a sync request while it is down. The request fails with RMB0001 but stays in the sync
 * buffer. When the broker restarts on the same port, the request must be resent and handled, and
 * both listeners must receive again. The buffer sizes from MessageUtil serve as the signals for
 * when to check.
 */
package cn.renberia.rmb;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.RequestHandler;
import cn.renberia.rmb.api.Response;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The broker goes away and comes back on the same port: sessions reconnect, buffered sync
 * requests are resent and the listeners restarted.
 */
public class RecoveryTest {

	@BeforeClass
	public static void startBroker() throws Exception {
		TestBroker.start();
	}

	@Test
	public void resendAndRestartAfterReconnect() throws Exception {
		final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();
		Destination service = Util.createDestination("30000003", "001", "01");
		// Records each request it handles, so the test can see when the resent request arrives.
		RequestHandler handler = new MessagingTest.Echo(service) {
			private static final long serialVersionUID = 1L;

			@Override
			public Message handle(Message message) {
				handled.add(message.getContent());
				return super.handle(message);
			}
		};
		RMB.registerRequestHandler(handler);
		Destination pushed = Util.createDestination("30000001", "001", "01");
		MessagingTest.Collector subscriber = new MessagingTest.Collector(pushed);
		RMB.registerSubscriber(subscriber);
		Destination pulled = Util.createDestination("30000005", "001", "01");
		PipeSubscriberTest.Pipe pipe = new PipeSubscriberTest.Pipe();
		pipe.setDestinations(Collections.singletonList(pulled));
		RMB.registerSubscriber(pipe);

		TestBroker.stop();
		// The pause gives the client time to notice the lost connection before the request is
		// sent.
		Thread.sleep(200);
		Message request = TestBroker.message(service, "while down");
		// The long time to live keeps the request valid through the outage; the request itself
		// waits only 200 ms.
		request.setTimeToLive(60000L);
		Response response = RMB.sendRequest(Util.createRequest(request, 200L));
		assertEquals("RMB0001", response.getErrCode());
		assertEquals("kept for resending", 1, MessageUtil.getSyncMessageBufferSize());

		TestBroker.start();
		// Receiving the request shows it was resent after the reconnect, which can take up to
		// thirty seconds.
		assertEquals("while down", handled.poll(30, TimeUnit.SECONDS));
		TestBroker.await("the sync buffer to empty", new Callable<Boolean>() {
			public Boolean call() {
				return MessageUtil.getSyncMessageBufferSize() == 0;
			}
		});

		RMB.publish(TestBroker.message(pushed, "pushed after"));
		Message got = subscriber.received.poll(20, TimeUnit.SECONDS);
		assertNotNull("the async listener was restarted", got);
		assertEquals("pushed after", got.getContent());

		RMB.publish(TestBroker.message(pulled, "pulled after"));
		TestBroker.await("the pipe's flow to be back", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MessageUtil.getAsyncMessageBufferSize() == 0;
			}
		});
		// The empty async buffer shows the message was sent; the pause lets the broker queue it
		// before the pipe is opened.
		Thread.sleep(300);
		assertEquals("pulled after", pipe.pull(10).get(0).getContent());
	}
}
