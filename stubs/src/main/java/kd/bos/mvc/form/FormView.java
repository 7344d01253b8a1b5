/*
 * Stand-in for the form platform: an open form. It builds its plugins from the forms file, fires the
 * platform's events in order, keeps its controls and page cache, and reports what the user sees
 * (messages, confirmations, child forms, downloads) to the Host, which lets a script or test act on it.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormsFile;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    /** Control kind (forms file) -> control class. */
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        String c = "kd.bos.form.control.";
        String x = "kd.bos.ext.form.control.";
        String[][] k = {{"label", c + "Label"}, {"button", c + "Control"}, {"tab", "kd.bos.form.container.Tab"},
            {"tabpage", "kd.bos.form.container.TabPage"}, {"treeview", c + "TreeView"}, {"entrygrid", c + "EntryGrid"},
            {"treeentrygrid", c + "TreeEntryGrid"}, {"codeedit", c + "CodeEdit"}, {"search", c + "Search"},
            {"listbox", x + "Listbox"}, {"markdown", x + "Markdown"}, {"progressbar", c + "ProgressBar"},
            {"attachmentpanel", c + "AttachmentPanel"}, {"splitcontainer", c + "SplitContainer"},
            {"custom", x + "CustomControl"}, {"chart", "kd.bos.form.chart.PointLineChart"},
            {"container", "kd.bos.form.container.Container"}, {"filtercontainer", "kd.bos.filter.FilterContainer"},
            {"billlist", "kd.bos.list.BillList"}, {"operationcolumn", c + "OperationColumn"},
            {"textedit", "kd.bos.form.field.TextEdit"}, {"basedataedit", "kd.bos.form.field.BasedataEdit"},
            {"comboedit", "kd.bos.form.field.ComboEdit"}, {"fieldedit", "kd.bos.form.field.FieldEdit"}};
        for (String[] e : k) {
            KINDS.put(e[0], e[1]);
        }
    }

    /** The notification the platform shows after an operation of these types succeeded. */
    private static final Map<String, String> DONE = new HashMap<>();

    static {
        String[][] d = {{"save", "保存成功"}, {"submit", "提交成功"}, {"audit", "审核成功"}, {"delete", "删除成功"},
            {"enable", "启用成功"}, {"disable", "禁用成功"}};
        for (String[] e : d) {
            DONE.put(e[0], e[1]);
        }
    }

    protected final Host host;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final JSONObject def;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected BaseModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** What the view itself was told about each control (metadata updates). */
    private final Map<String, Map<String, Object>> viewState = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final List<String> clientCallBacks = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private int depth;

    public FormView(Host host, FormShowParameter parameter, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.def = FormsFile.get(parameter.getFormId());
    }

    // ---- opening -------------------------------------------------------------------------------------

    /** The plugin class names of this form, in the platform's order. */
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>();
        JSONArray list = def == null ? null : def.getJSONArray("plugins");
        if (list != null) {
            names.addAll(list.toJavaList(String.class));
        }
        names.addAll(parameter.getCustPlugins());
        return names;
    }

    protected BaseModel createModel() {
        String kind = def == null ? null : def.getString("kind");
        return "bill".equals(kind) ? new BillModel(getEntityId()) : new BaseModel(getEntityId());
    }

    /** Creates the plugins and fires the opening events; false when preOpenForm cancelled the open. */
    public boolean open() {
        model = createModel();
        model.setChangeListener(new ModelListener());
        for (String name : pluginNames()) {
            try {
                plugins.add((IFormPlugin) Class.forName(name).newInstance());
            } catch (ReflectiveOperationException | LinkageError e) {
                host.record(this, "error", "plugin not loaded: " + name + " (" + e + ")");
            }
        }
        for (IFormPlugin p : plugins) {
            p.setView(this);
        }
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        for (IFormPlugin p : plugins) {
            p.registerListener(new EventObject(this));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                host.record(this, "tip", pre.getCancelMessage());
            }
            closed = true;
            return false;
        }
        loadData();
        for (IFormPlugin p : plugins) {
            p.beforeBindData(new EventObject(this));
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(new EventObject(this));
        }
        model.setDataChanged(false);
        return true;
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"".equals(pk) && model.isDefined() && stored(getEntityId())) { // a dynamic form loads no record
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
            if (parameter.getStatus() == OperationStatus.ADDNEW && "true".equals(String.valueOf((Object) parameter.getCustomParam("iscopy")))) {
                // opened new on a stored record marked as a copy: the record without its ids
                asCopy(obj);
                obj.set("id", 0L);
                model.setDataEntity(obj);
                for (IFormPlugin p : plugins) {
                    p.afterCopyData(new EventObject(this));
                }
                return;
            }
            model.setDataEntity(obj);
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            for (IFormPlugin p : plugins) {
                p.afterLoadData(new EventObject(this));
            }
        } else {
            createNewData();
            for (IFormPlugin p : plugins) {
                p.afterCreateNewData(new EventObject(this));
            }
        }
    }

    /** A new record, with the forms file's "defaults" (field -> value) of a form over another entity on top. */
    private void createNewData() {
        model.createNewData();
        JSONObject defaults = def == null ? null : def.getJSONObject("defaults");
        for (String k : defaults == null ? java.util.Collections.<String>emptySet() : defaults.keySet()) {
            model.getDataEntity().set(k, defaults.get(k));
        }
    }

    /** Gives the rows of obj's entries new ids (a tree row's children follow it). */
    private static void asCopy(DynamicObject obj) {
        for (Object p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get((kd.bos.dataentity.metadata.IDataEntityProperty) p);
            if (!(v instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                continue;
            }
            Map<Object, Object> ids = new HashMap<>();
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                Object id = kd.bos.id.ID.genLongId();
                ids.put(String.valueOf(row.getPkValue()), id);
                row.set("id", id);
                asCopy(row);
            }
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                if (row.containsProperty("pid") && ids.containsKey(String.valueOf(row.get("pid")))) {
                    row.set("pid", ids.get(String.valueOf(row.get("pid"))));
                }
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    /** True when the form is shown inside its parent (not as a dialog or tab of its own). */
    public boolean isEmbedded() {
        return parameter.getOpenStyle() != null && "InContainer".equals(String.valueOf(parameter.getOpenStyle().getShowType()));
    }

    // ---- the model's changes -> plugins ----------------------------------------------------------------

    private class ModelListener implements BaseModel.ChangeListener {
        @Override
        public void changed(String key, int row, int parentRow, Object oldValue, Object newValue) {
            if (depth > 30) {
                return;
            }
            depth++;
            try {
                IDataEntityProperty prop = model.getProperty(key);
                DynamicObject rowEntity = model.holder(key, row, parentRow);
                ChangeData cd = new ChangeData(rowEntity, row < 0 ? 0 : row, parentRow, oldValue, newValue);
                PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {cd});
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.propertyChanged(args);
                }
            } finally {
                depth--;
            }
        }

        @Override
        public void rowAdded(String entryKey, int row) {
            if (depth > 30) {
                return;
            }
            depth++;
            try {
                Object prop = model.getProperty(entryKey);
                RowDataEntity rde = new RowDataEntity(row, model.getEntryRowEntity(entryKey, row));
                AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) prop, new RowDataEntity[] {rde});
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.afterAddRow(args);
                }
            } finally {
                depth--;
            }
        }

        @Override
        public void rowDeleted(String entryKey, int[] rows) {
        }
    }

    // ---- IFormView -------------------------------------------------------------------------------------

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        String entity = def == null ? null : def.getString("entity");
        return entity != null ? entity : parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void cacheFormShowParameter() {
        // the parameter object lives as long as the view
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The kind of control that key names: from the forms file, else from the field or entry it shows. */
    protected String kindOf(String key) {
        JSONObject kinds = def == null ? null : def.getJSONObject("controls");
        if (kinds != null && kinds.getString(key) != null) {
            return kinds.getString(key);
        }
        String k = def == null ? null : kindIn(def, key);
        // a form that shows another entity has that entity's fields, entries and controls
        JSONObject e = k != null ? null : shownEntityForm();
        if (e != null && e != def) {
            kinds = e.getJSONObject("controls");
            k = kinds != null && kinds.getString(key) != null ? kinds.getString(key) : kindIn(e, key);
        }
        return k;
    }

    /** The forms file's form of the other entity that this form shows, or null. */
    private JSONObject shownEntityForm() {
        return def == null || def.getString("entity") == null ? null : FormsFile.get(def.getString("entity"));
    }

    private static String kindIn(JSONObject d, String key) {
        JSONObject fields = d.getJSONObject("fields");
        if (fields != null && fields.containsKey(key)) {
            String type = fields.getJSONObject(key).getString("type");
            if ("basedata".equals(type) || "mulbasedata".equals(type) || "user".equals(type)) {
                return "basedataedit";
            }
            if ("combo".equals(type) || "mulcombo".equals(type) || "billstatus".equals(type)) {
                return "comboedit";
            }
            return "text".equals(type) || "mltext".equals(type) || "largetext".equals(type) ? "textedit" : "fieldedit";
        }
        JSONObject entries = d.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                if (e.equals(key)) {
                    return entries.getJSONObject(e).getBooleanValue("tree") ? "treeentrygrid" : "entrygrid";
                }
                String k = kindIn(entries.getJSONObject(e), key);
                if (k != null) {
                    return k;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            String cls = KINDS.get(kindOf(key));
            c = newControl(cls == null ? "kd.bos.form.control.Control" : cls);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            // forms file "containers": {container key: [item keys]} gives a container its items
            JSONObject boxes = def == null ? null : def.getJSONObject("containers");
            if (c instanceof kd.bos.form.container.Container && boxes != null && boxes.getJSONArray(key) != null) {
                for (Object item : boxes.getJSONArray(key)) {
                    ((kd.bos.form.container.Container) c).getItems().add(getControl(String.valueOf(item)));
                }
            }
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key, c);
            for (IFormPlugin p : plugins) {
                p.onGetControl(args);
            }
            if (args.getControl() != null && args.getControl() != c) {
                c = args.getControl();
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    private static Control newControl(String cls) {
        try {
            return (Control) Class.forName(cls).newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return new Control();
        }
    }

    /** Every control made so far, by key. */
    public Map<String, Control> controls() {
        return controls;
    }

    private Map<String, Object> state(String key) {
        Map<String, Object> s = viewState.get(key);
        if (s == null) {
            s = new LinkedHashMap<>();
            viewState.put(key, s);
        }
        return s;
    }

    @Override
    public FormRoot getRootControl() {
        Control c = controls.get("$root");
        if (c == null) {
            c = newControl("kd.bos.form.container.FormRoot");
            c.setKey(parameter.getFormId());
            c.setView(this);
            controls.put("$root", c);
        }
        return (FormRoot) c;
    }

    /**
     * Only the model is served here, and only for a type it implements; any other service type
     * gives null, while the platform's view supplies further services to plugins.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(model) ? (T) model : null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return host.mainView();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return host.view(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // actions reach the client at once here
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            getControl(k).setVisible(!Boolean.FALSE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        if (keys.length == 0) {
            getRootControl().setEnable(!Boolean.FALSE.equals(enabled));
        }
        for (String k : keys) {
            getControl(k).setEnable(!Boolean.FALSE.equals(enabled));
        }
    }

    @Override
    public void updateView() {
        // the stand-in client always shows the model as it is
    }

    @Override
    public void updateView(String key) {
        // the client redraws the control: a grid drawn anew has no rows ticked
        Control c = controls.get(key);
        if (c instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) c).selectRows(new int[0], -1);
        }
    }

    /**
     * The metadata is only stored for state() and the control itself is not changed, whereas the
     * platform sends it to the client, which redraws the control with it.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key).put("metadata", metadata);
    }

    @Override
    public void addCustomControls(String... keys) {
        // custom controls are ordinary controls here
    }

    // ---- what the user sees ----------------------------------------------------------------------------

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        p.setParentFormId(getFormId());
        host.show(this, p);
    }

    @Override
    public void showMessage(String message) {
        host.record(this, "message", message);
    }

    /**
     * The message type is ignored in this stub and the detail is joined to the text, while the
     * platform's message box takes its look from the type and shows the detail apart.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        host.record(this, "message", detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    @Override
    public void showTipNotification(String message) {
        host.record(this, "tip", message);
    }

    /**
     * The display time in millis is ignored in this stub; the platform shows the tip for that
     * long.
     */
    @Override
    public void showTipNotification(String message, Integer millis) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        host.record(this, "error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.record(this, "success", message);
    }

    /**
     * The display time in millis is ignored in this stub; the platform shows the notification for
     * that long.
     */
    @Override
    public void showSuccessNotification(String message, Integer millis) {
        showSuccessNotification(message);
    }

    /** A failed result shows its errors, or its message when it has none. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (!result.isSuccess() || !result.getErrors().isEmpty()) {
            host.record(this, "error", result.getErrors().isEmpty() ? result.getMessage() : String.join("\n", result.getErrors()));
        }
    }

    /**
     * The options are ignored in this stub and the Host gets only the message and listener, while
     * the platform draws the buttons the options choose.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        host.confirm(this, message, listener);
    }

    /**
     * The options and confirm type are ignored in this stub, while the platform uses them for the
     * buttons and the look of the box.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        host.confirm(this, message, listener);
    }

    /**
     * The detail, options, confirm type and button names are all ignored in this stub; the
     * platform shows the detail and labels the buttons with the names given.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        host.confirm(this, message, listener);
    }

    /**
     * The Host records the URL as a download in this stub, whereas the platform has the browser
     * open it.
     */
    @Override
    public void openUrl(String url) {
        host.download(this, url);
    }

    /**
     * The delay is ignored in this stub: the name waits in a list until fireClientCallBacks is
     * called, whereas the platform's client calls back by itself once millis milliseconds have
     * passed.
     */
    @Override
    public void addClientCallBack(String name, int millis) {
        clientCallBacks.add(name);
    }

    /** Fires the client callbacks that the plugins asked for (as the client would after its delay). */
    public boolean fireClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        for (String name : names) {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.clientCallBack(new ClientCallBackEvent(this, name));
            }
        }
        return !names.isEmpty();
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** The data this form hands back to its parent when it closes. */
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent bc = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(bc);
        }
        if (bc.isCancel()) {
            return;
        }
        String kind = def == null ? null : def.getString("kind");
        if (bc.isCheckDataChange() && model != null && model.getDataChanged() && parameter.getStatus() != OperationStatus.VIEW
                && ("bill".equals(kind) || "basedata".equals(kind)) && def.getString("table") != null) {
            // the platform asks before dropping unsaved changes; Yes closes
            host.confirm(this, "检测到您有更改的内容，是否不保存直接退出？", new ConfirmCallBackListener("$close",
                (kd.bos.form.IConfirmCallBack) e -> {
                    if (e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
                        model.setDataChanged(false);
                        close();
                    }
                }));
            return;
        }
        closed = true;
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.pageRelease(new EventObject(this));
        }
        host.closed(this);
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null && parent != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            if (cb.plugin() instanceof kd.bos.form.ICloseCallBack) {
                ((kd.bos.form.ICloseCallBack) cb.plugin()).closedCallBack(e);
                return;
            }
            boolean named = false;
            for (IFormPlugin p : new ArrayList<>(parent.plugins)) {
                named |= p.getClass().getName().equals(cb.getClassName());
            }
            for (IFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (!named || p.getClass().getName().equals(cb.getClassName())) {
                    p.closedCallBack(e);
                }
            }
        }
    }

    // ---- operations ------------------------------------------------------------------------------------

    /** The operation type of an operation key (forms file "operations"; else the key itself). */
    public String operationType(String key) {
        JSONObject ops = operations();
        Object v = ops == null ? null : ops.get(key);
        // an operation is its type, or {"type": ..., "entry": ...} for the entry operations (newentry)
        String type = v instanceof JSONObject ? ((JSONObject) v).getString("type") : v == null ? null : String.valueOf(v);
        return type != null ? type : key;
    }

    /** True when the forms file names key as an operation of this form. */
    public boolean hasOperation(String key) {
        JSONObject ops = operations();
        return ops != null && ops.containsKey(key);
    }

    /** The forms file's operations of this form (op key -> op type). */
    protected JSONObject operations() {
        return def == null ? null : def.getJSONObject("operations");
    }

    protected AbstractOperate newOperate(String key, String type) {
        AbstractOperate op;
        if ("save".equals(type)) {
            op = new Save();
        } else if ("delete".equals(type)) {
            op = new Delete();
        } else if ("donothing".equals(type)) {
            op = new Donothing();
        } else if ("new".equals(type)) {
            op = new kd.bos.form.operate.New();
        } else if ("copy".equals(type)) {
            op = new kd.bos.form.operate.Copy();
        } else if ("modify".equals(type)) {
            op = new kd.bos.form.operate.Modify();
        } else {
            op = new AbstractOperate();
        }
        op.setOperateKey(key);
        op.setType(type);
        op.setEntityId(getEntityId());
        op.setView(this);
        return op;
    }

    /** The rows an operation works on: the record of a form (lists override with their selection). */
    protected ListSelectedRowCollection operationRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object pk = model == null ? null : model.getPKValue();
        if (pk != null && !Long.valueOf(0L).equals(pk)) {
            rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        return rows;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation: beforeDoOperation, the operation on the store, afterDoOperation, the result shown. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = operationType(operateKey);
        AbstractOperate op = newOperate(operateKey, type);
        ListSelectedRowCollection rows = operationRows();
        op.setListSelectedData(rows);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, rows);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                break;
            }
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        try {
            result = run(operateKey, type, rows, option);
        } catch (RuntimeException e) {
            result = new OperationResult();
            result.addError(String.valueOf(e.getMessage()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, rows);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        if (result.isShowMessage()) {
            showOperationResult(result);
            if (result.isSuccess() && DONE.containsKey(type) && !result.getSuccessPkIds().isEmpty()) {
                host.record(this, "success", DONE.get(type));
            }
        }
        return result;
    }

    private static boolean stored(String entity) {
        return FormsFile.get(entity) != null && FormsFile.get(entity).getString("table") != null;
    }

    /** Runs an operation: save/submit/audit store the record (then set its status); delete, enable,
     * disable and the like act on the stored rows by id; new, refresh and close act on the form. */
    protected OperationResult run(String key, String type, ListSelectedRowCollection rows, OperateOption option) {
        OperationResult result = new OperationResult();
        String entity = getEntityId();
        if ("save".equals(type) || "submit".equals(type) || "audit".equals(type)) {
            if (model.getDataEntity() == null || !stored(entity)) {
                return result;
            }
            // Only header fields whose control has been made and marked must-input through its
            // state are checked in this stub, while the platform also checks the fields its
            // metadata marks must-input, entry fields among them.
            for (Control c : controls.values()) { // a header field made must-input and left empty is refused
                Object v = c instanceof kd.bos.form.field.FieldEdit && Boolean.TRUE.equals(c.state().get("mustInput"))
                        && model.getProperty(c.getKey()) != null && model.entryOf(c.getKey()) == null ? model.getValue(c.getKey()) : "-";
                if (v == null || v.toString().trim().isEmpty()) {
                    result.addError("请填写“" + model.getProperty(c.getKey()).getDisplayName() + "”。");
                }
            }
            if (!result.isSuccess()) {
                return result;
            }
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            Object pk = model.getPKValue();
            if (!"save".equals(type)) {
                OperationServiceHelper.executeOperate(type, entity, new Object[] {pk}, option);
                model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, entity));
            }
            result.getSuccessPkIds().add(pk);
            parameter.setStatus(OperationStatus.EDIT);
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(pk);
            }
            model.setDataChanged(false);
        } else if ("new".equals(type)) {
            loadFresh();
        } else if ("newentry".equals(type) && operations().get(key) instanceof JSONObject) {
            model.createNewEntryRow(operations().getJSONObject(key).getString("entry"));
        } else if ("deleteentry".equals(type) && operations().get(key) instanceof JSONObject) {
            // deletes the rows selected in the grid, after beforeDeleteRow let every plugin cancel
            String entry = operations().getJSONObject(key).getString("entry");
            int[] sel = ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows();
            EntryProp prop = (EntryProp) model.getProperty(entry);
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs b = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(prop, sel);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeDeleteRow(b);
            }
            if (!b.isCancel() && sel.length > 0) {
                model.deleteEntryRows(entry, sel);
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.afterDeleteRow(new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(prop, sel));
                }
            }
        } else if ("refresh".equals(type)) {
            if (model.getPKValue() != null && model.isDefined() && stored(entity)) {
                model.setDataEntity(BusinessDataServiceHelper.loadSingle(model.getPKValue(), entity));
            }
        } else if ("close".equals(type)) {
            close();
        } else if (OperationTypeCache.isEntityOperation(type) && rows.size() > 0 && stored(entity)) {
            result = OperationServiceHelper.executeOperate(type, entity, rows.getPrimaryKeyValues(), option);
            if (!(this instanceof kd.bos.mvc.list.ListView) && "delete".equals(type)) {
                loadFresh();
            } else if (!(this instanceof kd.bos.mvc.list.ListView) && model.isDefined()) {
                // the record is read again, with the events of a load and of binding, as when the form opened
                model.setDataEntity(BusinessDataServiceHelper.loadSingle(model.getPKValue(), entity));
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.afterLoadData(new EventObject(this));
                }
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.beforeBindData(new EventObject(this));
                }
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.afterBindData(new EventObject(this));
                }
            }
        }
        return result;
    }

    private void loadFresh() {
        createNewData();
        parameter.setStatus(OperationStatus.ADDNEW);
        for (IFormPlugin p : plugins) {
            p.afterCreateNewData(new EventObject(this));
        }
    }

    // ---- what a user does (scripts and tests) ----------------------------------------------------------

    /** The user types value into a header field. */
    public void set(String field, Object value) {
        set(field, value, -1);
    }

    /** The user types value into a field of entry row (header when row < 0); propertyChanged follows. */
    public void set(String field, Object value, int row) {
        if (row >= 0) {
            String entry = model.entryOf(field);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry, row);
            }
        }
        Object p = model.getProperty(field);
        if (value instanceof String && p instanceof kd.bos.dataentity.metadata.IDataEntityProperty
                && java.util.Date.class.isAssignableFrom(((kd.bos.dataentity.metadata.IDataEntityProperty) p).getPropertyType())) {
            String t = (String) value; // a date typed as text: yyyy-MM-dd[ HH:mm:ss]
            value = new java.util.Date(java.sql.Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t).getTime());
        }
        model.setValue(field, value, row);
    }

    /** The user clicks a button, label or other control; false when beforeClick cancelled it. A button
     * bound to an operation by the forms file's "buttons" (button key -> operation key) runs it after the click. */
    public boolean click(String key) {
        JSONObject bound = def == null ? null : def.getJSONObject("buttons");
        boolean done = getControl(key).fireClick();
        if (done && bound != null && bound.getString(key) != null) {
            invokeOperation(bound.getString(key));
        }
        return done;
    }

    /** The user opens the lookup of a basedata field (row < 0: header): beforeF7Select, then the lookup list
     * shows; the rows picked there (script step "pick") become the field's value and afterF7Select follows. */
    public FormView f7(String field, int row) {
        final kd.bos.form.field.BasedataEdit edit = getControl(field);
        kd.bos.form.field.events.BeforeF7SelectEvent evt = edit.fireBeforeF7Select(row);
        if (evt.isCancel()) {
            return null;
        }
        final int r = row;
        evt.getFormShowParameter().setCloseCallBack(new CloseCallBack((kd.bos.form.ICloseCallBack) e -> {
            if (e.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
                set(field, ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue(), r);
                edit.fireAfterF7Select(r);
            }
        }, "$f7"));
        showForm(evt.getFormShowParameter());
        return host.top();
    }

    /** The user clicks a toolbar item; an item that is an operation of the form (or bound to one by the
     * forms file's "items": item key -> operation key) runs it after itemClick. */
    public OperationResult item(String toolbar, String itemKey) {
        JSONObject bound = def == null ? null : def.getJSONObject("items");
        // a form that shows another entity has that entity form's toolbar items, as it has its controls
        JSONObject e = bound != null ? null : shownEntityForm();
        bound = e != null ? e.getJSONObject("items") : bound;
        String op = bound != null && bound.getString(itemKey) != null ? bound.getString(itemKey) : hasOperation(itemKey) ? itemKey : null;
        Control bar = getControl(toolbar != null ? toolbar : defaultToolbar());
        if (!bar.fireItemClick(itemKey, op)) {
            return null;
        }
        return op == null ? null : invokeOperation(op);
    }

    protected String defaultToolbar() {
        return "tbmain";
    }

    /** The user runs an operation (as a toolbar button bound to it would). */
    public OperationResult op(String key) {
        return invokeOperation(key);
    }

    /**
     * The platform's data import into this form: each source row (field -> value; an entry as a list of
     * row maps) gets "_index_"; initImportData sees them all, then per row a new record is made,
     * beforeImportData, the values set, afterImportData, and the record stored unless a plugin
     * cancelled the row. Returns (and shows as "import") the ids stored and the messages by the row index of their keys.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> importData(List<Map<String, Object>> rows) {
        List<Map<String, Object>> source = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> r = new LinkedHashMap<>(rows.get(i));
            r.put("_index_", i);
            source.add(r);
        }
        Map<String, Object> errors = new LinkedHashMap<>();
        kd.bos.entity.datamodel.events.InitImportDataEventArgs init =
                new kd.bos.entity.datamodel.events.InitImportDataEventArgs(this, source);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.initImportData(init);
        }
        byIndex(errors, init.getCancelMessages());
        List<Object> saved = new ArrayList<>();
        for (Map<String, Object> row : source) {
            String index = String.valueOf(row.get("_index_"));
            if (errors.containsKey(index)) {
                continue;
            }
            loadFresh();
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before =
                    new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(this, row);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.beforeImportData(before);
            }
            if (before.isCancel()) {
                byIndex(errors, before.getCancelMessages());
                continue;
            }
            for (Map.Entry<String, Object> v : row.entrySet()) {
                if (v.getValue() instanceof List) {
                    for (Object entryRow : (List<Object>) v.getValue()) {
                        int at = model.createNewEntryRow(v.getKey());
                        for (Map.Entry<String, Object> f : ((Map<String, Object>) entryRow).entrySet()) {
                            model.setValue(f.getKey(), f.getValue(), at);
                        }
                    }
                } else if (!"_index_".equals(v.getKey())) {
                    model.setValue(v.getKey(), v.getValue());
                }
            }
            kd.bos.entity.datamodel.events.ImportDataEventArgs after = new kd.bos.entity.datamodel.events.ImportDataEventArgs(this, row);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterImportData(after);
            }
            if (after.isCancel()) {
                byIndex(errors, after.getCancelMessages());
                continue;
            }
            if (stored(getEntityId())) {
                SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
                saved.add(model.getPKValue());
            }
        }
        Map<String, Object> r = host.record(this, "import", null);
        r.put("saved", saved);
        r.put("errors", errors);
        return r;
    }

    /** Files each message under the row index of its key ("index,sub..."). */
    @SuppressWarnings("unchecked")
    private static void byIndex(Map<String, Object> errors, Map<String, List<String>> messages) {
        messages.forEach((k, v) -> ((List<String>) errors.computeIfAbsent(k.split(",")[0], i -> new ArrayList<String>())).addAll(v));
    }

    /** The user fills the form and closes it, returning data to the parent (closedCallBack). */
    public void closeWith(Object data) {
        returnDataToParent(data);
        close();
    }

    /** Calls a host action of a control, e.g. fire("treeview", "fireNodeClick", "1"). */
    public Object fire(String key, String method, Object... args) {
        Control c = getControl(key);
        for (java.lang.reflect.Method m : c.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object[] a = new Object[args.length];
                Class<?>[] types = m.getParameterTypes();
                try {
                    for (int i = 0; i < a.length; i++) {
                        a[i] = convert(args[i], types[i]);
                    }
                } catch (IllegalArgumentException e) {
                    continue; // another overload takes these arguments
                }
                try {
                    m.setAccessible(true); // a plugin's own grid class may be package-private
                    return m.invoke(c, a);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No " + method + " with " + args.length + " arguments on " + c.getClass().getName());
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null || type.isInstance(v)) {
            return v;
        }
        String s = String.valueOf(v);
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(s);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(s);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(s);
        }
        if (type == String.class) {
            return s;
        }
        if (type.isArray() && v instanceof List) {
            List<?> l = (List<?>) v;
            Object arr = java.lang.reflect.Array.newInstance(type.getComponentType(), l.size());
            for (int i = 0; i < l.size(); i++) {
                java.lang.reflect.Array.set(arr, i, convert(l.get(i), type.getComponentType()));
            }
            return arr;
        }
        return v;
    }

    /** What the user sees of this form: number, status, field values and the controls made so far. */
    public Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("form", getFormId());
        m.put("pageId", getPageId());
        m.put("status", String.valueOf(parameter.getStatus()));
        m.put("caption", parameter.getCaption());
        m.put("values", model == null ? null : model.getDataEntity() == null ? null : Host.plain(model.getDataEntity()));
        Map<String, Object> cs = new LinkedHashMap<>();
        for (Map.Entry<String, Control> e : controls.entrySet()) {
            Map<String, Object> st = new LinkedHashMap<>(e.getValue().state());
            Map<String, Object> extra = viewState.get(e.getKey());
            if (extra != null) {
                st.putAll(extra);
            }
            cs.put(e.getKey(), st);
        }
        m.put("controls", cs);
        return m;
    }
}
