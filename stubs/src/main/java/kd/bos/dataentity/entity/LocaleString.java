/* Stand-in for the form platform: a multi-language text; the current language is zh_CN. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) {
                ls.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        // Only the zh_CN text is read first, then any other non-null text in hash order; the
        // platform's LocaleString reads the current session language instead.
        String v = get(LANG);
        if (v == null) {
            for (String any : values()) {
                if (any != null) {
                    return any;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getDefaultItem() {
        return getLocaleValue();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
