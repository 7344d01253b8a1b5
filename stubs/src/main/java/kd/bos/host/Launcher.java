/*
 * Stand-in for the form platform's client: runs a JSON script against a Host and prints, after each
 * step, what the user now sees and which stored rows changed (a value that went away shows as null, a
 * map that lost keys shows whole; a reloaded list shows its rows). An exception that escapes shows as
 * an error with its message and the exception as its detail when it is the platform's KDException, as
 * an exception otherwise; one while the form opens is printed as a step's is, and the run ends.
 *   mvn -q compile exec:java -Dexec.args=FILE
 * FILE: {"form": number, "status": "addnew|edit|view", "pk": id, "list": true|false, "params": {...},
 *        "parent": number (the form is shown by this open form),
 *        "settings": {key: value} (system properties, undone before the next script),
 *        "resourceCloud": folder (data folder of the stand-in resource cloud, started for the script),
 *        "entities": {number: definition} (the user's own business objects; "isv": its developer, which
 *        its bos_entityobject row carries unless the row names one),
 *        "rows": {entity: [row, ...]} (a value "$hour-N" / "$day-N" is the start of the hour / day N before
 *        now, in epoch ms; a key that is no entity names a table of the schema files: column -> value, fid included),
 *        "steps": [{"set": field, "value": v, "row": n}, {"click": key}, {"item": key, "toolbar": key},
 *                  {"op": key}, {"select": [ids]}, {"f7": field, "row": n} (opens its lookup),
 *                  {"pick": [ids]} (a lookup list returns them), {"openRow": id}, {"link": field, "row": n},
 *                  {"filter": field, "values": [..], "fast": [[field, cp, value], ..]}, {"answer": "Yes", "id": callbackId},
 *                  {"fire": method, "control": key, "args": [...]} (e.g. "fireProgress" on a progress bar: one tick),
 *                  {"child": step-or-steps, "close": data} (close: the child, unless it closed itself),
 *                  {"close": data}, {"runJob": true} (dispatched background jobs run: a job waits for this step;
 *                  progress bars tick), {"on": formNumber, ...step}, {"import": [row, ..]} (data import),
 *                  {"upload": panelKey, "files": [{"name": n, "text": t} or {"file": path}]} (put in the temp-file cache),
 *                  {"call": "fq.Class.staticMethod"} (a helper the platform's pages call, given the view),
 *                  {"portal": {appId: [menuId, ..]}} (the portal asks its menu services which menus to hide)]}
 *       "appParams": [{"app": appId, "viewType": t, "org": orgId, "book": bookId, "values": {...}}] are stored first.
 * A file offered for download shows its text (.dts, .json, .yaml, .sql, .wsdl, .xml, .txt) or a zip's entry names.
 */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Launcher {
    /** Settings of the last script played, undone before the next one. */
    private static final java.util.Set<String> SCRIPT_SETTINGS = new java.util.HashSet<>();
    private final Host host = new Host();
    private final List<Map<String, Object>> outputs = new ArrayList<>();
    private Map<String, Object> lastViews = new LinkedHashMap<>();
    private Map<String, Map<String, Map<String, Object>>> lastRows = new LinkedHashMap<>();

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Launcher SCRIPT.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (Map<String, Object> out : play(text)) {
            System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect));
        }
        System.out.flush();
        System.exit(0); // the loopback stand-in servers keep non-daemon threads
    }

    /**
     * Runs a script on an empty store and returns what each step printed. "settings" (key: value)
     * are set first, in place of the last script's; "resourceCloud" names the data folder of the
     * stand-in resource cloud to start.
     */
    public static List<Map<String, Object>> play(String scriptText) {
        JSONObject script = JSON.parseObject(scriptText, Feature.OrderedField);
        Store.reset();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clearAll();
        for (String k : SCRIPT_SETTINGS) {
            System.clearProperty(k);
        }
        SCRIPT_SETTINGS.clear();
        JSONObject settings = script.getJSONObject("settings");
        if (settings != null) {
            for (String k : settings.keySet()) {
                Settings.set(k, settings.getString(k));
                SCRIPT_SETTINGS.add(k);
            }
        }
        if (script.getString("resourceCloud") != null) {
            ResourceCloudServer.start(Paths.get(script.getString("resourceCloud")));
        }
        Launcher launcher = new Launcher();
        launcher.run(script);
        return launcher.outputs;
    }

    private void run(JSONObject script) {
        JSONObject entities = script.getJSONObject("entities");
        if (entities != null) {
            for (String k : entities.keySet()) {
                FormsFile.add(k, entities.getJSONObject(k));
            }
        }
        JSONObject rows = script.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object row : rows.getJSONArray(entity)) {
                    JSONObject def = entities == null ? null : entities.getJSONObject(((JSONObject) row).getString("id"));
                    if ("bos_entityobject".equals(entity) && def != null && def.getString("isv") != null) {
                        ((JSONObject) row).putIfAbsent("isv", def.getString("isv")); // the object's developer
                    }
                    if (FormsFile.get(entity) == null) {
                        insert(entity, (JSONObject) row);
                    } else {
                        store(entity, (JSONObject) row);
                    }
                }
            }
        }
        JSONArray appParams = script.getJSONArray("appParams");
        for (int i = 0; appParams != null && i < appParams.size(); i++) {
            JSONObject a = appParams.getJSONObject(i);
            kd.bos.servicehelper.parameter.SystemParamServiceHelper.saveAppParameter(a.getString("viewType"), a.getLong("org"),
                    a.getLong("book"), a.getString("app"), a.getJSONObject("values"));
        }
        snapshotRows();
        int mark = host.mark();
        FormView v;
        try {
            v = open(script);
        } catch (RuntimeException e) {
            shown(e);
            print("open " + script.getString("form"), mark);
            return;
        }
        print("open " + v.getFormId(), mark);
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            mark = host.mark();
            try {
                act(step, null);
            } catch (RuntimeException e) {
                shown(e);
            }
            print(JSON.toJSONString(step, SerializerFeature.WriteMapNullValue), mark);
        }
    }

    /** What the user sees of an exception that escapes: a platform exception as an error with its message and details. */
    private void shown(RuntimeException e) {
        String detail = e.getClass().getSimpleName() + ": " + e.getMessage();
        if (e instanceof kd.bos.exception.KDException) {
            host.record(null, "error", e.getMessage()).put("detail", detail);
        } else {
            host.record(null, "exception", detail);
        }
    }

    /** Opens the script's form: its list, or the form in its status on pk, shown by "parent" when given. */
    private FormView open(JSONObject script) {
        Map<String, Object> params = script.getJSONObject("params");
        FormView v;
        if (script.getBooleanValue("list")) {
            v = host.openList(script.getString("form"), params);
        } else {
            String status = script.getString("status");
            Object pk = script.get("pk");
            OperationStatus st = status == null ? (pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT)
                    : OperationStatus.valueOf(status.toUpperCase());
            if (script.getString("parent") != null) {
                // the form is shown by an open parent form (a plain one here)
                kd.bos.base.BaseShowParameter p = new kd.bos.base.BaseShowParameter();
                p.setFormId(script.getString("form"));
                p.setCustomParams(params);
                p.setStatus(st);
                p.setPkId(pk);
                v = host.show(host.open(script.getString("parent")), p);
            } else {
                v = host.open(script.getString("form"), params, st, pk);
            }
        }
        return v;
    }

    /** Stores one row of a table of the schema files: column -> value. */
    private static void insert(String table, JSONObject row) {
        String marks = new String(new char[row.size()]).replace("\0", ", ?").substring(2);
        Store.execute("MERGE INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES (" + marks + ")",
                row.values().toArray());
    }

    /** Stores one row of an entity: fields by key; basedata fields by id; entries as lists of rows. */
    private static void store(String entity, JSONObject row) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, row);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (String k : row.keySet()) {
            Object v = moment(row.get(k));
            if (v instanceof JSONArray && obj.get(k) instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(k);
                for (Object r : (JSONArray) v) {
                    fill(coll.addNew(), (JSONObject) r);
                }
            } else if (obj.containsProperty(k + "_id") && !(v instanceof JSONObject)) {
                obj.set(k + "_id", v);
            } else {
                obj.set(k, v);
            }
        }
    }

    /** "$hour-N" / "$day-N" (N optional): the start of the hour / day N hours / days before now, in epoch ms. */
    private static Object moment(Object v) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$(hour|day)(-\\d+)?").matcher(String.valueOf(v));
        if (!(v instanceof String) || !m.matches()) {
            return v;
        }
        boolean hour = "hour".equals(m.group(1));
        long back = m.group(2) == null ? 0 : -Long.parseLong(m.group(2));
        java.time.LocalDateTime t = java.time.LocalDateTime.now().truncatedTo(hour ? java.time.temporal.ChronoUnit.HOURS
                : java.time.temporal.ChronoUnit.DAYS);
        t = hour ? t.minusHours(back) : t.minusDays(back);
        return t.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private void act(JSONObject step, FormView on) {
        FormView v = on;
        if (step.getString("on") != null) {
            v = host.find(step.getString("on"));
        }
        if (v == null) {
            v = host.top();
        }
        if (step.containsKey("set")) {
            v.set(step.getString("set"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            v.click(step.getString("click"));
        } else if (step.containsKey("item")) {
            v.item(step.getString("toolbar"), step.getString("item"));
        } else if (step.containsKey("op")) {
            v.op(step.getString("op"));
        } else if (step.containsKey("select")) {
            ((ListView) v).select(step.getJSONArray("select").toArray());
        } else if (step.containsKey("upload")) {
            List<Map<String, Object>> files = new ArrayList<>();
            for (Object f : step.getJSONArray("files")) {
                JSONObject file = (JSONObject) f;
                if (file.getString("text") == null) { // "file": a path, read by the panel
                    files.add(file);
                    continue;
                }
                byte[] bytes = file.getString("text").getBytes(StandardCharsets.UTF_8);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("url", kd.bos.url.UrlService.getDomainContextUrl() + "/" + kd.bos.cache.CacheFactory.getCommonCacheFactory()
                        .getTempFileCache().saveAsUrl(file.getString("name"), bytes, 600));
                m.put("name", file.getString("name"));
                m.put("size", bytes.length);
                files.add(m);
            }
            ((kd.bos.form.control.AttachmentPanel) v.getControl(step.getString("upload"))).fireUpload(files);
        } else if (step.containsKey("import")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object r : step.getJSONArray("import")) {
                rows.add((JSONObject) r);
            }
            v.importData(rows);
        } else if (step.containsKey("f7")) {
            v.f7(step.getString("f7"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("pick")) {
            ((ListView) v).pick(step.getJSONArray("pick").toArray());
        } else if (step.containsKey("openRow")) {
            ((ListView) v).openRow(step.get("openRow"));
        } else if (step.containsKey("link")) {
            ((ListView) v).link(step.getIntValue("row"), step.getString("link"));
        } else if (step.containsKey("filter") || step.containsKey("fast")) {
            List<QFilter> fast = new ArrayList<>();
            JSONArray f = step.getJSONArray("fast");
            for (int i = 0; f != null && i < f.size(); i++) {
                JSONArray q = f.getJSONArray(i);
                fast.add(new QFilter(q.getString(0), q.getString(1), q.get(2)));
            }
            JSONArray values = step.getJSONArray("values");
            ((ListView) v).search(step.getString("filter") == null ? null : new ControlFilter(step.getString("filter"),
                    values == null ? new ArrayList<Object>() : new ArrayList<Object>(values)), fast);
        } else if (step.containsKey("answer")) {
            host.answer(step.getString("id"), step.getString("answer"));
        } else if (step.containsKey("fire")) {
            JSONArray a = step.getJSONArray("args");
            v.fire(step.getString("control"), step.getString("fire"), a == null ? new Object[0] : a.toArray());
        } else if (step.containsKey("runJob")) {
            host.runJobs();
        } else if (step.containsKey("call")) {
            host.call(step.getString("call"), v);
        } else if (step.containsKey("portal")) {
            Map<String, java.util.Set<String>> menus = new LinkedHashMap<>();
            JSONObject p = step.getJSONObject("portal");
            for (String app : p.keySet()) {
                menus.put(app, new java.util.LinkedHashSet<>(p.getJSONArray(app).toJavaList(String.class)));
            }
            host.hiddenMenus(menus);
        }
        FormView child = host.top();
        if (step.containsKey("child")) {
            Object c = step.get("child");
            if (c instanceof JSONArray) {
                for (Object s : (JSONArray) c) {
                    act((JSONObject) s, child);
                }
            } else if (c instanceof JSONObject) {
                act((JSONObject) c, child);
            }
        }
        if (step.containsKey("close")) {
            (step.containsKey("child") ? child : host.top()).closeWith(step.get("close"));
        }
    }

    private void print(String what, int mark) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("step", what);
        out.put("seen", host.since(mark));
        out.put("changed", changedViews());
        out.put("stored", changedRows());
        List<Object> waiting = new ArrayList<>();
        for (Host.Confirm c : host.confirmations()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.listener == null ? null : c.listener.getCallBackId());
            m.put("text", c.text);
            waiting.add(m);
        }
        out.put("waiting", waiting);
        FormView top = host.top();
        out.put("top", top == null ? null : top.getFormId());
        outputs.add(JSON.parseObject(JSON.toJSONString(out, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField));
    }

    /** Per open form: the values and controls that differ from the last print (all of them for a new form). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> changedViews() {
        Map<String, Object> now = new LinkedHashMap<>();
        Map<String, Object> diff = new LinkedHashMap<>();
        for (FormView v : host.views()) {
            Map<String, Object> st = v.state();
            String key = v.getFormId() + "#" + v.getPageId().substring(0, 6);
            now.put(key, JSON.parseObject(JSON.toJSONString(st, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField));
            Object before = lastViews.get(key);
            Object d = diff(before, now.get(key));
            if (v instanceof ListView && ((ListView) v).takeReloaded() && before != null) {
                // a reloaded list shows its rows again, changed or not
                Object rows = ((JSONObject) now.get(key)).getJSONObject("controls").getJSONObject(ListView.BILL_LIST).get("rows");
                Map<String, Object> m = d == null ? new LinkedHashMap<>() : (Map<String, Object>) d;
                Map<String, Object> controls = (Map<String, Object>) m.computeIfAbsent("controls", c -> new LinkedHashMap<>());
                ((Map<String, Object>) controls.computeIfAbsent(ListView.BILL_LIST, c -> new LinkedHashMap<>())).putIfAbsent("rows", rows);
                d = m;
            }
            if (d != null) {
                diff.put(key, d);
            }
        }
        lastViews = now;
        return diff;
    }

    @SuppressWarnings("unchecked")
    private static Object diff(Object before, Object after) {
        if (!(before instanceof Map) || !(after instanceof Map)) {
            return Objects.equals(before, after) ? null : after;
        }
        Map<String, Object> b = (Map<String, Object>) before;
        if (!((Map<String, Object>) after).keySet().containsAll(b.keySet())) {
            return after; // keys went away: the whole map as it is now
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) after).entrySet()) {
            Object d = diff(b.get(e.getKey()), e.getValue());
            if (d != null || e.getValue() == null && b.get(e.getKey()) != null) {
                out.put(e.getKey(), d); // a value that went away shows as null
            }
        }
        return out.isEmpty() ? null : out;
    }

    private void snapshotRows() {
        lastRows = readRows();
    }

    /** Per table: rows added, changed or deleted since the last print. */
    private Map<String, Object> changedRows() {
        Map<String, Map<String, Map<String, Object>>> now = readRows();
        Map<String, Object> out = new LinkedHashMap<>();
        for (String t : now.keySet()) {
            Map<String, Map<String, Object>> b = lastRows.containsKey(t) ? lastRows.get(t) : new LinkedHashMap<>();
            Map<String, Map<String, Object>> a = now.get(t);
            List<Object> added = new ArrayList<>();
            List<Object> changed = new ArrayList<>();
            List<Object> deleted = new ArrayList<>();
            for (String k : a.keySet()) {
                if (!b.containsKey(k)) {
                    added.add(a.get(k));
                } else if (!Objects.equals(String.valueOf(a.get(k)), String.valueOf(b.get(k)))) {
                    changed.add(a.get(k));
                }
            }
            for (String k : b.keySet()) {
                if (!a.containsKey(k)) {
                    deleted.add(b.get(k));
                }
            }
            if (!added.isEmpty() || !changed.isEmpty() || !deleted.isEmpty()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("added", added);
                m.put("changed", changed);
                m.put("deleted", deleted);
                out.put(t, m);
            }
        }
        lastRows = now;
        return out;
    }

    /** Every row of every table of the store, keyed by its first column. */
    private static Map<String, Map<String, Map<String, Object>>> readRows() {
        Map<String, Map<String, Map<String, Object>>> all = new LinkedHashMap<>();
        try (Connection c = Store.connection(); Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery(
                    "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String t : tables) {
                Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
                try (ResultSet rs = st.executeQuery("SELECT * FROM \"" + t.replace("\"", "") + "\"")) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            Object val = Store.value(rs, i);
                            row.put(md.getColumnLabel(i).toLowerCase(), val == null ? null : String.valueOf(val));
                        }
                        rows.put(String.valueOf(rs.getObject(1)), row);
                    }
                }
                all.put(t.toLowerCase(), rows);
            }
        } catch (SQLException e) {
            all.put("$error", new LinkedHashMap<String, Map<String, Object>>());
        }
        return all;
    }
}
