// Stand-in for the host platform's kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
