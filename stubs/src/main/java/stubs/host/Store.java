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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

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
        for (String entity : Metadata.entities()) {
            MainEntityType t = Metadata.type(entity);
            try {
                createTable(c, t, "fid", null);
                for (IDataEntityProperty p : t.getProperties()) {
                    Prop prop = (Prop) p;
                    if (prop.kind == Prop.Kind.ENTRY) {
                        createTable(c, prop.itemType, "fentryid", "fseq");
                    } else if (prop.kind == Prop.Kind.MULREF) {
                        createTable(c, prop.itemType, "fpkid", null);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot create the table of " + entity + ": " + e.getMessage(), e);
            }
        }
        synchronized (c) {
            try {
                c.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void createTable(Connection c, DynamicObjectType t, String pk, String seq) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pk + " BIGINT PRIMARY KEY)");
            if (!"fid".equals(pk)) {
                st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS fid BIGINT");
            }
            if (seq != null) {
                st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + seq + " INT");
            }
            for (Prop p : columns(t)) {
                if (!p.column.equalsIgnoreCase(pk) && !p.column.equalsIgnoreCase(seq == null ? "" : seq)) {
                    st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.column + " " + sqlType(p));
                }
            }
        }
    }

    private static String sqlType(Prop p) {
        switch (p.kind) {
            case INT:
                return "INT";
            case LONG:
            case REF:
                return "BIGINT";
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
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            if (pk != null) {
                ids.add(Prop.toNumber(pk).longValue());
            }
        }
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
                if (heads.isEmpty()) {
                    return new ArrayList<>();
                }
                List<Object> ids = new ArrayList<>(heads.keySet());
                Map<Object, List<PkSnapshot>> snaps = new HashMap<>();
                for (IDataEntityProperty p : t.getProperties()) {
                    Prop prop = (Prop) p;
                    if (!prop.isCollection()) {
                        continue;
                    }
                    String order = prop.kind == Prop.Kind.ENTRY ? "fid, fseq, fentryid" : "fid, fpkid";
                    Map<Object, List<Object>> rowIds = new HashMap<>();
                    List<Long> parents = new ArrayList<>();
                    List<DynamicObject> rowList = rows(c, prop.itemType, "SELECT * FROM " + prop.column + " WHERE fid IN ("
                            + marks(ids.size()) + ") ORDER BY " + order, ids, parents);
                    for (int r = 0; r < rowList.size(); r++) {
                        DynamicObject row = rowList.get(r);
                        DynamicObject head = heads.get(parents.get(r));
                        head.getDynamicObjectCollection(prop.name).add(row);
                        rowIds.computeIfAbsent(head.getPkValue(), k -> new ArrayList<>()).add(row.getPkValue());
                    }
                    for (Object id : ids) {
                        List<Object> r = rowIds.getOrDefault(id, Collections.emptyList());
                        snaps.computeIfAbsent(id, k -> new ArrayList<>()).add(new PkSnapshot(prop.column, r.toArray()));
                    }
                }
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

    /** Objects of a type built from the rows of a query; for entry rows, parents gets each row's fid. */
    private static List<DynamicObject> rows(Connection c, DynamicObjectType t, String sql, List<Object> params,
            List<Long> parents) throws SQLException {
        List<DynamicObject> list = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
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
                        parents.add(rs.getLong("fid"));
                    }
                    list.add(o);
                }
            }
        }
        return list;
    }

    private static Object fromSql(Prop p, Object v) {
        if (v == null) {
            return p.kind == Prop.Kind.DECIMAL ? BigDecimal.ZERO : null;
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
                return Prop.toNumber(v).longValue();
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

    private static void saveOne(Connection c, DynamicObject o) throws SQLException {
        DynamicObjectType t = o.getDataEntityType();
        Object pk = o.getPkValue();
        long id = pk == null ? 0L : Prop.toNumber(pk).longValue();
        boolean exists = false;
        if (id == 0L) {
            id = Database.genLongId();
            o.setPkValue(id);
        } else {
            Database.seenId(id);
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + t.getAlias() + " WHERE fid = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
        }
        writeRow(c, t, o, exists, "fid", null, 0);
        PkSnapshotSet set = new PkSnapshotSet();
        set.Snapshots.add(new PkSnapshot(t.getAlias(), new Object[] {id}));
        for (IDataEntityProperty p : t.getProperties()) {
            Prop prop = (Prop) p;
            if (!prop.isCollection()) {
                continue;
            }
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + prop.column + " WHERE fid = ?")) {
                ps.setLong(1, id);
                ps.executeUpdate();
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(prop.name);
            List<Object> rowIds = new ArrayList<>();
            int seq = 0;
            for (DynamicObject row : rows) {
                Object rpk = row.getPkValue();
                if (rpk == null || Prop.toNumber(rpk).longValue() == 0L) {
                    row.setPkValue(Database.genLongId());
                } else {
                    Database.seenId(Prop.toNumber(rpk).longValue());
                }
                seq++;
                if (prop.kind == Prop.Kind.ENTRY) {
                    row.set("seq", seq);
                }
                writeRow(c, prop.itemType, row, false, prop.kind == Prop.Kind.ENTRY ? "fentryid" : "fpkid", id, seq);
                row.getDataEntityState().setFromDatabase(true);
                rowIds.add(row.getPkValue());
            }
            set.Snapshots.add(new PkSnapshot(prop.column, rowIds.toArray()));
        }
        o.getDataEntityState().setFromDatabase(true);
        o.getDataEntityState().setPkSnapshot(set);
    }

    private static void writeRow(Connection c, DynamicObjectType t, DynamicObject o, boolean update, String pkColumn,
            Long parent, int seq) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Prop p : columns(t)) {
            cols.add(p.column);
            vals.add(toSql(p, o.getRaw(p.name)));
        }
        if (parent != null) {
            cols.add("fid");
            vals.add(parent);
        }
        String sql;
        if (update) {
            StringBuilder sb = new StringBuilder("UPDATE " + t.getAlias() + " SET ");
            for (int i = 0; i < cols.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(cols.get(i)).append(" = ?");
            }
            sql = sb.append(" WHERE ").append(pkColumn).append(" = ?").toString();
            vals.add(o.getPkValue());
        } else {
            sql = "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
        }
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < vals.size(); i++) {
                ps.setObject(i + 1, vals.get(i));
            }
            ps.executeUpdate();
        }
    }

    /** Deletes the objects of the pks with their entry rows; returns how many headers went. */
    public static int delete(MainEntityType t, Collection<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            if (pk != null) {
                ids.add(Prop.toNumber(pk).longValue());
            }
        }
        if (ids.isEmpty()) {
            return 0;
        }
        Connection c = conn();
        synchronized (c) {
            try {
                for (IDataEntityProperty p : t.getProperties()) {
                    Prop prop = (Prop) p;
                    if (prop.isCollection()) {
                        exec(c, "DELETE FROM " + prop.column + " WHERE fid IN (" + marks(ids.size()) + ")", ids);
                    }
                }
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
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return ps.executeUpdate();
        }
    }
}
