/*
 * The response templates of REST API operations (the JSON each status code answers with) and
 * their display on the status-code tabs (tabap_httpcode, one tab "tabpage_<code>" a code). Each
 * shown template is kept in the page cache under its tab key; selecting a tab fills the grid
 * resp_body_other from it.
 */
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.util.FieldCollectionMeta;

public class HttpStatusUtil {
    private static final String TAB_PREFIX = "tabpage_";
    /** The status tabs besides 200 that a REST API form holds. */
    private static final List<Integer> OTHER_CODES = Arrays.asList(201, 207, 400, 404, 409, 500);
    private static final long EXAMPLE_ID = 2005486395836012544L;
    private static final long EXAMPLE_ENTRY_ID = 2005486395836012545L;

    /**
     * The template of a key: a bare status code ("400", "404", "409", "207", "500") or
     * "<operation>_<code>" for an operation's success ("create_one_201", "delete_one_200", ...).
     * An unknown key gives an empty map.
     */
    public static Map<String, Object> getTemplateJsonByCode(String key) {
        Map<String, Object> t = new LinkedHashMap<>();
        if (key == null) {
            return t;
        }
        switch (key) {
            case "400":
                return error("invalid_request", ResManager.loadKDString("请求参数不合法。", "HttpStatusUtil_0", "bos-open-v3-core"));
            case "404":
                return error("not_found", ResManager.loadKDString("数据不存在。", "HttpStatusUtil_1", "bos-open-v3-core"));
            case "409":
                return error("conflict", ResManager.loadKDString("数据冲突：编码重复或数据已被他人修改。", "HttpStatusUtil_2", "bos-open-v3-core"));
            case "500":
                return error("internal_error", ResManager.loadKDString("服务内部异常。", "HttpStatusUtil_3", "bos-open-v3-core"));
            case "207": {
                Map<String, Object> ok = new LinkedHashMap<>();
                ok.put("index", 0);
                ok.put("status", 200);
                ok.put("id", EXAMPLE_ID);
                Map<String, Object> failed = new LinkedHashMap<>();
                failed.put("index", 1);
                failed.put("status", 400);
                failed.putAll(error("invalid_request", ResManager.loadKDString("请求参数不合法。", "HttpStatusUtil_0", "bos-open-v3-core")));
                t.put("results", new ArrayList<Object>(Arrays.asList(ok, failed)));
                return t;
            }
            case "create_one_201":
            case "delete_one_200":
            case "full_update_200":
            case "part_update_200":
            case "status_update_200":
                t.put("id", EXAMPLE_ID);
                return t;
            case "create_entry_201":
            case "delete_one_entry_200":
                t.put("id", EXAMPLE_ID);
                t.put("entry_id", EXAMPLE_ENTRY_ID);
                return t;
            case "create_batch_entry_201":
            case "delete_batch_entry_200":
                t.put("id", EXAMPLE_ID);
                t.put("entry_ids", new ArrayList<Object>(Collections.singletonList(EXAMPLE_ENTRY_ID)));
                return t;
            case "create_batch_201":
            case "delete_batch_200":
            case "full_update_batch_200":
            case "part_update_batch_200":
            case "status_update_batch_200":
                t.put("ids", new ArrayList<Object>(Collections.singletonList(EXAMPLE_ID)));
                return t;
            default:
                return t;
        }
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("error_code", code);
        t.put("message", message);
        return t;
    }

    /**
     * Shows the 200 tab when there is a success template (caching it and, for a grid with no
     * rows yet, filling open_rest_resp_body from it); hides the tab otherwise.
     */
    public static void buildSuccessResponse(IFormView view, Map<String, Object> template) {
        String tab = TAB_PREFIX + HttpStatusCode.OK.getValue();
        if (CollectionUtils.isEmpty(template)) {
            view.getPageCache().remove(tab);
            view.setVisible(Boolean.FALSE, tab);
            return;
        }
        String json = JacksonHelper.writeValueAsString(template);
        view.getPageCache().put(tab, json);
        view.setVisible(Boolean.TRUE, tab);
        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
        if (rows.isEmpty()) {
            DynamicObjectCollection filled = FieldCollectionMeta.RESPONSE_BODY.parseJsonToEntries(view.getModel().getDataEntity(true), json);
            view.getModel().setValue("open_rest_resp_body", filled);
            view.updateView("open_rest_resp_body");
        }
    }

    /** Shows one tab for each code of the map (caching its template) and hides the other status tabs. */
    public static void buildOtherResponse(IFormView view, Map<Integer, Map<String, Object>> templates) {
        for (Integer code : OTHER_CODES) {
            if (templates == null || !templates.containsKey(code)) {
                view.getPageCache().remove(TAB_PREFIX + code);
                view.setVisible(Boolean.FALSE, TAB_PREFIX + code);
            }
        }
        if (templates == null) {
            return;
        }
        for (Map.Entry<Integer, Map<String, Object>> e : templates.entrySet()) {
            Map<String, Object> t = e.getValue() == null ? new LinkedHashMap<String, Object>() : e.getValue();
            view.getPageCache().put(TAB_PREFIX + e.getKey(), JacksonHelper.writeValueAsString(t));
            view.setVisible(Boolean.TRUE, TAB_PREFIX + e.getKey());
        }
    }

    /** Fills the grid resp_body_other with the rows of the selected status tab's template. */
    public static void tabChangeToBuildOtherRespBody(IFormView view, HttpStatusCode code, Map<String, Object> template) {
        if (code == null || template == null) {
            return;
        }
        DynamicObjectCollection rows = FieldCollectionMeta.OTHER_RESPONSE_BODY.parseJsonToEntries(
                view.getModel().getDataEntity(true), JacksonHelper.writeValueAsString(template));
        view.getModel().setValue("resp_body_other", rows);
        view.updateView("resp_body_other");
    }
}
