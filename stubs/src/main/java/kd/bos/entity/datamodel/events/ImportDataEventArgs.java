/* Stand-in for the form platform: one row of an import (its source data); a plugin may cancel it with messages. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Messages keyed "index,subIndex". */
    public Map<String, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public void setCancelMessages(int index, int subIndex, List<String> messages) {
        cancelMessages.put(index + "," + subIndex, messages);
    }
}
