/*
 * Loads the client settings once into a singleton that is created eagerly and reached through
 * onlyInstance. The constructor takes each setting from ConfigUtil, or from a fixed default when
 * the key is absent; for the thread-pool values it checks JVM system properties first. It then
 * resolves and validates the system id, DCN and organization id, reads the process id and the
 * local host, and reads the release version from the classpath. An RMBFatalException thrown there
 * stops class initialization, so a configuration error shows up on the first use of Global. The
 * message listener container is created later, on demand, and is shared through getContainer and
 * getThreadPool.
 */
package cn.renberia.rmb.common;

import cn.renberia.rmb.api.SimpleFactory;
import cn.renberia.rmb.core.MessageListenerContainer;
import cn.renberia.rmb.exception.RMBFatalException;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public final class Global {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(Global.class);
    /**
     * Built during class initialization, so the constructor runs once; after that the settings
     * change only through the setters.
     */
    private static Global INSTANCE = new Global();
    private boolean allowPubMessage = true;
    private String clientVersion = null;
    private int pubWindowSize = 100;
    private String solIp = null;
    private String solPort = null;
    private String solUsr = null;
    private String solPwd = null;
    private String solVpn = null;
    private boolean solReapplySubscriptions = true;
    private boolean solSSLValidateCertification = true;
    private int threadPoolCoreSize = 10;
    private int threadPoolMaxSize = 240;
    private long threadPoolThreadKeepAliveTime = 60000;
    /**
     * The constructor overwrites this value: it uses 72 when neither poolQueueSize nor the config
     * key is set.
     */
    private int threadPoolQueueSize = 10000;
    /**
     * Neither of these two fields is assigned after initialization, so their getters return 60000
     * and 10000.
     */
    private long listenerThreadKeepAliveTime = 60000;
    private int listenrQueueSize = 10000;
    private long threadPoolMonitorTime = 60000;
    private String localHostAddress = "127.0.0.1";
    private String localHostHome = "localhost";
    private long messageTTL = 240 * 60 * 1000; //four hour default
    private String messageDeliveryMode = "persistent";
    private int flowsSopWaitTime = 2000;
    private int flowTransAckWindow = 12;
    private String systemIdKey = "systemId";
    private String systemDCNKey = "systemDCN";
    private String systemOrganizationKey = "organizationId";
    private MessageListenerContainer container = null;
    /**
     * The same concurrent map instance is handed out by getMsgSpoolEventMap, so every caller reads
     * and writes shared entries.
     */
    private ConcurrentHashMap<String, String> msgSpoolEventMap = new ConcurrentHashMap<String, String>();
    private String appPrivateKey = "";
    private String sysPublicKey = "";
    private boolean encrypt = false;
    private boolean debugToInfo = false;
    private String releaseVersion = "";
    private String systemId = null;
    private String systemDCN = null;
    private String organizationId = null;
    private int currentProcessId = 0;
    /**
     * The constructor replaces this value and uses 3000 when the config key is absent.
     */
    private long gslCacheRefreshInterval = 60000;
    

    /**
     * Applied with String.matches, which must match the entire string, so a value passes only if
     * it is one or more ASCII letters or digits: ABC01 passes, ab-1 fails.
     */
    static final String FIELD_VALIDATION_REGEX = "[a-zA-Z0-9]+$";


    /**
     * Each setting is looked up once for the null check and again for its value. An unparsable
     * numeric value is not caught here, so Integer.valueOf or Long.valueOf throws
     * NumberFormatException and construction aborts. Boolean.valueOf gives false for anything
     * other than true in any letter case.
     */
    private Global() {
        this.clientVersion = (ConfigUtil.getStringByKey(Constants.KEY_CLIENT_VERSION) == null) ? "unknown version"
                : ConfigUtil.getStringByKey(Constants.KEY_CLIENT_VERSION);
        this.pubWindowSize = (ConfigUtil.getStringByKey(Constants.KEY_SOL_PUB_WINDOW_SIZE) == null) ? 100
                : Integer.valueOf(ConfigUtil.getStringByKey(Constants.KEY_SOL_PUB_WINDOW_SIZE));
        this.solIp = (ConfigUtil.getStringByKey(Constants.KEY_SOL_IP) == null) ? null
                : ConfigUtil.getStringByKey(Constants.KEY_SOL_IP);
        this.solPort = (ConfigUtil.getStringByKey(Constants.KEY_SOL_PORT) == null) ? null
                : ConfigUtil.getStringByKey(Constants.KEY_SOL_PORT);
        this.solUsr = (ConfigUtil.getStringByKey(Constants.KEY_SOL_USER) == null) ? null
                : ConfigUtil.getStringByKey(Constants.KEY_SOL_USER);
        this.solPwd = (ConfigUtil.getStringByKey(Constants.KEY_SOL_PWD) == null) ? null
                : ConfigUtil.getStringByKey(Constants.KEY_SOL_PWD);
        this.solVpn = (ConfigUtil.getStringByKey(Constants.KEY_SOL_VPN) == null) ? null
                : ConfigUtil.getStringByKey(Constants.KEY_SOL_VPN);
        // Both flags default to true when the key is absent, but any present value other than true
        // turns them off.
        this.solReapplySubscriptions =
                (ConfigUtil.getStringByKey(Constants.KEY_SOL_REAPPLY_SUBSCRIPTIONS) == null) ? true
                        : Boolean.valueOf(ConfigUtil.getStringByKey(Constants.KEY_SOL_REAPPLY_SUBSCRIPTIONS));
        this.solSSLValidateCertification =
                (ConfigUtil.getStringByKey(Constants.KEY_SOL_SSL_VALIDATE_CERTIFICATE) == null) ?
                        true : Boolean.valueOf(ConfigUtil.getStringByKey(Constants.KEY_SOL_SSL_VALIDATE_CERTIFICATE));

        // The order of precedence is the system property threadCount, then the config key, then
        // 10. A system property that is empty or 0 counts as unset and falls through to the next
        // source.
        this.threadPoolCoreSize = (getThreadPoolCoreSizeFromSystem() == 0) ?
                (ConfigUtil.getStringByKey(Constants.KEY_THREADPOOL_THREAD_CORE_SIZE) == null ? 10 : Integer.valueOf(ConfigUtil
                        .getStringByKey(Constants.KEY_THREADPOOL_THREAD_CORE_SIZE))) : getThreadPoolCoreSizeFromSystem();

        // Must run after the core size is resolved, because the default maximum is four times that
        // size: -DthreadCount=5 with no max setting gives 20.
        this.threadPoolMaxSize = (getThreadPoolMaxSizeFromSystem() == 0) ?
                (ConfigUtil.getStringByKey(Constants.KEY_THREADPOOL_THREAD_MAX_SIZE) == null ? this.threadPoolCoreSize * 4 : Integer.valueOf(ConfigUtil
                        .getStringByKey(Constants.KEY_THREADPOOL_THREAD_MAX_SIZE))) : getThreadPoolMaxSizeFromSystem();

        this.threadPoolThreadKeepAliveTime = (getThreadPoolThreadKeepAliveTimeFromSystem() == 0) ?
                (ConfigUtil.getStringByKey(Constants.KEY_THREADPOOL_THREAD_KEEPALIVETIME) == null ? 60000 : Long.valueOf(ConfigUtil
                        .getStringByKey(Constants.KEY_THREADPOOL_THREAD_KEEPALIVETIME))) : getThreadPoolThreadKeepAliveTimeFromSystem();

        this.threadPoolQueueSize = (getThreadPoolQueueSizeFromSystem() == 0) ?
                (ConfigUtil.getStringByKey(Constants.KEY_THREADPOOL_QUEUESIZE) == null ? 72 : Integer.valueOf(ConfigUtil
                        .getStringByKey(Constants.KEY_THREADPOOL_QUEUESIZE))) : getThreadPoolQueueSizeFromSystem();

        this.threadPoolMonitorTime = (getThreadPoolMonitorTimeFromSystem() == 0) ?
                (ConfigUtil.getStringByKey(Constants.KEY_THREADPOOL_MONITOR_TIME) == null ? 60000 : Long.valueOf(ConfigUtil
                        .getStringByKey(Constants.KEY_THREADPOOL_MONITOR_TIME))) : getThreadPoolMonitorTimeFromSystem();

        // With no config value the TTL is 240*60*1000 = 14,400,000 ms; a configured value is used
        // as given.
        this.messageTTL = (ConfigUtil.getStringByKey(Constants.KEY_MESSAGE_TTL) == null) ? 240 * 60 * 1000
                : Long.valueOf(ConfigUtil.getStringByKey(Constants.KEY_MESSAGE_TTL));
        this.messageDeliveryMode =
                (ConfigUtil.getStringByKey(Constants.KEY_MESSAGE_DELIVERY_MODE) == null) ? "persistent"
                        : ConfigUtil.getStringByKey(Constants.KEY_MESSAGE_DELIVERY_MODE);


        this.flowsSopWaitTime =
                (ConfigUtil.getStringByKey(Constants.KEY_FLOW_STOP_WAITTIME) == null) ? 2000
                        : Integer.valueOf(ConfigUtil.getStringByKey(Constants.KEY_FLOW_STOP_WAITTIME));
        this.flowTransAckWindow =
                (ConfigUtil.getStringByKey(Constants.KEY_FLOW_TRANSPORT_ACKWINDOW) == null) ? 12
                        : Integer.valueOf(ConfigUtil.getStringByKey(Constants.KEY_FLOW_TRANSPORT_ACKWINDOW));

        // These three property names must be resolved before setSystemId, setSystemDCN and
        // setOrganizationId run, because those methods pass them to System.getProperty.
        this.systemIdKey =
                (ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_ID_PROPERTY_NAME) == null) ? "systemId"
                        : ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_ID_PROPERTY_NAME);
        this.systemDCNKey =
                (ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_DCN_PROPERTY_NAME) == null) ? "systemDCN"
                        : ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_DCN_PROPERTY_NAME);
        this.systemOrganizationKey =
                (ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_ORGANIZATION_PROPERTY_NAME) == null) ? "organizationId"
                        : ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_ORGANIZATION_PROPERTY_NAME);
        
                        
		// The three identity setters below throw on a missing or invalid value, which aborts
		// construction before the host lookup and the encryption settings are read.
		setCurrentProcessId();
                        
		setSystemId();
		setSystemDCN();
		setOrganizationId();
		setLocalHost();
		// Encryption is off by default; the two key strings are taken from config unchanged.
		this.encrypt =
			(ConfigUtil.getStringByKey(Constants.KEY_ENCRYPT) == null) ? false : Boolean.valueOf(ConfigUtil.getStringByKey(Constants.KEY_ENCRYPT));
		this.appPrivateKey =
			(ConfigUtil.getStringByKey(Constants.KEY_APP_PRIVATE_KEY) == null) ? "" : ConfigUtil.getStringByKey(Constants.KEY_APP_PRIVATE_KEY);

		this.sysPublicKey =
			(ConfigUtil.getStringByKey(Constants.KEY_SYS_PUBLIC_KEY) == null) ? "" : ConfigUtil.getStringByKey(Constants.KEY_SYS_PUBLIC_KEY);

		// Read from release.properties on the classpath rather than from the client config, with
		// 0.0.0 as the fallback.
		this.releaseVersion = (ConfigUtil.getStringByKeyFromClassPath("release.version","release.properties") == null) ? "0.0.0" : ConfigUtil.getStringByKeyFromClassPath("release.version","release.properties");

                this.gslCacheRefreshInterval = ConfigUtil.getStringByKey(
                                Constants.KEY_GSL_CACHE_REFRESH_INTERVAL) == null ? 3000
                                : Long.valueOf(ConfigUtil.getStringByKey(Constants.KEY_GSL_CACHE_REFRESH_INTERVAL));
    }
    
	/**
	 * The text before the first @ must be an integer. If the name has no @, indexOf returns -1 and
	 * substring throws; if the prefix is not numeric, Integer.valueOf throws
	 * NumberFormatException. Either failure aborts construction.
	 */
	private void setCurrentProcessId() {
		// runtime name has the form "pid@host"
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String name = runtime.getName();
		this.currentProcessId = Integer.valueOf(name.substring(0, name.indexOf("@")));
	}


	/**
	 * Both host fields are assigned under the instance monitor, with the local host looked up once
	 * for each field. An UnknownHostException is logged and rethrown as RMBFatalException, which
	 * aborts construction.
	 */
	private void setLocalHost() {
        try {
            synchronized (this) {
                this.localHostAddress = InetAddress.getLocalHost().getHostAddress();
                this.localHostHome = InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException e) {
            LOGGER.error("Could not get local host information(" + e.getMessage()
                    + ")");
            throw new RMBFatalException(
                    "Could not get local host information(" + e.getMessage()
                            + ")");
        }
    }

    /**
     * Returns 0 when threadCount is absent or empty, and the constructor treats 0 as "no
     * override", so -DthreadCount=0 behaves like unset. A non-numeric value is wrapped in
     * RMBFatalException. The four helpers below follow the same pattern with their own property
     * names.
     */
    private int getThreadPoolCoreSizeFromSystem() {
        String count = null;
        try {
            count = System.getProperty("threadCount");
            if (count != null && !"".equals(count)) {
                return Integer.valueOf(count);
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            throw new RMBFatalException("get thread count from system error",
                    e);
        }
    }
    

    private int getThreadPoolMaxSizeFromSystem() {
        String count = null;
        try {
            count = System.getProperty("threadMaxCount");
            if (count != null && !"".equals(count)) {
                return Integer.valueOf(count);
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            throw new RMBFatalException("get thread count from system error",
                    e);
        }
    }

    private long getThreadPoolThreadKeepAliveTimeFromSystem() {
        String count = null;
        try {
            count = System.getProperty("threadKeepAliveTime");
            if (count != null && !"".equals(count)) {
                return Long.valueOf(count);
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            throw new RMBFatalException("get thread keep alive time from system error",
                    e);
        }
    }

    private int getThreadPoolQueueSizeFromSystem() {
        String count = null;
        try {
            count = System.getProperty("poolQueueSize");
            if (count != null && !"".equals(count)) {
                return Integer.valueOf(count);
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            throw new RMBFatalException("get thread pool queue size from system error",
                    e);
        }
    }

    private long getThreadPoolMonitorTimeFromSystem() {
        String count = null;
        try {
            count = System.getProperty("threadPoolMonitorTime");
            if (count != null && !"".equals(count)) {
                return Long.valueOf(count);
            } else {
                return 0;
            }
        } catch (NumberFormatException e) {
            throw new RMBFatalException("get thread pool monitor time from system error",
                    e);
        }
    }

	/**
	 * The system property named by systemIdKey takes priority over the config value. An empty
	 * system property is not null, so the config key is never consulted and the empty check
	 * throws. DCN and organization id use the same lookup and checks.
	 */
	private void setSystemId() {
		this.systemId = System.getProperty(systemIdKey);
		if(this.systemId == null){
			this.systemId = ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_ID);
		}
		if(this.systemId == null || "".equals(this.systemId)){
			throw new RMBFatalException("System id can not be empty,shoul config in rmb-client-property.");
		}
		if(!validField(this.systemId)){
			throw new RMBFatalException("Found illegal character '" + this.systemId + "' in 'systemId' field.");
		}
	}

	private void setSystemDCN() {
		this.systemDCN = System.getProperty(systemDCNKey);
		if(this.systemDCN == null){
			this.systemDCN = ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_DCN);
		}
		if(this.systemDCN == null || "".equals(this.systemDCN)){
			throw new RMBFatalException("System dcn can not be empty,shoul config in rmb-client-property.");
		}
		if(!validField(this.systemDCN)){
			throw new RMBFatalException("Found illegal character '" + this.systemDCN + "' in 'systemDCN' field.");
		}
	}
	
	private void setOrganizationId() {
		this.organizationId = System.getProperty(systemOrganizationKey);
		if(this.organizationId == null){
			this.organizationId = ConfigUtil.getStringByKey(Constants.KEY_SYSTEM_ORGANIZATION);
		}
		if(this.organizationId == null || "".equals(this.organizationId)){
			throw new RMBFatalException("Organization id can not be empty,shoul config in rmb-client-property.");
		}
		if(!validField(this.organizationId)){
			throw new RMBFatalException("Found illegal character '" + this.organizationId + "' in 'organizationId' field.");
		}
	}

	/**
	 * Callers have already rejected null and empty values, so this only checks the character set.
	 */
	private static boolean validField(String field) {	
        if(field.matches(Global.FIELD_VALIDATION_REGEX)) {	
            return true;	
        }	
        return false;	
    }
	
	public String getSystemId(){
		return this.systemId;
	}
	
	public String getSystemDCN(){
		return this.systemDCN;
	}
	
	public String getOrganizationId(){
		return this.organizationId;
	}
	
	public String getAppPrivateKey() {
		return appPrivateKey;
	}

	public void setAppPrivateKey(String appPrivateKey) {
		this.appPrivateKey = appPrivateKey;
	}

	public String getSysPublicKey() {
		return sysPublicKey;
	}

	public void setSysPublicKey(String sysPublicKey) {
		this.sysPublicKey = sysPublicKey;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public int getFlowTransAckWindow() {
        return flowTransAckWindow;
    }

    public void setFlowTransAckWindow(int flowTransAckWindow) {
        this.flowTransAckWindow = flowTransAckWindow;
    }

    public long getThreadPoolMonitorTime() {
        return threadPoolMonitorTime;
    }

    public void setThreadPoolMonitorTime(long threadPoolMonitorTime) {
        this.threadPoolMonitorTime = threadPoolMonitorTime;
    }

    /**
     * Returns the instance built when the class initialized; if that construction failed, the
     * class cannot be used at all.
     */
    public static Global onlyInstance() {
        return INSTANCE;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public int getPubWindowSize() {
        return this.pubWindowSize;
    }

    public String getSolIp() {
        return this.solIp;
    }

    public String getSolPort() {
        return this.solPort;
    }

    public String getSolUsr() {
        return this.solUsr;
    }

    public String getSolPwd() {
        return this.solPwd;
    }

    public String getSolVpn() {
        return this.solVpn;
    }

    public boolean getSolReapplySubscriptions() {
        return this.solReapplySubscriptions;
    }

    public boolean getSolSSLValidateCertification() {
        return this.solSSLValidateCertification;
    }


    /**
     * These two return the thread-pool keep-alive and queue-size values under container names; the
     * listener getters below read separate fields.
     */
    public long getContainerThreadKeepAliveTime() {
        return this.threadPoolThreadKeepAliveTime;
    }

    public int getContainerQueueSize() {
        return this.threadPoolQueueSize;
    }


    public long getListenerThreadKeepAliveTime() {
        return listenerThreadKeepAliveTime;
    }

    public int getListenrQueueSize() {
        return listenrQueueSize;
    }

    public String getLocalHostAddress() {
        return localHostAddress;
    }

    public long getMessageTTL() {
        return messageTTL;
    }

    public String getMessageDeliveryMode() {
        return messageDeliveryMode;
    }

    public void setMessageDeliveryMode(String messageDeliveryMode) {
        this.messageDeliveryMode = messageDeliveryMode;
    }

    public int getFlowsSopWaitTime() {
        return flowsSopWaitTime;
    }

    public void setFlowsSopWaitTime(int flowsSopWaitTime) {
        this.flowsSopWaitTime = flowsSopWaitTime;
    }

    public MessageListenerContainer getContainer() {
        return container;
    }

    /**
     * Synchronized so that concurrent first callers create at most one container; getContainer is
     * not synchronized and returns null until this method has run.
     */
    public synchronized void loadMessageListenerContainer() {
        if (container == null) {
            container = SimpleFactory.newMessageListenerContainer();
        }
    }

    public ConcurrentHashMap<String, String> getMsgSpoolEventMap() {
        return msgSpoolEventMap;
    }

    public String getLocalHostHome() {
        return localHostHome;
    }

    public void setLocalHostHome(String localHostHome) {
        this.localHostHome = localHostHome;
    }

    public int getThreadPoolCoreSize() {
        return threadPoolCoreSize;
    }

    public void setThreadPoolCoreSize(int threadPoolCoreSize) {
        this.threadPoolCoreSize = threadPoolCoreSize;
    }

    public int getThreadPoolMaxSize() {
        return threadPoolMaxSize;
    }

    public void setThreadPoolMaxSize(int threadPoolMaxSize) {
        this.threadPoolMaxSize = threadPoolMaxSize;
    }


    /**
     * The constructor never sets this field, so it stays false until setDebugToInfo is called.
     */
    public boolean isDebugToInfo() {
        return debugToInfo;
    }


    public void setDebugToInfo(boolean debugToInfo) {
        this.debugToInfo = debugToInfo;
    }


    public String getReleaseVersion() {
        return releaseVersion;
    }

    /**
     * Loads the container first, so callers need not have called loadMessageListenerContainer
     * before asking for the pool.
     */
    public ThreadPoolExecutor getThreadPool(){
    	loadMessageListenerContainer();
        return this.container.getThreadPool();
    }

	public int getCurrentProcessId() {
		return currentProcessId;
	}
    
    public boolean isAllowPubMessage() {
        return allowPubMessage;
    }
    
    /**
     * Starts as true, so publishing is allowed until a caller turns it off here.
     */
    public synchronized void setAllowPubMessage(boolean allowPubMessage) {
        this.allowPubMessage = allowPubMessage;
    }

    /**
     * Milliseconds taken from config, or 3000 when the key is absent.
     */
    public long getGslCacheRefreshInterval() {
        return gslCacheRefreshInterval;
    }

}
