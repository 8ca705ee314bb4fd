/*
 * Runs a polling loop for one PipeSubscriber. Whenever the subscriber is open, it receives a batch
 * through a MessageReceiver, closes the subscriber, logs the batch at debug level and passes it to
 * handle. The open flag lets through one fetch per opening, and the loop keeps spinning until
 * something reopens it. The loop ends when isFetch is set false through setFetch from another
 * thread, or on any exception.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.api.PipeSubscriber;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;

import java.util.List;

/**
 * ClassName: PipeMessageRunner
 * Description: 消息消费
 */
public class PipeMessageRunner implements Runnable {
	private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(PipeMessageRunner.class);
	private final PipeSubscriber subscriber;
	/**
	 * Static, so the first runner constructed creates it and later runners reuse it.
	 */
	private static MessageReceiver messageReceiver = null;
	// 添加线程是否停止的标志位
	private volatile boolean isFetch = true;

	public boolean isFetch() {
		return isFetch;
	}

	/**
	 * Setting false stops run after its current pass; the volatile field makes the write visible
	 * to the runner thread.
	 */
	public void setFetch(boolean isFetch) {
		this.isFetch = isFetch;
	}

	public PipeMessageRunner(PipeSubscriber subscriber) {
		this.subscriber = subscriber;
		if (null == messageReceiver) {
			messageReceiver = new MessageReceiver();
		}
	}

	@Override
	public void run() {
		while (isFetch) {
			try {
				if (subscriber.isOpen()) {
					List<Message> msgList = messageReceiver.receive(RMBUtil.generateTopics(subscriber.getDestinations()),
							subscriber.getHandleMax(), subscriber.getTimeout(), subscriber.getStrategy());
					// Cleared after receive returns and before handle, so each opening yields
					// exactly one batch, even an empty one.
					subscriber.setOpen(false);
					printFetchResult(msgList);
					subscriber.handle(msgList);
					Thread.sleep(1);
				}
			} catch (Exception e) {
				LOGGER.error("unknow error in PipeMessageRunner", e);
				// Any exception, including one thrown from handle, ends this runner for good.
				break;
			}
		}

	}

	/**
	 * Builds the string only when debug is on and the list is non-empty; formatting errors are
	 * logged as warnings and never reach run.
	 */
	private void printFetchResult(List<Message> resultList) {
		if (LOGGER.isDebugEnabled()) {
			try {
				if (null == resultList || resultList.size() == 0) {
					return;
				}
				StringBuilder sb = new StringBuilder();
				sb.append(
						"Fetch mode:" + subscriber.getStrategy() + ",timeout:" + subscriber.getTimeout() + ",destination:" + getDestinationString(
								subscriber.getDestinations()) + ",handle max:" + subscriber.getHandleMax());
				sb.append(",result list{");
				Message msg = null;
				for (int i = 0; i < resultList.size(); i++) {
					msg = resultList.get(i);
					sb.append("msg");
					sb.append(i);
					sb.append("[bizSeqNo=");
					sb.append(msg.getSysHeader().getBizSeqNo());
					sb.append(",uniqueId=");
					sb.append(msg.getSysHeader().getUniqueId());
					sb.append(",");
					sb.append(MessageUtil.getMessageTimestampStr(msg));
					sb.append("]");
					if (i != resultList.size() - 1) {
						sb.append(",");
					}
				}
				sb.append("}");
				LOGGER.debug(sb.toString());
			} catch (Exception e) {
				LOGGER.warn("should not happend in printFetchResult", e);
			}
		}
	}

	/**
	 * Joins destination names with commas, or gives "None" for a null or empty list.
	 */
	private String getDestinationString(List<Destination> desList) {
		if (null == desList || desList.size() == 0) {
			return "None";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < desList.size(); i++) {
			sb.append(desList.get(i).getName());
			if (i != desList.size() - 1) {
				sb.append(",");
			}
		}

		return sb.toString();
	}
}
