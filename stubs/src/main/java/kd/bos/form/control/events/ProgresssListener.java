/* Stand-in for the form platform: listens to the ticks of a running progress bar. */
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
