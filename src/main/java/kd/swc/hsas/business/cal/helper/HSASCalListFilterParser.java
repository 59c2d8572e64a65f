/*
 * Turns list-page filter payloads into QFilter arrays for queries. Each payload entry is a map
 * whose "FieldName", "Compare" and "Value" keys each hold a list. The four public parse methods
 * differ only in how they combine entries: one filter per entry, LIKE or IN conditions joined with
 * OR, OR inside a group with AND between groups, or ORed equality. Every single condition goes
 * through buildFilter, which resolves the compare id through the static lookup map. It then builds
 * either an operator comparison via getNomalCompareParams or a half-open date range via
 * getDateCompareParams. The static maps and sets are filled once at class load and only read
 * afterwards.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.lang3.time.DateUtils;

public class HSASCalListFilterParser {

    /**
     * Keys of each filter entry map; every key maps to a list, so single values are read with
     * get(0).
     */
    private static final String FIELD_NAME = "FieldName";
    private static final String COMPARE = "Compare";
    private static final String VALUE = "Value";

    /**
     * Lookup from a CompareTypeEnum id string to its constant, filled from values() at class load;
     * an id with no match yields null, and buildFilter then builds no filter.
     */
    private static Map<String, CompareTypeEnum> compareTypeMap = new HashMap<>();
    static {
        for (CompareTypeEnum compareTypeEnum : CompareTypeEnum.values()) {
            compareTypeMap.put(compareTypeEnum.getId(), compareTypeEnum);
        }
    }

    /**
     * Membership in these sets decides which branch of buildFilter runs; the operator branch is
     * tested first, so a date range found afterwards replaces its result.
     */
    private static Set<CompareTypeEnum> nomalCompareTypes;
    private static Set<CompareTypeEnum> dateCompareTypes;
    static {
        nomalCompareTypes = EnumSet.noneOf(CompareTypeEnum.class);
        nomalCompareTypes.add(CompareTypeEnum.EQUAL);
        nomalCompareTypes.add(CompareTypeEnum.NOTEQUAL);
        nomalCompareTypes.add(CompareTypeEnum.CHECKBOXEQUAL);
        nomalCompareTypes.add(CompareTypeEnum.CURRENTUSERINCHARGEDEPT);
        nomalCompareTypes.add(CompareTypeEnum.LIKE);
        nomalCompareTypes.add(CompareTypeEnum.LEFTLIKE);
        nomalCompareTypes.add(CompareTypeEnum.RIGHTLIKE);
        nomalCompareTypes.add(CompareTypeEnum.NOTLIKE);
        nomalCompareTypes.add(CompareTypeEnum.CHECKBOXIN);
        nomalCompareTypes.add(CompareTypeEnum.IN);
        nomalCompareTypes.add(CompareTypeEnum.CHECKBOXNOTIN);
        nomalCompareTypes.add(CompareTypeEnum.NOTIN);
        nomalCompareTypes.add(CompareTypeEnum.ISNULL);
        nomalCompareTypes.add(CompareTypeEnum.ISNOTNULL);
        nomalCompareTypes.add(CompareTypeEnum.GREATER);
        nomalCompareTypes.add(CompareTypeEnum.LESS);
        nomalCompareTypes.add(CompareTypeEnum.GREATEROREQUAL);
        nomalCompareTypes.add(CompareTypeEnum.LESSOREQUAL);
    }
    static {
        dateCompareTypes = EnumSet.noneOf(CompareTypeEnum.class);
        dateCompareTypes.add(CompareTypeEnum.TODAY);
        dateCompareTypes.add(CompareTypeEnum.YESTERDAY);
        dateCompareTypes.add(CompareTypeEnum.THISWEEK);
        dateCompareTypes.add(CompareTypeEnum.LASTWEEK);
        dateCompareTypes.add(CompareTypeEnum.THISMONTH);
        dateCompareTypes.add(CompareTypeEnum.LASTMONTH);
        dateCompareTypes.add(CompareTypeEnum.LASTTHREEMONTH);
        dateCompareTypes.add(CompareTypeEnum.THISQUARTER);
        dateCompareTypes.add(CompareTypeEnum.LASTQUARTER);
        dateCompareTypes.add(CompareTypeEnum.THISYEAR);
        dateCompareTypes.add(CompareTypeEnum.LASTYEAR);
        dateCompareTypes.add(CompareTypeEnum.TOMORROW);
        dateCompareTypes.add(CompareTypeEnum.NEXTWEEK);
        dateCompareTypes.add(CompareTypeEnum.NEXTMONTH);
        dateCompareTypes.add(CompareTypeEnum.NEXTQUARTER);
        dateCompareTypes.add(CompareTypeEnum.NEXTYEAR);
        dateCompareTypes.add(CompareTypeEnum.TODAYBEFORE);
        dateCompareTypes.add(CompareTypeEnum.LESSTHANOREQUALTODAY);
        dateCompareTypes.add(CompareTypeEnum.MORETHANOREQUALTODAY);
    }

    /**
     * 解析综合查询的参数
     */
    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> schemeFilter) {
        // An empty list returns null rather than an empty array, so callers must handle null; a
        // null list throws NullPointerException here.
        if (schemeFilter.size() == 0) {
            return null;
        }
        // One filter per entry in input order, so filters[i] always corresponds to
        // schemeFilter.get(i).
        QFilter[] filters = new QFilter[schemeFilter.size()];
        Map<String, List<Object>> schemeMap = null;
        Object value = "";
        int size = schemeFilter.size();
        for (int i = 0; i < size; i++) {
            schemeMap = schemeFilter.get(i);
            // FieldName and Compare must each be present with at least one element, otherwise get
            // throws.
            String fieldName = (String) schemeMap.get(FIELD_NAME).get(0);
            String compare = (String) schemeMap.get(COMPARE).get(0);

            List<Object> values = schemeMap.get(VALUE);
            value = "";
            // A single value is passed unwrapped; two or more are passed as the whole list, which
            // is the shape the in and not in operators take.
            if (values.size() > 0) {
                if (values.size() == 1) {
                    value = schemeMap.get(VALUE).get(0);
                } else {
                    // 多选
                    value = values;
                }
            }

            // 拼装QFilter
            filters[i] = this.buildFilter(fieldName, compare, value);
        }
        return filters;
    }

    /**
     * 解析快速过滤条件的参数
     */
    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> fastFilter) {
        // Empty input returns null, matching the other parse methods.
        if (fastFilter.size() == 0) {
            return null;
        }
        QFilter filter = null;
        // Threshold comes from the system property listQuery.maxLikeLimits with default 5, and the
        // next line caps it at 100, so a property of 250 becomes 100.
        int maxLikeLimits = Integer.getInteger("listQuery.maxLikeLimits", 5);
        maxLikeLimits = maxLikeLimits > 100 ? 100 : maxLikeLimits;
        int size = fastFilter.size();
        for (int i = 0; i < size; i++) {
            Map<String, List<Object>> fastMap = fastFilter.get(i);
            // Null entries, and entries lacking FieldName or Value, are skipped instead of
            // failing.
            if (fastMap == null) {
                continue;
            }
            List<Object> fields = fastMap.get(FIELD_NAME);
            List<Object> values = fastMap.get(VALUE);
            if (values == null || fields == null) {
                continue;
            }
            /* 一组过滤条件中可能包含多个过滤字段 */
            int fieldSize = fields.size();
            for (int j = 0; j < fieldSize; j++) {
                String fieldName = fields.get(j).toString();// 组建过滤条件
                /* 多个值连接可以用or */
                if (values.size() <= maxLikeLimits) {
                    for (Object value : values) {
                        if (filter == null) {
                            filter = buildFilter(fieldName, CompareTypeEnum.LIKE.getId(), value);
                        } else {
                            filter = filter.or(buildFilter(fieldName, CompareTypeEnum.LIKE.getId(), value));
                        }
                    }
                } else {
                    // 多选
                    if (filter == null) {
                        filter = buildFilter(fieldName, CompareTypeEnum.IN.getId(), values);
                    } else {
                        filter = filter.or(buildFilter(fieldName, CompareTypeEnum.IN.getId(), values));
                    }
                }
            }
        }

        // Always a one-element array whose element is null when every entry was skipped.
        QFilter[] filters = {filter};
        return filters;
    }

    /**
     * 解析快速过滤条件的参数--各组过滤条件之间的逻辑用and
     */
    public QFilter[] parseFastFilterUseAnd(List<LinkedHashMap<String, List<Object>>> fastFilter) {
        // Empty input returns null; otherwise the result is always a one-element array.
        if (fastFilter.size() == 0) {
            return null;
        }
        QFilter filter = null;
        int size = fastFilter.size();
        for (int i = 0; i < size; i++) {
            Map<String, List<Object>> fastMap = fastFilter.get(i);
            if (fastMap == null) {
                continue;
            }
            List<Object> fields = fastMap.get(FIELD_NAME);
            List<Object> values = fastMap.get(VALUE);
            if (values == null || fields == null) {
                continue;
            }
            // Collects one group's conditions and is reset for each group, so ORs never cross
            // group boundaries.
            QFilter comboFilter=null;
            /* 一组过滤条件中可能包含多个过滤字段 */
            for (Object field : fields) {
                String fieldName = field.toString();// 组建过滤条件
                /* 多个值连接用or */
                for (Object value : values) {
                    if (comboFilter == null) {
                        comboFilter = buildFilter(fieldName, CompareTypeEnum.LIKE.getId(), value);
                    } else {
                        comboFilter = comboFilter.or(buildFilter(fieldName, CompareTypeEnum.LIKE.getId(), value));
                    }
                }
            }
            /* 多组过滤条件间用and */
            if (filter == null) {
                filter=comboFilter;
            } else {
                filter=filter.and(comboFilter);
            }
        }

        QFilter[] filters = {filter};
        return filters;
    }

    /**
     * 解析自定义的参数
     */
    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> customFilter) {
        if (customFilter.size() == 0) {
            return null;
        }
        // Indexed by entry position; skipped entries leave null slots, so the returned array can
        // contain nulls.
        QFilter[] filters = new QFilter[customFilter.size()];
        Map<String, List<Object>> customMap = null;
        String fieldName = "";
        List<Object> values = null;
        QFilter tempQFilter = null;
        int size = customFilter.size();
        for (int i = 0; i < size; i++) {
            customMap = customFilter.get(i);
            fieldName = (String) customMap.get(FIELD_NAME).get(0);
            values = customMap.get(VALUE);
            // 值为空时跳过
            if (values == null || values.isEmpty() || SWCObjectUtils.isEmpty(values.get(0))) {
                continue;
            }
            tempQFilter=null;
            for (Object value : values) {
                // 约定解析fieldname为小写.id
                if (fieldName.endsWith(".id")) {
                    value = Long.parseLong(String.valueOf(value));
                }
                // Each custom value is matched with equality, whatever the entry's Compare holds.
                tempQFilter = this.buildFilter(fieldName, CompareTypeEnum.EQUAL.getId(), value);
                if (filters[i] == null) {
                    filters[i] = tempQFilter;
                } else {
                    filters[i].or(tempQFilter);
                }
            }
        }
        return filters;
    }

    /**
     * Builds one condition for a field; returns null when neither branch produces a filter.
     */
    private QFilter buildFilter(String fieldName, String compare, Object value) {
        QFilter qFilter = null;
        // 除了日期相关的比较类型
        CompareTypeEnum compareTypeEnum = compareTypeMap.get(compare);
        if (nomalCompareTypes.contains(compareTypeEnum)) {
            Map<String, Object> compareParams = this.getNomalCompareParams(compareTypeEnum, value);
            // The operator string and the possibly wrapped value come from getNomalCompareParams;
            // for an is null or is not null operator, the value is still passed along.
            qFilter = new QFilter(fieldName, String.valueOf(compareParams.get("compareType")),
                    compareParams.get("compareValue"));
        }
        // 日期相关的比较类型
        if (dateCompareTypes.contains(compareTypeEnum)) {
            Map<String, Date> dateParams = this.getDateCompareParams(compareTypeEnum, value);
            Date startDate = dateParams.get("startDate");
            Date endDate = dateParams.get("endDate");

            // Ranges are half-open, start inclusive and end exclusive. TODAY gives >= addDays(0)
            // and < addDays(1), exactly one day apart. A range with only one bound becomes a
            // single comparison.
            if (startDate != null && endDate != null) {
                qFilter = new QFilter(fieldName, ">=", startDate);
                qFilter.and(fieldName, "<", endDate);
            } else if (startDate != null) {
                qFilter = new QFilter(fieldName, ">=", startDate);
            } else if (endDate != null) {
                qFilter = new QFilter(fieldName, "<", endDate);
            }
        }
        return qFilter;
    }

    /**
     * Computes start and end for every relative-date type on each call, then returns the pair for
     * the requested type under the keys startDate and endDate. The value argument is not read. A
     * type absent from both maps gets null for both bounds, and buildFilter then adds no date
     * range.
     */
    private Map<String, Date> getDateCompareParams(CompareTypeEnum compareTypeEnum, Object value) {
        Map<CompareTypeEnum, Date> startDateMap = new HashMap<>(16);
        Map<CompareTypeEnum, Date> endDateMap = new HashMap<>(16);

        // 今天
        startDateMap.put(CompareTypeEnum.TODAY, this.addDays(0));
        endDateMap.put(CompareTypeEnum.TODAY, this.addDays(1));

        // 昨天
        startDateMap.put(CompareTypeEnum.YESTERDAY, this.addDays(-1));
        endDateMap.put(CompareTypeEnum.YESTERDAY, this.addDays(0));

        // 本周
        startDateMap.put(CompareTypeEnum.THISWEEK, KDDateUtils.getTheWeekStart(0));
        endDateMap.put(CompareTypeEnum.THISWEEK, KDDateUtils.getTheWeekEnd(0));

        // 上周
        startDateMap.put(CompareTypeEnum.LASTWEEK, KDDateUtils.getTheWeekStart(-1));
        endDateMap.put(CompareTypeEnum.LASTWEEK, KDDateUtils.getTheWeekEnd(-1));

        // 本月
        startDateMap.put(CompareTypeEnum.THISMONTH, KDDateUtils.getTheMonthStart(0));
        endDateMap.put(CompareTypeEnum.THISMONTH, KDDateUtils.getTheMonthEnd(0));

        // 上月
        startDateMap.put(CompareTypeEnum.LASTMONTH, KDDateUtils.getTheMonthStart(-1));
        endDateMap.put(CompareTypeEnum.LASTMONTH, KDDateUtils.getTheMonthEnd(-1));

        // 近三个月
        startDateMap.put(CompareTypeEnum.LASTTHREEMONTH, this.getTheMonthWithoutOffsetStart(-3));
        // LASTTHREEMONTH spans from midnight on the same calendar day three months back to the end
        // of today. If now is 15 May 10:30, the start is 15 Feb 00:00 and the exclusive end is
        // addDays(1).
        endDateMap.put(CompareTypeEnum.LASTTHREEMONTH, this.addDays(1));

        // 本季度
        startDateMap.put(CompareTypeEnum.THISQUARTER, KDDateUtils.getTheQuarterStart(0));
        endDateMap.put(CompareTypeEnum.THISQUARTER, KDDateUtils.getTheQuarterEnd(0));

        // 上季度
        startDateMap.put(CompareTypeEnum.LASTQUARTER, KDDateUtils.getTheQuarterStart(-1));
        endDateMap.put(CompareTypeEnum.LASTQUARTER, KDDateUtils.getTheQuarterEnd(-1));

        // 本年
        startDateMap.put(CompareTypeEnum.THISYEAR, KDDateUtils.getTheYearStart(0));
        endDateMap.put(CompareTypeEnum.THISYEAR, KDDateUtils.getTheYearEnd(0));

        // 上年
        startDateMap.put(CompareTypeEnum.LASTYEAR, KDDateUtils.getTheYearStart(-1));
        endDateMap.put(CompareTypeEnum.LASTYEAR, KDDateUtils.getTheYearEnd(-1));

        // 明天
        startDateMap.put(CompareTypeEnum.TOMORROW, this.addDays(1));
        endDateMap.put(CompareTypeEnum.TOMORROW, this.addDays(2));

        // 下周
        startDateMap.put(CompareTypeEnum.NEXTWEEK, KDDateUtils.getTheWeekStart(1));
        endDateMap.put(CompareTypeEnum.NEXTWEEK, KDDateUtils.getTheWeekEnd(1));

        // 下月
        startDateMap.put(CompareTypeEnum.NEXTMONTH, KDDateUtils.getTheMonthStart(1));
        endDateMap.put(CompareTypeEnum.NEXTMONTH, KDDateUtils.getTheMonthEnd(1));

        // 下季度
        startDateMap.put(CompareTypeEnum.NEXTQUARTER, KDDateUtils.getTheQuarterStart(1));
        endDateMap.put(CompareTypeEnum.NEXTQUARTER, KDDateUtils.getTheQuarterEnd(1));

        // 明年
        startDateMap.put(CompareTypeEnum.NEXTYEAR, KDDateUtils.getTheYearStart(1));
        endDateMap.put(CompareTypeEnum.NEXTYEAR, KDDateUtils.getTheYearEnd(1));

        // 今天之前
        startDateMap.put(CompareTypeEnum.TODAYBEFORE, null);
        endDateMap.put(CompareTypeEnum.TODAYBEFORE, this.addDays(0));

        // 小于等于今天时间
        startDateMap.put(CompareTypeEnum.LESSTHANOREQUALTODAY, null);
        endDateMap.put(CompareTypeEnum.LESSTHANOREQUALTODAY, this.addDays(1));

        // 大于等于今天日期
        startDateMap.put(CompareTypeEnum.MORETHANOREQUALTODAY, this.addDays(0));
        endDateMap.put(CompareTypeEnum.MORETHANOREQUALTODAY, null);

        Date startDate = startDateMap.get(compareTypeEnum);
        Date endDate = endDateMap.get(compareTypeEnum);

        Map<String, Date> dateMap = new HashMap<>();
        dateMap.put("startDate", startDate);
        dateMap.put("endDate", endDate);

        return dateMap;
    }

    /**
     * Shifts KDDateUtils.today() by diff days through commons-lang DateUtils.addDays, which
     * returns a new Date; a negative diff moves backwards.
     */
    Date addDays(int diff) {
        return DateUtils.addDays(KDDateUtils.today(), diff);
    }

    /**
     * Month arithmetic through GregorianCalendar.add keeps the day of month and clamps it when the
     * target month is shorter: 31 May minus 3 months gives the last day of February. The time of
     * day is then zeroed in the default time zone.
     */
    Date getTheMonthWithoutOffsetStart(int diff) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(KDDateUtils.now());
        calendar.add(Calendar.MONTH, diff);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Maps an operator compare type to its QFilter operator string. The value passes through
     * unchanged except for the like types, which wrap it in %: LEFTLIKE with "abc" gives "abc%".
     * Types without a case, such as the date types, leave the operator as an empty string.
     */
    private Map<String, Object> getNomalCompareParams(CompareTypeEnum compareTypeEnum, Object value) {
        Map<String, Object> compareMap = new HashMap<>();
        String compareType = "";
        Object compareValue = value;
        switch (compareTypeEnum) {
            // 1.等于
            case EQUAL:
                compareType = "=";
                break;
            // 2.不等于
            case NOTEQUAL:
                compareType = "!=";
                break;
            // 3.等于true
            case CHECKBOXEQUAL:
                compareType = "=";
                break;
            // 4.按不等于处理
            case CURRENTUSERINCHARGEDEPT:
                compareType = "!=";
                break;
            // 5.包含
            case LIKE:
                compareType = "like";
                compareValue = "%" + value + "%";
                break;
            // 6.开头是
            case LEFTLIKE:
                compareType = "like";
                compareValue = value + "%";
                break;
            // 7.结尾是
            case RIGHTLIKE:
                compareType = "like";
                compareValue = "%" + value;
                break;
            // 8.不包含
            case NOTLIKE:
                compareType = "not like";
                compareValue = "%" + value + "%";
                break;
            // 9.包含任意一个
            case IN:
                compareType = "in";
                break;
            // 10.包含
            case CHECKBOXIN:
                compareType = "in";
                break;
            // 11.不包含任意一个
            case NOTIN:
                compareType = "not in";
                break;
            // 12.不包含
            case CHECKBOXNOTIN:
                compareType = "not in";
                break;
            // 13.为空
            case ISNULL:
                compareType = "is null";
                break;
            // 14.不为空
            case ISNOTNULL:
                compareType = "is not null";
                break;
            // 15.大于
            case GREATER:
                compareType = ">";
                break;
            // 16.小于
            case LESS:
                compareType = "<";
                break;
            // 17.大于等于
            case GREATEROREQUAL:
                compareType = ">=";
                break;
            // 18.小于等于
            case LESSOREQUAL:
                compareType = "<=";
                break;
            default:
                break;
        }
        // Results are returned under the keys compareType and compareValue, which buildFilter
        // reads back.
        compareMap.put("compareType", compareType);
        compareMap.put("compareValue", compareValue);
        return compareMap;
    }

}
