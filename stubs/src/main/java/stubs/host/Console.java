// The stand-in's start: runs a script of console commands line by line and prints what each gives.
package stubs.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.service.operation.EntityOperateService;

public final class Console {
    private Path base = Paths.get(".");

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: Console SCRIPT");
            System.exit(2);
        }
        Console console = new Console();
        Path script = Paths.get(args[0]);
        console.base = script.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            System.out.println("> " + trimmed);
            try {
                console.run(trimmed);
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
        }
        System.exit(0);
    }

    /** Runs one command. */
    public void run(String line) throws IOException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "data":
                data(readJson(words[1]));
                break;
            case "context":
                RequestContext ctx = RequestContext.get().copy();
                Map<String, String> vars = vars(words, 1);
                if (vars.containsKey("user")) {
                    ctx.setUserId(Long.parseLong(vars.get("user")));
                }
                if (vars.containsKey("org")) {
                    ctx.setOrgId(Long.parseLong(vars.get("org")));
                }
                RequestContext.setGlobal(ctx);
                break;
            case "op":
                op(words);
                break;
            case "show":
                show(words[1], vars(words, 2));
                break;
            case "task":
                AbstractTask task = (AbstractTask) EntityOperateService.create(words[1]);
                task.execute(RequestContext.get(), new LinkedHashMap<>(vars(words, 2)));
                System.out.println("done");
                break;
            case "import":
                importRows(words[1], readJson(words[2]));
                break;
            case "mq":
                Mq.deliver(words[1], line.substring(line.indexOf(words[1]) + words[1].length()).trim());
                System.out.println("delivered");
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private Object readJson(String file) throws IOException {
        Path p = Paths.get(file);
        if (!Files.exists(p)) {
            p = base.resolve(file);
        }
        return JSON.parse(Files.readString(p));
    }

    private static Map<String, String> vars(String[] words, int from) {
        Map<String, String> vars = new LinkedHashMap<>();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq > 0) {
                vars.put(words[i].substring(0, eq), words[i].substring(eq + 1));
            }
        }
        return vars;
    }

    /** Stores the rows of a data file as they are. */
    public static void data(Object json) {
        JSONObject all = (JSONObject) json;
        for (String entity : all.keySet()) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object row : (JSONArray) all.get(entity)) {
                list.add(fill(new DynamicObject(Metadata.type(entity)), (JSONObject) row));
            }
            Store.save(list.toArray(new DynamicObject[0]));
            System.out.println(entity + ": " + list.size() + " stored");
        }
    }

    /**
     * Objects of an entity from a JSON array of rows (references by id, entries as arrays). A row whose id
     * is stored is that stored object with the row's fields changed, as a form opens and saves it.
     */
    public static List<DynamicObject> objects(String entity, Object rows) {
        MainEntityType t = Metadata.type(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Object row : (JSONArray) rows) {
            List<DynamicObject> stored = Store.load(t, Collections.singletonList(((JSONObject) row).get("id")));
            list.add(fill(stored.isEmpty() ? new DynamicObject(t) : stored.get(0), (JSONObject) row));
        }
        return list;
    }

    private static DynamicObject fill(DynamicObject o, JSONObject json) {
        DynamicObjectType t = o.getDataEntityType();
        for (String key : json.keySet()) {
            Object v = json.get(key);
            Prop p = t.findProp(key);
            if (p != null && p.isCollection()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.name);
                rows.clear();
                for (Object r : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    if (p.kind == Prop.Kind.MULREF) {
                        row.set("fbasedataid", r);
                    } else {
                        fill(row, (JSONObject) r);
                        if (p.kind == Prop.Kind.ENTRY && row.getInt("seq") == 0) {
                            // Rows come numbered from 1, as a form numbers them.
                            row.set("seq", rows.size());
                        }
                    }
                }
            } else {
                o.set(key, v);
            }
        }
        return o;
    }

    /**
     * Runs the entity's import plug-ins (metadata "importplugins") on each row of the file, then saves the
     * rows they keep through the entity's save operation (stores them as they are if it has none). A
     * reference is given as {"id": ..} or {"number": ..}.
     */
    public static void importRows(String entity, Object json) {
        Object rows = json instanceof JSONObject ? ((JSONObject) json).get(entity) : json;
        List<IImportPlugin> plugins = new ArrayList<>();
        JSONArray names = Metadata.raw(entity).getJSONArray("importplugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            plugins.add((IImportPlugin) EntityOperateService.create(names.getString(i)));
        }
        DynamicObjectType t = Metadata.type(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (Object r : (JSONArray) rows) {
            JSONObject row = (JSONObject) r;
            boolean keep = true;
            for (IImportPlugin p : plugins) {
                List<ImportLogger.ImportLog> logs = new ArrayList<>();
                keep = keep && p.beforeImportData(row, new HashMap<>(), logs);
            }
            if (keep) {
                list.add(fill(new DynamicObject(t), refIds(t, row)));
            }
        }
        int imported = list.size();
        if (Metadata.operation(entity, "save") != null) {
            // the import saves through the entity's save operation: only what it saves is stored
            OperationResult result = OperationServiceHelper.executeOperate("save", entity,
                    list.toArray(new DynamicObject[0]), OperateOption.create());
            print(result);
            imported = result.getSuccessPkIds().size();
        } else {
            Store.save(list.toArray(new DynamicObject[0]));
        }
        System.out.println(entity + ": " + imported + " imported");
    }

    /** The row with its references as ids: {"id": ..} as it is, {"number": ..} looked up. */
    private static JSONObject refIds(DynamicObjectType t, JSONObject row) {
        JSONObject out = new JSONObject(new LinkedHashMap<>(row));
        for (String key : row.keySet()) {
            Prop p = t.findProp(key);
            if (p == null || p.kind != Prop.Kind.REF || !(row.get(key) instanceof Map)) {
                continue;
            }
            Map<?, ?> ref = (Map<?, ?>) row.get(key);
            Object id = ref.get("id");
            if (id == null) {
                List<DynamicObject> found = Query.objects(p.refEntity,
                        new QFilter[] {new QFilter("number", "=", ref.get("number"))}, null);
                if (found.isEmpty()) {
                    throw new IllegalArgumentException("no " + p.refEntity + " numbered " + ref.get("number"));
                }
                id = found.get(0).getPkValue();
            }
            out.put(key, p.textKey ? id.toString() : Long.valueOf(id.toString()));
        }
        return out;
    }

    private void op(String[] words) throws IOException {
        String entity = words[1];
        String opKey = words[2];
        OperateOption option = OperateOption.create();
        vars(words, 3).forEach(option::setVariableValue);
        OperationResult result;
        if (words.length > 3 && words[3].endsWith(".json")) {
            Object json = readJson(words[3]);
            Object rows = json instanceof JSONObject ? ((JSONObject) json).get(entity) : json;
            result = OperationServiceHelper.executeOperate(opKey, entity,
                    objects(entity, rows).toArray(new DynamicObject[0]), option);
        } else {
            List<Object> pks = new ArrayList<>();
            for (int i = 3; i < words.length && !words[i].contains("="); i++) {
                pks.add(Long.parseLong(words[i]));
            }
            result = OperationServiceHelper.executeOperate(opKey, entity, pks.toArray(), option);
        }
        print(result);
    }

    public static void print(OperationResult result) {
        System.out.println("success=" + result.isSuccess() + " ids=" + result.getSuccessPkIds());
        if (result.getMessage() != null) {
            System.out.println("  message: " + result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + (info.getPkValue() == null ? "" : info.getPkValue() + ": ") + info.getMessage());
        }
    }

    private static void show(String entity, Map<String, String> where) {
        List<QFilter> filters = new ArrayList<>();
        where.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
        List<DynamicObject> list = Query.objects(entity, filters.toArray(new QFilter[0]), "id");
        System.out.println(entity + ": " + list.size() + " rows");
        for (DynamicObject o : list) {
            System.out.println("  " + JSON.toJSONString(toMap(o), SerializerFeature.WriteMapNullValue));
        }
    }

    /** An object as a map for printing: references by id, entries as lists, dates as text. */
    public static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty ip : o.getDataEntityType().getProperties()) {
            Prop p = (Prop) ip;
            if (p.kind == Prop.Kind.REF) {
                map.put(p.name, o.get(p.name + "_id"));
            } else if (p.kind == Prop.Kind.MULREF) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(p.name)) {
                    ids.add(row.get("fbasedataid_id"));
                }
                map.put(p.name, ids);
            } else if (p.kind == Prop.Kind.ENTRY) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : o.getDynamicObjectCollection(p.name)) {
                    rows.add(toMap(row));
                }
                map.put(p.name, rows);
            } else {
                Object v = o.getRaw(p.name);
                if (v instanceof Date) {
                    v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
                }
                map.put(p.name, v);
            }
        }
        return map;
    }
}
