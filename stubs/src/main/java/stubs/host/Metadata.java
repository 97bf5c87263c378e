// The stand-in's metadata loader: reads every metadata/<entity>.json on the class path, merges files of
// the same name and builds the entity types from them.
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static Map<String, JSONObject> raw;
    private static final Map<String, MainEntityType> types = new LinkedHashMap<>();

    private Metadata() {
    }

    /** The merged metadata of an entity; fails for an entity nobody described. */
    public static synchronized JSONObject raw(String entity) {
        load();
        JSONObject json = raw.get(entity);
        if (json == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return json;
    }

    public static synchronized boolean exists(String entity) {
        load();
        return raw.containsKey(entity);
    }

    public static synchronized List<String> entities() {
        load();
        return new ArrayList<>(raw.keySet());
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = types.get(entity);
        if (t == null) {
            t = build(raw(entity));
            types.put(entity, t);
        }
        return t;
    }

    /** The operation's metadata, or null when the entity has none of that key. */
    public static JSONObject operation(String entity, String opKey) {
        JSONObject ops = raw(entity).getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    private static void load() {
        if (raw != null) {
            return;
        }
        raw = new LinkedHashMap<>();
        try {
            List<URL> urls = new ArrayList<>();
            // The stand-in's own resources are packed under host/ so that files of the same name merge.
            for (String folder : new String[] {"host/metadata", "metadata"}) {
                urls.addAll(java.util.Collections.list(Metadata.class.getClassLoader().getResources(folder)));
            }
            for (URL url : urls) {
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        JarEntry je = e.nextElement();
                        String prefix = url.getPath().substring(url.getPath().indexOf("!/") + 2) + "/";
                        if (je.getName().startsWith(prefix) && je.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(je)) {
                                merge(new String(in.readAllBytes(), StandardCharsets.UTF_8), je.getName());
                            }
                        }
                    }
                } else {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                        for (Path f : files) {
                            merge(Files.readString(f), f.toString());
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot read metadata", e);
        }
    }

    private static void merge(String text, String source) {
        JSONObject json;
        try {
            json = JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw new IllegalStateException("bad metadata file " + source, e);
        }
        String name = json.getString("name");
        JSONObject into = raw.get(name);
        if (into == null) {
            raw.put(name, json);
            return;
        }
        for (String key : json.keySet()) {
            Object v = json.get(key);
            if (v instanceof JSONObject && into.get(key) instanceof JSONObject) {
                into.getJSONObject(key).putAll((JSONObject) v);
            } else if (!into.containsKey(key)) {
                into.put(key, v);
            }
        }
    }

    private static MainEntityType build(JSONObject json) {
        String name = json.getString("name");
        JSONObject fields = json.getJSONObject("fields");
        if (fields == null) {
            fields = new JSONObject();
        }
        MainEntityType t;
        if (json.containsKey("billno")) {
            t = new BillEntityType(name, json.getString("billno"));
        } else if (fields.containsKey("billno")) {
            t = new BillEntityType(name);
        } else if (fields.containsKey("number")) {
            t = new BasedataEntityType(name);
        } else {
            t = new MainEntityType(name);
        }
        String table = json.getString("table");
        t.setAlias(table == null ? "t_" + name : table);
        t.setDBRouteKey(json.getString("route"));
        if (json.containsKey("displayname")) {
            t.setDisplayName(json.getString("displayname"));
        }
        Prop id = new Prop("id", "text".equals(json.getString("pktype")) ? Prop.Kind.TEXT : Prop.Kind.LONG);
        id.column = "fid";
        t.addProp(id);
        addFields(t, fields);
        addEntries(t, json.getJSONObject("entries"), true);
        return t;
    }

    /** Entries of a header (rows keyed fentryid) or sub-entries of an entry (rows keyed fdetailid). */
    private static void addEntries(EntityType parent, JSONObject entries, boolean top) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(key);
            EntityType row = new EntityType(key);
            String entryTable = entry.getString("table");
            row.setAlias(entryTable == null ? parent.getAlias() + "_" + key : entryTable);
            Prop rowId = new Prop("id", Prop.Kind.LONG);
            rowId.column = top ? "fentryid" : "fdetailid";
            row.addProp(rowId);
            Prop seq = new Prop("seq", Prop.Kind.INT);
            seq.column = "fseq";
            row.addProp(seq);
            addFields(row, entry.getJSONObject("fields"));
            addEntries(row, entry.getJSONObject("entries"), false);
            EntryProp p = new EntryProp(key, row, row.getAlias());
            p.parentColumn = parent.findProp("id").column;
            parent.addProp(p);
        }
    }

    private static void addFields(EntityType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String type = spec instanceof JSONObject ? o.getString("type") : spec.toString();
            Prop p;
            if (type.startsWith("ref:")) {
                p = new BasedataProp(key, type.substring(4));
                p.textKey = raw.containsKey(p.refEntity) && "text".equals(raw.get(p.refEntity).getString("pktype"));
                p.column = "f" + key + "id";
            } else if (type.startsWith("mulref:")) {
                p = new Prop(key, Prop.Kind.MULREF);
                p.refEntity = type.substring(7);
                p.column = o.containsKey("table") ? o.getString("table") : t.getAlias() + "_" + key;
                EntityType row = new EntityType(key);
                row.setAlias(p.column);
                p.parentColumn = t.findProp("id").column;
                Prop rowId = new Prop("id", Prop.Kind.LONG);
                rowId.column = "fpkid";
                row.addProp(rowId);
                Prop base = new Prop("fbasedataid", Prop.Kind.REF);
                base.refEntity = p.refEntity;
                base.column = "fbasedataid";
                row.addProp(base);
                p.itemType = row;
            } else if ("text".equals(type)) {
                p = new TextProp(key, o.containsKey("length") ? o.getIntValue("length") : 255);
                p.column = "f" + key;
            } else if ("textarea".equals(type)) {
                p = new TextAreaProp(key, o.containsKey("length") ? o.getIntValue("length") : 255);
                p.column = "f" + key;
            } else {
                p = new Prop(key, kind(type, key));
                p.column = "f" + key;
            }
            if (o.containsKey("column") && !p.isCollection()) {
                p.column = o.getString("column");
            }
            p.defaultValue = o.get("default");
            p.displayName = o.getString("displayname");
            t.addProp(p);
        }
    }

    private static Prop.Kind kind(String type, String key) {
        switch (type) {
            case "int":
                return Prop.Kind.INT;
            case "long":
                return Prop.Kind.LONG;
            case "decimal":
                return Prop.Kind.DECIMAL;
            case "date":
                return Prop.Kind.DATE;
            case "boolean":
                return Prop.Kind.BOOLEAN;
            default:
                throw new IllegalArgumentException("unknown field type " + type + " of " + key);
        }
    }
}
