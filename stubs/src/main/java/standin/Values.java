// Host stand-in internals: the value conversions shared by rows and DynamicObjects.
package standin;

import java.math.BigDecimal;
import java.util.Date;

public final class Values {

    private Values() {
    }

    /** A value as a grouping or join key: numbers compare by value, whatever their type and scale. */
    public static Object key(Object v) {
        return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v;
    }

    public static String toStr(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInt(Object v) {
        Long longValue = toLong(v);
        return longValue == null ? null : longValue.intValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date || v instanceof Number) {
            return new Date(v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue());
        }
        return java.sql.Timestamp.valueOf(v.toString());
    }
}
