/*
 * Verifies how SlItemResultFactory turns stored salary-item result rows into BaseItemResultDTO
 * lists. Rows are entries of a holder object, each tied to a salary item with data type, precision
 * and rounding references. A calc rule lists the items and data sources that apply, and a
 * show-type map keyed by data type id drives how each value is formatted. One test follows the
 * rule-grouped path with slices as children; the other switches to the per-row path through
 * setIsCalResult.
 */
package kd.swc.hsas.business.cal.itemresult;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.entry;
import static kd.swc.hsas.business.cal.CalTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;

class SlItemResultFactoryTest {

    /**
     * Data type ids that showTypes maps to the amount, num, date and text show types; item() puts
     * one on each salary item.
     */
    private static final long AMOUNT = 1001L;
    private static final long NUM = 1002L;
    private static final long DATE = 1003L;
    private static final long TEXT = 1004L;

    /**
     * Every item shares data precision 77, which the precision map turns into two decimals, plus a
     * rounding reference.
     */
    private static DynamicObject item(long id, long dataType) {
        return row("hsbs_salaryitem", "id", id, "datatype", row("hsbs_datatype", "id", dataType),
                "dataprecision", row("bd_dataprecision", "id", 77L), "dataround", row("bd_dataround", "id", 1020L));
    }

    /**
     * Appends a row to parent's rows entry with an id of 900 plus the current row count, keeping
     * ids unique within one holder. values are field/value pairs applied in order, so they must
     * come in pairs.
     */
    private static DynamicObject result(DynamicObject parent, DynamicObject item, int index, boolean cover, Object... values) {
        DynamicObject line = entry(parent, "rows", "id", 900L + parent.getDynamicObjectCollection("rows").size(),
                "salaryitem", item, "slprorationindex", index, "resultcover", cover);
        for (int i = 0; i < values.length; i += 2) {
            line.set((String) values[i], values[i + 1]);
        }
        return line;
    }

    private static Map<Long, String> showTypes() {
        Map<Long, String> map = new HashMap<>();
        map.put(AMOUNT, "amount");
        map.put(NUM, "num");
        map.put(DATE, "date");
        map.put(TEXT, "text");
        return map;
    }

    /**
     * Finds the DTO for a salary item id, or null if there is none.
     */
    private static StItemResultDTO dto(List<BaseItemResultDTO> list, long itemId) {
        for (BaseItemResultDTO dto : list) {
            if (dto.getItemId() == itemId) {
                return (StItemResultDTO) dto;
            }
        }
        return null;
    }

