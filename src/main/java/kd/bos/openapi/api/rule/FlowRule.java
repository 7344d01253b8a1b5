/*
 * A flow-limit rule: the limited resource and the number of calls allowed per statistics window
 * (0 lifts the limit).
 */
package kd.bos.openapi.api.rule;

public class FlowRule {
    private String resource;
    private double count;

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
}
