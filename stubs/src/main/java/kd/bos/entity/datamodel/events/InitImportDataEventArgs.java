/* Stand-in for the form platform: raised once before an import with all its source rows; a plugin may reject rows with messages. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** Messages keyed "index,subIndex,subSubIndex". */
    public Map<String, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public void setCancelMessages(int index, int subIndex, int subSubIndex, List<String> messages) {
        cancelMessages.put(index + "," + subIndex + "," + subSubIndex, messages);
    }
}
