package kd.fi.gl.balance;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.GLUtil;

/**
 * Rolls log rows into a balance table. Both tables are keyed by org, book type, period and the
 * dimension columns; the log columns of the movements have the same names in both tables.
 * <p>
 * A balance row holds the movements of its period and stays in force up to (not including) its end
 * period, which is the period of the next row of the same dimensions, or GLUtil.MAX_PERIOD for the
 * last row. Its year amounts are the movements of its year up to and including its period (they
 * restart with every year, a year being period id / GLUtil.YEAR_PERIOD_L); where the table has
 * begin and end amounts, begin is the end of the row before and end is begin plus the net movement.
 * A row that only repeats the row before it (no movement) is not kept.
 */
abstract class AbstractCalculator implements ICalculator {

    private static final Log logger = LogFactory.getLog(AbstractCalculator.class);

    /**
     * At most this many values go into one "in" list; longer key lists are split into several
     * queries of this size.
     */
    private static final int IN_SIZE = 500;

    /** Log table, e.g. t_gl_balance_log. */
    protected abstract String logTable();

    /** Balance table, e.g. t_gl_balance. */
    protected abstract String balanceTable();

    /** Column of the end period in the balance table. */
    protected abstract String endPeriodColumn();

    /** Dimension columns (besides org, book type and period), of the same name in both tables. */
    protected abstract String[] keyColumns();

    /** Begin amount columns of the balance table; none when the table keeps no begin amounts. */
    protected abstract String[] beginColumns();

    /** Movement columns, of the same name in both tables. */
    protected abstract String[] movementColumns();

    /** Year-to-date columns of the balance table, one for each movement column. */
    protected abstract String[] yearColumns();

    /** End amount columns of the balance table, one for each begin column. */
    protected abstract String[] endColumns();

    /** Whether the balance table keeps the number of log entries of a row (column fcount). */
    protected abstract boolean keepsCount();

    /** The change that the movements make to the end amounts. */
    protected abstract BigDecimal[] net(BigDecimal[] movements);

