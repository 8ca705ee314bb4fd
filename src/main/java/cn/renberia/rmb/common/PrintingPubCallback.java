/*
 * Streaming-publish event handler for the Solace JCSMP API that only reports outcomes. Failures
 * are logged with their message ID, and acknowledgements are logged at debug level.
 */
package cn.renberia.rmb.common;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;

import org.apache.log4j.Logger;

/**
 * <font color="#0000FF"><b>简要描述：</b></font>
 * <p>
 * 异步发布消息消息回调

 */
public class PrintingPubCallback implements JCSMPStreamingPublishEventHandler {
	private static final Logger logger = Logger.getLogger(PrintingPubCallback.class);
    /**
     * 消息发布出错
     */
	@Override
	public void handleError(String messageID, JCSMPException cause, long timestamp) {
		logger.error("Error occurred for message: " + messageID);
		// The stack trace goes to standard error rather than through the logger.
		cause.printStackTrace();
	}

	/**
	 * 消息返回
	 */
	@Override
	public void responseReceived(String messageID) {
		logger.debug("Response received for message: " + messageID);
		
	}
}
