/*
 * Shows a JSON or query-string preview in the jsoncode code editor. With a positive restApiId it
 * reads the cached REST API model and picks by entryKey. It can show the request body example, a
 * query string built from the query parameter examples, the example of the 200 response body, or a
 * template JSON passed in. Without a restApiId it pretty-prints the content param when that is
 * valid JSON and shows it unchanged otherwise. Any failure is shown as an error message instead of
 * breaking the form's binding.
 */
package kd.bos.open.v3.form.restapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Pair;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.isc.util.script.Script;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.model.api.Response;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.open.v3.form.util.JsonValidation;
import kd.bos.openapi.form.util.FormOpener;

public class RestApiExpPreviewFormPlugin extends AbstractFormPlugin implements RestApiCommonConst {

    public static Log logger = LogFactory.getLog(RestApiExpPreviewFormPlugin.class);

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Throwable is caught, so a missing model, response or parse error is reported through
        // FormOpener and the editor is simply left unfilled.
        try {
            this.setValue();
        } catch (Throwable e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 根据传参设置代码框的值
     */
    private void setValue() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long openapiV3Id = D.l(parameter.getCustomParam("restApiId"));
        // An id of zero or less means there is no API to read, and the raw content param is shown
        // instead.
        if (openapiV3Id > 0) {
            String entryKey = D.s(parameter.getCustomParam("entryKey"));
            Object example = null;
            // true-要格式化json false-不要格式化json
            boolean needToJson = true;
            if (entryKey.equals("open_rest_req_body")) {
                example = RestApiUtil.get(openapiV3Id).getRequest().getBody().getExample();
            } else if (entryKey.equals("open_rest_req_querys")) {
                Map<String, Schema> query = RestApiUtil.get(openapiV3Id).getRequest().getQuery();
                example = this.getQueryExample(query);
                // The query example is already a finished string, so it is shown as-is instead of
                // being written out as a quoted JSON string.
                needToJson = false;
            } else if (entryKey.equals("open_rest_resp_body")) {
                Map<Integer, Response> responses = RestApiUtil.get(openapiV3Id).getResponses();
                // Only the response stored under key 200 is previewed; other status codes are
                // ignored here.
                Response response = responses.get(200);
                example = response.getBody().getExample();
            } else {
                // Any other entryKey uses the template param, which is parsed and then
                // pretty-printed again.
                String json = (String) parameter.getCustomParam("template");
                example = JacksonHelper.readValue(json, Map.class);
            }
            String string = needToJson ? JacksonHelper.writeValueAsPrettyString(example) : D.s(example);
            CodeEdit jsonCode = this.getView().getControl("jsoncode");
            jsonCode.setText(string);
        } else {
            String content = D.s(parameter.getCustomParam("content"));
            JsonValidation validation = new JsonValidation(content);
            String showStr = null;
            // Invalid JSON is shown unchanged, so the user still sees the content.
            if (validation.isValid()) {
                Object object = validation.getObject();
                showStr = JacksonHelper.writeValueAsPrettyString(object);
            } else {
                showStr = content;
            }
            CodeEdit jsonCode = this.getView().getControl("jsoncode");
            jsonCode.setText(showStr);
        }
    }

    /**
     * 组装get请求参数
     * @param query 参数map
     * @return 最终需要显示的example，如 ?test=123&test=abc&test1=1；数组参数拼成多个同名参数，只有一个元素的数组会重复拼接一次
     */
    private Object getQueryExample(Map<String, Schema> query) {
        // For example, a with example "x y" and b with example list ["1","2"] give
        // "?a=x+y&b=1&b=2", because URLEncoder turns spaces into "+".
        StringBuilder s = new StringBuilder("?");
        List<Pair<String, Object>> list = new ArrayList<>(8);
        for (Map.Entry<String, Schema> entry : query.entrySet()) {
            Object exampleTemp = entry.getValue().getExample();
            if (exampleTemp instanceof List) {
                List<Object> exampleList = (List<Object>) exampleTemp;
                // A single element that is itself JSON array text, such as "[1,2]", is parsed and
                // spread into b=1&b=2.
                if (exampleList.size() == 1 && D.s(exampleList.get(0)).startsWith("[") && D.s(exampleList.get(0)).endsWith("]")) {
                    List<Object> tempList = (List<Object>) Script.parseJson(D.s(exampleList.get(0)));
                    for (Object o : tempList) {
                        list.add(new Pair(entry.getKey(), o));
                        if (tempList.size() == 1) {
                            list.add(new Pair(entry.getKey(), o));
                        }
                    }
                } else {
                    for (Object o : exampleList) {
                        list.add(new Pair(entry.getKey(), o));
                        if (exampleList.size() == 1) {
                            list.add(new Pair(entry.getKey(), o));
                        }
                    }
                }
            } else {
                // Examples that are not lists, null included, give exactly one pair.
                list.add(new Pair(entry.getKey(), exampleTemp));
            }
        }
        for (int i = 0; i < list.size(); i++) {
            Pair<String, Object> pair = list.get(i);
            // A null example gives an empty value such as "a=", and an empty query map gives just
            // "?".
            String value = pair.getB() == null ? "" : pair.getB().toString();
            s.append(encodeWhenNotContainPercent(pair.getA()))
                    .append("=").append(encodeWhenNotContainPercent(value));
            // The "&" goes only between pairs, so the string never ends with a separator.
            if (i != list.size() - 1) {
                s.append("&");
            }
        }
        return s.toString();
    }

    private static String encodeWhenNotContainPercent(String sourceStr) {
        // Text that contains % is passed through, so an already encoded value such as a%20b is not
        // encoded again into a%2520b.
        if (sourceStr.contains("%")) {
            return sourceStr;
        } else {
            return encode(sourceStr);
        }
    }

    /**
     * 将值按UTF-8进行URL编码
     *
     * @param value 需要编码的值
     * @return 编码后的值
     */
    private static String encode(String value) {
        try {
            // UTF-8 is a charset that every Java platform must support, so the catch only wraps
            // the checked exception.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(StringUtil.getCascadeMessage(e));
        }
    }
}
