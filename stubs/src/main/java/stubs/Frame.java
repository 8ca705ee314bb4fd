// Stand-in broker (see the project README): own code, not Solace's protocol.
package stubs;

import com.solacesystems.jcsmp.BytesXMLMessage;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One unit of the wire protocol between the stand-in JCSMP API and the stand-in broker.
 * Client to broker: SUB, UNSUB (name = topic), SEND (name = topic, id = ack id or 0), BIND (id,
 * flow, name = queue), START (id, flow; answered once the waiting messages are sent), UNBIND, STOP
 * (flow), ACK (flow, spoolId), BROWSE (id, name = queue).
 * Broker to client: REPLY (id, error or messages), PUBACK (id), DELIVER (name = topic, message),
 * SPOOLED (flow, spoolId, name = topic, message).
 */
public class Frame implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String op;
	public long id;
	public long flow;
	public long spoolId;
	public String name;
	public BytesXMLMessage message;
	public String error;
	public ArrayList<BytesXMLMessage> messages;

	public Frame(String op, String name) {
		this.op = op;
		this.name = name;
	}
}
