/*
 * Holds the default charset name and the property keys used across the client. Global reads most
 * of the rmb.client, rmb.threadPool and property-name keys through ConfigUtil while it is being
 * built, and falls back to its own defaults when a key is absent.
 */
package cn.renberia.rmb.common;

/**
 * Fields of an interface are implicitly public, static and final, so each constant here is a
 * compile-time string that callers use as Constants.X.
 */
public interface Constants {

    static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * Broker connection settings: Global keeps the ip, port, user, password and vpn values as
     * unparsed strings, parses the window size as an int, and reads the two flags as booleans that
     * default to true.
     */
    static final String KEY_SOL_IP = "rmb.client.sol.ip";
    static final String KEY_SOL_PORT = "rmb.client.sol.port";
    static final String KEY_SOL_USER = "rmb.client.sol.usr";
    static final String KEY_SOL_PWD = "rmb.client.sol.pwd";
    static final String KEY_SOL_VPN = "rmb.client.sol.vpn";
    static final String KEY_SOL_PUB_WINDOW_SIZE = "rmb.client.sol.pub.window.size";
    static final String KEY_SOL_REAPPLY_SUBSCRIPTIONS = "rmb.client.sol.reapplySubscriptions";
    static final String KEY_SOL_SSL_VALIDATE_CERTIFICATE = "rmb.client.sol.sslValidateCertificate";
    
    /**
     * Global first checks the JVM system properties threadCount, threadMaxCount,
     * threadKeepAliveTime, poolQueueSize and threadPoolMonitorTime, and only uses these keys when
     * those are unset.
     */
    static final String KEY_THREADPOOL_THREAD_CORE_SIZE = "rmb.threadPool.thread.count";
    static final String KEY_THREADPOOL_THREAD_MAX_SIZE = "rmb.threadPool.thread.maxCount";
    static final String KEY_THREADPOOL_THREAD_KEEPALIVETIME = "rmb.threadPool.thread.keepAliveTime";
    static final String KEY_THREADPOOL_QUEUESIZE = "rmb.threadPool.queueSize";
    static final String KEY_THREADPOOL_MONITOR_TIME = "rmb.threadPool.monitor.time";
    
    static final String KEY_SESSIONFACTORY_CACHESESSIONSIZE = "rmb.sessionFactory.cacheSessionSize";
    
    static final String KEY_CLIENT_VERSION = "rmb.client.version";
    
    static final String KEY_SYSTEM_ID = "rmb.client.system.id";
    
    static final String KEY_SPECIAL_DCN = "rmb.client.special.dcn";
    
    static final String KEY_SYSTEM_DCN = "rmb.client.system.dcn";
    
    static final String KEY_SYSTEM_ORGANIZATION = "rmb.client.organization.id";
    
    /**
     * The system id, DCN and organization keys here hold the names of the system properties Global
     * looks up, not the values themselves.
     */
    static final String KEY_SYSTEM_ID_PROPERTY_NAME = "rmb.system.id.key";
    
    static final String KEY_SYSTEM_DCN_PROPERTY_NAME = "rmb.system.dcn.key";
    
    static final String KEY_INSTANCE_ID_PROPERTY_NAME = "rmb.instance.id.key";
    
    static final String KEY_SYSTEM_ORGANIZATION_PROPERTY_NAME = "rmb.organization.key";
    
    static final String KEY_APPHEADER_CLASS_NAME = "appheaderClass";
    
    static final String KEY_MESSAGE_CREATE_TIME = "messageDate";
    static final String KEY_MESSAGE_UNIQUE_ID = "uniqueId";
    
    static final String KEY_MESSAGE_TTL = "rmb.client.message.ttl";
    static final String KEY_MESSAGE_DELIVERY_MODE = "rmb.client.message.deliverymode";
    static final String KEY_FLOW_STOP_WAITTIME = "rmb.client.flow.stop.waittime";
    static final String KEY_FLOW_TRANSPORT_ACKWINDOW = "rmb.client.flow.transport.ackwindow";
    static final String KEY_GSL_CACHE_REFRESH_INTERVAL = "rmb.client.gsl.cache.refresh.interval";
    
    static final String KEY_SYSTEM_HOST_ADDRESS = "hostAddress";
    static final String KEY_SYSTEM_HOST_NAME = "hostName";
    
    static final String KEY_MSG_SPOOL_EXCEEDED = "msgSpoolExceeded";
    
    static final String KEY_ENCRYPT = "rmb.client.encrypt";
    static final String KEY_APP_PRIVATE_KEY = "rmb.client.app.privatekey";
    static final String KEY_SYS_PUBLIC_KEY = "rmb.client.sys.publickey";
    
}
