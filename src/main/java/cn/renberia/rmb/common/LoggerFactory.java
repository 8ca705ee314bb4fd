/*
 * Hands out one wrapper logger per class name, cached in a static map, and each wrapper forwards
 * messages to an SLF4J logger for that class. When the underlying logger is location-aware, calls
 * go through its level-number log method with the wrapper's class name, so SLF4J skips the wrapper
 * frames and reports the real caller's location. Otherwise the plain level methods are used. A
 * global setting can lift debug output to INFO level.
 */
package cn.renberia.rmb.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.spi.LocationAwareLogger;

public class LoggerFactory {
	
	/**
	 * Keyed by fully qualified class name. It is a concurrent map so it can be read and written
	 * from several threads.
	 */
	private static Map<String, Logger> loggerCache = new ConcurrentHashMap<String, Logger>();

	public static Logger getLogger(Class clazz){	
		String name = clazz.getName();
		if(loggerCache.get(name) == null){
			loggerCache.put(name, new Logger(clazz));
		}
		return loggerCache.get(name);			
	}
	
	public static class Logger{
		
		/**
		 * Passed to LocationAwareLogger as the caller boundary, so the logged location is the
		 * first stack frame outside this class.
		 */
		private static final String FQCN = Logger.class.getName();  
		
		private org.slf4j.Logger logger;
		
		/**
		 * Prefixed to debug messages that are promoted to INFO, so they can still be told apart in
		 * INFO output.
		 */
		private static final String INFO_TIPS = "@DebugToInfo : ";

		public Logger(Class clazz){
			logger = org.slf4j.LoggerFactory.getLogger(clazz);
		}
		
		/**
		 * The debug-to-info flag is read from Global on each call, so the level follows the
		 * current setting. When the flag is set, the location-aware path logs at INFO with the
		 * prefix, while the plain fallback logs at info without it.
		 */
		public void debug(String msg){
			if( Global.onlyInstance().isDebugToInfo()){			
				if (logger instanceof LocationAwareLogger) {  
					((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.INFO_INT, INFO_TIPS + msg, null, null);  
				}  
				else{  
					logger.info(msg);  
				}  
			}else{
				if (logger instanceof LocationAwareLogger) {  
					((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.DEBUG_INT, msg, null, null);  
				}  
				else{  
					logger.debug(msg);  
				}  
			}
		}
		
		public void debug(String msg,Throwable t){
			if( Global.onlyInstance().isDebugToInfo()){		
				if (logger instanceof LocationAwareLogger) {  
					((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.INFO_INT, INFO_TIPS + msg, null, t);  
				}  
				else{  
					logger.info(msg,t);  
				}  
			}else{
				if (logger instanceof LocationAwareLogger) {  
					((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.DEBUG_INT, msg, null, t);  
				}  
				else{  
					logger.debug(msg,t);  
				}  
			}	
		}
		
		public void info(String msg){
			if (logger instanceof LocationAwareLogger) {  
				((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.INFO_INT, msg, null, null);  
			}  
			else{  
				logger.info(msg);  
			}  
		}
		
		public void info(String msg,Throwable t){
			if (logger instanceof LocationAwareLogger) {  
				((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.INFO_INT, msg, null, t);  
			}  
			else{  
				logger.info(msg,t);  
			}  
		}
		
		public void warn(String msg){
			if (logger instanceof LocationAwareLogger) {  
				((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.WARN_INT, msg, null, null);  
			}  
			else{  
				logger.warn(msg);  
			}  
		}
		
		public void warn(String msg,Throwable t){
			if (logger instanceof LocationAwareLogger) {  
				((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.WARN_INT, msg, null, t);  
			}  
			else{  
				logger.warn(msg,t);  
			}  
		}
		
		public void error(String msg){
			if (logger instanceof LocationAwareLogger) {  
				((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.ERROR_INT, msg, null, null);  
			}  
			else{  
				logger.error(msg);  
			}  
		}
		
		public void error(String msg,Throwable t){
			if (logger instanceof LocationAwareLogger) {  
				((LocationAwareLogger) logger).log(null, FQCN, LocationAwareLogger.ERROR_INT, msg, null, t);  
			}  
			else{  
				logger.error(msg,t);  
			}  
		}
		
		/**
		 * Reports only the SLF4J debug level, even while debug messages are being redirected to
		 * INFO.
		 */
		public boolean isDebugEnabled(){
			return logger.isDebugEnabled();
		}
		
		public boolean isWarnEnabled(){
			return logger.isWarnEnabled();
		}
		
		public boolean isErrorEnabled(){
			return logger.isErrorEnabled();
		}
		
		public boolean isInfoEnabled(){
			return logger.isInfoEnabled();
		}
	}

}
