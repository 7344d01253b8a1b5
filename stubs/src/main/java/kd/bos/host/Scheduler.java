/*
 * Stand-in for the form platform's job scheduler: a dispatched job waits until the host lets it run
 * (runAll), then its task class runs in-process. queryTask reports the state and the data that the task
 * fed back. When the task ends, an open progress form closes with {"taskinfo": json} (its close callback
 * fires on the parent); a task sent to the background gets its click class called instead.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class Scheduler {
    /** Thrown by AbstractTask.stop(): the task ends as ABORTED. */
    public static class Stopped extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private static class Run {
        JobInfo job;
        TaskInfo info = new TaskInfo();
        JobFormInfo form;
        IFormView view;
        String progressPageId;
        boolean stop;
        boolean ran;
    }

    private final Host host;
    private final Map<String, Run> runs = new LinkedHashMap<>();

    public Scheduler(Host host) {
        this.host = host;
    }

    public String dispatch(JobInfo job) {
        Run r = new Run();
        r.job = job;
        r.info.setId(UUID.randomUUID().toString().replace("-", ""));
        runs.put(r.info.getId(), r);
        host.record(null, "job", "dispatched " + job.getTaskClassname() + " (" + r.info.getId() + ")");
        return r.info.getId();
    }

    public TaskInfo queryTask(String taskId) {
        Run r = runs.get(taskId);
        return r == null ? null : r.info;
    }

    public void stopTask(String taskId) {
        Run r = runs.get(taskId);
        if (r != null) {
            r.stop = true;
            if (!r.ran) {
                end(r, "ABORTED", "stopped");
            }
        }
    }

    public boolean isStopRequested(String taskId) {
        Run r = runs.get(taskId);
        return r != null && r.stop;
    }

    /** Joins a task to the job form that shows it and the view it was started from. */
    public void attach(String taskId, JobFormInfo form, IFormView view) {
        Run r = runs.get(taskId);
        if (r != null) {
            r.form = form;
            r.view = view;
        }
    }

    public boolean isAttached(String taskId) {
        Run r = runs.get(taskId);
        return r != null && r.form != null;
    }

    public void setProgressPageId(String taskId, String pageId) {
        Run r = runs.get(taskId);
        if (r != null) {
            r.progressPageId = pageId;
        }
    }

    public boolean hasProgressForm(String taskId) {
        Run r = runs.get(taskId);
        FormView v = r == null || r.progressPageId == null ? null : host.view(r.progressPageId);
        return v != null && !v.isClosed();
    }

    /** Tasks dispatched and not yet run. */
    public List<String> waiting() {
        List<String> ids = new ArrayList<>();
        for (Run r : runs.values()) {
            if (!r.ran) {
                ids.add(r.info.getId());
            }
        }
        return ids;
    }

    public void progress(String taskId, int progress, String desc, Map<String, Object> data) {
        Run r = runs.get(taskId);
        if (r == null) {
            return;
        }
        if (progress >= 0) {
            r.info.setProgress(progress);
            r.info.setDesc(desc);
        }
        if (data != null) {
            r.info.setData(SerializationUtils.toJsonString(data));
        }
    }

    /** Runs every waiting task in dispatch order (tasks dispatched meanwhile run too). */
    public void runAll() {
        List<String> ids = waiting();
        while (!ids.isEmpty()) {
            for (String id : ids) {
                run(runs.get(id));
            }
            ids = waiting();
        }
    }

    private void run(Run r) {
        r.ran = true;
        if (r.info.isTaskEnd()) {
            return;
        }
        r.info.setStatus("RUNNING");
        try {
            AbstractTask task = (AbstractTask) Class.forName(r.job.getTaskClassname()).newInstance();
            task.bind(this, r.info.getId());
            task.execute(RequestContext.get(), r.job.getParams());
            end(r, r.stop ? "ABORTED" : "COMPLETED", null);
        } catch (Stopped e) {
            end(r, "ABORTED", "stopped");
        } catch (Throwable e) {
            end(r, "FAILED", String.valueOf(e.getMessage()));
        }
    }

    private void end(Run r, String status, String desc) {
        r.ran = true;
        r.info.setStatus(status);
        r.info.setStatusDesc(desc);
        r.info.setTaskEnd(true);
        host.record(null, "job", status + " " + r.job.getTaskClassname() + (desc == null ? "" : ": " + desc));
        if (r.form == null) {
            return;
        }
        FormView progress = r.progressPageId == null || r.progressPageId.isEmpty() ? null : host.view(r.progressPageId);
        if (progress != null && !progress.isClosed()) {
            Map<String, Object> back = new LinkedHashMap<>();
            back.put("taskinfo", SerializationUtils.toJsonString(r.info));
            progress.returnDataToParent(back);
            progress.close();
        } else if (r.form.getClickClassName() != null) {
            click(r);
        }
    }

    /** Calls the job form's click class, as when the user clicks the finished task's entry. */
    private void click(Run r) {
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(r.form.getClickClassName()).newInstance();
            click.bind(r.form, r.info.getId(), r.view == null ? host.mainView() : r.view);
            click.click(new ClickEventArgs(click));
        } catch (ReflectiveOperationException e) {
            host.record(null, "error", "task click class not loaded: " + r.form.getClickClassName());
        }
    }
}
