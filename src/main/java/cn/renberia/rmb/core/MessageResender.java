/*
 * Republishes the messages held in MessageUtil's async and sync buffers. Each public method copies
 * its buffer into a fresh map and iterates the copy, so entries added or removed during a pass
 * leave that pass unaffected. Every entry goes through MessageUtil.resentMessage with its buffer
 * key and is then published through a new guaranteed publisher. Sync messages whose time-to-live
 * has run out since buffering are dropped instead of sent. Publish errors are logged and the pass
 * continues, and the shared class lock allows only one pass at a time.
 */
package cn.renberia.rmb.core;

import cn.renberia.rmb.api.SimpleFactory;
import cn.renberia.rmb.common.BufferedMessage;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.intf.IMessagePublisher;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageResender {

	private final static LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(MessageResender.class);

	public static synchronized void resendAsyncMsg() {

		// 避免遍历map时修改
		ConcurrentHashMap<String, BufferedMessage> messageBuffer = new ConcurrentHashMap<String, BufferedMessage>();
		messageBuffer.putAll(MessageUtil.getAsyncMessageBuffer());
		LOGGER.info("resendAsyncMsg ,async message buffer size:"
				+ messageBuffer.size() + " begin");
		for (Map.Entry<String, BufferedMessage> entry : messageBuffer
				.entrySet()) {
			// Async messages carry no age check; every buffered entry is resent.
			resendAsyncMsg(entry.getValue().getMessage(), entry.getKey());
		}
		LOGGER.info("resendAsyncMsg end.");
	}

	public static synchronized void resendSynMsg() {

		ConcurrentHashMap<String, BufferedMessage> messageBuffer = new ConcurrentHashMap<String, BufferedMessage>();
		messageBuffer.putAll(MessageUtil.getSyncMessageBuffer());
		LOGGER.info("resendSynMsg ,sync message buffer size:"
				+ messageBuffer.size() + " begin");
		for (Map.Entry<String, BufferedMessage> entry : messageBuffer
				.entrySet()) {
			// The buffering time is passed along so that expired sync messages can be skipped.
			resendSyncMsg(entry.getValue().getMessage(), entry.getValue().getBufferedMilSeconds(), entry.getKey());
		}
		LOGGER.info("resendSynMsg end.");

	}

	/**
	 * resend asyn message
	 * @param msg
	 */
	private static void resendAsyncMsg(Message msg, String bufferKey) {

		MessageUtil.resentMessage(msg, bufferKey);

		IMessagePublisher asynPublisher = SimpleFactory
				.newAsynGuaranteedPublisher();

		LOGGER.info("Resent async message["
				+ msg.getSysHeader().getUniqueId() + "]");
		try {
			asynPublisher.publish(msg, 0);
		} catch (Exception e) {
			LOGGER.error("error in resendAsyncMsg", e);
		}

	}

	/**
	 * resend syn message
	 *
	 * @param msg
	 */
	private static void resendSyncMsg(Message msg, long cachedTime, String bufferKey) {

		// Example: buffered at 10,000 ms with a TTL of 3,000 ms; at 13,500 ms, 3,500 exceeds
		// 3,000, so the message is dropped. At exactly 13,000 ms it is still resent.
		if((System.currentTimeMillis() - cachedTime) > msg.getTimeToLive()) {

			// The message is removed by its unique id, not by the buffer key used elsewhere in the
			// pass.
			MessageUtil.removeBufferedSyncMessage(msg.getSysHeader().getUniqueId());
			LOGGER.info("Do not resend timeouted sync message[" + msg.getSysHeader().getUniqueId() + "]");

			return;
		}


		MessageUtil.resentMessage(msg, bufferKey);

		IMessagePublisher synPublisher = SimpleFactory.newSynGuaranteedPublisher();

		LOGGER.info("Resent sync message[" + msg.getSysHeader().getUniqueId() + "]");
		try {
			synPublisher.publish(msg, 0);
		} catch (Exception e) {
			LOGGER.error("error in resendSyncMsg", e);
		}
	}

}
