/* Stand-in for the form platform: when a background job runs. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
