// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String name);

    Object get(int index);

    default Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    default Integer getInteger(String name) {
        Long v = getLong(name);
        return v == null ? null : v.intValue();
    }

    default Double getDouble(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
    }

    default BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    default String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    default Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    default Date getDate(String name) {
        return (Date) get(name);
    }
}
