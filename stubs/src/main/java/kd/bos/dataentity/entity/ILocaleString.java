/* Stand-in for the form platform: a multi-language text, language code -> text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);

    String getDefaultItem();
}
