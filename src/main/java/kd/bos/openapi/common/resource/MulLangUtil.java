/*
 * Helpers for multi-language text values.
 */
package kd.bos.openapi.common.resource;

import kd.bos.dataentity.entity.LocaleString;

public class MulLangUtil {
    private MulLangUtil() {
    }

    /** A multi-language text holding value in the current language only. */
    public static LocaleString getLocaleStringBySingle(String value) {
        return new LocaleString(value);
    }
}
