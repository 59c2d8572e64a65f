/*
 * Turns loosely typed values (from service replies and maps) into Boolean, Long, Integer, Date or
 * String. A null value, or one that cannot be read as the asked type, gives the default.
 */
package kd.swc.hsas.business.bankoffer.vo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaseDataConverter {

    private static final Log LOGGER = LogFactory.getLog(BaseDataConverter.class);

    private BaseDataConverter() {
    }

    /**
     * Same as the three-argument form with a null default, so a value that cannot be converted
     * comes back as null.
     */
    public static <T> T convert(Object value, Class<T> type) {
        return convert(value, type, null);
    }

    public static <T> T convert(Object value, Class<T> type, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // A value already of the asked type is returned unchanged, so a String is not trimmed
        // here.
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        try {
            Object converted = doConvert(value, type);
            // doConvert gives null for an unsupported type or an unknown boolean word, and that
            // maps to the default.
            return converted == null ? defaultValue : type.cast(converted);
        } catch (NumberFormatException | ParseException e) {
            LOGGER.info("BaseDataConverter.convert...cannot convert {} to {}", value, type.getSimpleName());
            return defaultValue;
        }
    }

    private static Object doConvert(Object value, Class<?> type) throws ParseException {
        // Trimmed text feeds every branch except a Date asked for as String.
        String text = value.toString().trim();
        if (type == String.class) {
            return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : text;
        }
        if (type == Boolean.class) {
            if (value instanceof Number) {
                // Any nonzero int part is true, so 2 gives true and 0.7, which truncates to 0,
                // gives false.
                return ((Number) value).intValue() != 0;
            }
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return Boolean.TRUE;
            }
            // Other text such as "yes" gives null and so the default.
            return "false".equalsIgnoreCase(text) || "0".equals(text) ? Boolean.FALSE : null;
        }
        if (type == Long.class || type == Integer.class) {
            BigDecimal number;
            if (value instanceof Number) {
                // Passing through BigDecimal means longValue and intValue drop any fraction, so
                // "12.9" gives 12, while intValue keeps only the low 32 bits of a too-large
                // number.
                number = new BigDecimal(value.toString());
            } else if (value instanceof Boolean) {
                number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            } else if (value instanceof Date) {
                // A Date becomes its epoch milliseconds.
                number = BigDecimal.valueOf(((Date) value).getTime());
            } else {
                number = new BigDecimal(text);
            }
            return type == Long.class ? (Object) number.longValue() : (Object) number.intValue();
        }
        if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            // Text longer than ten characters is read as date and time; a ten-character date-only
            // string uses the date pattern.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        }
        return null;
    }
}
