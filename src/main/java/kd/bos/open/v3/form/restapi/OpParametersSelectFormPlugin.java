/*
 * Dialog that lists the RestApiOpParam values applicable to the operation passed in as the
 * "operation_number" custom parameter. Each applicable value becomes one entry row holding its
 * name, description and value. On OK, the selected rows are turned into a list of maps, returned
 * to the parent form, and the dialog closes.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.form.util.RestApiOpParam;

/**
 * 操作支持参数界面表单插件
 */
public class OpParametersSelectFormPlugin extends AbstractFormPlugin implements RestApiCommonConst {
    private static final String OP_PARAMETERS_ENTRY = "op_parameters_entry";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Click listeners cover OK, cancel and the entry grid, but click only acts on OK.
        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_CANCEL, OP_PARAMETERS_ENTRY});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        // Empties the entry before filling it, so a repeated new-data event does not duplicate
        // rows.
        model.deleteEntryData(OP_PARAMETERS_ENTRY);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object operationNumber = formShowParameter.getCustomParam("operation_number");
        for (RestApiOpParam restApiOpParams : RestApiOpParam.values()) {
            String name = restApiOpParams.getName();
            // Rows are added only for parameters that RestApiOpParam reports as visible for this
            // operation number, in the order values() returns them.
            if (restApiOpParams.isVisibleForOperation(D.s(operationNumber))) {
                int index = getModel().createNewEntryRow(OP_PARAMETERS_ENTRY);
                getModel().setValue("op_param_name", name, index);
                getModel().setValue("op_param_desc", restApiOpParams.getDesc(), index);
                getModel().setValue("op_param_value", restApiOpParams.getValue(), index);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTN_OK.equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(OP_PARAMETERS_ENTRY);
            int[] rows = entryGrid.getSelectRows();
            // With no selected row, a business exception is raised and the dialog stays open.
            if (rows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请至少选择一行。", "OpenApiSaveParamPlugin_0", "bos-open-formplugin"));
            }

            DynamicObjectCollection entrySelects = getModel().getEntryEntity(OP_PARAMETERS_ENTRY);
            DynamicObjectCollection collection = new DynamicObjectCollection();
            // Selected row indexes refer to positions in the entry collection, so the selected
            // rows are copied in the order the grid reports them.
            for (int i = 0; i < rows.length; i++) {
                collection.add(entrySelects.get(rows[i]));
            }
            // Returns the data before closing, so the parent receives it through its close
            // callback.
            this.getView().returnDataToParent(getBatchSelectedRowData(collection));
            this.getView().close();
        }
    }

    /**
     * 获取选择的行返回给父界面的数据
     */
    private List<Map<String, String>> getBatchSelectedRowData(final DynamicObjectCollection entrySelects) {
        List<Map<String, String>> list = new ArrayList<>(entrySelects.size());
        for (DynamicObject entrySelect : entrySelects) {
            Map<String, String> map = new HashMap<>(3);
            map.put("op_param_name", entrySelect.getString("op_param_name"));
            map.put("op_param_desc", entrySelect.getString("op_param_desc"));
            map.put("op_param_value", entrySelect.getString("op_param_value"));
            list.add(map);
        }
        return list;
    }
}
