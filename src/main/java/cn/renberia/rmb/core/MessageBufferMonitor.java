/*
 * Runs a singleton background timer that regularly logs the total size of the message buffer kept
 * by MessageUtil. At debug level it also logs every entry of the sync and async buffers. start
 * schedules the task with no initial delay. stop cancels the timer for good, because a cancelled
 * java.util.Timer cannot schedule again, so start after stop throws IllegalStateException.
 */
package cn.renberia.rmb.core;

import cn.renberia.rmb.common.BufferedMessage;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.message.MessageUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageBufferMonitor {

    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(MessageBufferMonitor.class);

    private Timer timer;

    private MessageBufferMonitor() {
        // Timer(true) runs on a daemon thread, so the monitor does not keep the JVM alive.
        this.timer = new Timer(true);
    }

    private static MessageBufferMonitor INSTANCE = new MessageBufferMonitor();

    public static MessageBufferMonitor onlyInstance() {
        return INSTANCE;
    }

    public void start() {
        // The period in milliseconds is the configured monitor time plus 1000; a setting of 5000
        // gives one run every 6000 ms. Each start call schedules another task on the same timer.
        this.timer.schedule(new MessageBufferMonitorTimerTask(), 0,
                Global.onlyInstance().getThreadPoolMonitorTime() + 1000);
    }

    public void stop() {
        this.timer.cancel();
    }

    private class MessageBufferMonitorTimerTask extends TimerTask {

        @Override
        public void run() {

            LOGGER.info("RMB message buffer size: " + MessageUtil.getMessageBufferSize());

            // The buffers are ConcurrentHashMaps whose iteration is weakly consistent, so the
            // logged size and the listed entries can differ when messages arrive or leave during
            // the dump.
            if (LOGGER.isDebugEnabled()) {
                ConcurrentHashMap<String, BufferedMessage> syncMessageBuffer = MessageUtil.getSyncMessageBuffer();
                LOGGER.debug("----------------------------sync message buffer(" + syncMessageBuffer.size()
                        + ")----------------------------");
                for (Map.Entry<String, BufferedMessage> entry : syncMessageBuffer.entrySet()) {
                    LOGGER.debug("buffered sync message,key:" + entry.getKey() + ",value["
                            + entry.getValue().getMessage() + "]");
                }

                ConcurrentHashMap<String, BufferedMessage> asyncMessageBuffer = MessageUtil.getAsyncMessageBuffer();
                LOGGER.debug("----------------------------async message buffer(" + asyncMessageBuffer.size()
                        + ")---------------------------");
                for (Map.Entry<String, BufferedMessage> entry : asyncMessageBuffer.entrySet()) {
                    LOGGER.debug("buffered async message,key:" + entry.getKey() + ",value["
                            + entry.getValue().getMessage() + "]");
                }
            }
        }
    }
}
