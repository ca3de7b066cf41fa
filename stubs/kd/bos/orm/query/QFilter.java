// Stand-in for the host platform: a query condition, evaluated in memory against data objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.EntryProp;

/**
 * {@code and}/{@code or} append to this filter and return it; the chain is evaluated left to right. A path through
 * entries or multi-select rows matches when any row matches.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest(true, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest(false, filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    /** Whether the object meets every non-null filter. */
    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.match(obj));
    }

    public boolean match(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (Nest nest : nests) {
            result = nest.and ? result && nest.filter.match(obj) : result || nest.filter.match(obj);
        }
        return result;
    }

    private boolean matchSelf(DynamicObject obj) {
        List<Object> actual = pathValues(obj, property);
        switch (cp) {
            case "=":
                return actual.stream().anyMatch(a -> Integer.valueOf(0).equals(compare(a, value)));
            case "!=":
            case "<>":
                return actual.stream().anyMatch(a -> a != null && value != null && !Integer.valueOf(0).equals(compare(a, value)));
            case ">":
                return actual.stream().anyMatch(a -> ordered(a, c -> c > 0));
            case ">=":
                return actual.stream().anyMatch(a -> ordered(a, c -> c >= 0));
            case "<":
                return actual.stream().anyMatch(a -> ordered(a, c -> c < 0));
            case "<=":
                return actual.stream().anyMatch(a -> ordered(a, c -> c <= 0));
            case "in":
                return actual.stream().anyMatch(a -> values().stream().anyMatch(v -> Integer.valueOf(0).equals(compare(a, v))));
            case "not in":
                return actual.stream().anyMatch(a -> a != null && values().stream().noneMatch(v -> Integer.valueOf(0).equals(compare(a, v))));
            case "like":
                Pattern pattern = likePattern(String.valueOf(value));
                return actual.stream().anyMatch(a -> a != null && pattern.matcher(String.valueOf(a)).matches());
            // Operators outside this switch throw here, among them "is null" and "not like", which
            // the platform's QCP also defines.
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private boolean ordered(Object actual, java.util.function.IntPredicate test) {
        Integer c = actual == null || value == null ? null : compare(actual, value);
        return c != null && test.test(c);
    }

    private Collection<?> values() {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** The values a dotted path reaches, fanning out over entry and multi-select rows; objects give their ids. */
    public static List<Object> pathValues(DynamicObject obj, String path) {
        List<Object> current = new ArrayList<>();
        if (obj.containsProperty(path)) {
            current.add(obj.get(path));
        } else {
            current.add(obj);
            String[] segments = path.split("\\.");
            for (int i = 0; i < segments.length; i++) {
                String name = i == segments.length - 2 && "id".equals(segments[i + 1]) && !isEntry(current, segments[i])
                        ? segments[i] + ".id" : segments[i];
                List<Object> next = new ArrayList<>();
                for (Object item : current) {
                    Object v = item instanceof DynamicObject ? ((DynamicObject) item).get(name) : null;
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                }
                current = next;
                if (name.endsWith(".id")) {
                    break;
                }
            }
        }
        current.replaceAll(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return current;
    }

    private static boolean isEntry(List<Object> items, String name) {
        return items.stream().anyMatch(o -> o instanceof DynamicObject
                && ((DynamicObject) o).getDataEntityType().getProperty(name) instanceof EntryProp);
    }

    /** Compares across number, text, boolean and date forms; null when the two cannot be compared. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return a.toString().equals(b.toString()) ? 0 : null;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString || v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String text = v.toString();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        return "0".equals(text) || "false".equalsIgnoreCase(text) ? false : null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> text.append(n.and ? " AND (" : " OR (").append(n.filter).append(')'));
        return text.toString();
    }

    /** A filter joined to this one by and/or. */
    public static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final boolean and;
        private final QFilter filter;

        Nest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
