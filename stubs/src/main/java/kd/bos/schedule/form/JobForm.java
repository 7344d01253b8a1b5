/* Stand-in for the form platform: dispatches a job and shows its progress form over the calling view. */
package kd.bos.schedule.form;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = Host.current().scheduler().dispatch(jobFormInfo.getJobInfo());
        Host.current().scheduler().attach(taskId, jobFormInfo, view);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sch_taskprogress");
        p.setCaption(jobFormInfo.getCaption());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("sch_clientjobinfo", SerializationUtils.toJsonString(jobFormInfo));
        p.setCustomParam("sch_taskid", taskId);
        p.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(p);
        Host.current().scheduler().setProgressPageId(taskId, p.getPageId());
    }
}
