/*
 * Keeps one shared broker connection per messaging role in static fields: async send, sync send,
 * async receive, sync receive, fetch, reply and event receive. Every session is built from the
 * same host, port, user, VPN and password, read once from Global when the class loads. init and
 * the restart methods build the send, reply and event sessions, and the blocking getters wait for
 * those. The receive and fetch sessions are built on the first getOnly call. All public methods
 * synchronize on the class, so creating, closing and waiting share one lock; the close helpers
 * also clear the fields, while the stop methods only close.
 */
package cn.renberia.rmb.core;

import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.common.ThreadUtil;
import cn.renberia.rmb.core.event.AsynReceiveConsumerEventHandler;
import cn.renberia.rmb.core.event.AsynSendProducerEventHandler;
import cn.renberia.rmb.core.event.EventReceiveConsumerEventHandler;
import cn.renberia.rmb.core.event.FetchConsumerEventHandler;
import cn.renberia.rmb.core.event.ReplyProducerEventHandler;
import cn.renberia.rmb.core.event.SynReceiveConsumerEventHandler;
import cn.renberia.rmb.core.event.SyncSendConsumerEventHandler;
import cn.renberia.rmb.core.event.SyncSendProducerEventHandler;
import cn.renberia.rmb.core.impl.ApplianceEventListener;
import cn.renberia.rmb.core.impl.SynGuaranteedReplier;
import cn.renberia.rmb.exception.RMBFatalException;
import cn.renberia.rmb.exception.RMBValidationException;

import com.solacesystems.jcsmp.Context;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.XMLMessageConsumer;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.XMLMessageProducer;

/**
 * @description session cache
 */
public class CacheSessionFactory {

    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(CacheSessionFactory.class);

    /**
     * These static finals are read once at class load, so later changes in Global do not reach new
     * sessions. The user name sent to the broker is solUsr + "@" + solVpn, so "app" and "vpn1"
     * give "app@vpn1". solPort is parsed with Integer.valueOf on each creation, so a non-numeric
     * value throws NumberFormatException before any connect.
     */
    private static final String solIp = Global.onlyInstance().getSolIp();
    private static final String solPort = Global.onlyInstance().getSolPort();
    private static final String solUsr = Global.onlyInstance().getSolUsr();
    private static final String solPwd = Global.onlyInstance().getSolPwd();
    private static final String solVpn = Global.onlyInstance().getSolVpn();

    /**
     * In each session field, null means the session was never created or was cleared by a close
     * helper. The init and getOnly methods build a session only while its field is null, and the
     * blocking getters wait while it is null.
     */
    private static Session asynSendSession = null;

    private static Session synSendSession = null;

    private static Session asynReceiveSession = null;

    private static Session synReceiveSession = null;

    private static Session fetchSession = null;

    private static Session replySession = null;

    private static Session eventReceiveSession = null;

    /**
     * One JCSMP context is shared by every session created here. destroy destroys it and sets it
     * to null, and nothing in this class assigns it again.
     */
    private static Context rmbContext = JCSMPFactory.onlyInstance().getDefaultContext();

    /**
     * Creates only the two send sessions, the reply session and the event receive session. The
     * receive and fetch sessions are created lazily by their getOnly methods. A session that
     * already exists is skipped, and the first failure throws RMBFatalException, so the sessions
     * after it are not created; the failed one is closed and left null, so a later call retries it.
     */
    public synchronized static void init() {
        initAsynSendSession();
        initSynSendSession();
        initReplySession();
        initEventReceiveSession();
    }