    @Override
    public int calculate(long orgId, long bookTypeId) {
        // fcount is read here whether or not the balance table keeps a count, because Movement.add
        // always reads it.
        String sql = "select fid, fperiodid, " + join(keyColumns()) + ", " + join(movementColumns())
                + ", fcount from " + logTable() + " where forgid = ? and fbooktypeid = ? and fcalculated = ?";
        // Only the ids read here are marked calculated later, so log rows written after this query
        // stay waiting for the next run.
        List<Long> logIds = new ArrayList<>();
        // For each dimension key, the movements are summed by period in a TreeMap, so they are
        // applied in ascending period order.
        Map<DimKey, TreeMap<Long, Movement>> changes = new LinkedHashMap<>();
        DB.query(DBRoute.of("gl"), sql, new Object[] { orgId, bookTypeId, Boolean.FALSE }, rs -> {
            while (rs.next()) {
                logIds.add(rs.getLong("fid"));
                changes.computeIfAbsent(readKey(rs), k -> new TreeMap<>())
                        .computeIfAbsent(rs.getLong("fperiodid"), p -> new Movement()).add(rs);
            }
            return null;
        });
        // When nothing is waiting, no balance rows are read or written.
        if (logIds.isEmpty()) {
            return 0;
        }
        // Only the stored rows of dimensions that have new log rows are loaded.
        Map<DimKey, Chain> chains = loadChains(orgId, bookTypeId, changes.keySet());
        for (Map.Entry<DimKey, TreeMap<Long, Movement>> change : changes.entrySet()) {
            // A dimension with no stored row starts an empty chain; its first row is made by
            // insert.
            Chain chain = chains.computeIfAbsent(change.getKey(), Chain::new);
            for (Map.Entry<Long, Movement> movement : change.getValue().entrySet()) {
                apply(chain, movement.getKey(), movement.getValue());
            }
        }
        // The log rows are marked only after the balances are written, so if writing throws they
        // stay waiting.
        save(orgId, bookTypeId, chains.values());

        List<Object[]> params = new ArrayList<>(logIds.size());
        for (Long id : logIds) {
            params.add(new Object[] { Boolean.TRUE, id });
        }
        DB.executeBatch(DBRoute.of("gl"), "update " + logTable() + " set fcalculated = ? where fid = ?", params);
        logger.info(String.format("%s: %s log rows of org %s, book type %s calculated", balanceTable(),
                logIds.size(), orgId, bookTypeId));
        return logIds.size();
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        // Each sum is aliased to its own column name, so that Movement.add reads it the same way
        // as in calculate.
        String[] sums = Arrays.stream(movementColumns()).map(c -> "sum(" + c + ") " + c).toArray(String[]::new);
        // Grouping by the dimension columns gives one summed row per key for the period.
        String sql = "select " + join(keyColumns()) + ", " + join(sums) + ", sum(fcount) fcount from " + logTable()
                + " where forgid = ? and fbooktypeid = ? and fperiodid = ? group by " + join(keyColumns());
        Map<DimKey, Movement> targets = new LinkedHashMap<>();
        DB.query(DBRoute.of("gl"), sql, new Object[] { orgId, bookTypeId, periodId }, rs -> {
            while (rs.next()) {
                targets.computeIfAbsent(readKey(rs), k -> new Movement()).add(rs);
            }
            return null;
        });
        // Every log row of the period is in the rebuilt amounts now, so waiting ones must not be
        // added again by a later calculation.
        DB.execute(DBRoute.of("gl"), "update " + logTable()
                + " set fcalculated = ? where forgid = ? and fbooktypeid = ? and fperiodid = ? and fcalculated = ?",
                new Object[] { Boolean.TRUE, orgId, bookTypeId, periodId, Boolean.FALSE });

        // All chains of the book are loaded, because a dimension with a stored row in the period
        // but no log rows left must be rebuilt to zero movement.
        Map<DimKey, Chain> chains = loadChains(orgId, bookTypeId, null);
        Set<DimKey> keys = new HashSet<>(targets.keySet());
        for (Chain chain : chains.values()) {
            if (chain.rows.containsKey(periodId)) {
                keys.add(chain.key);
            }
        }
        // This covers every key with log rows in the period and every key with a stored row there;
        // all other chains are left as they are.
        for (DimKey key : keys) {
            rebuild(chains.computeIfAbsent(key, Chain::new), periodId, targets.get(key));
        }
        save(orgId, bookTypeId, chains.values());
    }

    /**
     * Adds movements of a period: to the period's row (split off the row in force when there is
     * none), and carries them into the later rows.
     */
    private void apply(Chain chain, long periodId, Movement movement) {
        Entry at = chain.rows.get(periodId);
        if (at == null) {
            at = chain.insert(periodId);
        }
        // The net is worked out once and carried into every later row. Example for the balance
        // table: local debit 100 and local credit 30 give +70 on begin and end.
        BigDecimal[] net = net(movement.values);
        add(at.mov, movement.values);
        add(at.year, movement.values);
        add(at.end, net);
        at.count += movement.count;
        at.dirty = true;
        // Only rows after the period are affected (the bound is exclusive); the period's own row
        // was updated above.
        for (Entry later : chain.rows.tailMap(periodId, false).values()) {
            add(later.begin, net);
            add(later.end, net);
            // Year amounts restart each year, so a later row only takes the movement when it lies
            // in the same year.
            if (sameYear(later.period, periodId)) {
                add(later.year, movement.values);
            }
            later.dirty = true;
        }
        // If the movements cancel out, e.g. +100 then -100, the row may repeat the row before it
        // and is then taken out.
        chain.tidy(at);
    }

