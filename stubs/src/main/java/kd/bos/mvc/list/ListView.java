/*
 * Stand-in for the form platform: a list form. It shows the stored rows of its entity, filtered by the
 * list's filter parameter and the QFilters that its plugins add in setFilter; operations work on the
 * selected rows; opening a row fires beforeShowBill and shows the entity's form (a copy opens it new,
 * on a copy of the row).
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormsFile;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    public static final String BILL_LIST = "billlistap";

    private final AbstractListPlugin.ControlFilters controlFilters = new AbstractListPlugin.ControlFilters();
    private final List<QFilter> fastFilters = new ArrayList<>();
    private boolean reloaded;

    private kd.bos.entity.datamodel.ITreeModel treeModel;

    public ListView(Host host, FormShowParameter parameter, FormView parent) {
        super(host, parameter, parent);
    }

    /** The model of the tree beside the list (null when the list has none). */
    public kd.bos.entity.datamodel.ITreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(kd.bos.entity.datamodel.ITreeModel treeModel) {
        this.treeModel = treeModel;
    }

    /** The entity whose rows the list shows. */
    public String getEntityTypeId() {
        return getEntityId();
    }

    @Override
    public String getEntityId() {
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return bill != null ? bill : super.getEntityId();
    }

    private JSONObject entityDef() {
        return FormsFile.get(getEntityId());
    }

    @Override
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>();
        boolean listForm = def != null && "list".equals(def.getString("kind"));
        JSONObject d = listForm ? def : entityDef();
        if (listForm && def.getJSONArray("plugins") != null) {
            names.addAll(def.getJSONArray("plugins").toJavaList(String.class));
        }
        JSONArray list = d == null ? null : d.getJSONArray("listPlugins");
        if (list != null) {
            names.addAll(list.toJavaList(String.class));
        }
        names.addAll(parameter.getCustPlugins());
        return names;
    }

    @Override
    protected JSONObject operations() {
        JSONObject d = def != null && "list".equals(def.getString("kind")) ? def : entityDef();
        return d == null ? null : d.getJSONObject("operations");
    }

    @Override
    protected BaseModel createModel() {
        // the list form's own fields (e.g. a filter F7 beside the list): "listModel" names a form that holds them
        JSONObject d = entityDef();
        String m = d == null ? null : d.getString("listModel");
        boolean listForm = def != null && "list".equals(def.getString("kind")); // a list form keeps its own fields
        return new BaseModel(m != null && !listForm ? m : getFormId());
    }

    @Override
    protected String kindOf(String key) {
        String k = super.kindOf(key);
        JSONObject d = entityDef();
        JSONObject lc = d == null ? null : d.getJSONObject("listControls");
        if (k == null && lc != null) {
            k = lc.getString(key);
        }
        if (k != null) {
            return k;
        }
        // the standard keys of a list form
        return BILL_LIST.equals(key) ? "billlist" : "treeview".equals(key) ? "treeview"
                : "filtercontainerap".equals(key) ? "filtercontainer" : null;
    }

    @Override
    protected void loadData() {
        JSONObject d = def != null && "list".equals(def.getString("kind")) ? def : entityDef();
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray names = d == null ? null : d.getJSONArray("filterColumns");
        for (int i = 0; names != null && i < names.size(); i++) {
            columns.add(new FilterColumn(names.getString(i)));
        }
        model.createNewData();
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterCreateNewData(new java.util.EventObject(this));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, columns);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(init);
            }
        }
        for (FilterColumn c : columns) { // the columns' default values filter the first load
            if (c.defaultFilter() != null) {
                fastFilters.add(c.defaultFilter());
            }
        }
        reload();
    }

    /** Host: whether the list reloaded since the last call (the user sees it reload, even to the same rows). */
    public boolean takeReloaded() {
        boolean r = reloaded;
        reloaded = false;
        return r;
    }

    public AbstractListPlugin.ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** Host: the user searches in the filter panel: a field filter (values) and fast filters; the list reloads. */
    public void search(ControlFilter filter, List<QFilter> fast) {
        controlFilters.setCurrentControlFilter(filter);
        fastFilters.clear();
        fastFilters.addAll(fast);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, fast);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(args);
            }
        }
        reload();
    }

    /** Host: the user clicks the hyperlink of a listed row; unless a plugin cancels, the row opens. */
    public void link(int row, String fieldName) {
        BillList list = getControl(BILL_LIST);
        list.fireRowClick(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, row));
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            openRow(list.getRows().get(row).getPkValue());
        }
    }

    /** Queries the rows again: filter parameter + plugins' setFilter, then the store. */
    public void reload() {
        reloaded = true;
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            ListFilterParameter lf = ((ListShowParameter) parameter).getListFilterParameter();
            if (lf.getFilter() != null) {
                filters.add(lf.getFilter());
            }
            filters.addAll(lf.getQFilters());
        }
        filters.addAll(fastFilters);
        ControlFilter cf = controlFilters.getCurrentControlFilter();
        if (cf != null && cf.getValue() != null && !cf.getValue().isEmpty()) {
            filters.add(new QFilter(cf.getFieldName(), "in", cf.getValue().toArray()));
        }
        BillList list = getControl(BILL_LIST);
        if (list.getFilterParameter() != null && list.getFilterParameter().getFilter() != null) {
            filters.add(list.getFilterParameter().getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        list.fireSetFilter(e);
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        JSONObject d = entityDef();
        List<String> columns = new ArrayList<>();
        if (d != null && d.getJSONObject("fields") != null) {
            columns.addAll(d.getJSONObject("fields").keySet());
        }
        StringBuilder select = new StringBuilder("id");
        for (String c : columns) {
            select.append(',').append(c);
        }
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(list);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(pa);
            }
        }
        list.fireCreateListDataProvider(pa);
        ListDataProvider provider = pa.getListDataProvider() != null ? pa.getListDataProvider() : new ListDataProvider();
        provider.bind(getEntityId(), select.toString(), all.toArray(new QFilter[0]));
        List<DynamicObject> rows = new ArrayList<>(provider.getData(0, -1));
        list.setData(rows, columns);
    }

    @Override
    protected ListSelectedRowCollection operationRows() {
        BillList list = getControl(BILL_LIST);
        return list.getSelectedRows().clone();
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = operationType(operateKey);
        if (("copy".equals(type) || "modify".equals(type)) && operationRows().isEmpty()) {
            // an operation on one row is refused before the plugins hear of it when none is selected
            showTipNotification("请选择要执行操作的数据。");
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        OperationResult r = super.invokeOperation(operateKey, option);
        if ("delete".equals(type) || "enable".equals(type) || "disable".equals(type)) {
            BillList list = getControl(BILL_LIST);
            list.clearSelection();
            reload();
        }
        return r;
    }

    @Override
    protected OperationResult run(String key, String type, ListSelectedRowCollection rows, OperateOption option) {
        if ("new".equals(type)) {
            openRow(null);
            return new OperationResult();
        }
        if ("modify".equals(type) || "copy".equals(type)) {
            if (!rows.isEmpty()) {
                Object op = operations() == null ? null : operations().get(key);
                openRow(rows.get(0).getPrimaryKeyValue(), "copy".equals(type), op instanceof JSONObject ? ((JSONObject) op).getJSONObject("params") : null);
            }
            return new OperationResult();
        }
        if ("refresh".equals(type)) {
            reload();
            return new OperationResult();
        }
        if ("donothing".equals(type)) { // succeeds for each selected row
            OperationResult r = new OperationResult();
            r.getSuccessPkIds().addAll(java.util.Arrays.asList(rows.getPrimaryKeyValues()));
            return r;
        }
        return super.run(key, type, rows, option);
    }

    /** Host: the user opens a listed row (double click / edit): beforeShowBill, then the entity's form. */
    public void openRow(Object pk) {
        openRow(pk, false, null);
    }

    /** Opens a listed row, or (copy) a new record made from it, which fires afterCopyData; the operation's
     * parameters in the forms file ("params") go to the form it opens. */
    private void openRow(Object pk, boolean copy, JSONObject params) {
        BaseShowParameter p = new BaseShowParameter();
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        p.setFormId(getEntityId());
        p.setPkId(pk);
        p.setStatus(pk == null || copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (copy) {
            p.setCustomParam("iscopy", true); // FormView.loadData's mark of a copy
        }
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (IFormPlugin pl : new ArrayList<>(plugins)) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        }
        if (!e.isCancel()) {
            showForm(e.getParameter());
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl(BILL_LIST);
        return list.getSelectedRows();
    }

    /** Host: in a lookup list the user picks these rows and confirms: they go back to the parent, the list closes. */
    public void pick(Object... pks) {
        select(pks);
        returnDataToParent(getSelectedRows().clone());
        close();
    }

    /** Host: the user selects the listed rows with these ids. */
    public void select(Object... pks) {
        BillList list = getControl(BILL_LIST);
        list.select(pks);
    }

    @Override
    protected String defaultToolbar() {
        return "toolbarap";
    }
}
