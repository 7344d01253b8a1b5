/*
 * Stand-in for the form platform's flow-control service: a rule it enforces, and the rules it has
 * received (kept in memory per resource, and shown to the run as "flowRules"; count 0 lifts a limit).
 */
package kd.bos.eye.api.armor.vo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlowRuleVo {
    private static final Map<String, FlowRuleVo> RULES = new TreeMap<>();
    private String resource;
    private double count;
    private int statIntervalInSec;
    private String limitApp;

    public static synchronized void updateRules(List<FlowRuleVo> rules) {
        List<Object> shown = new java.util.ArrayList<>();
        for (FlowRuleVo rule : rules) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("resource", rule.getResource());
            m.put("count", rule.getCount());
            m.put("statIntervalInSec", rule.getStatIntervalInSec());
            m.put("limitApp", rule.getLimitApp());
            shown.add(m);
            if (rule.getCount() == 0) {
                RULES.remove(rule.getResource());
            } else {
                RULES.put(rule.getResource(), rule);
            }
        }
        // a run shows the rules the service received
        kd.bos.host.Host.current().record(null, "flowRules", null).put("rules", shown);
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public int getStatIntervalInSec() {
        return statIntervalInSec;
    }

    public void setStatIntervalInSec(int statIntervalInSec) {
        this.statIntervalInSec = statIntervalInSec;
    }

    public String getLimitApp() {
        return limitApp;
    }

    public void setLimitApp(String limitApp) {
        this.limitApp = limitApp;
    }
}
