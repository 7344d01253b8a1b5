/*
 * Shared helpers for the RESTful API maintenance forms. They derive record numbers from names,
 * enforce single-row selection after an operation, and open the detail form that matches an API's
 * type. For extensible APIs, initExtendMode caches a flag in the page cache, and isExtendMode
 * reads it back. initControlStatusWhenExtendMode then disables base fields, hides move and
 * parameter buttons, and locks standard entry rows. Other helpers report whether OpenAPI
 * extensions are allowed, add the related tips, and build a nested map of field paths from the
 * request or response body entries.
 */
package kd.bos.open.v3.form.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Hash;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.core.model.api.OperationType;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.util.SQLUtil;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RestApiFormUtil {

    private static final String ISV_KINGDEE = "kingdee";

    /**
     * Uses the Hash.mur32 string of the name. When that string starts with a digit, a letter is
     * prepended by shifting the digit into the range G to P, so the number never begins with a
     * digit. For a hash of 3abc, '3' plus ('G' minus '0') gives J, producing J3abc.
     */
    public static String generateNumber(Object name) {
        String number = Hash.mur32(name);
        char c = number.charAt(0);
        if (c >= '0' && c <= '9') {
            number = (char) (c + 'G' - '0') + number;
        }
        return number;
    }

    public static Object getSelectedId(AbstractFormPlugin form, AfterDoOperationEventArgs e) {
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        // Only exactly one successful primary key yields an id. Zero or several keys show a tip
        // and return null, so callers must check for null.
        switch (successPkIds.size()) {
            case 0:
                form.getView().showTipNotification(ResManager.loadKDString("必须选择一行。", "RestApiFormUtil_1", ResSystemType.FORM_PLUGIN.getType()));
                return null;
            case 1:
                return successPkIds.get(0);
            default:
                form.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "RestApiFormUtil_2", ResSystemType.FORM_PLUGIN.getType()));
                return null;
        }
    }

    public static void showDetailForm(AbstractFormPlugin form, Object id) {
        // Only operation_number and type are loaded, since getDetailEntityNumber needs nothing
        // else.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "open_rest_api", "operation_number,type");
        BillShowParameter param = new BillShowParameter();
        param.setFormId(getDetailEntityNumber(res));
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> params = new HashMap<>();
        params.put("MUTEX_OBJ_ID", String.valueOf(id));
        param.setCustomParams(params);
        param.setStatus(OperationStatus.VIEW);
        // The id under MUTEX_OBJ_ID is passed to openTabIfExist, whose result decides whether a
        // new tab is shown. The tab is shown only when that call returns false.
        if (!FormOpener.openTabIfExist(form, getDetailEntityNumber(res), params)) {
            form.getView().showForm(param);
        }
    }

    public static String getDetailEntityNumber(DynamicObject res) {
        // Maps the API type to a detail form number. The two custom Java and script types and
        // udf_script map to fixed forms, and entity action APIs take the form from their
        // Operation. Any other type throws UnsupportedOperationException.
        String type = D.s(res.get("type"));
        if ("udf_script".equals(type)) {
            return "open_rest_script_api";
        } else if ("v2_custom_java".equals(type)) {
            return "open_rest_api_v2_java";
        } else if ("v2_custom_script".equals(type)) {
            return "open_rest_api_v2_script";
        } else if (OperationType.ENTITY_ACTION.getType().equals(type)) {
            Operation operation = Operation.getByName(res.getString("operation_number"));
            return operation.getApiEntityNumber();
        }
        throw new UnsupportedOperationException(type);
    }

    public static boolean isModifiable(DynamicObject obj) {
        return RestApiUtil.isModifiable(obj.getString("isv"));
    }

    public static boolean isExtensible(DynamicObject obj) {
        String apiIsv = obj.getString("isv");
        String type = obj.getString("type");
        return RestApiUtil.isExtensible(OperationType.get(type), apiIsv);
    }

    public static boolean isExtendMode(IFormView view) {
        // Reads the flag cached by initExtendMode. initExtendMode must therefore have run on this
        // page before this method or initControlStatusWhenExtendMode is used.
        return D.x(view.getPageCache().get("is_extend_mode"));
    }

    public static void initExtendMode(IFormView view) {
        boolean isExtensible = RestApiFormUtil.isExtensible(view.getModel().getDataEntity());
        // The page cache holds strings, so the boolean is stored as the text true or false.
        view.getPageCache().put("is_extend_mode", String.valueOf(isExtensible));
    }

    public static void initControlStatusWhenExtendMode(IFormView view) {
        if (RestApiFormUtil.isExtendMode(view)) {
            setBaseInfoStatus(view);
            setMoveUpAndDownBtnInvisible(view);
            setStandardEntryRowLock(view);
            setOpParamEntryInvisible(view);
        }
    }

    private static void setBaseInfoStatus(IFormView view) {
        // Disables the layout containers and the listed base fields, while keeping the digest, log
        // level and desensitize settings editable.
        view.setEnable(Boolean.FALSE, "flexpanelap", "adv_path_container");
        view.setEnable(Boolean.TRUE, "req_digest", "resp_digest", "loglevel","isdesensitize");
        view.setEnable(Boolean.FALSE, "name", "number", "app", "group",
                "enable", "creator", "type", "version", "is_extended", "description");
    }

    private static void setOpParamEntryInvisible(IFormView view) {
        view.setVisible(Boolean.FALSE, "select_op_param", "new_op_param", "delete_op_param");
    }

    private static void setStandardEntryRowLock(IFormView view) {
        DynamicObject obj = view.getModel().getDataEntity(true);
        // 查询参数
        setStandardEntryRowLock(view, obj, "open_rest_req_querys", "req_query_extended");
        // 自定义过滤
        setStandardEntryRowLock(view, obj, "open_rest_filter_entry", "filter_extended");
        // 自定义排序
        setStandardEntryRowLock(view, obj, "open_rest_sort_entry", "sort_extended");
        // 请求参数
        setStandardEntryRowLock(view, obj, "open_rest_req_body", "req_body_extended");
        // 返回字段
        setStandardEntryRowLock(view, obj, "open_rest_resp_body", "resp_body_extended");
    }

    /**
     * Each entry has a boolean column marking rows added by extension. Rows without that mark are
     * standard, and only those are locked and tinted with a fixed background colour, which leaves
     * extended rows editable.
     */
    private static void setStandardEntryRowLock(IFormView view, DynamicObject obj, String entryMetaNumber, String isExtendedFieldMetaNumber) {
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryMetaNumber);
        List<Integer> standardRows = getStandardRows(obj, entryMetaNumber, isExtendedFieldMetaNumber);
        int[] rowIndexes = toIntArray(standardRows);
        entryGrid.setRowLock(Boolean.TRUE, rowIndexes);
        entryGrid.setRowBackcolor("#eff3fd", rowIndexes);
    }

    /**
     * Collects the indexes of rows whose flag is false. For rows flagged false, true, false, the
     * result is [0, 2].
     */
    private static List<Integer> getStandardRows(DynamicObject obj, String entryMetaNumber, String isExtendedFieldMetaNumber) {
        DynamicObjectCollection col = obj.getDynamicObjectCollection(entryMetaNumber);
        List<Integer> list = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            boolean isExtended = col.get(i).getBoolean(isExtendedFieldMetaNumber);
            if (!isExtended) {
                list.add(i);
            }
        }
        return list;
    }

    private static int[] toIntArray(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void setMoveUpAndDownBtnInvisible(IFormView view) {
        view.setVisible(Boolean.FALSE, "move_query_entryup", "move_query_entrydown",
                "move_up_filter_entry", "move_down_filter_entry",
                "move_order_entryup", "move_order_entrydown",
                "move_resp_body_entryup", "move_resp_body_entrydown");
    }

    public static String getCurrentIsv() {
        return RestApiUtil.getCurrentIsv();
    }

    public static boolean canNewApiByStandardEntity() {
        // True only when OpenAPI extensions are not allowed. canCopyStandardApiByStandardEntity
        // applies the same rule.
        return !RestApiUtil.allowOpenApiExtensions();
    }

    public static void addTipsWhenExtendMode(BasedataEdit entityF7) {
        // The tip is added exactly when extensions are allowed, which is the case where
        // canNewApiByStandardEntity returns false.
        if (!canNewApiByStandardEntity()) {
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(getExtendModeTips()));
            entityF7.addTips(tips);
        }
    }

    public static void showTipsWhenExtendMode(IFormView view) {
        if (!canNewApiByStandardEntity()) {
            view.showTipNotification(getExtendModeTips());
        }
    }

    public static String getExtendModeTips() {
        return ResManager.loadKDString("为保障API调用的安全性与规范性，当前环境已开启“OpenAPI扩展安全模式”。在此模式下，新增或复制低代码API时，仅允许选择非标准开发商的实体。", "RestApiFormUtil_3", "bos-open-formplugin");
    }

    public static boolean canCopyStandardApiByStandardEntity() {
        return !RestApiUtil.allowOpenApiExtensions();
    }

    /**
     * For fill_mock_req_body the request body entries are read, and any other key reads the
     * response body entries. Each row's full name becomes a key in a TreeMap, so keys come out
     * sorted. A plain name maps to 1, while a dotted name is split and passed to
     * SQLUtil.addEntryProperty to build the nested entry structure.
     */
    public static Map<String, Object> prepareRequiresField(String operateKey, IFormView view){
        String entryKey = "";
        String fieldFullName;
        DynamicObjectCollection entries;
        if ("fill_mock_req_body".equals(operateKey)) {
            fieldFullName = "req_body_full_name";
            entries = view.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_req_body");
            entryKey = getEntryKey(view);
        } else {
            fieldFullName = "resp_body_full_name";
            entries = view.getModel().getDataEntity(true).getDynamicObjectCollection("open_rest_resp_body");
        }

        List<String> requiresFields = new ArrayList<>();
        for (DynamicObject object : entries) {
            String fullname = object.getString(fieldFullName);
            // Request body names may carry an entry key prefix. With entry key items and full name
            // qty, the path becomes items.qty, which is later split into items and qty.
            requiresFields.add(StringUtil.isEmpty(entryKey) ? fullname : entryKey + '.' + fullname);
        }

        Map<String, Object> requires = new TreeMap<>();

        for (String readerField : requiresFields) {
            // Null paths are skipped instead of being added as keys.
            if (readerField == null) {
                continue;
            }

            if (readerField.indexOf('.') < 0) {
                requires.put(readerField, 1);
            } else {
                String[] path = readerField.split("\\.");
                SQLUtil.addEntryProperty(requires, path);
            }
        }
        return requires;
    }

    private static String getEntryKey(IFormView view) {
        String opNumber = D.s(view.getModel().getValue("operation_number"));
        // The prefix applies only to the create_entry and create_batch_entry operations. Every
        // other operation yields an empty key, and so its paths stay unprefixed.
        if (!"create_entry".equals(opNumber) && !"create_batch_entry".equals(opNumber)) {
            return "";
        }
        return D.s(view.getModel().getValue("entry_key"));
    }
}
