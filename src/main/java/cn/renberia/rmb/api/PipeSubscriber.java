/*
 * Defines the pull-style consumer. A subclass implements handle to receive a batch of messages.
 * Its SUB_TYPE_FETCH type makes RMB.registerSubscriber pass it to the container's
 * addMessageFetcher rather than to an asynchronous listener. The fields are fetch settings read
 * and written through plain getters and setters: whether fetching is open, a batch limit, a
 * timeout, a strategy string, and per-destination start positions with an offset that can run
 * forwards or backwards.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.Message;

import java.util.List;
import java.util.Map;

// 拉消息方式的消费者
public abstract class PipeSubscriber extends AbstractSubscriber implements ISubscriber{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The four strategy values are plain strings, and setStrategy stores any string without
	 * checking it against them.
	 */
	public static final String SUB_STRATEGY_POLL_TOTAL = "sub_strategy_poll_total";
	public static final String SUB_STRATEGY_POLL_AVERAGE = "sub_strategy_poll_average";
	public static final String SUB_STRATEGY_RANDOM_TOTAL = "sub_strategy_random_total";
	public static final String SUB_STRATEGY_RANDOM_AVERAGE = "sub_strategy_random_average";
	
	/**
	 * Declared volatile so that a value written by setOpen on one thread is seen by other threads
	 * calling isOpen, without any locking.
	 */
	protected volatile boolean open = false;
	
	protected int handleMax = 5; // 可以设置最多几条
	
	protected long timeout = 10000L; // 可以设置的超时
	
	protected String strategy = SUB_STRATEGY_POLL_TOTAL;
	
	// 起始位置（RMB.getPositionByTime的结果），按目的地
	protected Map<Destination, String> positions;
	
	protected int offset = 0; // 相对起始位置的偏移
	
	protected boolean reverseOffset = false; // true：向前偏移

	@Override
	public String getSubscriberType() {
		return SUB_TYPE_FETCH;
	}
	
	abstract public void handle(List<Message> messages);

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public int getHandleMax() {
		return handleMax;
	}

	public void setHandleMax(int handleMax) {
		this.handleMax = handleMax;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public Map<Destination, String> getPositions() {
		return positions;
	}

	public void setPositions(Map<Destination, String> positions) {
		this.positions = positions;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public boolean isReverseOffset() {
		return reverseOffset;
	}

	public void setReverseOffset(boolean reverseOffset) {
		this.reverseOffset = reverseOffset;
	}
	
}
