/*
 * Reports whether a language, or the current one from Lang.get(), has a name starting with "ar".
 */
package kd.bos.openapi.form.util;

import kd.bos.lang.Lang;

public class LangUtil {

    public static boolean isArab(final Lang lang){
        return lang.name().toLowerCase().startsWith("ar") ;
    }

    public static boolean isArab(){
        return isArab(Lang.get());
    }
}
