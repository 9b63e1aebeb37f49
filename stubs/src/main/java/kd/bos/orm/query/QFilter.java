// Stand-in of the host platform's API: a filter ("=", "in", "ftlike" as contains, joined by "and")
// whose property path may pass through references and entry rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * This stub tests a QFilter in memory against loaded objects, while the platform turns it into a
 * database query; there is no or here, and test knows just three compare operators.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object matches; with a path through entry rows, any row that matches is enough. */
    public boolean matches(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property.toLowerCase().split("\\."), 0, found);
        boolean matched = false;
        for (Object candidate : found) {
            matched |= test(normalize(candidate));
        }
        for (QFilter filter : ands) {
            matched &= filter.matches(object);
        }
        return matched;
    }

    private boolean test(String candidate) {
        switch (cp.toLowerCase()) {
            case "=":
                return candidate == null ? value == null : candidate.equals(normalize(value));
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                Set<String> normalized = new HashSet<>();
                for (Object option : options) {
                    normalized.add(normalize(option));
                }
                return normalized.contains(candidate);
            case "ftlike":
                return candidate != null && value != null && candidate.contains(value.toString());
            default:
                // Any other operator, such as the platform's greater-than or like, throws here,
                // though the platform supports them.
                throw new UnsupportedOperationException("Unsupported compare " + cp);
        }
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, found);
            }
        } else if (index == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
        }
    }

    /** A reference compares by its id, a boolean as "1"/"0", a decimal without trailing zeros. */
    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value == null ? null : value.toString();
    }
}
