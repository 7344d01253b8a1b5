/*
 * Shows the result of an import that already ran elsewhere: the progress bar jumps straight to
 * full, and when successCall is true the two labels receive the summary and description strings
 * passed in as show parameters.
 */
package kd.bos.openapi.form.plugin.importApi;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenApiAsynImportSucessShowPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ProgressBar progressBar = this.getControl("job_progress");
        progressBar.start();
        progressBar.setPercent(100);
        progressBar.stop();
        // successCall must be present, because casting a null parameter to boolean throws on
        // unboxing. When it is false, both labels keep their defaults.
        boolean successCall = (boolean) getView().getFormShowParameter().getCustomParam("successCall");

        if (successCall) {
            String jobResult = (String) getView().getFormShowParameter().getCustomParam("buildResult");
            String jobResultdesc = (String) getView().getFormShowParameter().getCustomParam("buildJobResultDesc");

            this.showJobDescription("job_result", jobResult);
            this.showJobDescription("job_resultdesc", jobResultdesc);

        }
    }

    private void showJobDescription(String controlName, String desc) {
        Label label = (Label) getView().getControl(controlName);
        label.setText(desc);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

    }
}
