// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

import stubs.Frame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A flow bound to a queue. Its messages are pushed to its listener, or, with none, wait for
 * receive. stop() pauses delivery; close() gives the unacked messages back to the queue.
 */
public class FlowReceiver {
	private final JCSMPSession session;
	private final long id;
	private final Queue queue;
	private final XMLMessageListener listener;
	private final LinkedBlockingQueue<BytesXMLMessage> arrived = new LinkedBlockingQueue<BytesXMLMessage>();
	private volatile boolean started = false;
	private volatile boolean closed = false;

	FlowReceiver(JCSMPSession session, long id, Queue queue, XMLMessageListener listener) {
		this.session = session;
		this.id = id;
		this.queue = queue;
		this.listener = listener;
	}

	public void start() throws JCSMPException {
		check();
		// answered once the broker has sent the messages waiting in the queue
		session.request(command("START"));
		started = true;
		drainLater();
	}

	public void stop() {
		started = false;
		try {
			session.write(command("STOP"));
		} catch (JCSMPException e) {
			// a closed or lost session delivers nothing anyway
		}
	}

	public void close() {
		if (closed) {
			return;
		}
		dead();
		session.removeFlow(id);
		try {
			session.write(command("UNBIND"));
		} catch (JCSMPException e) {
			// the broker requeues on disconnect
		}
	}

	public BytesXMLMessage receiveNoWait() throws JCSMPException {
		check();
		return arrived.poll();
	}

	public BytesXMLMessage receive(int timeoutInMillis) throws JCSMPException {
		check();
		try {
			return arrived.poll(timeoutInMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public Destination getDestination() {
		return queue;
	}

	void arrive(BytesXMLMessage message) {
		arrived.offer(message);
		drainLater();
	}

	void ack(long spoolId) {
		Frame ack = command("ACK");
		ack.spoolId = spoolId;
		try {
			session.write(ack);
		} catch (JCSMPException e) {
			// the broker requeues on disconnect
		}
	}

	void dead() {
		closed = true;
		started = false;
		arrived.clear();
	}

	private void drainLater() {
		if (listener != null) {
			session.dispatch(new Runnable() {
				public void run() {
					BytesXMLMessage message;
					while (started && (message = arrived.poll()) != null) {
						listener.onReceive(message);
					}
				}
			});
		}
	}

	private void check() throws JCSMPException {
		if (closed) {
			throw new ClosedFacilityException("flow of " + queue.getName() + " is closed");
		}
	}

	private Frame command(String op) {
		Frame frame = new Frame(op, queue.getName());
		frame.flow = id;
		return frame;
	}
}
