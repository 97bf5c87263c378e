// Stand-in for the host platform's kd.bos.db.SqlBuilder: SQL text and its parameters built in pieces.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends "field in (?,?,...)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(field).append(" in (");
        if (values == null || values.length == 0) {
            sql.append("null");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? null : values.toArray());
    }

    String sql() {
        return sql.toString();
    }

    Object[] params() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