    /**
     * Sets the period's row to the given movements on top of the row before it, then works the
     * later rows out again from their own movements, each on top of the row before it.
     */
    private void rebuild(Chain chain, long periodId, Movement movement) {
        // When the period has no log rows left, the row's movement and count are reset to zero.
        BigDecimal[] mov = movement == null ? zeros(movementColumns().length) : movement.values;
        int count = movement == null ? 0 : movement.count;
        Entry at = chain.rows.get(periodId);
        // If there is no stored row and nothing to add, no row is created.
        if (at == null && isZero(mov) && (!keepsCount() || count == 0)) {
            return;
        }
        Entry before = chain.before(periodId);
        BigDecimal[] begin;
        BigDecimal[] carried;
        // The first row of a chain may hold an opening amount that no log row explains, so its
        // begin and its year amounts before the period are kept instead of being reset to zero.
        if (before == null && at != null) {
            // The first row keeps what it brought in (the opening balance of the book).
            begin = copy(at.begin);
            // Year amounts without the row's own movements. Example: year 500 less movement 200
            // leaves 300; a rebuilt movement of 50 then gives year 350.
            carried = copy(at.year);
            subtract(carried, at.mov);
        } else {
            begin = null;
            carried = null;
        }
        // insert is called only after begin and carried are taken, so a newly inserted row never
        // uses that path.
        if (at == null) {
            at = chain.insert(periodId);
        }
        at.mov = copy(mov);
        at.count = count;
        if (begin != null) {
            at.begin = begin;
            at.year = carried;
            add(at.year, mov);
            at.end = copy(begin);
            add(at.end, net(mov));
            at.dirty = true;
        } else {
            // Any other row is worked out from the row before it, or from zero when it is the
            // first row.
            follow(at, before);
        }
        // Later rows are redone in period order, because each one depends on the result of the row
        // before it.
        Entry previous = at;
        for (Entry later : chain.rows.tailMap(periodId, false).values()) {
            follow(later, previous);
            previous = later;
        }
        chain.tidy(at);
    }

    /**
     * Works a row's begin, year and end amounts out from its movements and the row before it (none
     * when before is null); marks it changed when they differ.
     */
    private void follow(Entry entry, Entry before) {
        // A row with nothing before it starts from zero.
        BigDecimal[] begin = before == null ? zeros(beginColumns().length) : copy(before.end);
        // Year amounts carry on only within one year; a row in a new year starts again from zero.
        BigDecimal[] year = before != null && sameYear(before.period, entry.period) ? copy(before.year)
                : zeros(yearColumns().length);
        add(year, entry.mov);
        BigDecimal[] end = copy(begin);
        add(end, net(entry.mov));
        // A flag that is already set is kept. Comparison is by value, so a scale difference alone
        // such as 1.0 against 1.00 does not count as a change.
        if (entry.dirty || !same(begin, entry.begin) || !same(year, entry.year) || !same(end, entry.end)) {
            entry.begin = begin;
            entry.year = year;
            entry.end = end;
            entry.dirty = true;
        }
    }

