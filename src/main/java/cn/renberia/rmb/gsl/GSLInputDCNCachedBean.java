/*
 * Serializable entry of GSLClient's GSL cache, holding the DCN that GSL returned for a
 * service/event and scenario, which may be null. The constructor stamps the current time.
 * GSLClient compares that time with the refresh interval to decide freshness, yet still uses a
 * stale entry when GSL does not reply.
 */
package cn.renberia.rmb.gsl;

import java.io.Serializable;

public class GSLInputDCNCachedBean implements Serializable {
    private String serviceEventId;
    private String scenario;
    private long lastCachedTimeMillis;
    private String targetDCN;
    
    public GSLInputDCNCachedBean(String serviceEventId, String scenario,String targetDCN) {
        lastCachedTimeMillis = System.currentTimeMillis();
        this.serviceEventId = serviceEventId;
        this.scenario = scenario;
        this.targetDCN = targetDCN;
    }
    public String getServiceEventId() {
        return serviceEventId;
    }
    public void setServiceEventId(String serviceEventId) {
        this.serviceEventId = serviceEventId;
    }
    public String getScenario() {
        return scenario;
    }
    public void setScenario(String scenario) {
        this.scenario = scenario;
    }
    public long getLastCachedTimeMillis() {
        return lastCachedTimeMillis;
    }
    public void setLastCachedTimeMillis(long lastCachedTimeMillis) {
        this.lastCachedTimeMillis = lastCachedTimeMillis;
    }
    public String getTargetDCN() {
        return targetDCN;
    }
    public void setTargetDCN(String targetDCN) {
        this.targetDCN = targetDCN;
    }
    
}
