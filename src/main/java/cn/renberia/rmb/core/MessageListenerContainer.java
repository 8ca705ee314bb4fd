/*
 * Keeps every started message listener in topic-keyed maps and in lists, for all listeners and for
 * each kind: sync request handlers, async subscribers and pipe fetchers. The constructor creates a
 * thread pool through start. Each add method rejects a topic already in the all-topics map, starts
 * the new listener, and only then records it. removeSubscription drops one topic and closes its
 * listener once nothing is left on it. stopWait stops, drains and then closes everything, while
 * destroy closes at once and clears every registry; each restart method closes and restarts one
 * kind.
 */
package cn.renberia.rmb.core;

import cn.renberia.rmb.api.PipeSubscriber;
import cn.renberia.rmb.api.RMBInternalErrorCodes;
import cn.renberia.rmb.api.RequestHandler;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.ThreadUtil;
import cn.renberia.rmb.core.impl.AsynMessageListener;
import cn.renberia.rmb.core.impl.MessageFetcher;
import cn.renberia.rmb.core.impl.SynMessageListener;
import cn.renberia.rmb.core.intf.IMessageListener;
import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MessageListenerContainer {
	private final static LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(MessageListenerContainer.class);

	//all listeners
	private List<IMessageListener> allListenerList = new ArrayList<IMessageListener>();
	/**
	 * Maps each topic to its listener. An async listener or fetcher with several topics appears
	 * here under each of its topics, but only once per add in allListenerList.
	 */
	private ConcurrentHashMap<String, IMessageListener> allListenerMap = new ConcurrentHashMap<String, IMessageListener>();

	//sync listeners
	private List<IMessageListener> syncListenerList = new ArrayList<IMessageListener>();
	private ConcurrentHashMap<String, IMessageListener> syncListenerMap = new ConcurrentHashMap<String, IMessageListener>();

	//async listeners
	private List<IMessageListener> asyncListenerList = new ArrayList<IMessageListener>();
	private ConcurrentHashMap<String, IMessageListener> asyncListenerMap = new ConcurrentHashMap<String, IMessageListener>();

	//for msg fetching flow
	private List<IMessageListener> fetchListenerList = new ArrayList<IMessageListener>();
	private ConcurrentHashMap<String, IMessageListener> fetchListenerMap = new ConcurrentHashMap<String, IMessageListener>();

	/**
	 * Replaced on each start and set to null by destroy, so getThreadPool returns null after
	 * destroy until start runs again.
	 */
	private ThreadPoolExecutor pool;

	/**
	 * Read by the monitor thread's loop and cleared by destroy, hence volatile; once false, the
	 * loop exits after its current sleep.
	 */
	private volatile boolean isMonitor = true;//沉默报警标志
	/**
	 * Checked by start so that repeated sequential calls spawn only one monitor thread, while each
	 * call still builds a new pool.
	 */
	private boolean started = false;//是否已经启动

	/**
	 * The pool and monitor thread exist as soon as the container is constructed.
	 */
	public MessageListenerContainer() {
		start();
	}

	public ThreadPoolExecutor getThreadPool() {
		return pool;
	}

	public void start(){
		LOGGER.info("Message Listener Container Is Starting...");

		// A pool from an earlier start finishes its tasks and ends.
		if (pool != null) {
			pool.shutdown();
		}
		// The queue is bounded and uses CallerRunsPolicy. When the queue is full and all max
		// threads are busy, the submitting thread runs the task itself, which slows producers
		// instead of rejecting work.
		pool = new ThreadPoolExecutor(Global.onlyInstance()
				.getThreadPoolCoreSize(), Global.onlyInstance()
				.getThreadPoolMaxSize(), Global.onlyInstance()
				.getContainerThreadKeepAliveTime(), TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(Global.onlyInstance()
						.getContainerQueueSize()), new RMBThreadFactory(),
				new ThreadPoolExecutor.CallerRunsPolicy());

		if(!started) {
			// Logs a heartbeat every monitor interval. An exception during the sleep is logged and
			// the loop goes on, so only isMonitor ends it.
			new Thread(new Runnable() {
				public void run() {
					while (isMonitor) {
						try {
							LOGGER.info("RMB message listener container is running.");

							ThreadUtil.sleep(Global.onlyInstance().getThreadPoolMonitorTime());
						} catch (Exception e) {
							LOGGER.error("thread pool error.", e);
						}
					}
				}
			}, pool.getThreadFactory().toString() + "_Monitor").start();

			started = true;
		}

		LOGGER.info("Message Listener Container Is OK.");
	}

	/**
	 * 停止所有订阅客户端和publish session,关闭线程池
	 */
	public synchronized void destroy() {
		LOGGER.info("All message listeners are closing...");
		for (IMessageListener messageListener : allListenerList) {
			messageListener.close();
		}
		CacheSessionFactory.destroy();
		// Unlike stopWait, this interrupts running tasks and discards queued ones; listeners are
		// already closed, so nothing keeps submitting work.
		pool.shutdownNow();
		// start must run again before stopWait or a second destroy, both of which dereference
		// pool.
		pool = null;
		allListenerList.clear();
		allListenerMap.clear();
		syncListenerList.clear();
		syncListenerMap.clear();
		asyncListenerList.clear();
		asyncListenerMap.clear();
		fetchListenerList.clear();
		fetchListenerMap.clear();
		// stopWait leaves this flag set and keeps the registries, so only destroy ends the monitor
		// thread.
		isMonitor = false;

		LOGGER.info("All message listeners are closed.");
	}

	/**
	 * 监听器停止，等待存量任务线程和任务事件处理结束
	 */
	public synchronized void stopWait() {
		LOGGER.info("StopWait begin.");
		LOGGER.info("Stop all listeners begin.");
		for (IMessageListener messageListener : allListenerList) {
			// Stopping first keeps listeners from feeding new tasks into the pool while it drains.
			messageListener.stop();
		}
		LOGGER.info("Stop all listeners end.");

		// 等待所有流程结束
		ThreadUtil.sleep(Global.onlyInstance().getFlowsSopWaitTime());
		LOGGER.info("Stop thread pool begin.");
		// shutdown lets queued and running tasks finish, unlike shutdownNow in destroy.
		pool.shutdown();
		// wait for the remaining current threads
		while (!pool.isTerminated()) {
			try {
				// An interrupt is logged and the loop keeps waiting, so the method returns only
				// once the pool has terminated.
				pool.awaitTermination(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				LOGGER.error("error in terminate thread pool.", e);
			}
		}
		LOGGER.info("Stop thread pool end.");
		LOGGER.info("Close all listeners begin.");
		// close all client, including consumer and session
		for (IMessageListener messageListener : allListenerList) {
			// Closing happens after the pool ends, so tasks still in flight had their consumers
			// and sessions available.
			messageListener.close();
		}
		LOGGER.info("Close all listeners end.");
		LOGGER.info("Close all sessions begin.");
		CacheSessionFactory.destroy();
		LOGGER.info("Close all sessions end.");
		LOGGER.info("StopWait end.");
	}

	/**
	 * 增加订阅客户端
	 * 
	 * @param topic
	 *            订阅的目的地
	 * @param messageHandler
	 *            消息处理器
	 * @throws RMBIllegalAccessException
	 */
	public synchronized void addSynMessageListener(String topic, RequestHandler messageHandler) throws RMBIllegalAccessException {
		// Throws before any listener is created, so a clash leaves every registry unchanged.
		checkAlreadAdded(topic);

		IMessageListener listener = new SynMessageListener(messageHandler,topic);
		// Started before being recorded; if start throws, the topic stays free for another
		// attempt.
		listener.start();

		allListenerMap.put(topic, listener);
		allListenerList.add(listener);
		syncListenerMap.put(topic, listener);
		syncListenerList.add(listener);
	}

	public synchronized void addAsynMessageListener(String[] topic, ISubscriber messageHandler) throws RMBIllegalAccessException {
		// Every topic is checked before anything is created, so one clash rejects the whole array.
		// Repeats inside the array itself are not caught, because each is checked only against the
		// map.
		for (String t : topic) {
			checkAlreadAdded(t);
		}

		IMessageListener listener = new AsynMessageListener(messageHandler,topic);
		listener.start();

		for (String t : topic) {
			allListenerMap.put(t, listener);
			asyncListenerMap.put(t, listener);
		}

		allListenerList.add(listener);
		asyncListenerList.add(listener);
	}

	public synchronized void removeSubscription(String topic) throws RMBValidationException {
		LOGGER.info("Remove listener [" + topic + "] begin.");

		// Example: an async listener on topics A and B. Removing A leaves it running under B;
		// removing B then closes it and drops it from the lists.
		IMessageListener listener = allListenerMap.get(topic);
		if (listener != null) {
			listener.removeSubscription(topic);
			// Removing a listener from a list it was never in has no effect, so all four lists are
			// tried.
			if(!listener.hasSubscription()) {
				listener.close();

				allListenerList.remove(listener);
				syncListenerList.remove(listener);
				asyncListenerList.remove(listener);
				fetchListenerList.remove(listener);
			}

			// The topic key is always removed, even when its listener stays alive for other
			// topics.
			allListenerMap.remove(topic);
			syncListenerMap.remove(topic);
			asyncListenerMap.remove(topic);
			fetchListenerMap.remove(topic);

			LOGGER.info("Remove listener [" + topic + "] end.");
		} else {
			// A topic with no listener, including one already removed, is rejected.
			throw new RMBValidationException("RMB0005", topic + " does not exist.");
		}

	}

	public synchronized void addMessageFetcher(PipeSubscriber pipeSubscriber) throws RMBValidationException, RMBIllegalAccessException {
		List<Destination> destinations =  pipeSubscriber.getDestinations();
		for(Destination dest : destinations) {
			// Destination names act as topics and share one namespace with the sync and async
			// listeners.
			checkAlreadAdded(dest.getName());
		}

		IMessageListener listener = new MessageFetcher(pipeSubscriber);
		listener.start();

		for (Destination dest : destinations) {
			allListenerMap.put(dest.getName(), listener);
			fetchListenerMap.put(dest.getName(), listener);
		}

		allListenerList.add(listener);
		fetchListenerList.add(listener);
	}

	private void checkAlreadAdded(String topic) throws RMBIllegalAccessException {
		// Only the all-topics map is checked, so a topic held by any kind of listener counts as
		// taken.
		if (allListenerMap.get(topic) != null) {
			throw new RMBIllegalAccessException(RMBInternalErrorCodes.ALREADY_REGISTED_SERVICE, topic + " has been registed.");
		}
	}

	
	public synchronized void restartSyncListener(){
		LOGGER.info("restartSyncListener begin.");

		LOGGER.info("Stop all sync listener begin.");
    	// All listeners are closed before any is restarted. Each close failure is logged on its
    	// own, so the remaining listeners are still closed.
    	for (IMessageListener listener: syncListenerList) {
    		try {
				listener.close();
			} catch (Exception e) {
				LOGGER.error("stop sync listener error.", e);
			}
		}
    	LOGGER.info("Stop all sync listener end.");
    	
    	LOGGER.info("Start all sync listener begin.");
    	for (IMessageListener listener: syncListenerList) {
			try {
				// Only RMBIllegalAccessException is caught here, unlike the close loop. A failed
				// start is logged, and the listener stays in the lists and maps.
				listener.start();
			} catch (RMBIllegalAccessException e) {
				LOGGER.error("start sync listener error.", e);
			}
    	}
    	LOGGER.info("Start all sync listener end.");

    	LOGGER.info("restartSyncListener end.");
	}
	
	public synchronized void restartAsyncListener(){
		LOGGER.info("restartAsyncListener begin.");

		LOGGER.info("Stop all sync listener begin.");
    	// Same close-all-then-start-all order as restartSyncListener, applied to the async list.
    	for (IMessageListener listener: asyncListenerList) {
			try {
				listener.close();
			} catch (Exception e) {
				LOGGER.error("stop async listener error.", e);
			}
    	}
    	LOGGER.info("Stop all async listener end.");
    	
    	LOGGER.info("Start all async listener begin.");
    	for (IMessageListener listener: asyncListenerList) {
			try {
				listener.start();
			} catch (RMBIllegalAccessException e) {
				LOGGER.error("start async listener error.", e);
			}
    	}
    	LOGGER.info("Start all async listener end.");

    	LOGGER.info("restartAsyncListener end.");
	}
	
	public synchronized void restartFetchListener(){
		LOGGER.info("restartFetchListener begin.");

		LOGGER.info("Stop all fetch listener begin.");
    	// Same close-all-then-start-all order, applied to pipe fetchers.
    	for (IMessageListener listener: fetchListenerList) {
			try {
				listener.close();
			} catch (Exception e) {
				LOGGER.error("stop fetch listener error.", e);
			}
    	}
    	LOGGER.info("Stop all fetch listener end.");
    	
    	LOGGER.info("Start all fetch listener begin.");
    	for (IMessageListener listener: fetchListenerList) {
			try {
				listener.start();
			} catch (RMBIllegalAccessException e) {
				LOGGER.error("start fetch listener error.", e);
			}
    	}
    	LOGGER.info("Start all fetch listener end.");

    	LOGGER.info("restartFetchListener end.");
	}
	
}
