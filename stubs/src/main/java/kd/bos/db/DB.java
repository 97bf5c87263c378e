// Stand-in for the host platform's kd.bos.db.DB: raw SQL on the one embedded database.
package kd.bos.db;

import kd.bos.algo.DataSet;
import stubs.host.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

/**
 * Every DBRoute argument is ignored in this stub, and all SQL runs on the one embedded database,
 * unlike the platform, which picks the database by route.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.sql(), sb.params());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.executeBatch(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection conn = Database.connection();
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                Database.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.sql(), sb.params(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.queryDataSet(sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.queryDataSet(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return Database.queryDataSet(sb.sql(), sb.params());
    }

    public static long genLongId(String table) {
        return Database.genLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return Database.genLongIds(count);
    }
}
