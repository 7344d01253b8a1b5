/*
 * Runs a picker dialog for system save parameters. On open it fills the savaparamentity entry with
 * one row per ApiSystemSaveParam constant, holding its name, default value, group "1" and
 * description. The ok button turns the selected rows into maps and returns them to the parent
 * form, together with the $type parameter the parent passed in, then closes the dialog. Cancel
 * just closes it.
 */
package kd.bos.openapi.form.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.constant.ApiSystemSaveParam;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.DataUtil;

public class OpenApiSaveParamPlugin extends AbstractFormPlugin {
    // 系统参数表单标识
    private static final String SAVAPARAMENTITY = "savaparamentity"; // 系统参数列表
    private static final String SAVEPARAMKEY = "saveparamkey";// 系统参数名
    private static final String SAVEPARAMVALUE = "saveparamvalue";// 系统参数值
    private static final String SAVEPARAMTYPE = "saveparamtype";// 系统参数分组
    private static final String SAVEPARAMREMARK = "saveparamremark";// 系统参数说明
    // 控件
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    // 传递参数类型
    public static final String PARAM_TYPE = "$type";
    // 传递参数数据
    public static final String PARAM_DATA = "$data";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The entry grid is registered as well, but click has no case for its key, so a grid click
        // falls into the empty default branch.
        addClickListeners(KEY_BTN_OK,KEY_BTN_CANCEL,SAVAPARAMENTITY);
    }

    /**
     * 加载页面初始化事件
     * */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // 删除数据
        model.deleteEntryData(SAVAPARAMENTITY);
        for(ApiSystemSaveParam apiSystemSaveParam:ApiSystemSaveParam.values()){
            // createNewEntryRow returns the new row's index, and every setValue below writes into
            // that row.
            int index = getModel().createNewEntryRow(SAVAPARAMENTITY);
            getModel().setValue(SAVEPARAMKEY,apiSystemSaveParam.getName(),index);
            getModel().setValue(SAVEPARAMVALUE,apiSystemSaveParam.getDefaultValue(),index);
            getModel().setValue(SAVEPARAMTYPE,"1",index);
            getModel().setValue(SAVEPARAMREMARK,apiSystemSaveParam.getDesc(),index);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            // 确认
            case KEY_BTN_OK:
                EntryGrid entryGrid =this.getControl(SAVAPARAMENTITY);
                int[] rows = entryGrid.getSelectRows();
                // Confirming with no row selected throws KDBizException with a localized message,
                // so nothing is returned and the close below is not reached.
                if (rows.length == 0) {
                    throw new KDBizException(ResManager.loadKDString( "请至少选择一行。", "OpenApiSaveParamPlugin_0", "bos-open-formplugin", new Object[0] ));
                }
                DynamicObjectCollection entrySelects =  this.getModel().getEntryEntity( SAVAPARAMENTITY );
                //获取选中的行
                DynamicObjectCollection collection = new DynamicObjectCollection();
                // Grid selection indexes are mapped onto the entry collection by position; for
                // example, selected rows [0, 2] pick the first and third parameters.
                for(int i =0; i < rows.length; i++){
                    collection.add( entrySelects.get( rows[i] ) );
                }
                // The data is handed to the parent before close is called.
                this.getView().returnDataToParent( getBatchSelectedRowData( collection) );
                // 关闭子页面
                this.getView().close();
                break;
            case KEY_BTN_CANCEL:
                this.getView().close();
                break;
            default:
        }
    }

    private Map<String, Object> getBatchSelectedRowData(DynamicObjectCollection entrySelects) {
        List<Map<String, Object>> list = new ArrayList<>(entrySelects.size());
        for (DynamicObject entrySelect : entrySelects) {
            list.add(this.toMap(entrySelect));
        }
        // $type is copied back unchanged from the custom parameters the dialog was opened with.
        Map<String, Object> map = new HashMap<>(3);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        map.put(PARAM_TYPE, params.get(PARAM_TYPE));
        // The TreeSet is ordered by the saveparamkey text using ComparatorUtil's string
        // comparator. It sorts the rows by key and drops any row whose key compares equal to one
        // already added, keeping the first. The set is then copied into an ArrayList for $data.
        List<Map<String, Object>> collect = list.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(it -> DataUtil.s(it.get(SAVEPARAMKEY)), ComparatorUtil.getStringComparator()))),
                ArrayList::new));
        map.put(PARAM_DATA,collect);
        return map;
    }

    /**
     * Each value is read with getString and stored under its field name as key, so the parent
     * reads saveparamkey, saveparamvalue, saveparamremark and saveparamtype.
     */
    private Map<String, Object> toMap(DynamicObject rowEntity) {
        Map<String, Object> map = new HashMap<>(10);
        map.put(SAVEPARAMKEY,rowEntity.getString(SAVEPARAMKEY));
        map.put(SAVEPARAMVALUE,rowEntity.getString(SAVEPARAMVALUE));
        map.put(SAVEPARAMREMARK,rowEntity.getString(SAVEPARAMREMARK));
        map.put(SAVEPARAMTYPE,rowEntity.getString(SAVEPARAMTYPE));
        return map;
    }
}
