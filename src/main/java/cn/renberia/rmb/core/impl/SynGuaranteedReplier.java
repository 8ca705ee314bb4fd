/*
 * Listens for reply messages and hands each one to the thread waiting in SynGuaranteedPublisher.
 * It reads the unique id from the reply's properties and looks up the Lock registered under it in
 * LockHolder. It then stores the reply and the notified flag on that Lock and notifies under the
 * Lock's monitor. One shared instance is exposed through onlyInstance.
 */
package cn.renberia.rmb.core.impl;

import cn.renberia.rmb.common.Constants;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.core.Lock;
import cn.renberia.rmb.core.LockHolder;
import cn.renberia.rmb.message.MessageUtil;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.XMLMessageListener;

/**
 * ClassName: SynGuaranteedReplier
 * Description: 同步回复
 */
public class SynGuaranteedReplier implements XMLMessageListener {
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(SynGuaranteedReplier.class);
    private static SynGuaranteedReplier instance = new SynGuaranteedReplier();

    private SynGuaranteedReplier() {

    }

    public static SynGuaranteedReplier onlyInstance() {
        return instance;
    }

    @Override
    public void onException(JCSMPException cause) {
        LOGGER.error("error in SynGuaranteedReplier.onException", cause);
    }

    // 处理应答消息
    @Override
    public void onReceive(BytesXMLMessage replyMsg) {
        try {
            SDTMap sdtMap = replyMsg.getProperties();
            String uniqueId = sdtMap.getString(Constants.KEY_MESSAGE_UNIQUE_ID);
            String bizSeqNo = sdtMap.getString("bizSeqNo");
            LOGGER.debug(
                    "Receive reply message[bizSeqNo:" + bizSeqNo + ",uniqueId:" + uniqueId + ","
                            + MessageUtil.getSolMessageTimestampStr(replyMsg) + "].");

            // Null when the requester has already timed out and removed its lock, or when the id
            // was never registered; the reply is then logged and dropped.
            Lock locker = LockHolder.getLock(uniqueId);
            if (null == locker) {
                LOGGER.warn(
                        "Receive reply message[bizSeqNo:" + bizSeqNo + ",uniqueId:" + uniqueId + "] ,but requestor has "
                                + "gone " + "away.");
                return;
            }
            // The reply and flag are set before notify, so a requester that has not yet entered
            // wait sees isNotified and skips waiting.
            locker.setBytesXMLMessage(replyMsg);
            locker.setNotified(true);
            synchronized (locker) {
                // Each lock belongs to a single request with one waiting thread, so notify is
                // enough.
                locker.notify();
            }
        } catch (Exception e) {
            // Errors are logged rather than thrown back into the listener.
            LOGGER.error("error in onReceive.", e);
        }

    }

}
