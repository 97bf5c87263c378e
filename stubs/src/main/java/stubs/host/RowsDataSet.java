// Stand-in machinery: the DataSet over rows held in memory (query results, groupings, joins, filters).
package stubs.host;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RowsDataSet implements DataSet {

    private final String[] columns;
    private final Map<String, Integer> index;
    private List<Object[]> rows;
    private int pos;

    public RowsDataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns.clone();
        this.index = indexOf(this.columns);
        this.rows = rows;
    }

    private static Map<String, Integer> indexOf(String[] columns) {
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            m.putIfAbsent(columns[i].toLowerCase(Locale.ROOT), i);
        }
        return m;
    }

    private static int column(Map<String, Integer> index, String name) {
        Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new IllegalArgumentException("no field " + name + " in the data set");
        }
        return i;
    }

    private List<Object[]> remaining() {
        List<Object[]> left = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return left;
    }

    // ---- cursor ----

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(index, rows.get(pos++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        rows = List.of();
        pos = 0;
    }

    @Override
    public DataSet copy() {
        return new RowsDataSet(columns, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    // ---- filter ----

    @Override
    public DataSet filter(String expr, Map<String, Object> vars) {
        Expr e = new Parser(expr).parse();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            ArrayRow row = new ArrayRow(index, r);
            if (truth(e.eval(name -> index.containsKey(name.toLowerCase(Locale.ROOT)) ? row.get(name)
                    : lookupVar(vars, name)))) {
                out.add(r);
            }
        }
        return new RowsDataSet(columns, out);
    }

    private static Object lookupVar(Map<String, Object> vars, String name) {
        if (vars != null) {
            for (Map.Entry<String, Object> en : vars.entrySet()) {
                if (en.getKey().equalsIgnoreCase(name)) {
                    return en.getValue();
                }
            }
        }
        throw new IllegalArgumentException("unknown name " + name + " in filter");
    }

    // ---- group by ----

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        String[] groupFields = fields == null ? new String[0] : fields;
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            @Override
            public DataSet finish() {
                return grouped(groupFields, sums);
            }
        };
    }

    private DataSet grouped(String[] groupFields, List<String> sums) {
        int[] g = new int[groupFields.length];
        for (int i = 0; i < g.length; i++) {
            g[i] = column(index, groupFields[i]);
        }
        int[] s = new int[sums.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = column(index, sums.get(i));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        if (g.length == 0) {
            groups.put(List.of(), new Object[s.length]);
        }
        for (Object[] r : remaining()) {
            List<Object> key = new ArrayList<>(g.length);
            for (int c : g) {
                key.add(keyOf(r[c]));
            }
            Object[] acc = groups.computeIfAbsent(key, k -> {
                Object[] a = new Object[g.length + s.length];
                for (int i = 0; i < g.length; i++) {
                    a[i] = r[g[i]];
                }
                return a;
            });
            for (int i = 0; i < s.length; i++) {
                acc[g.length + i] = add(acc[g.length + i], r[s[i]]);
            }
        }
        String[] cols = new String[g.length + s.length];
        System.arraycopy(groupFields, 0, cols, 0, g.length);
        for (int i = 0; i < s.length; i++) {
            cols[g.length + i] = sums.get(i);
        }
        List<Object[]> out = new ArrayList<>(groups.values());
        for (Object[] a : out) {
            for (int i = g.length; i < a.length; i++) {
                if (a[i] == null) {
                    a[i] = BigDecimal.ZERO;
                }
            }
        }
        return new RowsDataSet(cols, out);
    }

    private static Object add(Object acc, Object v) {
        if (v == null) {
            return acc;
        }
        if (!(v instanceof Number)) {
            v = new BigDecimal(v.toString().trim());
        }
        if (acc == null) {
            return v instanceof Integer || v instanceof Short ? ((Number) v).longValue() : v;
        }
        if (isIntegral(acc) && isIntegral(v)) {
            return ((Number) acc).longValue() + ((Number) v).longValue();
        }
        return toDecimal(acc).add(toDecimal(v));
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short;
    }

    // ---- join ----

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        RowsDataSet left = this;
        return new JoinDataSet() {
            private String leftKey;
            private String rightKey;
            private String[] leftFields = new String[0];
            private String[] rightFields = new String[0];

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                leftKey = leftField;
                rightKey = rightField;
                return this;
            }

            @Override
            public JoinDataSet select(String[] lf, String[] rf) {
                leftFields = lf == null ? new String[0] : lf;
                rightFields = rf == null ? new String[0] : rf;
                return this;
            }

            @Override
            public JoinDataSet select(String... lf) {
                return select(lf, null);
            }

            @Override
            public DataSet finish() {
                return left.joined(other, leftKey, rightKey, leftFields, rightFields);
            }
        };
    }

    private DataSet joined(DataSet other, String leftKey, String rightKey, String[] leftFields, String[] rightFields) {
        Map<Object, List<Row>> right = new HashMap<>();
        for (Row r : other) {
            right.computeIfAbsent(keyOf(r.get(rightKey)), k -> new ArrayList<>()).add(kd.bos.algo.RowUtil.persist(r));
        }
        other.close();
        int lk = column(index, leftKey);
        int[] lc = new int[leftFields.length];
        for (int i = 0; i < lc.length; i++) {
            lc[i] = column(index, leftFields[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : remaining()) {
            Object k = keyOf(l[lk]);
            if (k == null) {
                continue;
            }
            for (Row r : right.getOrDefault(k, List.of())) {
                Object[] o = new Object[lc.length + rightFields.length];
                for (int i = 0; i < lc.length; i++) {
                    o[i] = l[lc[i]];
                }
                for (int i = 0; i < rightFields.length; i++) {
                    o[lc.length + i] = r.get(rightFields[i]);
                }
                out.add(o);
            }
        }
        String[] cols = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, cols, 0, leftFields.length);
        System.arraycopy(rightFields, 0, cols, leftFields.length, rightFields.length);
        return new RowsDataSet(cols, out);
    }

    /** A value as a key that matches across number types (1, 1L and 1.00 are the same key). */
    private static Object keyOf(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toDecimal(v).stripTrailingZeros();
            return d.signum() == 0 ? BigDecimal.ZERO : d;
        }
        return v;
    }

    // ---- value conversion ----

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return java.sql.Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return java.sql.Timestamp.valueOf(v.toString().trim());
    }

    /** One row over an array of values; columns are matched without regard to case. */
    public static final class ArrayRow implements Row {
        private final Map<String, Integer> index;
        private final Object[] values;

        ArrayRow(Map<String, Integer> index, Object[] values) {
            this.index = index;
            this.values = values;
        }

        public ArrayRow copy() {
            return new ArrayRow(index, values.clone());
        }

        @Override
        public Object get(String field) {
            return values[column(index, field)];
        }

        @Override
        public Object get(int i) {
            return values[i];
        }

        @Override
        public String getString(String field) {
            return str(get(field));
        }

        @Override
        public String getString(int i) {
            return str(get(i));
        }

        @Override
        public Long getLong(String field) {
            return lng(get(field));
        }

        @Override
        public Long getLong(int i) {
            return lng(get(i));
        }

        @Override
        public Integer getInteger(String field) {
            Long l = lng(get(field));
            return l == null ? null : l.intValue();
        }

        @Override
        public Integer getInteger(int i) {
            Long l = lng(get(i));
            return l == null ? null : l.intValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            return toBoolean(get(field));
        }

        @Override
        public Boolean getBoolean(int i) {
            return toBoolean(get(i));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return toDecimal(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(int i) {
            return toDecimal(get(i));
        }

        @Override
        public Date getDate(String field) {
            return toDate(get(field));
        }

        @Override
        public Date getDate(int i) {
            return toDate(get(i));
        }

        private static String str(Object v) {
            if (v == null || v instanceof String) {
                return (String) v;
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }

        private static Long lng(Object v) {
            if (v == null || v instanceof Long) {
                return (Long) v;
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? 1L : 0L;
            }
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        }

        @Override
        public String toString() {
            return java.util.Arrays.toString(values);
        }
    }

    // ---- filter expressions: and/or/not, parentheses, = == != <> < <= > >=, [not] in (...), is [not] null ----

    private interface Expr {
        Object eval(java.util.function.Function<String, Object> names);
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(toBoolean(v));
    }

    private static final class Parser {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(==|!=|<>|<=|>=|[=<>(),]))");
        private final List<String> tokens = new ArrayList<>();
        private int p;

        Parser(String text) {
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length()) {
                if (text.substring(at).isBlank()) {
                    break;
                }
                if (!m.find(at) || m.start() != at) {
                    throw new IllegalArgumentException("cannot read filter: " + text);
                }
                tokens.add(m.group().trim());
                at = m.end();
            }
        }

        Expr parse() {
            Expr e = or();
            if (p != tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(p) + " in filter");
            }
            return e;
        }

        private String peek() {
            return p < tokens.size() ? tokens.get(p) : "";
        }

        private boolean take(String t) {
            if (peek().equalsIgnoreCase(t)) {
                p++;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!take(t)) {
                throw new IllegalArgumentException("expected " + t + " in filter");
            }
        }

        private Expr or() {
            Expr l = and();
            while (take("or")) {
                Expr a = l;
                Expr b = and();
                l = n -> truth(a.eval(n)) || truth(b.eval(n));
            }
            return l;
        }

        private Expr and() {
            Expr l = not();
            while (take("and")) {
                Expr a = l;
                Expr b = not();
                l = n -> truth(a.eval(n)) && truth(b.eval(n));
            }
            return l;
        }

        private Expr not() {
            if (take("not")) {
                Expr e = not();
                return n -> !truth(e.eval(n));
            }
            return comparison();
        }

        private Expr comparison() {
            Expr l = operand();
            if (take("is")) {
                boolean neg = take("not");
                expect("null");
                return n -> (l.eval(n) == null) != neg;
            }
            boolean neg = take("not");
            if (take("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>();
                do {
                    items.add(operand());
                } while (take(","));
                expect(")");
                return n -> {
                    Object v = l.eval(n);
                    List<Object> list = new ArrayList<>();
                    for (Expr i : items) {
                        list.add(i.eval(n));
                    }
                    return v != null && member(v, list) != neg;
                };
            }
            if (neg) {
                throw new IllegalArgumentException("expected in after not in filter");
            }
            String op = peek();
            if (!op.matches("==|!=|<>|<=|>=|=|<|>")) {
                return l;
            }
            p++;
            Expr r = operand();
            return n -> compare(op, l.eval(n), r.eval(n));
        }

        private Expr operand() {
            if (take("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("filter ends too early");
            }
            p++;
            if (t.startsWith("'")) {
                String s = t.substring(1, t.length() - 1).replace("''", "'");
                return n -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                BigDecimal d = new BigDecimal(t);
                return n -> d;
            }
            if (t.equalsIgnoreCase("null")) {
                return n -> null;
            }
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                Boolean b = Boolean.valueOf(t.toLowerCase(Locale.ROOT));
                return n -> b;
            }
            return n -> n.apply(t);
        }
    }

    private static boolean compare(String op, Object a, Object b) {
        boolean eq = "=".equals(op) || "==".equals(op);
        boolean ne = "!=".equals(op) || "<>".equals(op);
        if (a == null || b == null) {
            return eq ? a == b : ne && (a == null) != (b == null);
        }
        if (b instanceof Collection || b instanceof Object[] || a instanceof Collection || a instanceof Object[]) {
            Object one = b instanceof Collection || b instanceof Object[] ? a : b;
            Object many = one == a ? b : a;
            boolean in = member(one, many instanceof Object[] ? java.util.Arrays.asList((Object[]) many)
                    : (Collection<?>) many);
            return eq ? in : ne && !in;
        }
        Integer c = order(a, b);
        if (c == null) {
            return ne;
        }
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                return eq == (c == 0);
        }
    }

    private static boolean member(Object v, Collection<?> values) {
        for (Object o : values) {
            if (o != null && Integer.valueOf(0).equals(order(v, o))) {
                return true;
            }
        }
        return false;
    }

    /** Order of two non-null values: numbers by value, booleans against '1'/'0', dates by time, else text. */
    private static Integer order(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
