/* Stand-in for the form platform: the state of a dispatched task and the data it fed back. */
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String status = "SCHEDULED";
    private String statusDesc;
    private int progress;
    private String desc;
    private String data;
    private boolean taskEnd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** SCHEDULED, RUNNING, COMPLETED, FAILED or ABORTED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The JSON of the task's last feedbackCustomdata. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
