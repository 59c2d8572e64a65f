// Stand-in for the host platform's value converters; DateConverter turns a date, millis or date text into a Date.
package kd.bos.dataentity.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ObjectConverter {

    public static class DateConverter {

        private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

        /** null or blank text gives null; text that is no date throws IllegalArgumentException. */
        public Date convert(Object value) {
            if (value == null || value instanceof Date) {
                return (Date) value;
            }
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
            throw new IllegalArgumentException("Cannot convert to date: " + text);
        }
    }
}
