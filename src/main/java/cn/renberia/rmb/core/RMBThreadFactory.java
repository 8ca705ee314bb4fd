/*
 * Creates threads for a pool and names each one from a counter kept per factory.
 */
package cn.renberia.rmb.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the container's worker threads RMB_ThreadPool_1, RMB_ThreadPool_2, ...
 */
public class RMBThreadFactory implements ThreadFactory {

	private static final String NAME = "RMB_ThreadPool";

	private final AtomicInteger count = new AtomicInteger(0);

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet starts the numbering at 1 and keeps the numbers unique when several
		// threads ask at the same time.
		return new Thread(r, NAME + "_" + count.incrementAndGet());
	}

	@Override
	public String toString() {
		return NAME;
	}
}
