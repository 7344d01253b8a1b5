/* Stand-in for the form platform: raised before one row of an import is taken. */
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source, sourceData);
    }
}
