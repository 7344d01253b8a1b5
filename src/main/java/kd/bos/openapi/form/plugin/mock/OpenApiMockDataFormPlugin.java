/*
 * Lets a user pick or edit a real record of a target entity and turns it into sample values for an
 * API parameter grid. afterCreateNewData embeds either the entity's form (base data or bill) or a
 * single-select list of it inside "contentpanel". It gives that child page the id pageId + "_" +
 * formId, and click rebuilds the same id so it can find the embedded view again. On confirm, click
 * takes the record, lets buildBodyExample write per-parameter "example" values into the
 * grandparent's entry rows, returns the record to the parent as a map, and closes. dataBuilder
 * converts locale values, dates and flex-field objects into serialisable forms for each example.
 */
package kd.bos.openapi.form.plugin.mock;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.resource.MulLangUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *  生成测试数据.
 */
public class OpenApiMockDataFormPlugin extends AbstractFormPlugin {

    /**
     * Shared by both instance handlers and the static builder; failures are logged at info level
     * only.
     */
    private static final Log log = LogFactory.getLog(OpenApiMockDataFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btnok" is registered, so click has no effect for any other control.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // formId must be the target entity's number; type "bill" opens a form, and any other value
        // opens a list.
        Object formId = formShowParameter.getCustomParam("formId");
        Object type = formShowParameter.getCustomParam("type");
        Object appId = formShowParameter.getCustomParam("appId");
        String pageId = view.getPageId();
        // For example, page id "p1" with formId "bd_material" gives "p1_bd_material"; click
        // derives the same string to find the child view.
        String pageIdNew = pageId + "_" + formId;
        // 判断是单据还是列表
        if (type.equals("bill")) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId.toString());
            // Base data entities need a BaseShowParameter and all other entity types get a
            // BillShowParameter. Both branches embed the child in "contentpanel" with the same
            // page id and the title-hiding plugin.
            if (entityType instanceof BasedataEntityType) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(formId.toString());
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("contentpanel");
                showParameter.setPageId(pageIdNew);
                showParameter.setAppId(appId.toString());
                showParameter.addCustPlugin("kd.bos.openapi.form.plugin.mock.OpenApiHideTitlePlugin");
                view.showForm((showParameter));
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(formId.toString());
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey("contentpanel");
                showParameter.setPageId(pageIdNew);
                showParameter.setAppId(appId.toString());
                showParameter.addCustPlugin("kd.bos.openapi.form.plugin.mock.OpenApiHideTitlePlugin");
                view.showForm((showParameter));
            }

        } else {
            // 控件元数据
            Map<String, Object> map = new HashMap<>();

            // 界面样式
            Map<String, Object> styleMap = new HashMap<>();

            // 边框属性
            Map<String, Object> borderMap = new HashMap<>();
            // Only list mode restyles "operatepanel"; the keys "b" and "s" and the border value
            // are passed unchanged to updateControlMetadata.
            borderMap.put("b", "10px_solid_#E2E7EF");
            styleMap.put("b", borderMap);

            // 设置样式
            map.put("s", styleMap);
            // 更新面板
            view.updateControlMetadata("operatepanel", map);

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(formId.toString());
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("contentpanel");
            showParameter.setPageId(pageIdNew);
            // Single selection matches click, which only reads the first selected row.
            showParameter.setMultiSelect(false);
            showParameter.setAppId(appId.toString());
            showParameter.addCustPlugin("kd.bos.openapi.form.plugin.mock.OpenApiHideTitleListPlugin");
            view.showForm((showParameter));
        }
        // comm_flex is hidden when the child view is found and also when the lookup throws, so
        // only a null lookup leaves it visible.
        try {
            // 获取子窗体的视图
            IFormView viewNew = view.getViewNoPlugin(pageIdNew);
            // 表明子窗体已加载
            if (null != viewNew) {
                // 隐藏 comm_flex
                view.setVisible(false, "comm_flex");
            }
        } catch (Exception ex) {
            log.info(ex.getMessage());
            view.setVisible(false, "comm_flex");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object type = formShowParameter.getCustomParam("type");
        Object formId = formShowParameter.getCustomParam("formId");
        if (key.equals("btnok")) {
            IFormView view = null;
            // The parameter grid lives two views up, so the grandparent's model must hold an entry
            // with the key chosen below.
            IFormView parentView = this.getView().getParentView().getParentView();
            // An empty or absent "entryKey" custom param falls back to "bodyentryentity".
            String entryKey = D.s(getView().getFormShowParameter().getCustomParam("entryKey"));
            if (StringUtil.isEmpty(entryKey)) {
                entryKey = "bodyentryentity";
            }
            DynamicObjectCollection bodyentryentity = parentView.getModel().getEntryEntity(entryKey);
            // 实际构造单据值的object
            DynamicObject data = null;
            if (type.equals("bill")) {
                // In bill mode the record is the embedded form's current data entity; if that view
                // is not found, data stays null.
                view = this.getView().getViewNoPlugin(this.getView().getPageId() + "_" + formId);
                //数据生成调试器，针对单据数据返回生成
                if (null != view) {
                    data = view.getModel().getDataEntity(true);
                }
            } else {
                ListView list = (ListView) this.getView().getViewNoPlugin(this.getView().getPageId() + "_" + formId);
                //数据生成调试器 针对列表数据获取
                if (list != null) {
                    // Without a selected row, a tip is shown and the form stays open.
                    if(list.getSelectedRows().size() <= 0){
                        getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OpenApiMockDataFormPlugin_0", "bos-open-formplugin", new Object[0]));
                        return;
                    }
                    // The full record is reloaded by the first selected row's primary key. view
                    // stays null here, so buildBodyExample reads entries from the loaded object
                    // instead of a view model.
                    data = BusinessDataServiceHelper.loadSingle(list.getSelectedRows().get(0).getPrimaryKeyValue(), formId.toString());
                }
            }

            try {
                //判断是否仅返回数据
                boolean onlyReturnData = D.x(this.getView().getFormShowParameter().getCustomParam("onlyReturnData"));
                if (!onlyReturnData) {
                    //为入参构造值，然后更新bodyentryentity的example的数据.
                    buildBodyExample(bodyentryentity, data, view);
                    //更新缓存
                    parentView.getModel().updateEntryCache(bodyentryentity);
                }
            } catch (Exception e) {
                // A failure while building examples shows the error and returns before any data is
                // sent back, so the form stays open.
                FormOpener.showErrorMessage(this.getView(), e);
                return;
            }
            String fromForm = D.s(getView().getFormShowParameter().getCustomParam("fromForm"));
            //数据转换
            if ("open_rest_api".equals(fromForm)) {
                Map<String, Object> map = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("requiresField");
                getView().returnDataToParent(DynamicObjectUtil.object2Map(data,map));
            } else {
                getView().returnDataToParent(kd.bos.openapi.base.util.DynamicObjectUtil.serializeToMap(data));
            }

            this.getView().close();
        }
    }

    /**
     *
     * @param bodyentryentity 构成后台入参示例
     * @param data 构成入参的原始数据.
     * @param view 数据所在的视图，可为空
     */
    public static void buildBodyExample(DynamicObjectCollection bodyentryentity, DynamicObject data,IFormView view){
        // Both are reused across rows; every branch assigns them before reading them.
        DynamicObjectCollection coll = null;
        String entryStr = null;
        for (DynamicObject body : bodyentryentity) {
            Object example= null;
            String objpropname = body.getString("objpropname");
            Object bodyLevel = body.get("body_level");
            // "Entries" rows are container parameters with no scalar value, so their example is
            // never set here.
            if ("Entries".equals(body.get("paramtype"))){
                continue;
            }
            try {
                // body_level is compared as the strings "1" to "4"; any other value leaves example
                // null. Level 1 reads objpropname straight off the header record, so a null data
                // ends in the catch below.
                if (Objects.equals("1",bodyLevel) ){
                    //  一级体
                    example = dataBuilder(data.get(objpropname),objpropname);
                 }else if (Objects.equals("2",bodyLevel) ){
                    // 二级体
                    entryStr = StringUtils.substringBefore(objpropname,".");//获取体
                    // Level 2 paths are "entry.field"; for example, "billentry.qty" reads "qty"
                    // from the first row of "billentry". That row comes from the view model when a
                    // view is given, otherwise from data.
                    coll = null != view ? view.getModel().getEntryEntity(entryStr) :data.getDynamicObjectCollection(entryStr) ;
                    if (coll == null && null != view){
                        // When the view has no entry with that key, the key is read as a field
                        // value instead, and the field comes from the first element's
                        // "fbasedataid" object.
                        coll = (DynamicObjectCollection)view.getModel().getValue(entryStr) ;
                        if(null != coll && coll.size() > 0)
                            example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname,entryStr+'.')),objpropname);
                    }else{
                        if(null != coll && coll.size() > 0) {
                            // Elements of a MulBasedata collection are link rows, so the field is
                            // read from the referenced "fbasedataid" object rather than the row
                            // itself.
                            if (coll instanceof MulBasedataDynamicObjectCollection) {
                                example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname, entryStr + '.')), objpropname);
                            } else {
                                example = dataBuilder(coll.get(0).get(StringUtils.substringAfter(objpropname, entryStr + '.')), objpropname);
                            }
                        }
                    }
                }else if (Objects.equals("3",bodyLevel) ){
                    // 三级体
                    if (null != view){
                        // Level 3 paths are "entry.subentry.field"; with a view, the middle
                        // segment is fetched directly. For example, "e.s.f" looks up "s" and reads
                        // "f" from its first row.
                        entryStr = StringUtils.substringAfter(objpropname,".");//获取体
                        entryStr = StringUtils.substringBefore(entryStr,".");
                        // When getEntryEntity throws for this key, the value stored under the key
                        // is used as the collection instead.
                        try{
                            coll = view.getModel().getEntryEntity(entryStr);
                        }catch (Exception e){
                            coll = (DynamicObjectCollection)view.getModel().getValue(entryStr) ;
                        }
                        if (coll == null){
                            coll = (DynamicObjectCollection)view.getModel().getValue(entryStr) ;
                            if (null != coll && coll.size() > 0)
                                example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname,entryStr+'.')),objpropname);
                        }else{
                            if (null != coll && coll.size() > 0)
                                example = dataBuilder(coll.get(0).get(StringUtils.substringAfter(objpropname,entryStr+'.')),objpropname);
                        }
                    }else{
                        // Without a view, the path is walked from the header: the first row of the
                        // first segment's entry, then that row's collection named by the second
                        // segment.
                        entryStr = StringUtils.substringBefore(objpropname,".");//获取体
                        coll = data.getDynamicObjectCollection(entryStr);
                        if(null != coll && coll.size() > 0){
                            entryStr = StringUtils.substringAfter(objpropname,".");//获取体
                            entryStr = StringUtils.substringBefore(entryStr,".");
                            coll = coll.get(0).getDynamicObjectCollection(entryStr);
                            if (null != coll && coll.size() > 0){
                                if(coll instanceof MulBasedataDynamicObjectCollection){
                                    example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname,entryStr+'.')),objpropname);
                                }else{
                                    example = dataBuilder(coll.get(0).get(StringUtils.substringAfter(objpropname,entryStr+'.')),objpropname);
                                }

                            }
                        }
                    }
                } else if (Objects.equals("4",bodyLevel) ){
                    // 四级体
                        entryStr = StringUtils.substringAfter(objpropname,".");//获取体
                        String subEntryStr = StringUtils.substringBefore(entryStr,".");
                        if (null != view)
                            coll = view.getModel().getEntryEntity(subEntryStr);
                        else{
                            String rowEntryStr = StringUtils.substringBefore(objpropname,".");
                            coll = data.getDynamicObjectCollection(rowEntryStr);
                            // An empty or missing header entry skips the row entirely, before the
                            // example handling at the end of the loop.
                            if (null == coll || coll.size() <= 0 ) continue;
                            coll = coll.get(0).getDynamicObjectCollection(subEntryStr);
                        }
                        if (null != coll && coll.size() > 0){
                            DynamicObject subdata = coll.get(0);
                            entryStr = StringUtils.substringAfter(objpropname,subEntryStr+".");
                            coll = subdata.getDynamicObjectCollection(StringUtils.substringBefore(entryStr,"."));
                            if (null != coll && coll.size() > 0)
                                example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(entryStr,".")),objpropname);
                        }
                }
            } catch (Exception e) {
                // A failure on one row only clears that row's example; the loop carries on with
                // the next row.
                example = null;
                log.info("mockExample{}:",e);
            }
            // An empty example leaves whatever "example" value the row already had.
            if(!ObjectUtils.isEmpty(example)){
                // Locale values are stored as built. Other values are passed through the DataType
                // validator for the row's paramtype, written as JSON, and wrapped as a locale
                // string.
                if (example instanceof OrmLocaleValue){
                    body.set("example",example);
                }else {
                    body.set("example", MulLangUtil.getLocaleStringBySingle(
                            JacksonUtil.writeValueAsString(DataType.getByType(body.getString("paramtype")).validator(example))));
                }
            }
        }

    }
    //构造数据.
    private static Object dataBuilder(Object example,String objpropname){
        // If at least one language value is non-empty, every entry is replaced in place with its
        // JSON-serialised STRING-validated form and the same object is returned. If all values are
        // empty, null is returned.
        if(example instanceof OrmLocaleValue){
            OrmLocaleValue localeString = (OrmLocaleValue)example;
            for (String key:localeString.values()) {
                if (!ObjectUtils.isEmpty(key)){
                    for (String k:localeString.keySet()) {
                        localeString.put(k,JacksonUtil.writeValueAsString(DataType.STRING.validator((localeString.get(k)))));
                    }
                    return  localeString;
                }
            }
           example = null;
        }else if(example instanceof Date){
            // The date is formatted in the JVM default time zone, so the same instant can give
            // different text on servers in different zones.
            example = LocalDateTime.ofInstant(((Date) example).toInstant(), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }else if(example instanceof DynamicObject){
            DynamicObject dy = (DynamicObject)example;
            String name = dy.getDataEntityType().getName();
            // The object's "value" string must parse as a JSON object whose keys are flex field
            // names. Only entity types named "001" or "002" are converted; any other DynamicObject
            // is returned unchanged.
            JSONObject object = JSONObject.parseObject(dy.getString("value"));
            if(name.equals("001")|| name.equals("002")){
                // One query fetches the property definitions for all flex fields present in the
                // JSON.
                DynamicObjectCollection propertys = QueryServiceHelper.query("bos_flex_property", "name,valuesource,flexfield,valuetype,assistanttype",
                        new QFilter("flexfield", "in", object.keySet()).toArray());
                JSONObject json = new JSONObject();
                for (DynamicObject property : propertys) {
                    JSONObject jsonItem = new JSONObject();
                    // For valuetype "1", the stored id is looked up in the entity named by
                    // valuesource and replaced with {"number": ...}. For "2" the lookup uses
                    // bos_assistantdata_detail, and any other valuetype copies the raw value.
                    // Results are keyed by property name, not by flex field.
                    if(property.getString("valuetype").equals("1")){
                        DynamicObject dataNumber = QueryServiceHelper.queryOne(property.getString("valuesource"), "number",
                                new QFilter("id", "=", object.get(property.getString("flexfield"))).toArray());
                        jsonItem.put("number",dataNumber.get("number"));
                        json.put(property.getString("name"),jsonItem);
                    }else if(property.getString("valuetype").equals("2")){
                        DynamicObject dataNumber = QueryServiceHelper.queryOne("bos_assistantdata_detail", "number",
                                new QFilter("id", "=", object.get(property.getString("flexfield"))).toArray());
                        jsonItem.put("number",dataNumber.get("number"));
                        json.put(property.getString("name"),jsonItem);
                    }else {
                        json.put(property.getString("name"),object.get(property.getString("flexfield")));
                    }
                }
                // The converted JSON replaces the original object as the example.
                example = JSONObject.toJSON(json);
            }
        }
        return example;
    }
}
