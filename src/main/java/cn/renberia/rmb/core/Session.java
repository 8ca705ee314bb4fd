/*
 * Holds one JCSMP session, its optional consumer and producer, and an IDLE/BUSY flag. close shuts
 * down the producer, then the consumer, then the session, skipping any that are null and a session
 * that is already closed.
 */
package cn.renberia.rmb.core;

import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.XMLMessageConsumer;
import com.solacesystems.jcsmp.XMLMessageProducer;

public class Session {

	private JCSMPSession jcsmpSession;
	private XMLMessageConsumer consumer;
	private XMLMessageProducer producer;

	public  enum STATE {
		IDLE, BUSY
	}

	/**
	 * Volatile, so a state set by one thread is seen by others reading it; new instances start
	 * IDLE.
	 */
	private volatile STATE state = STATE.IDLE;

	public XMLMessageConsumer getConsumer() {
		return consumer;
	}

	public void setConsumer(XMLMessageConsumer consumer) {
		this.consumer = consumer;
	}

	public XMLMessageProducer getProducer() {
		return producer;
	}

	public void setProducer(XMLMessageProducer producer) {
		this.producer = producer;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public JCSMPSession getJcsmpSession() {
		return jcsmpSession;
	}

	public void setJcsmpSession(JCSMPSession jcsmpSession) {
		this.jcsmpSession = jcsmpSession;
	}

	public void close() {
		if (producer != null) {
			producer.close();
		}
		if (consumer != null) {
			consumer.close();
		}
		if (jcsmpSession != null && (!jcsmpSession.isClosed())) {
			jcsmpSession.closeSession();
		}
	}
}
