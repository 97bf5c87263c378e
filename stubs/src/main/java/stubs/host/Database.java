// Stand-in machinery: the one embedded H2 database, its shared connection, transaction scopes and ids.
package stubs.host;

import kd.bos.db.tx.CommitListener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class Database {

    private static final Connection CONN = open();
    private static final AtomicLong SEQ = new AtomicLong(1_000_000_000L);
    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private Database() {
    }

    private static Connection open() {
        try {
            Connection c = DriverManager.getConnection("jdbc:h2:mem:gl;DB_CLOSE_DELAY=-1", "sa", "");
            c.setAutoCommit(false);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the database", e);
        }
    }

    /** The one connection; every use must be synchronized on it. The entity tables exist before first use. */
    public static Connection connection() {
        Store.createTables(CONN);
        return CONN;
    }

    // ---- ids ----

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }

    public static long[] genLongIds(int n) {
        long last = SEQ.addAndGet(n);
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = last - n + 1 + i;
        }
        return ids;
    }

    /** Keeps the sequence above an id that came from outside (example data). */
    public static void seenId(long id) {
        SEQ.accumulateAndGet(id, Math::max);
    }

    // ---- SQL ----

    /** Runs one statement with its parameters; returns the update count. */
    public static int execute(String sql, Object... params) {
        Connection c = connection();
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                int n = ps.executeUpdate();
                afterWrite();
                return n;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    /** Runs one statement per parameter array. */
    public static int[] executeBatch(String sql, List<Object[]> paramsList) {
        Connection c = connection();
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                int[] counts = new int[paramsList.size()];
                int i = 0;
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    counts[i++] = ps.executeUpdate();
                }
                afterWrite();
                return counts;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    /** Runs a query and returns every row as an array of column values. */
    public static List<Object[]> query(String sql, Object... params) {
        return queryDataSetRows(sql, params).rows;
    }

    /** Runs a query and returns its rows as a DataSet (columns by their labels). */
    public static RowsDataSet queryDataSet(String sql, Object... params) {
        Result r = queryDataSetRows(sql, params);
        return new RowsDataSet(r.columns, r.rows);
    }

    private record Result(String[] columns, List<Object[]> rows) {
    }

    private static Result queryDataSetRows(String sql, Object... params) {
        Connection c = connection();
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    String[] columns = new String[md.getColumnCount()];
                    for (int i = 0; i < columns.length; i++) {
                        columns[i] = md.getColumnLabel(i + 1);
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                    return new Result(columns, rows);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    /** Binds parameters: plain dates become timestamps, booleans become '1'/'0'. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Boolean) {
                v = ((Boolean) v) ? "1" : "0";
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Date)
                    && !(v instanceof java.sql.Time) && !(v instanceof Timestamp)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    // ---- transactions ----

    /** True when a transaction scope is open on the current thread. */
    public static boolean inScope() {
        return !SCOPES.get().isEmpty();
    }

    /** Commits at once when no scope is open on this thread, so writes outside a transaction persist. */
    public static void afterWrite() {
        if (inScope()) {
            return;
        }
        synchronized (CONN) {
            try {
                CONN.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** Runs r after the outermost scope of this thread commits (dropped on rollback); at once without a scope. */
    public static void afterCommit(Runnable r) {
        Deque<Scope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            r.run();
        } else {
            stack.peek().tasks.add(r);
        }
    }

    /** Calls l when the outermost scope of this thread ends; at once (not rolled back) without a scope. */
    public static void addCommitListener(CommitListener l) {
        Deque<Scope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            l.onEnded(false);
        } else {
            stack.peek().listeners.add(new Pending(l, false));
        }
    }

    /** Opens a scope on this thread: the outermost one is the transaction, inner ones are savepoints. */
    public static Scope begin() {
        Deque<Scope> stack = SCOPES.get();
        Savepoint sp = null;
        if (!stack.isEmpty()) {
            synchronized (CONN) {
                try {
                    sp = CONN.setSavepoint();
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        Scope s = new Scope(stack, sp);
        stack.push(s);
        return s;
    }

    private record Pending(CommitListener listener, boolean rolledBack) {
    }

    /** One transaction scope of a thread. */
    public static final class Scope {
        private final Deque<Scope> stack;
        private final Savepoint savepoint;
        private final List<Pending> listeners = new ArrayList<>();
        private final List<Runnable> tasks = new ArrayList<>();
        private boolean rollback;
        private boolean closed;

        private Scope(Deque<Scope> stack, Savepoint savepoint) {
            this.stack = stack;
            this.savepoint = savepoint;
        }

        public void markRollback() {
            rollback = true;
        }

        public void close() {
            if (closed) {
                return;
            }
            while (!stack.isEmpty() && stack.peek() != this) {
                stack.peek().close();
            }
            closed = true;
            stack.remove(this);
            if (savepoint != null) {
                closeInner();
            } else {
                closeOuter();
            }
        }

        private void closeInner() {
            synchronized (CONN) {
                try {
                    if (rollback) {
                        CONN.rollback(savepoint);
                    } else {
                        CONN.releaseSavepoint(savepoint);
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            Scope parent = stack.peek();
            for (Pending p : listeners) {
                parent.listeners.add(rollback ? new Pending(p.listener, true) : p);
            }
            if (!rollback) {
                parent.tasks.addAll(tasks);
            }
        }

        private void closeOuter() {
            boolean rolledBack = rollback;
            SQLException failure = null;
            synchronized (CONN) {
                try {
                    if (rolledBack) {
                        CONN.rollback();
                    } else {
                        CONN.commit();
                    }
                } catch (SQLException e) {
                    failure = e;
                    rolledBack = true;
                    try {
                        CONN.rollback();
                    } catch (SQLException e2) {
                        e.addSuppressed(e2);
                    }
                }
            }
            for (Pending p : listeners) {
                p.listener.onEnded(rolledBack || p.rolledBack);
            }
            if (failure != null) {
                throw new IllegalStateException(failure.getMessage(), failure);
            }
            if (!rolledBack) {
                for (Runnable r : tasks) {
                    r.run();
                }
            }
        }
    }
}
