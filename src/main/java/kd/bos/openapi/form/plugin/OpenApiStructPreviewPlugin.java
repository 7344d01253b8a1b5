/*
 * Renders a sample API payload in four code editors: a query string or formatted JSON, XML, and
 * SOAP 1.1 and 1.2 envelopes. After data binding, the sample arrives as a JSON string in the
 * form's custom parameters and is parsed into an ordered map. A flag chooses between a key-value
 * rendering built by getMethodData and a body rendering. The editors are filled only at the end,
 * so a failure before that point leaves them unchanged and reports the error on the view.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.form.util.FormOpener;

public class OpenApiStructPreviewPlugin extends AbstractFormPlugin {
	
    /**
     * Custom parameter keys read from the FormShowParameter; whoever opens this form must set the
     * values under these exact names.
     */
    public final static String PRE_DATA = "preData";
    public final static String PRE_URL = "preUrl";
    public final static String IS_GET_METHOD = "isGetMethod";
    public final static String APISERVICETYPE = "apiServiceType";
    public final static String PREVIEWTYPE = "previewType";
    public final static String BODYENTRYENTITY = "bodyentryentity";
    public final static String RESPENTRYENTITY = "respentryentity";
    public final static String INPUTPARAM = "wsinputparam";
    public final static String OUTPUTPARAM = "wsoutputparam";
    public final static String NAMESPACE = "namespace";
    
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        try {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String preDataStr = (String)parameter.getCustomParam(PRE_DATA);
            // Parsing into a LinkedHashMap with OrderedField keeps the sample's key order, so the
            // query string, JSON and XML list fields in the order the caller wrote them.
            Object preData = JSON.parseObject(preDataStr, LinkedHashMap.class, Feature.OrderedField); // 有序保存
            boolean isGetMethod = DataUtil.x(parameter.getCustomParam(IS_GET_METHOD));
            String apiServiceType = (String) parameter.getCustomParam(APISERVICETYPE);
            String previewType = (String) parameter.getCustomParam(PREVIEWTYPE);
            String inputParam = (String) parameter.getCustomParam(INPUTPARAM);
            String outputParam = (String) parameter.getCustomParam(OUTPUTPARAM);
            String nameSpace = (String) parameter.getCustomParam(NAMESPACE);
            // Both SOAP outputs default to empty, so the key-value branch clears both SOAP
            // editors.
            String json, xml, soap1_1 = "", soap1_2 = "";
            
            if(isGetMethod) { // get键值对
                Map<String, Object> getDataMap = getMethodData(preData);
                StringBuilder sb = new StringBuilder();
                // Example: preData {"data":{"a":1},"ids":[1,2]} gives getDataMap {a=1, ids=[1,2]}
                // and the string "a=1&ids=1&ids=2", because an array value repeats its key once
                // per element.
                for (Map.Entry<String, Object> entry : getDataMap.entrySet()) {
                    if(sb.length() > 0) {
                        sb.append('&');
                    }
                    Object value = entry.getValue();
                    if (value instanceof JSONArray) {
                        JSONArray valArray = (JSONArray) value;
                        for(int i = 0; i < valArray.size(); i++) {
                            sb.append(i == 0 ? "" : '&').append(entry.getKey()).append('=').append(valArray.get(i));
                        }
                    } else {
                        sb.append(entry.getKey()).append('=').append(value);
                    }
                }
                json = sb.toString();
                xml = XmlUtil.objectToXml(getDataMap);
            } else { // post对象
                // When there is no parsed sample, the method returns before touching any editor,
                // so the editors keep their previous text.
                if(preData == null) {
                    return;
                }
                json = JsonUtil.format(preData);
                // Each conversion failure is written into its own editor as the exception message
                // instead of aborting, so the JSON preview still appears when XML or SOAP
                // generation fails.
                try {
                    xml = XmlUtil.objectToXml(preData);
                } catch (Exception e) {
                    xml = e.getMessage();
                }
                // A response preview builds the SOAP envelope with the output parameter name; any
                // other preview type uses the input parameter name.
                String param = RESPENTRYENTITY.equalsIgnoreCase(previewType) ? outputParam : inputParam;
                try {
                    soap1_1 = SoapUtil.getSoapXml(preData, RestSoapType.SOAP1_1, nameSpace, param);
                } catch (Exception e) {
                    soap1_1 = e.getMessage();
                }
                try {
                    soap1_2 = SoapUtil.getSoapXml(preData, RestSoapType.SOAP1_2, nameSpace, param);
                } catch (Exception e) {
                    soap1_2 = e.getMessage();
                }
            }
            
            CodeEdit jsonCode = this.getView().getControl("jsoncode");
            jsonCode.setText(json);
            CodeEdit xmlCode = this.getView().getControl("xmlcode");
            xmlCode.setText(xml);
            CodeEdit soap1 = this.getView().getControl("soap1_1code");
            soap1.setText(soap1_1);
            CodeEdit soap2 = this.getView().getControl("soap1_2code");
            soap2.setText(soap1_2);

        } catch (KDException ke) {
            this.getView().showErrorNotification(ke.getMessage());
        } catch (Exception e) {
        	FormOpener.showErrorMessage(this.getView(), e);
        }
    }
    
    /**
     * Flattens a key-value sample. Entries of the nested "data" map come first, and every other
     * top-level key is added after them. The nested map itself is reused and changed, and a
     * top-level key that matches one inside "data" overwrites that value. Input that is not a map,
     * including null, raises OpenApiException.
     */
    private Map<String, Object> getMethodData(Object preData) {
        if(!(preData instanceof Map)) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数格式错误。", "OpenApiStructPreviewPlugin_0", "bos-open-formplugin"));
        }
        Map<String, Object> map = (Map<String, Object>) preData;
        Map<String, Object> getDataMap = (Map<String, Object>)map.get("data");
        if(getDataMap == null) {
            // When there is no nested "data" map, a new ordered map, sized to the top level,
            // collects all the keys.
            getDataMap = new LinkedHashMap<>(map.size());
        }
        // 将所有其它参数当成 key-value
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if("data".equals(entry.getKey())) {
                continue;
            }
            getDataMap.put(entry.getKey(), entry.getValue());
        }
        return getDataMap;
    }
}
