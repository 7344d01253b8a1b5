/* Stand-in for the form platform: listens to uploads and removals of an attachment panel. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(UploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
