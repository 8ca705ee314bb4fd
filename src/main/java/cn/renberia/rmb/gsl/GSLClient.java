/*
 * Resolves the DCN for an outgoing destination by asking the GSL service, and caches its answers
 * in two static maps shared by all threads. getTargetDestination is the entry point: for "se"
 * destinations it calls getTargetDCN, which checks the application-input cache, then a
 * time-limited GSL cache, and only then encodes a binary request, publishes it synchronously and
 * parses the reply with GSLResponse. The reply's org flag decides the result. Either the caller's
 * own DCN is kept, and its key is marked with no expiry, or GSL's DCN is used and cached with a
 * timestamp. A missing reply falls back to any cached GSL DCN regardless of its age.
 */
package cn.renberia.rmb.gsl;

import cn.renberia.rmb.api.RMBInternalErrorCodes;
import cn.renberia.rmb.api.SimpleFactory;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.common.Global;
import cn.renberia.rmb.common.LoggerFactory;
import cn.renberia.rmb.common.RMBUtil;
import cn.renberia.rmb.core.intf.IMessagePublisher;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.destination.SimpleDestination;
import cn.renberia.rmb.exception.RMBIllegalAccessException;
import cn.renberia.rmb.exception.RMBValidationException;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GSLClient {
    
    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(GSLClient.class) ;
    
    /**
     * Written as the first byte of each request and required as the first byte of each reply by
     * GSLResponse, so both sides depend on this value.
     */
    public static final Integer GSL_COMMAND_GET_TARGET_DCN = 1;   
    
    /**
     * The source system id goes into the request header; the DCN, service id and scenario below
     * form the fixed destination that every request is sent to.
     */
    private static final String SOURCESYSID = "GSL1";
    private static final String GSL_DCN = "GSL";
    private static final String GSL_SERVICEID = "12300009";
    private static final String GSL_SCENARIO = "01";
    /**
     * A single app header instance is reused by every request.
     */
    private static final AppHeader GSL_APPHEADER = new AppHeader();
    
    /**
     * Keyed by org, service and scenario. Any entry means the caller's DCN is used, and entries
     * are never checked for age.
     */
    private static ConcurrentHashMap<String,AppInputDCNCachedBean> appInputDCNCache;
    /**
     * Keyed by org flag, org, service and scenario. Each entry holds GSL's DCN and its fetch time,
     * and the DCN may be null.
     */
    private static ConcurrentHashMap<String,GSLInputDCNCachedBean> GSLInputDCNCache;
    static {
        appInputDCNCache = new ConcurrentHashMap<String,AppInputDCNCachedBean>();
        GSLInputDCNCache = new ConcurrentHashMap<String,GSLInputDCNCachedBean>();
    }
    
    /**
     * Returns null for null input or an unknown type. "se" destinations are changed in place and
     * returned; "e" and "s" pass through unchanged. Validation and access exceptions from the
     * lookup propagate to the caller.
     */
    public static Destination getTargetDestination(Destination dest) throws RMBValidationException, RMBIllegalAccessException {
        if(dest == null) {
            return null;
        }
        
        if("se".equals(dest.getType())) {
            // Every "se" destination is assumed to be a SimpleDestination; any other class fails
            // here with ClassCastException.
            SimpleDestination simpleDest = (SimpleDestination) dest;
            // The all-zero service/event id is returned with no DCN lookup.
            if("00000000".equals(simpleDest.getServiceOrEventId())) {
                return dest;
            }
            String targetDCN = getTargetDCN(simpleDest.getOrganizationId(),simpleDest.getServiceOrEventId()
                    ,simpleDest.getScenario(),simpleDest.getOrganizationIdInputFlag(),simpleDest.getDcnNo());
            // Mutates the caller's object, so the destination passed in is also the one returned.
            simpleDest.setDcnNo(targetDCN);
            return simpleDest;
        }
        
        if("e".equals(dest.getType())) {
            return dest;
        }
        
        if("s".equals(dest.getType())) {
            return dest;
        }
        
        LOGGER.error("unkonwn destination type:" + dest.toString());
        return null;
    }


    /**
     * Returns a DCN only if an entry exists and is younger than Global's refresh interval. For
     * example, with a 60000 ms interval an entry 59999 ms old is used, but one 60000 ms old is
     * not. A cached null DCN also reads as a miss.
     */
    private static String getTargetDCNFromCache(String targetOrgId, String serviceEventId, String scenario, int orgFlag) {
        String cacheKey = generateGSLCacheKey(targetOrgId,serviceEventId,scenario,orgFlag);
        if(GSLInputDCNCache.get(cacheKey) == null) {
            return null;
        }else {
            GSLInputDCNCachedBean bean = GSLInputDCNCache.get(cacheKey);
            if(System.currentTimeMillis() - bean.getLastCachedTimeMillis() < Global.onlyInstance().getGslCacheRefreshInterval()){
                return bean.getTargetDCN();
            }else {
                return null;
            }
        }
    }


    /**
     * Logs each byte of the reply, taken in the platform default charset, as uppercase hex
     * followed by "|". For example, "AB" logs 41|42|.
     */
    private static void debugGSLResult(String str) {
        StringBuilder sb = new StringBuilder();
        byte[] datas = str.getBytes();
        for(int i = 0 ; i < datas.length;i++) {
            // Masking with 0xff keeps negative bytes from printing with sign extension: byte -1
            // gives FF, not FFFFFFFF.
            String hex = Integer.toHexString(datas[i]&0xff );
            sb.append(hex.toUpperCase());
            sb.append("|");
        }
        LOGGER.debug("Get response from GSL:" + sb.toString());
    }


    /**
     * Returns null for an unknown reply code or org flag. getTargetDestination then sets that null
     * as the destination's DCN.
     */
    private static String getTargetDCN(String targetOrgId, String serviceEventId, String scenario, int orgFlag,
            String inputDCN) throws RMBValidationException, RMBIllegalAccessException {
        
        //for a input DCN set by application
        //we has not need to get target DCN from GSL
        String cacheKey = generateAppCacheKey(targetOrgId,serviceEventId,scenario);
        // Any app-input entry makes the caller's DCN win. If that DCN is null or empty,
        // checkNullDCN throws RMBValidationException.
        if(appInputDCNCache.get(cacheKey) != null) {
            return checkNullDCN(inputDCN);
        }
        
        //check weather has a local cache
        String cachedDCN = getTargetDCNFromCache(targetOrgId,serviceEventId,scenario,orgFlag);
        if(cachedDCN != null) {
            LOGGER.debug("Get DCN from local cache,DCN:" + cachedDCN);
            return cachedDCN;
        }
        
        // Reached only on a cache miss or an expired entry.
        String gslResContent = getTargetDCNFromGSLServer(targetOrgId,serviceEventId,scenario,orgFlag);
        if(gslResContent == null) {
            // No reply from GSL: the cached DCN is used regardless of its age. Without an entry it
            // throws RMB0012.
            String cached = getDCNFromCacheWhenError(targetOrgId,serviceEventId,scenario,orgFlag);
            if(cached == null) {
                throw new RMBIllegalAccessException(RMBInternalErrorCodes.GSL_NOT_AVAILABLE,"invoke GSL service timeout.");
            }
            return cached;
        }
        debugGSLResult(gslResContent);
        
        // GSLResponse throws RMBIllegalAccessException for an empty, mis-tagged or truncated
        // reply. Nothing here catches it, so the stale cache is not tried in that case.
        GSLResponse gslResponse = new GSLResponse(gslResContent,inputDCN);
        switch(gslResponse.getRetCode()) {
        case GSLResponse.RET_SUCCESS:
            switch(gslResponse.getOrgFlag()) {
            // Flags 0 and 1 both mark the key as app-input, so later calls for it skip GSL; the
            // flag is kept as routeType.
            case GSLResponse.ORG_FALG_APP_INPUT :
                appInputDCNCache.put(generateAppCacheKey(targetOrgId,serviceEventId,scenario), new AppInputDCNCachedBean(serviceEventId,scenario,GSLResponse.ORG_FALG_APP_INPUT));
                return checkNullDCN(inputDCN);
            case GSLResponse.ORG_FALG_GNS_INPUT:
                appInputDCNCache.put(generateAppCacheKey(targetOrgId,serviceEventId,scenario), new AppInputDCNCachedBean(serviceEventId,scenario,GSLResponse.ORG_FALG_GNS_INPUT));
                return checkNullDCN(inputDCN);
            case GSLResponse.ORG_FALG_GSL_INPUT:
                // The entry is stored before the null check, so a null DCN is cached too. That
                // entry later reads as a miss, so GSL is asked again, and if GSL then gives no
                // reply the fallback finds no DCN and throws the GSL-unavailable error.
                GSLInputDCNCache.put(generateGSLCacheKey(targetOrgId,serviceEventId,scenario,orgFlag)
                        , new GSLInputDCNCachedBean(serviceEventId,scenario,gslResponse.getTargetDCN()));
                if(gslResponse.getTargetDCN() == null) {
                    //TODO GSL config error,we should throw exception
                    LOGGER.error("Get empty DCN from GSL server.");
                }else {
                    // A differing caller DCN causes only a warning; GSL's DCN is still returned.
                    if(!gslResponse.getTargetDCN().equals(inputDCN)) {
                        LOGGER.warn("GSL DCN is diffrent with input DCN,GSL return:"
                                + gslResponse.getTargetDCN()
                                + ",input:"
                                + inputDCN);
                    }
                }
                return checkNullDCN(gslResponse.getTargetDCN());
            // An unknown org flag is only logged; break then leads to the null return.
            default:
                LOGGER.error("unkonwn org flag:" + gslResponse.getOrgFlag());
            }
            break;
        // Error replies are not cached, so each later call asks GSL again.
        case GSLResponse.RET_NOT_EXIST_SEVICE:
            throw new RMBIllegalAccessException(RMBInternalErrorCodes.NOT_EXISTED_SERVICE,"not existed service("+serviceEventId+"/"+scenario+")");
            
        case GSLResponse.RET_SERVICE_NOT_AVALIABLE:
            throw new RMBIllegalAccessException(RMBInternalErrorCodes.INVALID_SERVICE_OR_EVENT_STATUS,"invalid service or event status.");
            
        default:
            LOGGER.error("unkonwn ret code:" + gslResponse.getRetCode());
        }
        
        return null;
    }
    
    
    /**
     * Plain concatenation with no separator. For example, org "A1", service "12345678" and
     * scenario "02" give "A11234567802".
     */
    private static String generateAppCacheKey(String orgId,String serviceEventId,String scenario) {
        return orgId + serviceEventId + scenario;
    }


    /**
     * Same as the app key with the request's org flag in front. For example, flag 2 gives
     * "2A11234567802".
     */
    private static String generateGSLCacheKey(String orgId, String serviceEventId, String scenario, int orgFlag) {
        return orgFlag + orgId + serviceEventId + scenario;
    }


    /**
     * Null or empty throws RMBValidationException; any other string is returned unchanged.
     */
    private static String checkNullDCN(String dcn) throws RMBValidationException {
        if(dcn != null && dcn.length() != 0) {
            return dcn;
        }else {
            throw new RMBValidationException("DCN can not be empty.");
        }
    }


    private static String getTargetDCNFromGSLServer(String targetOrgId, String serviceEventId, String scenario, int orgFlag) throws RMBValidationException, RMBIllegalAccessException {
        try {
            // A random UUID without hyphens, 32 hex characters, serves as both ids of the system
            // header and is logged.
            String bizSeqNo = UUID.randomUUID().toString().replace("-", "");
            LOGGER.debug("Send request to GSL server,bizSeqNo:" + bizSeqNo);
            SysHeader msgHeader = Util.createSysHeader(bizSeqNo, bizSeqNo, SOURCESYSID);
            Destination destination = Util.createSimpleDestination(GSL_SERVICEID, GSL_SCENARIO, GSL_DCN);
            Message reqMessage = Util.createMessage(msgHeader,GSL_APPHEADER,destination,createRequestContent(targetOrgId,serviceEventId,scenario,orgFlag));
            IMessagePublisher synPublisher = SimpleFactory.newSynGuaranteedPublisher();
            // The 50L argument bounds how long the publisher waits for the reply.
            Message rspMessage = synPublisher.publish(reqMessage, 50L);
            if(rspMessage == null) {
                // No reply: null tells the caller to fall back to the GSL cache.
                return null;
            }
            
            return rspMessage.getContent();
        }catch (RMBValidationException e) {
            throw e;
        }
    }


    /**
     * something error when get DCN from GSL.
     * we try to use cache data, regardless of its age.
     */
    private static String getDCNFromCacheWhenError(String targetOrgId, String serviceEventId, String scenario, int orgFlag) {
        // Uses the same key as the fresh lookup, so only entries cached under this org flag count.
        String key = generateGSLCacheKey(targetOrgId,serviceEventId,scenario,orgFlag);
        if(GSLInputDCNCache.get(key) == null) {
            return null;
        }else {
            return GSLInputDCNCache.get(key).getTargetDCN();
        }
    }


    /**
     * Layout is one byte for the command, then a length byte plus the bytes of the org id, own
     * DCN, service/event id and scenario, then one byte for the org flag. For example, org "A1",
     * own DCN "X01", id "12345678", scenario "02" and flag 2 give
     * 1,2,'A','1',3,'X','0','1',8,'1'..'8',2,'0','2',2.
     */
    private static String createRequestContent(String targetOrgId, String serviceEventId, String scenario, int orgFlag) throws RMBValidationException {
        try {
            ByteArrayOutputStream boutput = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each length and the
            // flag must fit in 0..255 to arrive intact.
            boutput.write(GSL_COMMAND_GET_TARGET_DCN);
            
            // The length is the String's char count. It matches the UTF-8 byte count only when
            // each char encodes to one byte.
            boutput.write(getStringLength(targetOrgId,"orgId"));
            boutput.write(targetOrgId.getBytes("UTF-8"));
            
            boutput.write(getStringLength(RMBUtil.getSystemDcn(),"selfDCN"));
            boutput.write(RMBUtil.getSystemDcn().getBytes("UTF-8"));
            
            boutput.write(getStringLength(serviceEventId,"serviceEventId"));
            boutput.write(serviceEventId.getBytes("UTF-8"));
            
            boutput.write(getStringLength(scenario, "scenario"));
            boutput.write(scenario.getBytes("UTF-8"));
            
            boutput.write(orgFlag);
            // The bytes are turned back into a String to serve as the message content; GSLResponse
            // re-encodes the reply the same way.
            return new String(boutput.toByteArray(),"UTF-8");
        } catch (IOException e) {
            LOGGER.error("Should not got the UnsupportedEncodingException");
            throw new RMBValidationException(e);
        }
    }


    /**
     * Returns the char count of a non-empty string. Null or empty throws, with tip naming the
     * field.
     */
    private static int getStringLength(String str,String tip) throws RMBValidationException {
        if(str != null && str.length() != 0) {
            return str.length();
        }else {
            throw new RMBValidationException(tip + "can not be empty.");
        }
    }
}
