package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Mutable list of filters; the filters of the list are combined with AND when handed to a query.
 */
public class QFBuilder {

    /**
     * Order matters, because or() always combines with the last entry.
     */
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    /**
     * Unlike add(QFilter), this always adds a filter.
     */
    public QFBuilder(String field, String cp, Object value) {
        add(field, cp, value);
    }

    public QFBuilder add(String field, String cp, Object value) {
        return add(new QFilter(field, cp, value));
    }

    /**
     * A null filter is skipped, so an optional filter can be passed as it comes.
     */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /**
     * Same as add(filter): every filter of the list must match.
     */
    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    /**
     * ORs the condition onto the last filter added; with an empty list it becomes the first
     * filter.
     */
    public QFBuilder or(String field, String cp, Object value) {
        QFilter filter = new QFilter(field, cp, value);
        if (filters.isEmpty()) {
            filters.add(filter);
        } else {
            int last = filters.size() - 1;
            // The combined filter replaces the last entry, so earlier entries stay ANDed with it:
            // add(a).add(b).or(c) gives a AND (b OR c).
            filters.set(last, filters.get(last).or(filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        // An empty builder gives an empty array.
        return filters.toArray(new QFilter[0]);
    }

    public void clear() {
        filters.clear();
    }
}
