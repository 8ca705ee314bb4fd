// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import stubs.Frame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection to the stand-in broker (stubs.Broker) at HOST. Callbacks run on one dispatcher
 * thread per session. When the connection drops (not by closeSession), the session tells its
 * SessionEventHandler and connects again every retry wait, up to the retry count, around the
 * consumer's JCSMPReconnectEventHandler; its subscriptions and P2P inbox come back, its flows do not.
 */
public class JCSMPSession {

	private final JCSMPProperties properties;
	private final SessionEventHandler eventHandler;
	private final Topic inbox = new Topic("#P2P/" + JCSMPFactory.onlyInstance().createUniqueName("inbox/"));
	private final Set<String> subscriptions = new CopyOnWriteArraySet<String>();
	private final Map<Long, FlowReceiver> flows = new ConcurrentHashMap<Long, FlowReceiver>();
	private final Map<Long, Object[]> pendingAcks = new ConcurrentHashMap<Long, Object[]>();
	private final Map<Long, BlockingQueue<Frame>> replies = new ConcurrentHashMap<Long, BlockingQueue<Frame>>();
	private final AtomicLong ids = new AtomicLong();
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "jcsmp-dispatch");
			thread.setDaemon(true);
			return thread;
		}
	});
	private XMLMessageConsumer consumer;
	private JCSMPReconnectEventHandler reconnectHandler;
	private Socket socket;
	private ObjectOutputStream out;
	private volatile boolean closed = false;

	JCSMPSession(JCSMPProperties properties, SessionEventHandler eventHandler) {
		this.properties = properties;
		this.eventHandler = eventHandler;
		subscriptions.add(inbox.getName());
	}

	public synchronized void connect() throws JCSMPException {
		if (closed) {
			throw new ClosedFacilityException("session closed");
		}
		if (socket == null) {
			try {
				open();
			} catch (IOException e) {
				throw new JCSMPTransportException("can not connect to " + properties.getProperty(JCSMPProperties.HOST), e);
			}
		}
	}

	private synchronized void open() throws IOException {
		String[] host = ((String) properties.getProperty(JCSMPProperties.HOST)).split(":");
		final Socket opened = new Socket(host[0], Integer.parseInt(host[1]));
		opened.setTcpNoDelay(true);
		ObjectOutputStream stream = new ObjectOutputStream(new BufferedOutputStream(opened.getOutputStream()));
		stream.flush();
		socket = opened;
		out = stream;
		for (String topic : subscriptions) {
			try {
				write(new Frame("SUB", topic));
			} catch (JCSMPException e) {
				throw new IOException(e);
			}
		}
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read(opened);
			}
		}, "jcsmp-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void read(Socket opened) {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(opened.getInputStream()));
			while (true) {
				handle((Frame) in.readObject());
			}
		} catch (Exception e) {
			lost(opened, e);
		}
	}

	private void handle(final Frame frame) {
		if ("REPLY".equals(frame.op)) {
			BlockingQueue<Frame> waiting = replies.get(frame.id);
			if (waiting != null) {
				waiting.offer(frame);
			}
		} else if ("PUBACK".equals(frame.op)) {
			final Object[] pending = pendingAcks.remove(frame.id);
			if (pending != null && pending[0] instanceof JCSMPStreamingPublishCorrelatingEventHandler) {
				dispatch(new Runnable() {
					public void run() {
						((JCSMPStreamingPublishCorrelatingEventHandler) pending[0]).responseReceivedEx(pending[1]);
					}
				});
			}
		} else if ("DELIVER".equals(frame.op)) {
			frame.message.setDestination(new Topic(frame.name));
			final XMLMessageConsumer target = consumer;
			if (target != null) {
				dispatch(new Runnable() {
					public void run() {
						target.deliver(frame.message);
					}
				});
			}
		} else if ("SPOOLED".equals(frame.op)) {
			FlowReceiver flow = flows.get(frame.flow);
			if (flow != null) {
				frame.message.setDestination(new Topic(frame.name));
				frame.message.setSpool(flow, frame.spoolId);
				flow.arrive(frame.message);
			}
		}
	}

	private void lost(Socket opened, Exception cause) {
		synchronized (this) {
			if (closed || socket != opened) {
				return;
			}
			socket = null;
			out = null;
		}
		for (FlowReceiver flow : flows.values()) {
			flow.dead();
		}
		flows.clear();
		pendingAcks.clear();
		for (Map.Entry<Long, BlockingQueue<Frame>> waiting : replies.entrySet()) {
			Frame failed = new Frame("REPLY", null);
			failed.error = "connection lost";
			waiting.getValue().offer(failed);
		}
		eventHandler.handleEvent(new SessionEventArgs("DOWN_ERROR: " + cause));
		Thread reconnect = new Thread(new Runnable() {
			public void run() {
				reconnect();
			}
		}, "jcsmp-reconnect");
		reconnect.setDaemon(true);
		reconnect.start();
	}

	private void reconnect() {
		JCSMPChannelProperties channel =
				(JCSMPChannelProperties) properties.getProperty(JCSMPProperties.CLIENT_CHANNEL_PROPERTIES);
		// A negative retry count gives no tries here, while in JCSMP -1 means retry forever.
		for (int i = 0; i < channel.getReconnectRetries() && !closed; i++) {
			try {
				Thread.sleep(channel.getReconnectRetryWaitInMillis());
				if (reconnectHandler != null && !reconnectHandler.preReconnect()) {
					break;
				}
				synchronized (this) {
					if (closed) {
						return;
					}
					open();
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				continue;
			}
			eventHandler.handleEvent(new SessionEventArgs("RECONNECTED"));
			try {
				if (reconnectHandler != null) {
					reconnectHandler.postReconnect();
				}
			} catch (JCSMPException e) {
				eventHandler.handleEvent(new SessionEventArgs("postReconnect failed: " + e));
			}
			return;
		}
		eventHandler.handleEvent(new SessionEventArgs("DOWN_ERROR: reconnect gave up"));
	}

	synchronized void write(Frame frame) throws JCSMPException {
		if (closed) {
			throw new ClosedFacilityException("session closed");
		}
		if (out == null) {
			throw new JCSMPTransportException("not connected to the broker");
		}
		try {
			out.writeObject(frame);
			out.reset();
			out.flush();
		} catch (IOException e) {
			throw new JCSMPTransportException("send failed", e);
		}
	}

	Frame request(Frame frame) throws JCSMPException {
		frame.id = ids.incrementAndGet();
		BlockingQueue<Frame> waiting = new ArrayBlockingQueue<Frame>(1);
		replies.put(frame.id, waiting);
		try {
			write(frame);
			Frame reply = waiting.poll(10, TimeUnit.SECONDS);
			if (reply == null) {
				throw new JCSMPTransportException("no answer from the broker");
			}
			if (reply.error != null) {
				// Every error answer carries subcode 0 here, whereas JCSMP sets a subcode naming
				// the error.
				throw new JCSMPErrorResponseException(reply.error, 0);
			}
			return reply;
		} catch (InterruptedException e) {
			throw new JCSMPTransportException("interrupted", e);
		} finally {
			replies.remove(frame.id);
		}
	}

	void dispatch(Runnable task) {
		try {
			dispatcher.execute(task);
		} catch (RejectedExecutionException e) {
			// the session is closed
		}
	}

	void send(BytesXMLMessage message, Destination destination, JCSMPStreamingPublishEventHandler handler)
			throws JCSMPException {
		message.setDestination(destination);
		Frame frame = new Frame("SEND", destination.getName());
		frame.message = message;
		// Only persistent messages with a correlation key get acked, only a correlating handler
		// hears of it, and handleError or handleErrorEx is never called, unlike JCSMP.
		if (message.getDeliveryMode() == DeliveryMode.PERSISTENT && message.getCorrelationKey() != null) {
			frame.id = ids.incrementAndGet();
			pendingAcks.put(frame.id, new Object[] { handler, message.getCorrelationKey() });
		}
		try {
			write(frame);
		} catch (JCSMPException e) {
			pendingAcks.remove(frame.id);
			throw e;
		}
	}

	void removeFlow(long id) {
		flows.remove(id);
	}

	public Object getProperty(String name) {
		return JCSMPProperties.P2PINBOX_IN_USE.equals(name) ? inbox : properties.getProperty(name);
	}

	/**
	 * waitForConfirm is ignored: this returns once the frame is written, where JCSMP with true
	 * waits for the broker to confirm.
	 */
	public void addSubscription(Topic topic, boolean waitForConfirm) throws JCSMPException {
		write(new Frame("SUB", topic.getName()));
		subscriptions.add(topic.getName());
	}

	public void removeSubscription(Topic topic) throws JCSMPException {
		subscriptions.remove(topic.getName());
		write(new Frame("UNSUB", topic.getName()));
	}

	public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler) throws JCSMPException {
		return new XMLMessageProducer(this, handler);
	}

	public XMLMessageConsumer getMessageConsumer(JCSMPReconnectEventHandler handler, XMLMessageListener listener)
			throws JCSMPException {
		reconnectHandler = handler;
		consumer = new XMLMessageConsumer(listener);
		return consumer;
	}

	/** Binds a flow to a provisioned queue; a queue the broker does not have is refused. */
	public FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties flowProperties,
			EndpointProperties endpointProperties, FlowEventHandler flowEventHandler) throws JCSMPException {
		// endpointProperties and flowEventHandler are ignored, so no flow event is ever reported,
		// unlike JCSMP.
		Frame bind = new Frame("BIND", flowProperties.getEndpoint().getName());
		bind.flow = ids.incrementAndGet();
		FlowReceiver flow = new FlowReceiver(this, bind.flow, flowProperties.getEndpoint(), listener);
		flows.put(bind.flow, flow);
		try {
			request(bind);
		} catch (JCSMPException e) {
			flows.remove(bind.flow);
			throw e;
		}
		return flow;
	}

	public Browser createBrowser(BrowserProperties browserProperties) throws JCSMPException {
		// The browser holds the queue's unexpired messages as of this call; a JCSMP browser reads
		// a live browse flow and sees later ones too.
		return new Browser(request(new Frame("BROWSE", browserProperties.getEndpoint().getName())).messages);
	}

	public void closeSession() {
		Socket opened;
		synchronized (this) {
			closed = true;
			opened = socket;
			socket = null;
			out = null;
		}
		for (FlowReceiver flow : flows.values()) {
			flow.dead();
		}
		flows.clear();
		dispatcher.shutdown();
		if (opened != null) {
			try {
				opened.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public boolean isClosed() {
		return closed;
	}
}
