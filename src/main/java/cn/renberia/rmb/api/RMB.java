/*
 * Provides the static entry point of the message bus. A static initializer runs the one-time
 * startup: the object factory, the session cache, the appliance event listener and the buffer
 * monitor. init then sends a dummy request to make sure the rest of startup has finished.
 * sendRequest and publish follow the same order: check the lifecycle flags and the publish
 * permission, map the logical destination to a physical one through GSLClient, validate, check the
 * quota, and hand off to a new publisher. Registration calls load the global listener container
 * before they add or remove topics. destroy and stopWait set flags under a lock, after which the
 * request, publish, registration and position calls throw RMBIllegalAccessException.
 */
package cn.renberia.rmb.api;

import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.MessageOffsetRequest;
import cn.renberia.rmb.common.QueueValidation;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.core.CacheSessionFactory;
import cn.renberia.rmb.core.MessageBufferMonitor;
import cn.renberia.rmb.core.impl.ApplianceEventListener;
import cn.renberia.rmb.core.impl.MessageFetcher;
import cn.renberia.rmb.core.intf.IMessagePublisher;
import cn.renberia.rmb.core.intf.ISubscriber;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.exception.RMBFatalException;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.gsl.GSLClient;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.MessageUtil;
import cn.renberia.rmb.message.MessageValidation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RMB {
	
	/**
	 * selfInited and forceInited are read and written only inside synchronized methods, so they
	 * need not be volatile. destroyed and stopped are read without a lock by checkNotDestroyed,
	 * which is why they are volatile.
	 */
	private static boolean selfInited = false;
	private static boolean forceInited = false;
	private static volatile boolean destroyed = false;
	private static volatile boolean stopped = false;
	/**
	 * This lock is taken only by destroy and stopWait, so it orders those two against each other
	 * but not against publishing or registration.
	 */
	private static Lock lock = new ReentrantLock();
	
	static {		
		// Runs the first time the class is used, so any RMB call triggers startup. An
		// RMBFatalException thrown here surfaces as ExceptionInInitializerError, and the class
		// cannot be used after that.
		selfInit();
	}
	
	private static synchronized void selfInit() {
		if(!selfInited) {
			
			try {
				MessageUtil.getAppHeaderFromJsonString("{}", "cn.renberia.rmb.message.AppHeader"); // 初始化对象工厂
				CacheSessionFactory.init();
				
				ApplianceEventListener.onlyInstance().start();
				MessageBufferMonitor.onlyInstance().start();
				
			} catch (Exception e) {
				System.err.println("RMB self init error:" + e.getMessage());
				throw new RMBFatalException(e);
			}
			// Set only after all four startup steps succeed; if any step throws, the flag stays
			// false.
			selfInited = true;
		}
	}
	
	/**
	 * After the first successful call, later calls do nothing; a failed call leaves forceInited
	 * false, so init can be called again.
	 */
	public static synchronized void init() {
		if(!forceInited) {
			
			// 保证各业务初始化完成
			Request testRequest = Util.createRequest(MessageUtil.createDummyMessage(), 5L);
			
			try {
				// Only an exception makes init fail. A timeout instead returns a Response carrying
				// RQUEST_TIMEOUT, which this code ignores.
				sendRequest(testRequest);
			} catch (Exception e) {
				System.err.println("RMB init error:" + e.getMessage());
				throw new RMBFatalException(e);
			}
			
			forceInited = true;
		}
	}
	
	// 服务调用
	public static Response sendRequest(Request request) 
		throws RMBValidationException, RMBIllegalAccessException {		
		checkNotDestroyed();
		isAllowPubMessage();
				
		Message message = request.getMessage();				
		// 转换逻辑目标为物理目标
		message.setDestination(GSLClient.getTargetDestination(message.getDestination()));
		
		// 验证请求
		MessageValidation.validateSyncMessage(message);
		
		// 检查配额
		QueueValidation.validateQuota(message);
		
		// 确保服务请求为同步消息
		message.setSyn(true);
		// A time-to-live of zero or less is replaced by the request timeout: for example, TTL 0
		// with timeout 3000 becomes 3000. A positive TTL is kept as it is.
		if(message.getTimeToLive() <= 0) {
			message.setTimeToLive(request.getTimeout());
		}
		
		Response response = new Response();
		
		// A new publisher is created for every call.
		IMessagePublisher synPublisher = SimpleFactory.newSynGuaranteedPublisher();
		Message retMessage = synPublisher.publish(message, request.getTimeout());
		
		// A null reply is treated as a timeout, so the response has RQUEST_TIMEOUT and no message.
		// Otherwise errCode stays null.
		if(retMessage == null) {
			response.setErrCode(RMBInternalErrorCodes.RQUEST_TIMEOUT);
		}
		else {
			response.setMessage(retMessage);
		}
		
		return response;
	}
	
	// 注册服务调用接口
	public static void registerRequestHandler(RequestHandler handler) 
		throws RMBValidationException, RMBIllegalAccessException {
		
		checkNotDestroyed();
		
		// 验证服务来源
		MessageValidation.validateSyncDestination(handler.getDestination());
		// Register and deregister derive the topic the same way, so deregistering the same
		// destination targets the same topic.
		String topicName = RMBUtil.generateTopic(handler.getDestination());
		
		// The container must be loaded before getContainer is used; every registration method does
		// this first.
		Global.onlyInstance().loadMessageListenerContainer();
		
		Global.onlyInstance().getContainer().addSynMessageListener(topicName, handler);
	}
	
	// 反注册
	public static void deregisterRequestHandler(RequestHandler handler) 
		throws RMBValidationException, RMBIllegalAccessException {
		
		checkNotDestroyed();		
		
		MessageValidation.validateSyncDestination(handler.getDestination());
		String topicName = RMBUtil.generateTopic(handler.getDestination());
			
		Global.onlyInstance().loadMessageListenerContainer();
		// Only the topic name is passed to removeSubscription; the handler object itself is not
		// passed.
		Global.onlyInstance().getContainer().removeSubscription(topicName);
	}

	// 发布消息接口
	public static void publish(Message message) 
		throws RMBValidationException, RMBIllegalAccessException {
		
		checkNotDestroyed();
		isAllowPubMessage();
		
		// 转换逻辑目标为物理目标
		Destination targetDestination = GSLClient.getTargetDestination(message.getDestination());
		message.setDestination(targetDestination);
		
		// 验证消息
		MessageValidation.validateAsyncMessage(message);
				
		// 检查配额
		QueueValidation.validateQuota(message);
		
		IMessagePublisher asynPublisher = SimpleFactory.newAsynGuaranteedPublisher();
		// The asynchronous publish is given a timeout of 0, and its return value is not used.
		asynPublisher.publish(message, 0L);
	}
	
	// 注册消息订阅接口
	public static void registerSubscriber(ISubscriber subscriber) 
		throws RMBValidationException, RMBIllegalAccessException {
		
		checkNotDestroyed();
		
		// 验证服务来源方标识
		List<Destination> desList = subscriber.getDestinations();
		validateDestinationList(desList);

		Global.onlyInstance().loadMessageListenerContainer();
		
		// Push and sync-async subscribers are added as asynchronous listeners on the topics of all
		// their destinations. Any other type is cast to PipeSubscriber, so an ISubscriber of
		// another type that is not a PipeSubscriber fails here with ClassCastException.
		if(ISubscriber.SUB_TYPE_PUSH.equals(subscriber.getSubscriberType()) ||
			ISubscriber.SUB_TYPE_SYNC_ASYNC.equals(subscriber.getSubscriberType())) { // 主动拉消息的消费者为“sub_type_fetch”
			Global.onlyInstance().getContainer().addAsynMessageListener(RMBUtil.generateTopics(subscriber.getDestinations()), subscriber);	
		}
		else {
			Global.onlyInstance().getContainer().addMessageFetcher((PipeSubscriber)subscriber);
		}
	}
	
	// 反注册
	public static void deregisterSubscriber(ISubscriber subscriber) 
		throws RMBValidationException, RMBIllegalAccessException {
		
		checkNotDestroyed();
		
		List<Destination> destinations = subscriber.getDestinations();		
		validateDestinationList(destinations);
		Global.onlyInstance().loadMessageListenerContainer();
		
		// The whole list is validated before any topic is removed, so a duplicate or invalid
		// destination removes nothing.
		for(Destination destination : destinations) {
			String topicName = RMBUtil.generateTopic(destination);
			
			Global.onlyInstance().getContainer().removeSubscription(topicName);
		}
	}
		
	// 按时间查询消息在队列中的位置：队列中早于time创建的消息数
	public static String getPositionByTime(long time, Destination destination) 
		throws RMBValidationException, RMBIllegalAccessException {
		
		checkNotDestroyed();
		
		// The position lookup uses the same logical-to-physical mapping as publishing, and the
		// mapped destination is validated before the query is sent.
		Destination targetDestination = GSLClient.getTargetDestination(destination);
		MessageValidation.validateDestination(targetDestination);
		
		MessageOffsetRequest request = new MessageOffsetRequest();
		request.setType(MessageOffsetRequest.TYPE.POS);
		request.setTime(time);
		request.setDestination(targetDestination);
		return MessageFetcher.getPosition(request);
	}
		
	// 销毁RMB
	public static void destroy() {
		try {
			lock.lock();
			
			// The flag is set before teardown begins, so new calls fail in checkNotDestroyed while
			// the components are still stopping.
			destroyed = true;
			
			ApplianceEventListener.onlyInstance().stop();
			MessageBufferMonitor.onlyInstance().stop();
			
			// If no container was ever loaded, the session factory is destroyed directly.
			// Otherwise only container.destroy is called.
			if(Global.onlyInstance().getContainer() == null) {
				CacheSessionFactory.destroy();
			}
			else {
				Global.onlyInstance().getContainer().destroy();
			}
		}
		finally {
			lock.unlock();
		}
	}
	
	public static boolean stopWait() {
		try {
			lock.lock();
			
			// stopped stays set even when the container's stopWait fails, so the bus refuses
			// further calls whatever the return value.
			stopped = true;
			
			if(Global.onlyInstance().getContainer() == null) {
				return true;
			}
			
			boolean suc = false;
			try {
				Global.onlyInstance().getContainer().stopWait();
				suc = true;
			}
			catch(Exception e) {				
			}
			
			return suc;
		}
		finally {
			lock.unlock();
		}
	}
	
	private static void checkNotDestroyed() 
		throws RMBIllegalAccessException {
		// destroyed is checked before stopped, so when both flags are set the caller gets
		// RMB_DESTROYED.
		if(destroyed) {
			throw new RMBIllegalAccessException(RMBInternalErrorCodes.RMB_DESTROYED,
					"RMB has aready been destroyed.");
		}
		if(stopped) {
			throw new RMBIllegalAccessException(RMBInternalErrorCodes.RMB_STOPPED,
					"RMB has aready been stopped.");
		}
	}
	
	/**
	 * Despite its name, this method returns nothing and throws when publishing is not allowed.
	 */
	private static void isAllowPubMessage() 
		throws RMBIllegalAccessException {
		if(!Global.onlyInstance().isAllowPubMessage()) {
			throw new RMBIllegalAccessException(RMBInternalErrorCodes.NOT_ALLOW_PUB_MESSAGE,
					"Not allow publish messages.");
		}
		
		// Refuses to publish once the buffer holds 50000 or more messages: a size of 49999 passes
		// and 50000 throws.
		if(MessageUtil.getMessageBufferSize() >= 50000) {
			throw new RMBIllegalAccessException(RMBInternalErrorCodes.MESSAGE_BUFFER_EXCEEDED,
					"RMB Message buffer exceeded.");
		}
	}
	
	/**
	 * Duplicates are detected by getName, so two different Destination objects with the same name
	 * count as a duplicate. Each name is validated once; the second occurrence throws with that
	 * name.
	 */
	private static void validateDestinationList(List<Destination> destinations) 
		throws RMBValidationException {
		if(destinations == null || destinations.isEmpty()) {
			throw new RMBValidationException("Destination can not be empty(empty list).");	
		}
		
		Map<String,String> duplicated = new HashMap<String,String>();
		for(Destination d : destinations) {
			if(duplicated.get(d.getName()) == null) {
				MessageValidation.validateDestination(d);
				duplicated.put(d.getName(), "Y");
			}
			else {
				throw new RMBValidationException(d.getName() + " is duplicated.");
			}
		}
	}
	
}
