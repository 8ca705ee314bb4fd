/*
 * Lifecycle contract for a message listener: start, stop, close, drop its subscription and report
 * whether one exists.
 */
package cn.renberia.rmb.core.intf;

import cn.renberia.rmb.exception.RMBIllegalAccessException;

public interface IMessageListener {
	public void start() throws RMBIllegalAccessException;
	
	public void stop();
	
	public void close();
	
	public void closeSync();
	
	public void removeSubscription(String topic);
	
	public boolean hasSubscription();
}
