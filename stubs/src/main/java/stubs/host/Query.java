// The stand-in's query engine: evaluates QFilters in Java over stored objects and projects flat rows.
package stubs.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Where a path is read from: the header, and for a flat row of an entry, that entry row. */
    static final class Ctx {
        final DynamicObject head;
        final String entryKey;
        final DynamicObject row;

        Ctx(DynamicObject head, String entryKey, DynamicObject row) {
            this.head = head;
            this.entryKey = entryKey;
            this.row = row;
        }
    }

    /** Whole stored objects of the entity that match the filters, ordered. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<Ctx> found = new ArrayList<>();
        for (DynamicObject o : Store.loadAll(entity)) {
            Ctx ctx = new Ctx(o, null, null);
            if (matches(ctx, filters)) {
                found.add(ctx);
            }
        }
        sort(found, null, orderBy);
        List<DynamicObject> list = new ArrayList<>();
        for (Ctx c : found) {
            list.add(c.head);
        }
        return list;
    }

    /** Flat rows: one property per selected item, one row per entry row when an entry field is selected. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Metadata.type(entity);
        List<String[]> items = selectItems(select);
        String entryKey = null;
        for (String[] item : items) {
            String first = item[0].split("\\.")[0];
            Prop p = t.findProp(first);
            if (p != null && p.kind == Prop.Kind.ENTRY) {
                entryKey = p.name;
                break;
            }
        }
        List<Ctx> found = new ArrayList<>();
        for (DynamicObject o : Store.loadAll(entity)) {
            if (entryKey == null) {
                Ctx ctx = new Ctx(o, null, null);
                if (matches(ctx, filters)) {
                    found.add(ctx);
                }
            } else {
                for (DynamicObject row : o.getDynamicObjectCollection(entryKey)) {
                    Ctx ctx = new Ctx(o, entryKey, row);
                    if (matches(ctx, filters)) {
                        found.add(ctx);
                    }
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] item : items) {
            rowType.addProp(new Prop(item[1], Prop.Kind.ANY));
        }
        sort(found, items, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Ctx ctx : found) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject r = new DynamicObject(rowType);
            for (String[] item : items) {
                List<Object> v = resolve(ctx, item[0]);
                r.set(item[1], v.isEmpty() ? null : v.get(0));
            }
            r.getDataEntityState().getBizChangedProperties().clear();
            rows.add(r);
        }
        return rows;
    }

    /** Each selected item as {path, key}: "a.b as c" and "a.b c" give key c, else the path as written. */
    static List<String[]> selectItems(String select) {
        List<String[]> items = new ArrayList<>();
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                items.add(new String[] {words[0], words[2]});
            } else if (words.length == 2) {
                items.add(new String[] {words[0], words[1]});
            } else {
                items.add(new String[] {s, s});
            }
        }
        return items;
    }

    public static boolean matches(DynamicObject o, QFilter[] filters) {
        return matches(new Ctx(o, null, null), filters);
    }

    static boolean matches(Ctx ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(ctx, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean matches(Ctx ctx, QFilter f) {
        boolean result = condition(ctx, f);
        for (QFilter.Nest n : f.getNests()) {
            result = n.and ? result && matches(ctx, n.filter) : result || matches(ctx, n.filter);
        }
        return result;
    }

    private static boolean condition(Ctx ctx, QFilter f) {
        if (f.getConstant() != null) {
            return f.getConstant();
        }
        List<Object> values = resolve(ctx, f.getProperty());
        String cp = f.getCP();
        if ("is null".equals(cp) && values.isEmpty()) {
            return true;
        }
        for (Object v : values) {
            if (test(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches (several through a collection); a reference gives its id. */
    static List<Object> resolve(Ctx ctx, String path) {
        String[] segs = path.trim().split("\\.");
        List<Object> out = new ArrayList<>();
        if (ctx.row != null && segs[0].equalsIgnoreCase(ctx.entryKey)) {
            walk(ctx.row, segs, 1, out);
        } else {
            walk(ctx.head, segs, 0, out);
        }
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                walk(row, segs, i, out);
            }
            return;
        }
        if (i == segs.length || cur == null) {
            out.add(normalize(cur));
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        Prop p = o.getDataEntityType().findProp(segs[i]);
        if (p != null && p.kind == Prop.Kind.REF) {
            boolean idOnly = i + 1 == segs.length || (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1]));
            if (idOnly) {
                out.add(o.get(p.name + "_id"));
            } else {
                walk(o.getDynamicObject(p.name), segs, i + 1, out);
            }
            return;
        }
        walk(o.get(p == null ? segs[i] : p.name), segs, i + 1, out);
    }

    static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    static boolean test(Object v, String cp, Object target) {
        switch (cp) {
            case "=":
            case "==":
                return eq(v, target);
            case "!=":
            case "<>":
                return !eq(v, target);
            case ">":
                return v != null && target != null && cmp(v, target) > 0;
            case ">=":
                return v != null && target != null && cmp(v, target) >= 0;
            case "<":
                return v != null && target != null && cmp(v, target) < 0;
            case "<=":
                return v != null && target != null && cmp(v, target) <= 0;
            case "in":
                return in(v, target);
            case "not in":
                return !in(v, target);
            case "like":
                return v != null && like(v.toString(), String.valueOf(target));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(target));
            case "is null":
                return v == null || (v instanceof String && ((String) v).trim().isEmpty());
            case "is not null":
                return !(v == null || (v instanceof String && ((String) v).trim().isEmpty()));
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private static boolean in(Object v, Object target) {
        if (target == null) {
            return false;
        }
        if (target instanceof Collection) {
            for (Object t : (Collection<?>) target) {
                if (eq(v, t)) {
                    return true;
                }
            }
            return false;
        }
        if (target.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(target); i++) {
                if (eq(v, Array.get(target, i))) {
                    return true;
                }
            }
            return false;
        }
        return eq(v, target);
    }

    private static boolean like(String v, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
    }

    static boolean eq(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Prop.toBoolean(a).equals(Prop.toBoolean(b));
        }
        if (isNumeric(a) && isNumeric(b)) {
            return Prop.toDecimal(a).compareTo(Prop.toDecimal(b)) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return Prop.toDate(a).getTime() == Prop.toDate(b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int cmp(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (isNumeric(a) && isNumeric(b)) {
            return Prop.toDecimal(a).compareTo(Prop.toDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(Prop.toDate(a).getTime(), Prop.toDate(b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static void sort(List<Ctx> list, List<String[]> items, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> all = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            if (items != null) {
                for (String[] item : items) {
                    if (item[1].equalsIgnoreCase(key)) {
                        key = item[0];
                    }
                }
            }
            String path = key;
            Comparator<Ctx> c = (x, y) -> {
                List<Object> a = resolve(x, path);
                List<Object> b = resolve(y, path);
                return cmp(a.isEmpty() ? null : a.get(0), b.isEmpty() ? null : b.get(0));
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            all = all == null ? c : all.thenComparing(c);
        }
        list.sort(all);
    }
}
