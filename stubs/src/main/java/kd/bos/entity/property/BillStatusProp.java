/* Stand-in for the form platform: the bill status field with its status items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class BillStatusProp extends ComboProp {
    private final List<StatusItemPro> statusItems = new ArrayList<>();

    public List<StatusItemPro> getStatusItems() {
        return statusItems;
    }

    /** One status: key and name. */
    public static class StatusItemPro {
        private final String statusKey;
        private final LocaleString statusName;

        public StatusItemPro(String statusKey, LocaleString statusName) {
            this.statusKey = statusKey;
            this.statusName = statusName;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public LocaleString getStatusName() {
            return statusName;
        }
    }
}
