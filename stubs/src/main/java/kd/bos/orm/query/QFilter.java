// Stand-in for the host platform's QFilter: a condition on a row, with the operators the code uses.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Adds the condition to this filter and returns it. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).get("id");
        }
        boolean ok;
        switch (cp) {
            case "=":
                ok = same(actual, value);
                break;
            case "!=":
            case "<>":
                ok = !same(actual, value);
                break;
            case "in":
                ok = in(actual, value);
                break;
            case "not in":
                ok = !in(actual, value);
                break;
            // Only =, !=, <>, in and not in are evaluated in this stub, and other operators throw
            // here, whereas the platform's QFilter also accepts comparisons such as >, <, like and
            // is null.
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
        for (QFilter nest : nests) {
            ok = ok && nest.matches(row);
        }
        return ok;
    }

    public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean in(Object actual, Object values) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? java.util.Arrays.asList((Object[]) values) : Collections.singletonList(values);
        for (Object candidate : list) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    /** Lenient equality: numbers by value, booleans against "1"/"true", dates by time. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || String.valueOf(a == null ? b : a).isEmpty();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static boolean toBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }
}
