/*
 * Decides whether an open API form is editing an operation API on a standard entity that needs
 * isolation and, if so, restricts the form. The needIsvCheck overloads take either a form model or
 * a cached ApiModel looked up by id and reduce both to one four-condition test. controlEditByIsv
 * and both lockByIsv methods call that test before they disable tabs, hide row buttons or lock
 * grid rows. Rows are chosen for locking by reading each entry's marker column from entryIsvMap,
 * which packageDataListener also consults while rows are packaged. checkOperation is a separate
 * guard that cancels copying such an API from a list.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.Copy;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.util.DataUtil;

public class IsvControlUtil {

    /**
     * Maps each parameter entry key to the column that holds its per-row marker. lockEntry reads
     * that column to pick the rows to lock, and the package listener uses the keys to pick entries
     * and the values to recognise marker fields.
     */
    private static final Map<String, String> entryIsvMap = new HashMap<>(4);

    static {
        entryIsvMap.put("bodyentryentity", "body_isv");
        entryIsvMap.put("respentryentity", "resp_isv");
        entryIsvMap.put("filter_entity", "filter_isv");
        entryIsvMap.put("orderby_entry", "order_isv");
    }

    public static void controlEditByIsv(final IFormView view) {
        // Forms that need no check, including any whose id is not positive, only lose the four
        // marker columns and keep full editing.
        if (!needIsvCheck(view, false)) {
            view.setVisible(Boolean.FALSE, "body_isv", "resp_isv", "filter_isv", "order_isv");
            return;
        }
        // From here on the API needs isolation, so the header, save parameter, plugin and error
        // code areas are disabled whatever the view status is.
        view.setEnable(Boolean.FALSE, "headerentryentity", "saveparamentryentity", "conentpanel", "advconchildpanelap5", "headertab", "pluginpanelap", "errorcodepanel", "saveparamtab");
        view.setEnable(Boolean.FALSE,"isonlythirdappauth","org_author_filter","issaveopneedcheckperm");
        view.setVisible(Boolean.FALSE, "addheaderentry", "delheaderentry", "upheaderentry", "downheaderentry");
        view.setVisible(Boolean.FALSE, "addsyssaveparam", "newsaveparam","deletesaveparam");
        view.setVisible(Boolean.FALSE, "adderrorcode", "delerrorcode");
        // The body, filter and order tabs and their row buttons follow the view status instead:
        // they are enabled and shown in edit status, and disabled and hidden in view status.
        boolean isView=isViewStatus(view);
        view.setEnable(!isView, new String[]{"bodytab"});//查询,不操作,只可查看
        final String[] btns=new String[]{"api_addformobj", "addbodyentry", "delbodyentry", "addchildentry", "upbodyentry", "downbodyentry", "mockdata"};
        view.setVisible(!isView, btns);
        view.setEnable(!isView,new String[]{"queryfiltertab"});
        view.setVisible(!isView, "addqueryfilter", "deletequeryfilter", "insertqueryfilter");
        view.setEnable(!isView,new String[]{"orderbytab"});
        view.setVisible(!isView, "addorderbyentry", "delorderbyentry", "uporderbyentry", "downorderbyentry");
        final String formId = (String) view.getModel().getValue("bizobject_id");
        final String operation = (String) view.getModel().getValue("operation");
        // getOperationType returns null for query, append-rows and delete-rows operations, and all
        // of these fall into the branch below.
        final String operationType = getOperationType(formId, operation);
        // For save operations the response entry is left as the form already set it. Every other
        // operation type, null included, gets the same view-status toggle as the other tabs.
        if (!ApiOperationType.SAVE.getOp().equals(operationType)) {
            view.setEnable(!isView,new String[]{"respentryentity"});
            view.setVisible(!isView, "addrespfromobj", "delrespentry", "uprespentry", "downrespentry");
        }
    }

    public static boolean isViewStatus(IFormView view){
        return OperationStatus.VIEW == view.getFormShowParameter().getStatus();
    }

    /**
     * Returns null without a metadata lookup when the operation matches query, delete entry rows
     * or append entry rows, ignoring case. Otherwise it returns the "type" entry of the entity's
     * operation metadata for formId.
     */
    private static String getOperationType(final String formId, final String operation) {
        String operationType = null;
        if (!ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation) && !ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(operation) && !ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(operation)) {
            final Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(formId, operation);
            operationType = (String) opMap.get("type");
        }
        return operationType;
    }

    /**
     * A null id needs no check. Otherwise the API model comes from the cache, and false is passed
     * for the form-only flag.
     */
    public static boolean needIsvCheck(final Long apiId) {
        if (apiId == null) {
            return false;
        }
        final ApiModel model = OpenApiDataUtil.getApiModelFromCache(apiId);
        return needIsvCheck(String.valueOf(model.getApiServiceType().getCode()), model.getBizObject(), model.isStandardApi(),false);
    }

    /**
     * 是否需要隔离标准字段做限制检测
     */
    public static boolean needIsvCheck(final IFormView view,boolean isNonIscApiNeedControl) {
        final IDataModel model = view.getModel();
        // A form whose id value is zero or less is never restricted.
        if (DataUtil.l(model.getValue("id"))<=0) {
            return false;
        }
        return needIsvCheck(model,isNonIscApiNeedControl);
    }

    private static boolean needIsvCheck(final IDataModel model,boolean isNonIscApiNeedControl) {
        final String apiServiceType = (String) model.getValue("apiservicetype");
        final String bizObjectId = (String) model.getValue("bizobject_id");
        return needIsvCheck(apiServiceType, bizObjectId, isStandardApi(model),isNonIscApiNeedControl);
    }

    /**
     * Returns true only when all four conditions hold: the service type code equals the OPERATION
     * code, the API is a standard one, canUseStandard rejects the business object, and the
     * business object is a standard entity. For example, a standard operation API on an entity
     * that canUseStandard accepts returns false at the third test.
     */
    private static boolean needIsvCheck(final String apiServiceType, final String bizObjectId, final boolean isKingdeeApi,boolean isNonIscApiNeedControl) {
        if (!String.valueOf(ApiServiceType.OPERATION.getCode()).equals(apiServiceType)) {
            return false;
        }
        //是否隔离,是否复用标准api,是否是isc标准api,是否可以复用标准实体
        if (!isKingdeeApi) {
            return false;
        }
        if (IsvExtUtil.canUseStandard(bizObjectId)) {
            return false;
        }
        if (!IsvExtUtil.isStandardEntity(bizObjectId)) {
            return false;
        }
        return true;
    }

    /**
     * Locks marker rows only in the named entries. It skips new forms, an empty or null key list,
     * a switched-off control and APIs that fail needIsvCheck. Any exception is shown on the view
     * instead of being thrown.
     */
    public static void lockByIsv(final IFormView view, final String... entryKeys) {
        try {
            //当前是新增,不需要做处理
            if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW){
                return;
            }
            //如果没有明细,不需要做处理
            if ( entryKeys == null || entryKeys.length == 0){
                return;
            }
            if (!IsvExtUtil.isNeedIsvControl()){
                return;
            }
            final IDataModel model = view.getModel();
            if (!needIsvCheck(model,false)){
                return;
            }
            for (final String entryKey : entryKeys) {
                lockEntry(view, entryKey);
            }
        } catch (final Exception e) {
            FormOpener.showErrorMessage(view, e);
        }
    }

    /**
     * Picks the entries from the operation: save locks only the body, query locks all four
     * entries, and anything else locks the body, filter and order entries and leaves responses
     * editable.
     */
    public static void lockByIsv(final IFormView view) {
        try {
            //当前是新增,不需要做处理
            if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW){
                return;
            }
            final IDataModel model = view.getModel();
            if (!needIsvCheck(model,false)){
                return;
            }
            final String formId = (String) model.getValue("bizobject_id");
            final String operation = (String) model.getValue("operation");
            final String operationType = getOperationType(formId, operation);
            if (ApiOperationType.SAVE.getOp().equals(operationType)) {
                lockEntry(view, "bodyentryentity");
            }else{
                // This compares the raw operation name, because getOperationType returns null for
                // query and so the save test above never matches it.
                if (ApiOperationType.QUERY.getOp().equals(operation)) {
                    lockEntry(view, "bodyentryentity");
                    lockEntry(view, "respentryentity");
                    lockEntry(view, "filter_entity");
                    lockEntry(view, "orderby_entry");
            }else {
                lockEntry(view, "bodyentryentity");
                lockEntry(view, "filter_entity");
                lockEntry(view, "orderby_entry");
                }
            }
        } catch (final Exception e) {
            FormOpener.showErrorMessage(view, e);
        }
    }

    /**
     * Passes the form's "isvid" value to IsvExtUtil; needIsvCheck uses the result as its
     * standard-API condition.
     */
    public static boolean isStandardApi(final IDataModel model) {
        return IsvExtUtil.isStandardApi(D.s(model.getValue("isvid")));
    }

    /**
     * Collects the indexes of rows whose marker column holds a standard API field, then colours
     * and locks only those rows in the grid control with the same key. For example, four rows with
     * rows 1 and 3 marked give rowIndexes {1, 3}.
     */
    private static void lockEntry(final IFormView view, final String entryKey) {
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount(entryKey);
        List<Integer> lockRows = new ArrayList<>(rowCount);
        final String isExtProp = entryIsvMap.get(entryKey);
        for (int i = 0; i < rowCount; i++) {
            final String isv = D.s(model.getValue(isExtProp, i));
            if (IsvExtUtil.isStandardApiField(isv)) {
                lockRows.add(i);
            }
        }
        // With no marked rows, the grid control is never fetched or changed.
        if (lockRows.isEmpty()) {
            return;
        }
        final EntryGrid grid = (EntryGrid) view.getControl(entryKey);
        int[] rowIndexes = ArrayUtils.toPrimitive(lockRows.toArray(new Integer[0]));
        grid.setRowBackcolor("#eff3fd", rowIndexes);
        grid.setRowLock(true, rowIndexes);
    }

    /**
     * 构造添加字段监听器
     *
     * @return 新增监听的监听器
     */
    public static Consumer<PackageDataEvent> packageDataListener() {
        // Shared by every call of the returned consumer, it maps a row index to false for rows
        // whose marker field held a standard API field. Each packageDataListener call creates its
        // own map. An entry stays until the same row index sees a non-standard marker, so entries
        // carry over across later events that reuse this listener.
        final Map<Integer, Boolean> map = new HashMap<>(8);
        return new Consumer<PackageDataEvent>() {
            @Override
            public void accept(final PackageDataEvent event) {
                if (!IsvExtUtil.isNeedIsvControl()){
                    return;
                }
                // The source is cast to FieldEdit, so only field-edit sources are handled.
                final FieldEdit source = (FieldEdit) event.getSource();
                final String entryKey = source.getEntryKey();
                //不是需要过滤的分录
                if (!entryIsvMap.containsKey(entryKey)) {
                    return;
                }
                //不是标记字段
                final String fieldKey = source.getFieldKey();
                // Ordinary fields only read the map, so a row is kept from auto-selection only if
                // its marker field was packaged before the field now being handled.
                if (!entryIsvMap.containsValue(fieldKey)) {
                    //非标记,按标记结果来
                    final int rowIndex = event.getRowIndex();
                    if (map.containsKey(rowIndex) && !map.get(rowIndex)) {
                        //自动选择上的行要去除(非第一次,非标记)
                        event.setCanSelectRow(false);
                    }
                    return;
                }
                //标记字段,根据标记字段是隔离字段还是非隔离字段处理
                final String isv = event.getRowData().getString(fieldKey);
                // The marker field decides the row: a standard API field blocks selection and
                // records the row, and any other value clears an earlier record for that index.
                if (IsvExtUtil.isStandardApiField(isv)) {
                    //隔离字段,禁止自动选择
                    event.setCanSelectRow(false);
                    map.put(event.getRowIndex(), false);
                } else {
                    //非隔离字段,不需要添加标记
                    map.remove(event.getRowIndex());
                }
            }
        };
    }
    
    /**
	 * 不能复用标准实体时,禁止复制操作
	 */
	public static boolean checkOperation(IFormView view, BeforeDoOperationEventArgs args){
		// When extension control is off, every operation proceeds.
		if(!IsvExtUtil.enableExtControl()){
			return true;
		}
		Object source = args.getSource();
		// Only a copy with exactly one selected list row is checked; batch copies and all other
		// operations pass.
		if (source instanceof Copy && args.getListSelectedData().size() == 1) {
			Object pk = args.getListSelectedData().get(0).getPrimaryKeyValue();
			ApiModel model = OpenApiDataUtil.getApiModelFromCache(D.l(pk));
			if(model.getApiServiceType() != ApiServiceType.OPERATION){
				return true;
			}
			if (model.getBizObject() == null) {
				return true;
			}
			// Cancelling the args stops the copy, and the method returns false after showing the
			// extend-mode tip.
			if(IsvExtUtil.cannotUseStandard(model.getBizObject())){
				args.setCancel(true);
				view.showTipNotification(RestApiFormUtil.getExtendModeTips());
				return false;
			}
		}
		return true;
	}


}
