/*
 * Stand-in for the form platform: the application of a form, from the forms file entry's "app"
 * (an id of bos_devportal_bizapp), else null.
 */
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormsFile;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNumber) {
        JSONObject def = FormsFile.get(formNumber);
        return def == null ? null : def.getString("app");
    }
}
