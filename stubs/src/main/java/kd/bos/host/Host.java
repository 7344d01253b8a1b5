/*
 * Stand-in for the form platform: the user's session. It opens forms (with their plugins from the forms
 * file), keeps every open view, and records what the user sees: messages and tips, confirmations waiting
 * for an answer, forms shown with their parameters, files offered for download. Scripts (Launcher) and
 * tests act through it and through the views it returns:
 *   Host h = new Host(); FormView v = h.open("form_number", params); v.set("field", 1); v.click("btnok");
 *   h.messages(); h.answer("Yes"); h.top().closeWith(data); h.runJobs();
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Host {
    private static Host current;

    /** A confirmation waiting for the user's answer. */
    public static class Confirm {
        public final FormView view;
        public final String text;
        public final ConfirmCallBackListener listener;

        Confirm(FormView view, String text, ConfirmCallBackListener listener) {
            this.view = view;
            this.text = text;
            this.listener = listener;
        }
    }

    private final List<FormView> views = new ArrayList<>();
    private final List<Map<String, Object>> seen = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Scheduler scheduler = new Scheduler(this);

    public Host() {
        current = this;
    }

    /** The session that the platform's static helpers use (the last Host made; one is made if none). */
    public static synchronized Host current() {
        if (current == null) {
            current = new Host();
        }
        return current;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    // ---- opening forms ---------------------------------------------------------------------------------

    /** Opens a form for a new record. */
    public FormView open(String formId) {
        return open(formId, null);
    }

    /** Opens a form for a new record with custom parameters. */
    public FormView open(String formId, Map<String, Object> params) {
        return open(formId, params, OperationStatus.ADDNEW, null);
    }

    /** Opens a form in a status, on the stored record pk (null for a new one). */
    public FormView open(String formId, Map<String, Object> params, OperationStatus status, Object pk) {
        JSONObject def = FormsFile.get(formId);
        if (def != null && "list".equals(def.getString("kind"))) {
            return openList(formId, params);
        }
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        p.setStatus(status);
        p.setPkId(pk);
        return open(p);
    }

    /** Opens the list of an entity (a list form, or a bill's list with its listPlugins). */
    public ListView openList(String formId, Map<String, Object> params) {
        JSONObject def = FormsFile.get(formId);
        ListShowParameter p = new ListShowParameter();
        if (def != null && "list".equals(def.getString("kind"))) {
            p.setFormId(formId);
        } else {
            p.setBillFormId(formId);
        }
        p.setCustomParams(params);
        return (ListView) open(p);
    }

    /** Opens a form by its show parameter, as the top form of the session. */
    public FormView open(FormShowParameter p) {
        return start(p, null);
    }

    private FormView start(FormShowParameter p, FormView parent) {
        if (parent == null && p.getParentFormId() == null) {
            p.setParentFormId("bos_portal"); // a form opened from the start is opened by the portal's main page
        }
        JSONObject def = FormsFile.get(p.getFormId());
        boolean list = p instanceof ListShowParameter || def != null && "list".equals(def.getString("kind"));
        FormView v = list ? new ListView(this, p, parent) : new FormView(this, p, parent);
        views.add(v);
        if (!v.open()) {
            views.remove(v);
        }
        return v;
    }

    /** A view shows a child form: recorded, then opened in this session with its own plugins. */
    public FormView show(FormView parent, FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        // the platform hands a form its custom parameters as serialized: an enum arrives as its name
        p.getCustomParams().replaceAll((k, v) -> v instanceof Enum ? ((Enum<?>) v).name() : v);
        Map<String, Object> r = record(parent, "form", p.getFormId());
        r.put("caption", p.getCaption());
        r.put("status", String.valueOf(p.getStatus()));
        r.put("showType", String.valueOf(p.getOpenStyle().getShowType()));
        r.put("params", plain(p.getCustomParams()));
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            r.put("pkId", plain(((BillShowParameter) p).getPkId()));
        }
        if (p instanceof ListShowParameter) {
            r.put("billFormId", ((ListShowParameter) p).getBillFormId());
            r.put("lookUp", ((ListShowParameter) p).isLookUp());
        }
        r.put("pageId", p.getPageId());
        return start(p, parent);
    }

    // ---- the open views --------------------------------------------------------------------------------

    /** Every view opened and not closed, in opening order. */
    public List<FormView> views() {
        List<FormView> open = new ArrayList<>();
        for (FormView v : views) {
            if (!v.isClosed()) {
                open.add(v);
            }
        }
        return open;
    }

    /** The form on top: the last opened form that is still open and not shown inside another. */
    public FormView top() {
        List<FormView> open = views();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).isEmbedded()) {
                return open.get(i);
            }
        }
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** The last opened view of a form number that is still open. */
    public FormView find(String formId) {
        List<FormView> open = views();
        for (int i = open.size() - 1; i >= 0; i--) {
            FormView v = open.get(i);
            if (formId.equals(v.getFormId()) || formId.equals(v.getEntityId())) {
                return v;
            }
        }
        return null;
    }

    public FormView view(String pageId) {
        for (FormView v : views) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    /** The first form of the session (the platform's main page). */
    public FormView mainView() {
        return views.isEmpty() ? null : views.get(0);
    }

    public void closed(FormView v) {
        Map<String, Object> r = record(v, "close", v.getFormId());
        if (v.getReturnData() != null) {
            r.put("returnData", plain(v.getReturnData()));
        }
    }

    // ---- what the user sees ----------------------------------------------------------------------------

    /** Records something the user sees: kind (tip, error, success, message, confirm, form, download, close, job) and text. */
    public Map<String, Object> record(FormView v, String kind, String text) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("kind", kind);
        if (v != null) {
            r.put("on", v.getFormId());
        }
        r.put("text", text);
        seen.add(r);
        return r;
    }

    public void confirm(FormView v, String text, ConfirmCallBackListener listener) {
        Map<String, Object> r = record(v, "confirm", text);
        r.put("id", listener == null ? null : listener.getCallBackId());
        confirms.add(new Confirm(v, text, listener));
    }

    public void download(FormView v, String url) {
        Map<String, Object> r = record(v, "download", url);
        try {
            kd.bos.cache.tempfile.TempFileCache files = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache();
            r.put("name", files.name(url));
            if (files.name(url).matches("(?i).*\\.(dts|json|yaml|sql|wsdl|xml|txt)")) {
                r.put("content", new String(files.bytes(url), java.nio.charset.StandardCharsets.UTF_8));
            } else if (files.name(url).toLowerCase().endsWith(".zip")) {
                List<String> entries = new ArrayList<>();
                try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(files.bytes(url)))) {
                    for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                        entries.add(e.getName());
                    }
                }
                r.put("entries", entries);
            }
        } catch (RuntimeException | java.io.IOException e) {
            // not a temp file: the URL alone
        }
    }

    /** Everything recorded so far. */
    public List<Map<String, Object>> seen() {
        return seen;
    }

    public int mark() {
        return seen.size();
    }

    public List<Map<String, Object>> since(int mark) {
        return new ArrayList<>(seen.subList(Math.min(mark, seen.size()), seen.size()));
    }

    /** The texts of messages, tips, notifications and confirmations, in order. */
    public List<String> messages() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : seen) {
            String k = (String) r.get("kind");
            if ("tip".equals(k) || "error".equals(k) || "success".equals(k) || "message".equals(k) || "confirm".equals(k)) {
                out.add((String) r.get("text"));
            }
        }
        return out;
    }

    public String lastMessage() {
        List<String> m = messages();
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }

    /** The records of one kind (e.g. "form" for forms shown, "download" for files offered). */
    public List<Map<String, Object>> seen(String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : seen) {
            if (kind.equals(r.get("kind"))) {
                out.add(r);
            }
        }
        return out;
    }

    public List<Confirm> confirmations() {
        return confirms;
    }

    /** Answers the waiting confirmation with this callback id (any when null). */
    public void answer(String callBackId, String result) {
        for (Iterator<Confirm> it = confirms.iterator(); it.hasNext();) {
            Confirm c = it.next();
            String id = c.listener == null ? null : c.listener.getCallBackId();
            if (callBackId != null && !callBackId.equals(id)) {
                continue;
            }
            it.remove();
            record(c.view, "answer", result).put("id", id);
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(c.view, id, MessageBoxResult.valueOf(result));
            Object target = c.listener == null ? null : c.listener.getPlugin();
            if (target instanceof IConfirmCallBack) {
                ((IConfirmCallBack) target).confirmCallBack(e);
            } else {
                for (IFormPlugin p : new ArrayList<>(c.view.getPlugins())) {
                    p.confirmCallBack(e);
                }
            }
            return;
        }
        throw new IllegalStateException("No confirmation waiting" + (callBackId == null ? "" : " with id " + callBackId));
    }

    /** Lets background work go on: dispatched jobs run, then client callbacks and running progress bars
     * tick, round after round until nothing is left to do (at most 20 rounds). */
    public void runJobs() {
        for (int round = 0; round < 20; round++) {
            boolean busy = !scheduler.waiting().isEmpty();
            scheduler.runAll();
            for (FormView v : views()) {
                busy |= v.fireClientCallBacks();
                for (Object c : new ArrayList<>(v.controls().values())) {
                    if (c instanceof kd.bos.form.control.ProgressBar && !v.isClosed()) {
                        busy |= ((kd.bos.form.control.ProgressBar) c).fireProgress();
                    }
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /** A page of the platform calls a product helper with its view: fq.Class.staticMethod(view) (or with nothing). */
    public Object call(String method, FormView v) {
        int dot = method.lastIndexOf('.');
        try {
            for (java.lang.reflect.Method m : Class.forName(method.substring(0, dot)).getMethods()) {
                if (m.getName().equals(method.substring(dot + 1)) && java.lang.reflect.Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() <= 1) {
                    return m.invoke(null, m.getParameterCount() == 0 ? new Object[0] : new Object[] {v});
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("No static " + method + "(view)");
    }

    /** The portal builds the current user's app menus: each menu service registered with java.util.ServiceLoader
     * (META-INF/services/kd.bos.portal.service.IPortalAppMenuFacade) names menus to hide; the user sees the rest. */
    public Map<String, java.util.Set<String>> hiddenMenus(Map<String, java.util.Set<String>> appMenus) {
        Map<String, java.util.Set<String>> hidden = new LinkedHashMap<>();
        for (kd.bos.portal.service.IPortalAppMenuFacade f : java.util.ServiceLoader.load(kd.bos.portal.service.IPortalAppMenuFacade.class)) {
            Map<String, java.util.Set<String>> h = f.getHideMenuIdsByBizAppIds(kd.bos.context.RequestContext.get().getCurrUserId(), appMenus);
            for (Map.Entry<String, java.util.Set<String>> e : h.entrySet()) {
                hidden.computeIfAbsent(e.getKey(), k -> new java.util.TreeSet<>()).addAll(e.getValue());
            }
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, java.util.Set<String>> e : appMenus.entrySet()) {
            List<String> left = new ArrayList<>(e.getValue());
            left.removeAll(hidden.getOrDefault(e.getKey(), java.util.Collections.<String>emptySet()));
            shown.put(e.getKey(), left);
        }
        Map<String, Object> r = record(null, "menus", null);
        r.put("hidden", hidden);
        r.put("shown", shown);
        return hidden;
    }

    // ---- printing --------------------------------------------------------------------------------------

    /** A value as plain data for printing: rows as maps, references as their id, number and name. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Object p : o.getDataEntityType().getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                Object val = o.get(dp);
                if (dp instanceof DynamicComplexProperty && val instanceof DynamicObject) {
                    m.put(dp.getName(), ref((DynamicObject) val));
                } else if (!(dp instanceof DynamicComplexProperty) || val != null) {
                    m.put(dp.getName(), plain(val));
                }
            }
            return m;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Iterable) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Iterable<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof kd.bos.entity.datamodel.ListSelectedRow) {
            return plain(((kd.bos.entity.datamodel.ListSelectedRow) v).getPrimaryKeyValue());
        }
        if (v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive()) {
            return plain(java.util.Arrays.asList((Object[]) v));
        }
        return String.valueOf(v);
    }

    private static Object ref(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", plain(o.getPkValue()));
        for (String k : new String[] {"number", "name"}) {
            if (o.containsProperty(k)) {
                m.put(k, plain(o.get(k)));
            }
        }
        return m;
    }
}
