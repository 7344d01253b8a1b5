/* Stand-in for the form platform: a tip shown beside a control (type and text). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString content;

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
