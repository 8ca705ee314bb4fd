package cn.renberia.rmb.common;

public class ThreadUtil {

	/**
	 * Sleeps without throwing; an interrupt ends the sleep early and is kept on the thread.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
