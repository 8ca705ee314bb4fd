// Stand-in broker (see the project README): own code, not Solace's protocol.
package stubs;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback message broker for RMB: topic subscriptions per connection, and the queues named in
 * a provisioning file (queue.NAME=topic,topic... or lvq.NAME=topic,... for a last-value queue),
 * which spool every message published to their topics until a flow's consumer acks it. A '*' level
 * matches any one level.
 * Usage: Broker port provisioningFile; then "send TOPIC TEXT" lines on standard input publish a
 * persistent message with TEXT as its attachment.
 */
public class Broker {

	private final ServerSocket server;
	private final Map<String, SpoolQueue> queues = new LinkedHashMap<String, SpoolQueue>();
	private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	private long lastSpoolId = 0;

	public Broker(int port, String provisioningFile) throws IOException {
		Properties provisioning = new Properties();
		InputStream in = new FileInputStream(provisioningFile);
		try {
			provisioning.load(in);
		} finally {
			in.close();
		}
		for (String key : provisioning.stringPropertyNames()) {
			boolean lvq = key.startsWith("lvq.");
			if (lvq || key.startsWith("queue.")) {
				String name = key.substring(key.indexOf('.') + 1);
				queues.put(name, new SpoolQueue(provisioning.getProperty(key).split(","), lvq));
			}
		}
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "broker-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: Broker <port> <provisioning file>");
			System.exit(1);
		}
		Broker broker = new Broker(Integer.parseInt(args[0]), args[1]);
		System.out.println("Broker listening on 127.0.0.1:" + args[0] + ", queues: " + broker.queues.keySet());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = console.readLine()) != null) {
			String[] parts = line.trim().split(" ", 3);
			if (parts.length >= 2 && "send".equals(parts[0])) {
				broker.send(parts[1], parts.length > 2 ? parts[2] : null);
				System.out.println("sent to " + parts[1]);
			} else if (!line.trim().isEmpty()) {
				System.out.println("commands: send <topic> <text>");
			}
		}
		// Without a console the broker goes on serving until the process is ended.
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Publishes a persistent message with text as its attachment (none when text is null). */
	public synchronized void send(String topic, String text) throws IOException {
		BytesXMLMessage message = JCSMPFactory.onlyInstance().createMessage(BytesXMLMessage.class);
		if (text != null) {
			message.writeAttachment(text.getBytes("UTF-8"));
		}
		message.setDeliveryMode(DeliveryMode.PERSISTENT);
		route(topic, message);
	}

	/** Closes the port and every connection; the queues' messages go with this instance. */
	public void stop() throws IOException {
		server.close();
		for (Conn conn : conns) {
			conn.close();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Conn conn = new Conn(server.accept());
				conns.add(conn);
				Thread reader = new Thread(new Runnable() {
					public void run() {
						conn.read();
					}
				}, "broker-conn");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * Only a level that is exactly '*' is a wildcard here; Solace also allows a trailing '>' for
	 * one or more levels and '*' after a prefix within a level.
	 */
	static boolean matches(String subscription, String topic) {
		String[] sub = subscription.split("/");
		String[] levels = topic.split("/");
		if (sub.length != levels.length) {
			return false;
		}
		for (int i = 0; i < sub.length; i++) {
			if (!"*".equals(sub[i]) && !sub[i].equals(levels[i])) {
				return false;
			}
		}
		return true;
	}

	private void route(String topic, BytesXMLMessage message) {
		for (Conn conn : conns) {
			for (String subscription : conn.subscriptions) {
				if (matches(subscription, topic)) {
					Frame deliver = new Frame("DELIVER", topic);
					deliver.message = message;
					conn.write(deliver);
					break;
				}
			}
		}
		long expiry = message.getTimeToLive() > 0 ? System.currentTimeMillis() + message.getTimeToLive() : 0;
		for (SpoolQueue queue : queues.values()) {
			for (String subscription : queue.topics) {
				if (matches(subscription.trim(), topic)) {
					if (queue.lastValue) {
						queue.entries.clear();
					}
					queue.entries.add(new Entry(++lastSpoolId, topic, message, expiry));
					pump(queue);
					break;
				}
			}
		}
	}

	/** Hands each waiting message to the next started flow of its queue, in turn. */
	private void pump(SpoolQueue queue) {
		long now = System.currentTimeMillis();
		for (Entry entry : new ArrayList<Entry>(queue.entries)) {
			if (entry.owner != null) {
				continue;
			}
			if (entry.expiry > 0 && entry.expiry < now) {
				queue.entries.remove(entry);
				continue;
			}
			Flow flow = queue.nextStartedFlow();
			if (flow == null) {
				return;
			}
			entry.owner = flow;
			Frame spooled = new Frame("SPOOLED", entry.topic);
			spooled.flow = flow.id;
			spooled.spoolId = entry.spoolId;
			spooled.message = entry.message;
			flow.conn.write(spooled);
		}
	}

	/** Unacked messages of the flow go back to its queue. */
	private void unbind(Flow flow) {
		flow.queue.flows.remove(flow);
		for (Entry entry : flow.queue.entries) {
			if (entry.owner == flow) {
				entry.owner = null;
			}
		}
		pump(flow.queue);
	}

	private synchronized void handle(Conn conn, Frame frame) {
		Flow flow = conn.flows.get(frame.flow);
		SpoolQueue queue = queues.get(frame.name);
		if ("SUB".equals(frame.op)) {
			conn.subscriptions.add(frame.name);
		} else if ("UNSUB".equals(frame.op)) {
			conn.subscriptions.remove(frame.name);
		} else if ("SEND".equals(frame.op)) {
			route(frame.name, frame.message);
			if (frame.id != 0) {
				Frame ack = new Frame("PUBACK", null);
				ack.id = frame.id;
				conn.write(ack);
			}
		} else if ("BIND".equals(frame.op) || "BROWSE".equals(frame.op)) {
			Frame reply = new Frame("REPLY", frame.name);
			reply.id = frame.id;
			if (queue == null) {
				reply.error = "Unknown Queue " + frame.name;
			} else if ("BIND".equals(frame.op)) {
				Flow bound = new Flow(frame.flow, conn, queue);
				conn.flows.put(bound.id, bound);
				queue.flows.add(bound);
			} else {
				reply.messages = new ArrayList<BytesXMLMessage>();
				long now = System.currentTimeMillis();
				for (Entry entry : queue.entries) {
					if (entry.expiry == 0 || entry.expiry >= now) {
						reply.messages.add(entry.message);
					}
				}
			}
			conn.write(reply);
		} else if (flow != null && "UNBIND".equals(frame.op)) {
			conn.flows.remove(flow.id);
			unbind(flow);
		} else if (flow != null && ("START".equals(frame.op) || "STOP".equals(frame.op))) {
			flow.started = "START".equals(frame.op);
			pump(flow.queue);
			if (frame.id != 0) {
				Frame reply = new Frame("REPLY", frame.name);
				reply.id = frame.id;
				conn.write(reply);
			}
		} else if (flow != null && "ACK".equals(frame.op)) {
			for (Entry entry : flow.queue.entries) {
				if (entry.spoolId == frame.spoolId && entry.owner == flow) {
					flow.queue.entries.remove(entry);
					break;
				}
			}
		}
	}

	private synchronized void closed(Conn conn) {
		conns.remove(conn);
		for (Flow flow : conn.flows.values()) {
			unbind(flow);
		}
		conn.flows.clear();
	}

	private class Conn {
		final Socket socket;
		final ObjectOutputStream out;
		final Set<String> subscriptions = new HashSet<String>();
		final Map<Long, Flow> flows = new HashMap<Long, Flow>();

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.flush();
		}

		void read() {
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					handle(this, (Frame) in.readObject());
				}
			} catch (Exception e) {
				close();
				closed(this);
			}
		}

		void write(Frame frame) {
			synchronized (out) {
				try {
					out.writeObject(frame);
					out.reset();
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static class SpoolQueue {
		final String[] topics;
		final boolean lastValue;
		final List<Entry> entries = new ArrayList<Entry>();
		final List<Flow> flows = new ArrayList<Flow>();
		int turn = 0;

		SpoolQueue(String[] topics, boolean lastValue) {
			this.topics = topics;
			this.lastValue = lastValue;
		}

		Flow nextStartedFlow() {
			for (int i = 0; i < flows.size(); i++) {
				Flow flow = flows.get((turn + i) % flows.size());
				if (flow.started) {
					turn = (turn + i + 1) % flows.size();
					return flow;
				}
			}
			return null;
		}
	}

	private static class Flow {
		final long id;
		final Conn conn;
		final SpoolQueue queue;
		boolean started = false;

		Flow(long id, Conn conn, SpoolQueue queue) {
			this.id = id;
			this.conn = conn;
			this.queue = queue;
		}
	}

	private static class Entry {
		final long spoolId;
		final String topic;
		final BytesXMLMessage message;
		final long expiry;
		Flow owner;

		Entry(long spoolId, String topic, BytesXMLMessage message, long expiry) {
			this.spoolId = spoolId;
			this.topic = topic;
			this.message = message;
			this.expiry = expiry;
		}
	}
}
