/* Stand-in for the form platform: form configurations by form number (from the forms file). */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.FormsFile;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The list configuration of a form: its F7 list form ("f7ListFormId" in the forms file, else bos_listf7). */
    public static FormConfig getListFormConfig(String formId) {
        FormConfig config = new FormConfig();
        JSONObject def = FormsFile.get(formId);
        String f7 = def == null ? null : def.getString("f7ListFormId");
        config.setF7ListFormId(f7 != null ? f7 : "bos_listf7");
        return config;
    }
}