    /**
     * Balance rows of the book by dimensions; only those of the given dimensions, or all when keys is
     * null.
     */
    private Map<DimKey, Chain> loadChains(long orgId, long bookTypeId, Collection<DimKey> keys) {
        List<String> columns = new ArrayList<>();
        columns.add("fid");
        columns.add("fperiodid");
        columns.add(endPeriodColumn());
        columns.addAll(Arrays.asList(keyColumns()));
        columns.addAll(amountColumns());
        String sql = "select " + String.join(", ", columns) + " from " + balanceTable()
                + " where forgid = ? and fbooktypeid = ?";
        Map<DimKey, Chain> chains = new LinkedHashMap<>();
        List<List<Object>> chunks = new ArrayList<>();
        // When keys is null, one empty chunk means one query with no "in" filter, which reads
        // every row of the book. A non-null empty collection makes no chunk and so runs no query.
        if (keys == null) {
            chunks.add(Collections.emptyList());
        } else {
            // Only the first key column is filtered in SQL, taking distinct values. Rows that
            // share that value but belong to other keys are dropped by the contains check below.
            Set<Long> firsts = new LinkedHashSet<>();
            for (DimKey key : keys) {
                firsts.add(key.values[0]);
            }
            List<Object> chunk = new ArrayList<>();
            for (Long first : firsts) {
                chunk.add(first);
                if (chunk.size() == IN_SIZE) {
                    chunks.add(chunk);
                    chunk = new ArrayList<>();
                }
            }
            if (!chunk.isEmpty()) {
                chunks.add(chunk);
            }
        }
        for (List<Object> chunk : chunks) {
            List<Object> params = new ArrayList<>();
            params.add(orgId);
            params.add(bookTypeId);
            StringBuilder where = new StringBuilder(sql);
            if (!chunk.isEmpty()) {
                where.append(" and ").append(keyColumns()[0]).append(" in (")
                        .append(String.join(",", Collections.nCopies(chunk.size(), "?"))).append(")");
                params.addAll(chunk);
            }
            DB.query(DBRoute.of("gl"), where.toString(), params.toArray(), rs -> {
                while (rs.next()) {
                    DimKey key = readKey(rs);
                    if (keys == null || keys.contains(key)) {
                        Entry entry = readEntry(rs);
                        // Rows are placed by period, and the TreeMap keeps them in ascending
                        // period order.
                        chains.computeIfAbsent(key, Chain::new).rows.put(entry.period, entry);
                    }
                }
                return null;
            });
        }
        return chains;
    }

