// Stand-in for the host platform's kd.bos.orm.query.QFilter.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A further condition joined with "and" or "or". */
    public static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        public final boolean and;
        public final QFilter filter;

        Nest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }
    }

    private final String property;
    private final String cp;
    private final Object value;
    /** Set for a constant expression such as "1=1". */
    private final Boolean constant;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property == null ? null : property.trim(), cp == null ? "=" : cp.trim().toLowerCase(), value, null);
    }

    private QFilter(String property, String cp, Object value, Boolean constant) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.constant = constant;
    }

    /** A filter from an expression; constant comparisons of numbers such as "1=1" are understood. */
    public static QFilter of(String expression, Object... params) {
        // Only a comparison of two integer literals with =, != or <> is understood here, and
        // params are ignored; any other expression throws IllegalArgumentException, whereas the
        // platform's QFilter.of parses general filter expressions whose ? placeholders take their
        // values from params.
        String e = expression.replace(" ", "");
        String[] sides = e.split("!=|<>|=", 2);
        if (sides.length == 2 && sides[0].matches("-?\\d+") && sides[1].matches("-?\\d+")) {
            boolean equal = sides[0].equals(sides[1]);
            return new QFilter(null, null, null, e.contains("!=") || e.contains("<>") ? !equal : equal);
        }
        throw new IllegalArgumentException("unsupported filter expression: " + expression);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Nest(true, other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Nest(false, other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Boolean getConstant() {
        return constant;
    }

    public List<Nest> getNests() {
        return nests;
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(constant != null ? constant.toString() : property + " " + cp + " " + value);
        for (Nest n : nests) {
            sb.append(n.and ? " and (" : " or (").append(n.filter).append(')');
        }
        return sb.toString();
    }
}
