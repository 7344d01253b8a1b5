/* Stand-in for the form platform: the languages a user may work in; the current one is the setting kd.lang (zh_CN). */
package kd.bos.lang;

import kd.bos.host.Settings;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return valueOf(Settings.get("kd.lang", "zh_CN"));
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
