/* Stand-in for the form platform: the languages switched on (setting "langs", "number:name;..."). */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Settings;
import kd.bos.inte.api.EnabledLang;

/**
 * Languages from setting "langs"; an item without ":name" reuses its number.
 */
public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String item : Settings.get("langs", "zh_CN:简体中文;en_US:English").split(";")) {
            String[] p = item.split(":", 2);
            langs.add(new EnabledLang(p[0].trim(), p.length > 1 ? p[1].trim() : p[0].trim()));
        }
        return langs;
    }
}
