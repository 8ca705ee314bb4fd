/*
 * Serializable entry of GSLClient's application-input cache. Its presence records that a
 * service/event and scenario take their DCN from the caller rather than from GSL; it also holds
 * the org flag as a route type and the creation time.
 */
package cn.renberia.rmb.gsl;

import java.io.Serializable;

public class AppInputDCNCachedBean implements Serializable {
    private String serviceEventId;
    private String scenario;
    private int routeType;
    private long lastCachedTimeMillis;
    
    /**
     * Stamps the entry with the current time. GSLClient uses this form and passes the reply's org
     * flag as routeType.
     */
    public AppInputDCNCachedBean(String serviceEventId, String scenario, int routeType) {
        lastCachedTimeMillis = System.currentTimeMillis();
        this.serviceEventId = serviceEventId;
        this.scenario = scenario;
        this.routeType = routeType;
    }
    
    /**
     * Takes an explicit timestamp instead of reading the clock, so an entry's age can be kept as
     * given.
     */
    public AppInputDCNCachedBean(String serviceEventId, String scenario, int routeType,
            long lastCachedTimeMillis) {
        super();
        this.serviceEventId = serviceEventId;
        this.scenario = scenario;
        this.routeType = routeType;
        this.lastCachedTimeMillis = lastCachedTimeMillis;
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
    public int getRouteType() {
        return routeType;
    }
    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }
    public long getLastCachedTimeMillis() {
        return lastCachedTimeMillis;
    }
    public void setLastCachedTimeMillis(long lastCachedTimeMillis) {
        this.lastCachedTimeMillis = lastCachedTimeMillis;
    }
    
}
