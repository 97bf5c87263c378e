// The stand-in's entity store: keeps the entities of the metadata in tables of the embedded database,
// so that raw SQL and the object helpers see the same rows.
package stubs.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;

public final class Store {
    private static boolean ready;

    private Store() {
    }

    private static Connection conn() {
        return Database.connection();
    }

    /** Creates the table of every entity once, when the database is first used. */
    static synchronized void createTables(Connection c) {
        if (ready) {
            return;
        }
        ready = true;
        synchronized (c) {
            for (String entity : Metadata.entities()) {
                try {
                    createTable(c, Metadata.type(entity), null);
                } catch (SQLException e) {
                    throw new IllegalStateException("cannot create the table of " + entity + ": " + e.getMessage(), e);
                }
            }
            try {
                c.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The table of a type and those of its collections; parent is the column holding the parent row's id. */
    private static void createTable(Connection c, DynamicObjectType t, String parent) throws SQLException {
        Prop id = t.findProp("id");
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + id.column + " " + sqlType(id) + " PRIMARY KEY)");
            if (parent != null) {
                st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + parent + " BIGINT");
            }
            for (Prop p : columns(t)) {
                if (p != id) {
                    st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.column + " " + sqlType(p));
                }
            }
        }
        for (Prop p : collections(t)) {
            createTable(c, p.itemType, p.parentColumn);
        }
    }

    private static String sqlType(Prop p) {
        switch (p.kind) {
            case INT:
                return "INT";
            case LONG:
                return "BIGINT";
            case REF:
                return p.textKey ? "VARCHAR" : "BIGINT";
            case DECIMAL:
                return "DECIMAL(38,10)";
            case DATE:
                return "TIMESTAMP";
            case BOOLEAN:
                return "CHAR(1)";
            default:
                return "VARCHAR";
        }
    }

    /** The properties of a type that are columns of its own table (id and seq included). */
    private static List<Prop> columns(DynamicObjectType t) {
        List<Prop> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if (!prop.isCollection() && prop.column != null) {
                list.add(prop);
            }
        }
        return list;
    }

    private static List<Prop> collections(DynamicObjectType t) {
        List<Prop> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (((Prop) p).isCollection()) {
                list.add((Prop) p);
            }
        }
        return list;
    }

    /** A primary key as the type keeps it: text, or a number (0 and blank meaning none). */
    private static Object key(DynamicObjectType t, Object pk) {
        if (pk == null) {
            return null;
        }
        if (t.findProp("id").kind == Prop.Kind.TEXT) {
            return pk.toString().trim().isEmpty() ? null : pk.toString();
        }
        long id = Prop.toNumber(pk).longValue();
        return id == 0L ? null : id;
    }

    private static List<Object> keys(DynamicObjectType t, Collection<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            Object k = key(t, pk);
            if (k != null) {
                ids.add(k);
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- reading

    public static DynamicObject loadRef(String entity, Object id) {
        if (entity == null || id == null || !Metadata.exists(entity)) {
            return null;
        }
        List<DynamicObject> list = load(Metadata.type(entity), Collections.singletonList(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Whole objects for the pks, in the order of the pks; missing pks are skipped. */
    public static List<DynamicObject> load(MainEntityType t, Collection<?> pks) {
        List<Object> ids = keys(t, pks);
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Object, DynamicObject> found = new HashMap<>();
        for (DynamicObject o : select(t, "fid IN (" + marks(ids.size()) + ")", ids)) {
            found.put(o.getPkValue(), o);
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = found.remove(id);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    public static List<DynamicObject> loadAll(String entity) {
        return select(Metadata.type(entity), null, Collections.emptyList());
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static List<DynamicObject> select(MainEntityType t, String where, List<Object> params) {
        Connection c = conn();
        synchronized (c) {
            try {
                Map<Object, DynamicObject> heads = new LinkedHashMap<>();
                for (DynamicObject o : rows(c, t, "SELECT * FROM " + t.getAlias() + (where == null ? "" : " WHERE " + where)
                        + " ORDER BY fid", params, null)) {
                    heads.put(o.getPkValue(), o);
                }
                Map<Object, List<PkSnapshot>> snaps = new HashMap<>();
                loadChildren(c, t, heads, snaps);
                for (DynamicObject o : heads.values()) {
                    PkSnapshotSet set = new PkSnapshotSet();
                    set.Snapshots.add(new PkSnapshot(t.getAlias(), new Object[] {o.getPkValue()}));
                    set.Snapshots.addAll(snaps.getOrDefault(o.getPkValue(), Collections.emptyList()));
                    o.getDataEntityState().setFromDatabase(true);
                    o.getDataEntityState().setPkSnapshot(set);
                }
                return new ArrayList<>(heads.values());
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read " + t.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    /** Fills the collections of the parents (by id) from their tables, at every depth. */
    private static void loadChildren(Connection c, DynamicObjectType t, Map<Object, DynamicObject> parents,
            Map<Object, List<PkSnapshot>> snaps) throws SQLException {
        if (parents.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(parents.keySet());
        for (Prop prop : collections(t)) {
            String pk = prop.itemType.findProp("id").column;
            String order = prop.kind == Prop.Kind.ENTRY ? prop.parentColumn + ", fseq, " + pk : prop.parentColumn + ", " + pk;
            List<Object> parentOf = new ArrayList<>();
            List<DynamicObject> rows = rows(c, prop.itemType, "SELECT * FROM " + prop.column + " WHERE " + prop.parentColumn
                    + " IN (" + marks(ids.size()) + ") ORDER BY " + order, ids, prop.parentColumn, parentOf);
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            Map<Object, List<Object>> rowIds = new HashMap<>();
            for (int r = 0; r < rows.size(); r++) {
                DynamicObject row = rows.get(r);
                parents.get(parentOf.get(r)).getDynamicObjectCollection(prop.name).add(row);
                children.put(row.getPkValue(), row);
                rowIds.computeIfAbsent(parentOf.get(r), k -> new ArrayList<>()).add(row.getPkValue());
            }
            if (snaps != null) {
                for (Object id : ids) {
                    List<Object> r = rowIds.getOrDefault(id, Collections.emptyList());
                    snaps.computeIfAbsent(id, k -> new ArrayList<>()).add(new PkSnapshot(prop.column, r.toArray()));
                }
            }
            loadChildren(c, prop.itemType, children, null);
        }
    }

    private static List<DynamicObject> rows(Connection c, DynamicObjectType t, String sql, List<Object> params,
            List<Object> parents) throws SQLException {
        return rows(c, t, sql, params, null, parents);
    }

    /** Objects of a type built from the rows of a query; for collection rows, parents gets each row's parent id. */
    private static List<DynamicObject> rows(Connection c, DynamicObjectType t, String sql, List<Object> params,
            String parentColumn, List<Object> parents) throws SQLException {
        List<DynamicObject> list = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            Database.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Integer> cols = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    cols.put(md.getColumnLabel(i).toLowerCase(), i);
                }
                List<Prop> props = columns(t);
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    for (Prop p : props) {
                        Integer i = cols.get(p.column.toLowerCase());
                        if (i != null) {
                            o.set(p.name, fromSql(p, rs.getObject(i)));
                        }
                    }
                    o.getDataEntityState().getBizChangedProperties().clear();
                    if (parents != null) {
                        o.getDataEntityState().setFromDatabase(true);
                        parents.add(rs.getLong(parentColumn));
                    }
                    list.add(o);
                }
            }
        }
        return list;
    }

    private static Object fromSql(Prop p, Object v) {
        if (v == null) {
            return p.kind == Prop.Kind.DECIMAL ? BigDecimal.ZERO : p instanceof TextProp ? "" : null;
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v;
    }

    private static Object toSql(Prop p, Object v) {
        if (v == null) {
            switch (p.kind) {
                case REF:
                    return p.textKey ? null : 0L;
                case LONG:
                    return 0L;
                case INT:
                    return 0;
                case DECIMAL:
                    return BigDecimal.ZERO;
                case BOOLEAN:
                    return "0";
                default:
                    return null;
            }
        }
        switch (p.kind) {
            case REF:
                return p.textKey ? Prop.keyText(v) : Prop.toNumber(v).longValue();
            case BOOLEAN:
                return Prop.toBoolean(v) ? "1" : "0";
            case DATE:
                return new Timestamp(Prop.toDate(v).getTime());
            case TEXT:
                return v.toString();
            default:
                return v;
        }
    }

    // ---------------------------------------------------------------- writing

    /** Inserts or updates the objects with their entry rows; new objects get ids. */
    public static void save(DynamicObject[] objects) {
        Connection c = conn();
        synchronized (c) {
            try {
                for (DynamicObject o : objects) {
                    saveOne(c, o);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot save: " + e.getMessage(), e);
            }
            Database.afterWrite();
        }
    }

    /**
     * Writes only the changed header properties of stored objects (their entry rows stay as stored);
     * an object not stored yet is saved whole.
     */
    public static void update(DynamicObject[] objects) {
        Connection c = conn();
        synchronized (c) {
            try {
                for (DynamicObject o : objects) {
                    DynamicObjectType t = o.getDataEntityType();
                    List<Object> vals = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();
                    for (Prop p : columns(t)) {
                        if (!"id".equalsIgnoreCase(p.name) && o.getDataEntityState().getBizChangedProperties().contains(p)) {
                            sb.append(sb.length() > 0 ? ", " : "").append(p.column).append(" = ?");
                            vals.add(toSql(p, o.getRaw(p.name)));
                        }
                    }
                    vals.add(key(t, o.getPkValue()));
                    if (vals.get(vals.size() - 1) == null || sb.length() > 0 && exec(c, "UPDATE " + t.getAlias()
                            + " SET " + sb + " WHERE " + t.findProp("id").column + " = ?", vals) == 0) {
                        saveOne(c, o);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot update: " + e.getMessage(), e);
            }
            Database.afterWrite();
        }
    }

    /** Gives each object without an id one from the one id sequence, as saving it would. */
    public static void newIds(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            if (key(o.getDataEntityType(), o.getPkValue()) == null) {
                o.setPkValue(Database.genLongId());
            }
        }
    }

    private static void saveOne(Connection c, DynamicObject o) throws SQLException {
        DynamicObjectType t = o.getDataEntityType();
        Object id = key(t, o.getPkValue());
        boolean exists = false;
        if (id == null) {
            id = Database.genLongId();
            o.setPkValue(id);
        } else {
            if (id instanceof Long) {
                Database.seenId((Long) id);
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + t.getAlias() + " WHERE fid = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
        }
        writeRow(c, t, o, exists, null, null);
        deleteChildren(c, t, Collections.singletonList(id));
        PkSnapshotSet set = new PkSnapshotSet();
        set.Snapshots.add(new PkSnapshot(t.getAlias(), new Object[] {id}));
        for (Prop prop : collections(t)) {
            set.Snapshots.add(new PkSnapshot(prop.column, saveRows(c, o, prop, id).toArray()));
        }
        o.getDataEntityState().setFromDatabase(true);
        o.getDataEntityState().setPkSnapshot(set);
    }

    /** Writes the rows of one collection of a parent, and their own collections; returns the row ids. */
    private static List<Object> saveRows(Connection c, DynamicObject parent, Prop prop, Object parentId)
            throws SQLException {
        List<Object> rowIds = new ArrayList<>();
        int seq = 0;
        for (DynamicObject row : parent.getDynamicObjectCollection(prop.name)) {
            Object rowId = key(prop.itemType, row.getPkValue());
            if (rowId == null) {
                rowId = Database.genLongId();
                row.setPkValue(rowId);
            } else {
                Database.seenId((Long) rowId);
            }
            seq++;
            if (prop.kind == Prop.Kind.ENTRY) {
                row.set("seq", seq);
            }
            writeRow(c, prop.itemType, row, false, prop.parentColumn, parentId);
            row.getDataEntityState().setFromDatabase(true);
            rowIds.add(rowId);
            for (Prop sub : collections(prop.itemType)) {
                saveRows(c, row, sub, rowId);
            }
        }
        return rowIds;
    }

    private static void writeRow(Connection c, DynamicObjectType t, DynamicObject o, boolean update, String parentColumn,
            Object parentId) throws SQLException {
        // Two properties may share a column (the given SQL names it once): a set value wins over a blank one.
        Map<String, Object> values = new LinkedHashMap<>();
        for (Prop p : columns(t)) {
            Object v = toSql(p, o.getRaw(p.name));
            String col = p.column.toLowerCase();
            if (!values.containsKey(col) || v != null && !"".equals(v)) {
                values.put(col, v);
            }
        }
        if (parentColumn != null) {
            values.put(parentColumn.toLowerCase(), parentId);
        }
        List<String> cols = new ArrayList<>(values.keySet());
        List<Object> vals = new ArrayList<>(values.values());
        String sql;
        if (update) {
            StringBuilder sb = new StringBuilder("UPDATE " + t.getAlias() + " SET ");
            for (int i = 0; i < cols.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(cols.get(i)).append(" = ?");
            }
            sql = sb.append(" WHERE ").append(t.findProp("id").column).append(" = ?").toString();
            vals.add(key(t, o.getPkValue()));
        } else {
            sql = "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
        }
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            Database.bind(ps, vals.toArray());
            ps.executeUpdate();
        }
    }

    /** Deletes the rows of every collection of the parents, at every depth. */
    private static void deleteChildren(Connection c, DynamicObjectType t, List<Object> parentIds) throws SQLException {
        if (parentIds.isEmpty()) {
            return;
        }
        for (Prop prop : collections(t)) {
            String in = prop.parentColumn + " IN (" + marks(parentIds.size()) + ")";
            if (!collections(prop.itemType).isEmpty()) {
                List<Object> rowIds = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT " + prop.itemType.findProp("id").column + " FROM "
                        + prop.column + " WHERE " + in)) {
                    Database.bind(ps, parentIds.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            rowIds.add(rs.getLong(1));
                        }
                    }
                }
                deleteChildren(c, prop.itemType, rowIds);
            }
            exec(c, "DELETE FROM " + prop.column + " WHERE " + in, parentIds);
        }
    }

    /** Deletes the objects of the pks with their entry rows; returns how many headers went. */
    public static int delete(MainEntityType t, Collection<?> pks) {
        List<Object> ids = keys(t, pks);
        if (ids.isEmpty()) {
            return 0;
        }
        Connection c = conn();
        synchronized (c) {
            try {
                deleteChildren(c, t, ids);
                int n = exec(c, "DELETE FROM " + t.getAlias() + " WHERE fid IN (" + marks(ids.size()) + ")", ids);
                Database.afterWrite();
                return n;
            } catch (SQLException e) {
                throw new IllegalStateException("cannot delete " + t.getName() + ": " + e.getMessage(), e);
            }
        }
    }

    private static int exec(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            Database.bind(ps, params.toArray());
            return ps.executeUpdate();
        }
    }
}