    /** One DTO per rule item, slices as children, values rounded by type, data source from covers. */
    @Test
    void buildsItemResults() {
        DynamicObject amount = item(1L, AMOUNT);
        DynamicObject num = item(2L, NUM);
        DynamicObject dateItem = item(3L, DATE);
        DynamicObject text = item(4L, TEXT);
        DynamicObject holder = row("hsas_caltable");
        // Item 1 has three slices: index 1 covered, index 0 uncovered, and index 2 with its own
        // output currency of amount precision 0.
        result(holder, amount, 1, true, "calamountvalue", new BigDecimal("50.5555"), "diffvalue", BigDecimal.ZERO);
        result(holder, amount, 0, false, "calamountvalue", new BigDecimal("100.456"), "diffvalue", new BigDecimal("0.111"));
        result(holder, amount, 2, false, "calamountvalue", new BigDecimal("7"), "diffvalue", BigDecimal.ZERO,
                "outputcurrency", row("bd_currency", "id", 9L, "amtprecision", 0));
        // Item 2 has two num slices with proportions. Item 3 has one covered date slice and item 4
        // one text slice. Item 8 is not in the rule and must produce no DTO.
        result(holder, num, 0, false, "numvalue", new BigDecimal("3.14159"), "diffvalue", new BigDecimal("0.001"),
                "proportion", new BigDecimal("0.5"));
        result(holder, num, 1, false, "numvalue", BigDecimal.ONE, "diffvalue", BigDecimal.ZERO,
                "proportion", new BigDecimal("0.3333"));
        result(holder, dateItem, 1, true, "datevalue", date("2024-05-01"), "slenddate", date("2024-05-15"));
        result(holder, text, 0, false, "textvalue", "hello", "slstartdate", date("2024-05-10"));
        result(holder, item(8L, TEXT), 0, false, "textvalue", "not in rule");

        // The rule lists items 2, 1, 3, 4 and 5 with data source texts. Item 5 has no rows, so
        // four DTOs come back, the first being item 2, the first rule item.
        DynamicObject rule = row("hsas_calrule");
        for (long[] ruleItem : new long[][] {{2L, 2}, {1L, 1}, {3L, 3}, {4L, 1}, {5L, 1}}) {
            entry(rule, "calruleitementry", "salaryitem", row("hsbs_salaryitem", "id", ruleItem[0]),
                    "datasource", String.valueOf(ruleItem[1]));
        }
        // Precision 77 maps to two decimals; the proportion scale is 2 for items 2 and 3.
        Map<Long, Integer> precision = Collections.singletonMap(77L, 2);
        Map<Long, Integer> proportionScale = new HashMap<>();
        proportionScale.put(2L, 2);
        proportionScale.put(3L, 2);
        DynamicObject currency = row("bd_currency", "id", 1L, "amtprecision", 2);
        DynamicObjectCollection rows = holder.getDynamicObjectCollection("rows");
        // 66 is the caltable id copied onto each DTO. currency 1, with amount precision 2, is the
        // default currency.
        SlItemResultFactory factory = new SlItemResultFactory(66L, true, currency, rows, rule, precision,
                date("2024-05-01"), date("2024-05-31"), proportionScale);

        List<BaseItemResultDTO> list = factory.createItemResultDTOList(showTypes());
        assertEquals(4, list.size());
        assertEquals(2L, (long) list.get(0).getItemId());

        // The index-0 slice supplies the parent. 100.456 rounds to 100.46 and diff 0.111 to 0.11,
        // and the calc value is value minus diff, 100.456 - 0.111 = 100.345, shown as 100.35. Its
        // data source comes out as 9, not the rule's 1, and it takes the default currency id 1.
        StItemResultDTO amountDto = dto(list, 1L);
        assertEquals("100.46", amountDto.getValue());
        assertEquals("0.11", amountDto.getDiffValue());
        assertEquals("100.35", amountDto.getCalValue());
        assertEquals("9", amountDto.getDataSource());
        assertEquals(1L, amountDto.getCurrencyId());
        assertEquals(66L, (long) amountDto.getCalTableId());
        assertEquals(2, amountDto.getChildItemResults().size());
        // The other slices become children in slice-index order. The covered index-1 slice keeps
        // raw value 50.5555 but has calc value 50.56 and data source 4. The index-2 slice takes
        // currency 9 and, with zero amount precision, calc value 7.
        StItemResultDTO coverSlice = amountDto.getChildItemResults().get(0);
        assertEquals("4", coverSlice.getDataSource());
        assertEquals("50.5555", coverSlice.getValue());
        assertEquals("50.56", coverSlice.getCalValue());
        assertEquals(9L, amountDto.getChildItemResults().get(1).getCurrencyId());
        assertEquals("7", amountDto.getChildItemResults().get(1).getCalValue());

        // For the num item, 3.14159 rounds to 3.14 and diff 0.001 to 0.00, so calc stays 3.14.
        // Proportions 0.5 and 0.3333 use scale 2. The num item carries currency id 0, and its data
        // type text comes from showTypes.
        StItemResultDTO numDto = dto(list, 2L);
        assertEquals("3.14", numDto.getValue());
        assertEquals("0.00", numDto.getDiffValue());
        assertEquals("3.14", numDto.getCalValue());
        assertEquals("0.50", numDto.getProportion());
        assertEquals("0.33", numDto.getChildItemResults().get(0).getProportion());
        assertEquals(0L, numDto.getCurrencyId());
        assertEquals("num", numDto.getDataType());

        // The date item is shown as year-month-day text with data source 4 and no proportion; its
        // end date comes from slenddate. The text item's start date comes from slstartdate.
        StItemResultDTO dateDto = dto(list, 3L);
        assertEquals("2024-05-01", dateDto.getValue());
        assertEquals("4", dateDto.getDataSource());
        assertNull(dateDto.getProportion());
        assertEquals(date("2024-05-01"), dateDto.getStartDate());
        assertEquals(date("2024-05-15"), dateDto.getEndDate());
        assertEquals("hello", dto(list, 4L).getValue());
        assertEquals(date("2024-05-10"), dto(list, 4L).getStartDate());
    }

    /** isCalResult "false": one DTO per row with data source 7; without a rule the grouping path yields nothing. */
    @Test
    void rowModeAndMissingRule() {
        // Two text rows: index 0 uncovered and index 1 covered.
        DynamicObject holder = row("hsas_caltable");
        DynamicObject text = item(4L, TEXT);
        result(holder, text, 0, false, "textvalue", "a");
        result(holder, text, 1, true, "textvalue", "b");
        DynamicObjectCollection rows = holder.getDynamicObjectCollection("rows");
        DynamicObject currency = row("bd_currency", "id", 1L, "amtprecision", 2);

        // No rule, null period dates and empty maps: the rule-grouped path returns an empty list.
        SlItemResultFactory noRule = new SlItemResultFactory(1L, false, currency, rows, null,
                Collections.emptyMap(), null, null, Collections.emptyMap());
        assertTrue(noRule.createItemResultDTOList(showTypes()).isEmpty());

        // Setting isCalResult to the string "false" gives one DTO per row with no children. The
        // covered row reports data source 7 and its own value b.
        noRule.setIsCalResult("false");
        List<BaseItemResultDTO> list = noRule.createItemResultDTOList(showTypes());
        assertEquals(2, list.size());
        assertEquals("7", ((StItemResultDTO) list.get(1)).getDataSource());
        assertEquals("b", list.get(1).getValue());
        assertTrue(((StItemResultDTO) list.get(0)).getChildItemResults().isEmpty());
    }
}