    /**
     * Connects, wraps the connection in a Session, then attaches and starts a consumer that
     * delivers messages to ApplianceEventListener. On JCSMPException it logs the error, clears the
     * field, closes the connection and throws RMBFatalException.
     */
    public synchronized static void initEventReceiveSession() {
        if (eventReceiveSession == null) {
            String eventSessionName = "eventrcv";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd,
                            eventSessionName, rmbContext);
            try {
                jcsmpSession.connect();

                // The field is assigned before the consumer is created, so a failure after this
                // point leaves a half-filled Session in it; the catch block must reset it to null.
                eventReceiveSession = new Session();
                eventReceiveSession.setJcsmpSession(jcsmpSession);

                XMLMessageConsumer eventReceiveConsumer =
                        eventReceiveSession.getJcsmpSession().getMessageConsumer(
                                new EventReceiveConsumerEventHandler(eventSessionName),
                                ApplianceEventListener.onlyInstance());
                eventReceiveConsumer.start();
                eventReceiveSession.setConsumer(eventReceiveConsumer);
            } catch (JCSMPException e) {
                LOGGER.error("error when connect session", e);
                // Resetting the field lets a later init call see null and try again. Closing the
                // JCSMP session releases the connection that was opened before the failure.
                eventReceiveSession = null;
                jcsmpSession.closeSession();
                throw new RMBFatalException(e);
            }
        }
    }

    /**
     * The reply session has a producer only and no consumer. Failures follow the same path as
     * initEventReceiveSession.
     */
    public synchronized static void initReplySession() {
        if (replySession == null) {
            String replySessionName = "reply";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd,
                            replySessionName, rmbContext);
            try {
                jcsmpSession.connect();
                replySession = new Session();
                XMLMessageProducer producer =
                        jcsmpSession.getMessageProducer(new ReplyProducerEventHandler(replySessionName));
                replySession.setJcsmpSession(jcsmpSession);
                replySession.setProducer(producer);
            } catch (JCSMPException e) {
                LOGGER.error("error when connect session", e);
                replySession = null;
                jcsmpSession.closeSession();
                throw new RMBFatalException(e);
            }
        }
    }

    /**
     * Unlike the two send restarts, this one does not retry. If initReplySession throws,
     * replySession stays null and getOnlyReplySession callers keep waiting until a later init
     * succeeds.
     */
    public synchronized static void restartReplySession() {
        LOGGER.info("restartReplySession begin.");
        closeReplySession();
        initReplySession();
        LOGGER.info("restartReplySession end.");
    }

    /**
     * Passes an extra true argument to createSession that the other roles do not pass. The session
     * carries both a producer and a consumer whose listener is SynGuaranteedReplier. On failure
     * the field is cleared, the connection closed and RMBFatalException thrown, without logging
     * here.
     */
    public synchronized static void initSynSendSession() {
        if (synSendSession == null) {
            String synSendSessionName = "synsend";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd,
                            synSendSessionName, true, rmbContext);
            try {
                jcsmpSession.connect();
                synSendSession = new Session();
                XMLMessageProducer producer =
                        jcsmpSession.getMessageProducer(new SyncSendProducerEventHandler(synSendSessionName));
                synSendSession.setJcsmpSession(jcsmpSession);
                synSendSession.setProducer(producer);
                XMLMessageConsumer synSendConsumer =
                        synSendSession.getJcsmpSession().getMessageConsumer(
                                new SyncSendConsumerEventHandler(synSendSessionName),
                                SynGuaranteedReplier.onlyInstance());
                synSendConsumer.start();
                synSendSession.setConsumer(synSendConsumer);
            } catch (JCSMPException e) {
                synSendSession = null;
                jcsmpSession.closeSession();
                throw new RMBFatalException(e);
            }
        }
    }

    /**
     * Closes the current sync send session, then rebuilds it in a loop that never gives up. No
     * JCSMPException escapes this method; it returns only after a connect succeeds.
     */
    public synchronized static void restartSynSendSession() {
        LOGGER.info("restartSynSendSession begin.");
        closeSynSendSession();
        if (synSendSession == null) {
            String synSendSessionName = "synsend";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd,
                            synSendSessionName, true, rmbContext);
            // The same JCSMPSession object is reconnected on each attempt, with a one-second
            // ThreadUtil.sleep between failures.
            while (true) {
                try {
                    jcsmpSession.connect();
                    synSendSession = new Session();
                    XMLMessageProducer producer =
                            jcsmpSession.getMessageProducer(new SyncSendProducerEventHandler(synSendSessionName));
                    synSendSession.setJcsmpSession(jcsmpSession);
                    synSendSession.setProducer(producer);
                    XMLMessageConsumer synSendConsumer =
                            synSendSession.getJcsmpSession().getMessageConsumer(
                                    new SyncSendConsumerEventHandler(synSendSessionName),
                                    SynGuaranteedReplier.onlyInstance());
                    synSendConsumer.start();
                    synSendSession.setConsumer(synSendConsumer);
                    break;
                } catch (JCSMPException e) {
                    LOGGER.error("Error when restartSynSendSession", e);
                    ThreadUtil.sleep(1000);
                }
            }
        }
        LOGGER.info("restartSynSendSession end.");
    }

    /**
     * Builds a producer-only session with the same failure handling as initSynSendSession: clear
     * the field, close the connection and throw RMBFatalException.
     */
    public synchronized static void initAsynSendSession() {
        if (asynSendSession == null) {
            String asynSendSessionName = "asynsend";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd,
                            asynSendSessionName, rmbContext);
            try {
                jcsmpSession.connect();
                asynSendSession = new Session();
                XMLMessageProducer producer =
                        jcsmpSession.getMessageProducer(new AsynSendProducerEventHandler(asynSendSessionName));
                asynSendSession.setJcsmpSession(jcsmpSession);
                asynSendSession.setProducer(producer);
            } catch (JCSMPException e) {
                asynSendSession = null;
                jcsmpSession.closeSession();
                throw new RMBFatalException(e);
            }
        }
    }

    /**
     * Follows the same retry-until-connected loop as restartSynSendSession, but builds only a
     * producer and no consumer.
     */
    public synchronized static void restartAsynSendSession() {
        LOGGER.info("restartAsynSendSession begin.");
        closeAsynSendSession();
        if (asynSendSession == null) {
            String asynSendSessionName = "asynsend";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd,
                            asynSendSessionName, rmbContext);
            while (true) {
                try {
                    jcsmpSession.connect();
                    asynSendSession = new Session();
                    XMLMessageProducer producer =
                            jcsmpSession.getMessageProducer(new AsynSendProducerEventHandler(asynSendSessionName));
                    asynSendSession.setJcsmpSession(jcsmpSession);
                    asynSendSession.setProducer(producer);
                    break;
                } catch (JCSMPException e) {
                    LOGGER.error("Error when restartAsynSendSession", e);
                    ThreadUtil.sleep(1000);
                }
            }
        }
        LOGGER.info("restartAsynSendSession end.");
    }

    /**
     * The listener is checked for null even when the session already exists. It is used only when
     * the session is first built. Later calls get the existing session whatever listener they
     * pass. For example, a first call with listener A and a second with B both return the session
     * that delivers to A.
     */
    public synchronized static Session getOnlySynReceiveSession(XMLMessageListener xMLMessageListener)
            throws RMBValidationException {
        if (xMLMessageListener == null) {
            throw new RMBValidationException("listener can not be null");
        }
        if (synReceiveSession == null) {
            String synRcvSessionName = "synrcv";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd,
                            synRcvSessionName, rmbContext);
            try {
                jcsmpSession.connect();
                synReceiveSession = new Session();
                XMLMessageConsumer consumer =
                        jcsmpSession.getMessageConsumer(new SynReceiveConsumerEventHandler(synRcvSessionName),
                                xMLMessageListener);
                consumer.start();
                synReceiveSession.setJcsmpSession(jcsmpSession);
                synReceiveSession.setConsumer(consumer);
            } catch (JCSMPException e) {
                LOGGER.error("error when connect receiveSession", e);
                synReceiveSession = null;
                jcsmpSession.closeSession();
                throw new RMBFatalException(e);
            }
        }

        return synReceiveSession;
    }

    /**
     * Works like getOnlySynReceiveSession, under the name "asynrcv". Here too the listener takes
     * effect only on the call that creates the session.
     */
    public synchronized static Session getOnlyAsynReceiveSession(XMLMessageListener xMLMessageListener)
            throws RMBValidationException {
        if (xMLMessageListener == null) {
            throw new RMBValidationException("listener can not be null");
        }
        String sessionName = "asynrcv";
        if (asynReceiveSession == null) {
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd, sessionName,
                            rmbContext);
            try {
                jcsmpSession.connect();
                asynReceiveSession = new Session();
                XMLMessageConsumer consumer =
                        jcsmpSession.getMessageConsumer(new AsynReceiveConsumerEventHandler(sessionName),
                                xMLMessageListener);
                consumer.start();
                asynReceiveSession.setJcsmpSession(jcsmpSession);
                asynReceiveSession.setConsumer(consumer);
            } catch (JCSMPException e) {
                LOGGER.error("error when connect receiveSession", e);
                asynReceiveSession = null;
                jcsmpSession.closeSession();
                throw new RMBFatalException(e);
            }
        }

        return asynReceiveSession;
    }

    /**
     * Passes a null message listener, which in JCSMP gives a consumer read by calling receive()
     * rather than through callbacks. A failure clears the field, closes the connection and throws
     * RMBFatalException.
     */
    public synchronized static Session getOnlyFetchSession() {
        if (fetchSession == null) {
            String sessionName = "fetch";
            JCSMPSession jcsmpSession =
                    RMBUtil.createSession(solIp, Integer.valueOf(solPort), solUsr + "@" + solVpn, solPwd, sessionName,
                            rmbContext);
            try {
                jcsmpSession.connect();
                fetchSession = new Session();
                XMLMessageConsumer consumer =
                        jcsmpSession.getMessageConsumer(new FetchConsumerEventHandler(sessionName), null);
                consumer.start();
                fetchSession.setJcsmpSession(jcsmpSession);
                fetchSession.setConsumer(consumer);
            } catch (JCSMPException e) {
                LOGGER.error("error when connect fetchSession", e);
                fetchSession = null;
                jcsmpSession.closeSession();
                throw new RMBFatalException(e);
            }
        }

        return fetchSession;
    }

    /**
     * The stop methods close a session but leave its field set. The getters then still return the
     * closed session, and init and getOnly skip rebuilding it until restart or destroy clears the
     * field.
     */
    public synchronized static void stopEventReceiveSession() {
        if (eventReceiveSession != null) {
            eventReceiveSession.close();
        }
    }

    public synchronized static void stopAsynSendSession() {
        if (asynSendSession != null) {
            asynSendSession.close();
        }
    }

    public synchronized static void stopSynSendSession() {
        if (synSendSession != null) {
            synSendSession.close();
        }
    }

    public synchronized static void stopAsynReceiveSession() {
        if (asynReceiveSession != null) {
            asynReceiveSession.close();
        }
    }

    public synchronized static void stopSynReceiveSession() {
        if (synReceiveSession != null) {
            synReceiveSession.close();
        }
    }

    public synchronized static void stopFetchSession() {
        if (fetchSession != null) {
            fetchSession.close();
        }
    }

    public synchronized static void stopReplySession() {
        if (replySession != null) {
            replySession.close();
        }
    }

    /**
     * Blocks, checking once a second, until the session exists. It never returns null and has no
     * timeout. The class lock is released while it waits, so another thread can create the session.
     */
    public synchronized static Session getEventReceiveSession() {
        while (eventReceiveSession == null) {
            LOGGER.warn("eventReceiveSession is null,wait 1 second.");
            waitOneSecond();
        }
        return eventReceiveSession;
    }

    /**
     * This getter waits in the same way as getEventReceiveSession. It returns only once init or
     * restartAsynSendSession has set the field.
     */
    public synchronized static Session getOnlyAsynSendSession() {
        while (asynSendSession == null) {
            LOGGER.warn("asynSendSession is null,wait 1 second.");
            waitOneSecond();
        }
        return asynSendSession;
    }

    public synchronized static Session getOnlySynSendSession() {
        while (synSendSession == null) {
            LOGGER.warn("synSendSession is null,wait 1 second.");
            waitOneSecond();
        }
        return synSendSession;
    }

    public synchronized static Session getOnlyReplySession() {
        while (replySession == null) {
            LOGGER.warn("replySession is null,wait 1 second.");
            waitOneSecond();
        }
        return replySession;
    }

    /**
     * Object.wait on the class monitor is legal only while holding it, which the static
     * synchronized callers do. The wait releases the lock for up to 1000 ms. Nothing in this class
     * calls notify, so each wait ends by timeout. On interrupt it restores the thread's interrupt
     * flag instead of dropping it.
     */
    private static void waitOneSecond() {
        try {
            CacheSessionFactory.class.wait(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Errors from closing or destroying are logged and not rethrown. If closeAllSession throws,
     * the context is neither destroyed nor set to null.
     */
    public synchronized static void destroy() {
        LOGGER.info("Session factory destroy begin.");
        try {
            closeAllSession();
            rmbContext.destroy();
            rmbContext = null;
        } catch (Exception e) {
            LOGGER.error("error when destroy session factory", e);
        }

        LOGGER.info("Session factory destroy end.");
    }

    /**
     * Closes all sessions, including the receive and fetch ones, but init() recreates only the
     * send, reply and event sessions. The others come back on the next getOnly call. Exceptions,
     * including RMBFatalException from init, are logged and rethrown.
     */
    public synchronized static void restart() {
        try {
            closeAllSession();
            init();
        } catch (Exception e) {
            LOGGER.error("error when restart session factory", e);
            throw e;
        }
    }

    /**
     * Closes the send sessions first, then fetch and receive, then reply and event. Each helper
     * also sets its field to null. Calling these synchronized helpers from synchronized methods is
     * allowed because Java monitors are reentrant.
     */
    private static synchronized void closeAllSession() {
        closeSynSendSession();
        closeAsynSendSession();
        closeFetchSession();
        closeSynReceiveSession();
        closeAsynReceiveSession();
        closeReplySession();
        closeEventReceiveSession();
    }

    /**
     * Unlike stopSynSendSession, this helper clears the field after closing, so the next init
     * builds a new session.
     */
    private static synchronized void closeSynSendSession() {
        if (synSendSession != null) {
            synSendSession.close();
            synSendSession = null;
        }
    }

    private static synchronized void closeAsynSendSession() {
        if (asynSendSession != null) {
            asynSendSession.close();
            asynSendSession = null;
        }
    }

    private static synchronized void closeFetchSession() {
        if (fetchSession != null) {
            fetchSession.close();
            fetchSession = null;
        }
    }

    private static synchronized void closeSynReceiveSession() {
        if (synReceiveSession != null) {
            synReceiveSession.close();
            synReceiveSession = null;
        }
    }

    private static synchronized void closeAsynReceiveSession() {
        if (asynReceiveSession != null) {
            asynReceiveSession.close();
            asynReceiveSession = null;
        }
    }

    private static synchronized void closeReplySession() {
        if (replySession != null) {
            replySession.close();
            replySession = null;
        }
    }

    private static synchronized void closeEventReceiveSession() {
        if (eventReceiveSession != null) {
            eventReceiveSession.close();
            eventReceiveSession = null;
        }
    }
}
