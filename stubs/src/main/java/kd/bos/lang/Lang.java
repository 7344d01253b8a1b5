/* Stand-in for the form platform: the languages a user may work in; the current one is zh_CN. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return zh_CN;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
