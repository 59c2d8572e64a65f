/*
 * Checks that HSASCalListFilterParser turns list-filter payloads into QFilter arrays, and that
 * each filter selects the expected rows when matched in memory. A payload entry is a map of
 * FieldName, Compare and Value lists built by entry(). The scheme, fast, fast-and and custom parse
 * methods each take a list of such entries. Rows come from CalTestData.row and are matched
 * directly, without any store.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;

class HSASCalListFilterParserTest {

    private final HSASCalListFilterParser parser = new HSASCalListFilterParser();

    /**
     * Value is a mutable ArrayList. Compare is a one-element list that may hold null, as the fast
     * and custom payloads here do.
     */
    private static LinkedHashMap<String, List<Object>> entry(List<Object> fields, String compare, Object... values) {
        LinkedHashMap<String, List<Object>> map = new LinkedHashMap<>();
        map.put("FieldName", fields);
        map.put("Compare", Collections.singletonList(compare));
        map.put("Value", new ArrayList<>(Arrays.asList(values)));
        return map;
    }

    /**
     * Matches one in-memory row against the filter, passing null as the second argument.
     */
    private static boolean match(QFilter filter, DynamicObject object) {
        return filter.matches(object, null);
    }

    /** Scheme, fast, fast-and and custom payloads become filters that select the right rows. */
    @Test
    void parsePayloads() {
        // li fits the Li, Lei and E0 patterns, has calstatus 5, org 3 and a creation time of now.
        // wang has none of these and was created two days before today, so each filter must accept
        // exactly one of them.
        DynamicObject li = row("hsas_calperson", "name", "Li Lei", "number", "E01", "calstatus", "5", "org", 3L,
                "createtime", new Date());
        DynamicObject wang = row("hsas_calperson", "name", "Wang", "number", "X02", "calstatus", "1", "org", 4L,
                "createtime", DateUtils.addDays(KDDateUtils.today(), -2));

        // Four entries give four filters in order: LEFTLIKE on name, IN on calstatus, TODAY on
        // createtime, and an unknown compare type. The unknown type leaves a null slot instead of
        // dropping the entry.
        QFilter[] scheme = parser.parseSchemeFilter(Arrays.asList(
                entry(Collections.singletonList("name"), "LEFTLIKE", "Li"),
                entry(Collections.singletonList("calstatus"), "IN", "5", "6"),
                entry(Collections.singletonList("createtime"), "TODAY"),
                entry(Collections.singletonList("org"), "NOSUCHTYPE", 3L)));
        assertEquals(4, scheme.length);
        assertTrue(match(scheme[0], li) && !match(scheme[0], wang));
        assertTrue(match(scheme[1], li) && !match(scheme[1], wang));
        assertTrue(match(scheme[2], li) && !match(scheme[2], wang));
        assertNull(scheme[3]);

        // The null entry is skipped, so one filter results. Its values across name and number are
        // alternatives: li matches through Lei in its name and wang through X0 in its number.
        QFilter[] fast = parser.parseFastFilter(Arrays.asList(null,
                entry(Arrays.asList("name", "number"), null, "X0", "Lei")));
        assertEquals(1, fast.length);
        assertTrue(match(fast[0], li) && match(fast[0], wang));

        // Fast-and requires every entry: li matches Li on name and E0 on number, while wang
        // matches neither.
        QFilter[] fastAnd = parser.parseFastFilterUseAnd(Arrays.asList(
                entry(Arrays.asList("name", "number"), null, "Li"),
                entry(Collections.singletonList("number"), null, "E0")));
        assertTrue(match(fastAnd[0], li) && !match(fastAnd[0], wang));

        // Custom values on org.id are matched against org 3, so li passes and wang does not. An
        // entry whose only value is empty gives a null filter in its slot.
        QFilter[] custom = parser.parseCustomFilter(Arrays.asList(
                entry(Collections.singletonList("org.id"), null, "3", "5"),
                entry(Collections.singletonList("name"), null, "")));
        assertTrue(match(custom[0], li) && !match(custom[0], wang));
        assertNull(custom[1]);

        // Empty payload lists give null instead of an empty array.
        assertNull(parser.parseSchemeFilter(new ArrayList<>()));
        assertNull(parser.parseCustomFilter(new ArrayList<>()));
    }

    /** Fast filters with more values than the like limit use one IN per field; relative dates are half-open ranges. */
    @Test
    void likeLimitAndDateRanges() {
        // With six values, the number field is matched exactly: "f" matches, but "fa" does not,
        // although a like pattern on "f" would accept it.
        Object[] values = {"a", "b", "c", "d", "e", "f"};
        QFilter[] fast = parser.parseFastFilter(Collections.singletonList(entry(Collections.singletonList("number"),
                null, values)));
        assertTrue(match(fast[0], row("x", "number", "f")));
        assertFalse(match(fast[0], row("x", "number", "fa")));

        // TODAYBEFORE accepts yesterday but rejects the current instant, so the start of today is
        // an excluded upper bound.
        QFilter before = parser.parseSchemeFilter(Collections.singletonList(
                entry(Collections.singletonList("d"), "TODAYBEFORE")))[0];
        assertTrue(match(before, row("x", "d", DateUtils.addDays(new Date(), -1))));
        assertFalse(match(before, row("x", "d", new Date())));
        // LASTTHREEMONTH accepts now minus three months but rejects the day before today minus
        // three months. The range therefore starts at today minus three months, and far-past dates
        // also fall outside.
        QFilter threeMonths = parser.parseSchemeFilter(Collections.singletonList(
                entry(Collections.singletonList("d"), "LASTTHREEMONTH")))[0];
        assertTrue(match(threeMonths, row("x", "d", DateUtils.addMonths(new Date(), -3))));
        assertFalse(match(threeMonths, row("x", "d", DateUtils.addDays(DateUtils.addMonths(KDDateUtils.today(), -3), -1))));
        assertFalse(match(threeMonths, row("x", "d", date("2000-01-01"))));
    }
}