    /**
     * Writes the changed rows: end periods are set from the order of the rows first.
     */
    private void save(long orgId, long bookTypeId, Collection<Chain> chains) {
        List<Object[]> inserts = new ArrayList<>();
        List<Object[]> updates = new ArrayList<>();
        List<Object[]> deletes = new ArrayList<>();
        List<Entry> news = new ArrayList<>();
        List<DimKey> newKeys = new ArrayList<>();
        for (Chain chain : chains) {
            Iterator<Entry> it = chain.rows.values().iterator();
            Entry entry = it.hasNext() ? it.next() : null;
            while (entry != null) {
                Entry next = it.hasNext() ? it.next() : null;
                // A row stays in force until the period of the next row; the last row's end period
                // is GLUtil.MAX_PERIOD.
                long endPeriod = next == null ? GLUtil.MAX_PERIOD : next.period;
                // A changed end period alone is enough to make the row be written.
                if (entry.endPeriod != endPeriod) {
                    entry.endPeriod = endPeriod;
                    entry.dirty = true;
                }
                // A new row (id 0) is always inserted, whatever its dirty flag.
                if (entry.id == 0L) {
                    news.add(entry);
                    newKeys.add(chain.key);
                } else if (entry.dirty) {
                    List<Object> params = amounts(entry);
                    // The parameter order is end period, then amounts, then fid, matching the
                    // update statement built below.
                    params.add(0, entry.endPeriod);
                    params.add(entry.id);
                    updates.add(params.toArray());
                }
                entry = next;
            }
            for (Entry removed : chain.removed) {
                deletes.add(new Object[] { removed.id });
            }
        }
        if (!news.isEmpty()) {
            // All ids are fetched in one call; news and newKeys share the same index.
            long[] ids = DB.genLongIds(balanceTable(), news.size());
            for (int i = 0; i < news.size(); i++) {
                Entry entry = news.get(i);
                List<Object> params = new ArrayList<>();
                params.add(ids[i]);
                params.add(orgId);
                params.add(bookTypeId);
                params.add(entry.period);
                params.add(entry.endPeriod);
                for (long value : newKeys.get(i).values) {
                    params.add(value);
                }
                params.addAll(amounts(entry));
                inserts.add(params.toArray());
            }
        }
        List<String> amountColumns = amountColumns();
        // Deletes run before inserts, so a stored row that was taken out and a new row of the same
        // period are never in the table at the same time.
        if (!deletes.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), "delete from " + balanceTable() + " where fid = ?", deletes);
        }
        if (!updates.isEmpty()) {
            StringBuilder sql = new StringBuilder("update ").append(balanceTable()).append(" set ")
                    .append(endPeriodColumn()).append(" = ?");
            for (String column : amountColumns) {
                sql.append(", ").append(column).append(" = ?");
            }
            sql.append(" where fid = ?");
            DB.executeBatch(DBRoute.of("gl"), sql.toString(), updates);
        }
        if (!inserts.isEmpty()) {
            List<String> columns = new ArrayList<>(Arrays.asList("fid", "forgid", "fbooktypeid", "fperiodid",
                    endPeriodColumn()));
            columns.addAll(Arrays.asList(keyColumns()));
            columns.addAll(amountColumns);
            String sql = "insert into " + balanceTable() + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
            DB.executeBatch(DBRoute.of("gl"), sql, inserts);
        }
    }

    /** The amount columns in the order of amounts(entry). */
    private List<String> amountColumns() {
        List<String> columns = new ArrayList<>();
        columns.addAll(Arrays.asList(beginColumns()));
        columns.addAll(Arrays.asList(movementColumns()));
        columns.addAll(Arrays.asList(yearColumns()));
        columns.addAll(Arrays.asList(endColumns()));
        if (keepsCount()) {
            columns.add("fcount");
        }
        return columns;
    }

    private List<Object> amounts(Entry entry) {
        List<Object> values = new ArrayList<>();
        values.addAll(Arrays.asList(entry.begin));
        values.addAll(Arrays.asList(entry.mov));
        values.addAll(Arrays.asList(entry.year));
        values.addAll(Arrays.asList(entry.end));
        if (keepsCount()) {
            values.add(entry.count);
        }
        return values;
    }

    /**
     * Each key column is read as a long; SQL NULL is read as 0.
     */
    private DimKey readKey(ResultSet rs) throws SQLException {
        String[] columns = keyColumns();
        long[] values = new long[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = rs.getLong(columns[i]);
        }
        return new DimKey(values);
    }

    private Entry readEntry(ResultSet rs) throws SQLException {
        Entry entry = new Entry(rs.getLong("fperiodid"));
        entry.id = rs.getLong("fid");
        entry.endPeriod = rs.getLong(endPeriodColumn());
        entry.begin = read(rs, beginColumns());
        entry.mov = read(rs, movementColumns());
        entry.year = read(rs, yearColumns());
        entry.end = read(rs, endColumns());
        // Tables without a count always hold 0 here.
        entry.count = keepsCount() ? rs.getInt("fcount") : 0;
        return entry;
    }

    /**
     * A NULL amount is read as zero, so the later arithmetic never sees null.
     */
    private static BigDecimal[] read(ResultSet rs, String[] columns) throws SQLException {
        BigDecimal[] values = new BigDecimal[columns.length];
        for (int i = 0; i < columns.length; i++) {
            BigDecimal value = rs.getBigDecimal(columns[i]);
            values[i] = value == null ? BigDecimal.ZERO : value;
        }
        return values;
    }

    private static String join(String[] columns) {
        return String.join(", ", columns);
    }

    /**
     * Two periods are in the same year when their ids give the same quotient by
     * GLUtil.YEAR_PERIOD_L.
     */
    static boolean sameYear(long periodId, long otherPeriodId) {
        return periodId / GLUtil.YEAR_PERIOD_L == otherPeriodId / GLUtil.YEAR_PERIOD_L;
    }

    static BigDecimal[] zeros(int size) {
        BigDecimal[] values = new BigDecimal[size];
        Arrays.fill(values, BigDecimal.ZERO);
        return values;
    }

    private static BigDecimal[] copy(BigDecimal[] values) {
        return values.clone();
    }

    /**
     * Changes the array in place; change must be at least as long as values.
     */
    private static void add(BigDecimal[] values, BigDecimal[] change) {
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].add(change[i]);
        }
    }

    private static void subtract(BigDecimal[] values, BigDecimal[] change) {
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].subtract(change[i]);
        }
    }

    /**
     * Uses signum, so 0.00 counts as zero; an empty array also counts as zero.
     */
    private static boolean isZero(BigDecimal[] values) {
        for (BigDecimal value : values) {
            if (value.signum() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses compareTo, so the scale is ignored; others must be at least as long as values.
     */
    private static boolean same(BigDecimal[] values, BigDecimal[] others) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].compareTo(others[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Values of the dimension columns. */
    private static final class DimKey {
        /**
         * Keys are compared by content. The array must not change once the key is used in a map.
         */
        private final long[] values;

        DimKey(long[] values) {
            this.values = values;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DimKey && Arrays.equals(values, ((DimKey) obj).values);
        }
    }

    /** Summed movements and entry count of log rows. */
    private final class Movement {
        /**
         * An inner class, because it needs the column count of the calculator.
         */
        private final BigDecimal[] values = zeros(movementColumns().length);
        private int count;

        void add(ResultSet rs) throws SQLException {
            String[] columns = movementColumns();
            for (int i = 0; i < columns.length; i++) {
                BigDecimal value = rs.getBigDecimal(columns[i]);
                // A NULL amount adds nothing.
                if (value != null) {
                    values[i] = values[i].add(value);
                }
            }
            count += rs.getInt("fcount");
        }
    }

    /** One balance row; id 0 until it is stored. */
    private static final class Entry {
        private long id;
        private final long period;
        private long endPeriod;
        private BigDecimal[] begin;
        private BigDecimal[] mov;
        private BigDecimal[] year;
        private BigDecimal[] end;
        private int count;
        /**
         * Set when the stored row must be updated.
         */
        private boolean dirty;

        Entry(long period) {
            this.period = period;
        }
    }

    /** The rows of one set of dimensions by period, and the stored rows taken out of it. */
    private final class Chain {
        private final DimKey key;
        private final TreeMap<Long, Entry> rows = new TreeMap<>();
        /**
         * Holds only stored rows (id not 0); they are deleted on save.
         */
        private final List<Entry> removed = new ArrayList<>();

        Chain(DimKey key) {
            this.key = key;
        }

        Entry before(long periodId) {
            Map.Entry<Long, Entry> e = rows.lowerEntry(periodId);
            return e == null ? null : e.getValue();
        }

        /**
         * A new row of the period continuing the row before it: begin is that row's end, the year
         * amounts carry on within its year, and there is no movement yet.
         */
        Entry insert(long periodId) {
            Entry before = before(periodId);
            Entry entry = new Entry(periodId);
            entry.begin = before == null ? zeros(beginColumns().length) : copy(before.end);
            entry.year = before != null && sameYear(before.period, periodId) ? copy(before.year)
                    : zeros(yearColumns().length);
            entry.mov = zeros(movementColumns().length);
            entry.end = copy(entry.begin);
            // Always set, but a new row is inserted in any case because its id is 0.
            entry.dirty = true;
            rows.put(periodId, entry);
            return entry;
        }

        /**
         * Takes out the row when it only repeats the row before it: no movement, no log entries,
         * and begin and year amounts as carried from that row (or all zero when there is none).
         */
        void tidy(Entry entry) {
            // A row with movements, or with log entries when a count is kept, always stays.
            if (!isZero(entry.mov) || (keepsCount() && entry.count != 0)) {
                return;
            }
            Entry before = before(entry.period);
            // The row before is only compared here, not changed, so it is not copied.
            BigDecimal[] begin = before == null ? zeros(beginColumns().length) : before.end;
            BigDecimal[] year = before != null && sameYear(before.period, entry.period) ? before.year
                    : zeros(yearColumns().length);
            if (same(entry.begin, begin) && same(entry.year, year)) {
                rows.remove(entry.period);
                // A new row is just dropped; a stored row must also be deleted from the table.
                if (entry.id != 0L) {
                    removed.add(entry);
                }
            }
        }
    }
}
