/* Stand-in for the form platform: an attachment panel; keeps the uploaded files (maps with url, name, size...). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> data = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }

    /**
     * Host: the user uploads files (each a map holding at least "url" and "name", or "file": a path whose
     * bytes go to the temp-file cache). False if cancelled.
     */
    public boolean fireUpload(List<Map<String, Object>> files) {
        for (Map<String, Object> f : files) {
            if (f.get("url") == null && f.get("file") != null) {
                java.nio.file.Path path = java.nio.file.Paths.get(String.valueOf(f.get("file")));
                try {
                    f.putIfAbsent("name", path.getFileName().toString());
                    f.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(String.valueOf(f.get("name")), java.nio.file.Files.readAllBytes(path), 3600));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
        UploadEvent evt = new UploadEvent(this, files.toArray());
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.beforeUpload(evt);
        }
        if (evt.isCancel()) {
            return false;
        }
        data.addAll(files);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.upload(evt);
        }
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterUpload(evt);
        }
        return true;
    }

    /** Host: the user removes the uploaded file at index. */
    public void fireRemove(int index) {
        UploadEvent evt = new UploadEvent(this, Collections.singletonList(data.get(index)).toArray());
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.remove(evt);
        }
        data.remove(index);
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterRemove(evt);
        }
    }

    @Override
    public Map<String, Object> state() {
        Map<String, Object> m = super.state();
        m.put("files", new ArrayList<>(data));
        return m;
    }
}
