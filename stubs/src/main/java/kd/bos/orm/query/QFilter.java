// Stand-in for the host platform's query filter: a condition tree evaluated in memory on stored objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile(
            "^\\s*(\\S+)\\s*(is\\s+not\\s+null|is\\s+null|not\\s+in|not\\s+like|like|in|!=|<>|>=|<=|=|>|<)\\s*(.*?)\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LITERAL_NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    private final String property;
    private final String cp;
    private final Object value;
    private boolean valueIsField;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    /** Parses "left op right"; right is ? (the next parameter), a literal, or another field. */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String right = matcher.group(3);
        Object value = null;
        boolean field = false;
        if ("?".equals(right)) {
            value = params[0];
        } else if (right.startsWith("'") && right.endsWith("'") && right.length() >= 2) {
            value = right.substring(1, right.length() - 1);
        } else if (LITERAL_NUMBER.matcher(right).matches()) {
            value = new BigDecimal(right);
        } else if (!right.isEmpty()) {
            value = right;
            field = true;
        }
        QFilter filter = new QFilter(matcher.group(1), matcher.group(2), value);
        filter.valueIsField = field;
        return filter;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> boundRows) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(object, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** AND binds tighter than OR, as in the SQL the host builds from a filter and its nests. */
    public boolean matches(DynamicObject object, Map<String, DynamicObject> boundRows) {
        boolean any = false;
        boolean term = matchesOwn(object, boundRows);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(object, boundRows);
            if ("and".equals(nest[0])) {
                term = term && next;
            } else {
                any = any || term;
                term = next;
            }
        }
        return any || term;
    }

    private boolean matchesOwn(DynamicObject object, Map<String, DynamicObject> boundRows) {
        List<Object> lefts;
        if (LITERAL_NUMBER.matcher(property).matches()) {
            lefts = Collections.singletonList(new BigDecimal(property));
        } else {
            lefts = object.resolve(property, boundRows);
            if (lefts.isEmpty()) {
                lefts = Collections.singletonList(null);
            }
        }
        List<Object> rights;
        if (valueIsField) {
            rights = object.resolve((String) value, boundRows);
        } else {
            rights = Collections.singletonList(value);
        }
        for (Object left : lefts) {
            for (Object right : rights) {
                if (compare(left, right)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean compare(Object left, Object right) {
        left = plain(left);
        switch (cp) {
            case "=":
                return equal(left, plain(right));
            case "!=":
            case "<>":
                return !equal(left, plain(right));
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case ">":
                return order(left, plain(right)) > 0;
            case ">=":
                return order(left, plain(right)) >= 0;
            case "<":
                return order(left, plain(right)) < 0 && left != null;
            case "<=":
                return order(left, plain(right)) <= 0 && left != null;
            case "like":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** Unset values compare like the host's column defaults: 0, blank text, false. */
    static boolean equal(Object left, Object right) {
        if (left == null || right == null) {
            Object other = left == null ? right : left;
            return other == null || isDefault(other);
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber) == 0;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).getTime() == ((Date) right).getTime();
        }
        return left.toString().equals(right.toString());
    }

    private static boolean isDefault(Object value) {
        if (value instanceof Boolean) {
            return !(Boolean) value;
        }
        if (value instanceof Number) {
            return number(value).signum() == 0;
        }
        return value instanceof String && ((String) value).trim().isEmpty();
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String && LITERAL_NUMBER.matcher(((String) value).trim()).matches()) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        if (left instanceof Comparable && left.getClass().isInstance(right)) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean in(Object left, Object right) {
        for (Object candidate : values(right)) {
            if (equal(left, plain(candidate))) {
                return true;
            }
        }
        return false;
    }

    static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value instanceof String && !valueIsField ? "'" + value + "'" : values(value));
        }
        for (Object[] nest : nests) {
            text.append(' ').append(((String) nest[0]).toUpperCase()).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
