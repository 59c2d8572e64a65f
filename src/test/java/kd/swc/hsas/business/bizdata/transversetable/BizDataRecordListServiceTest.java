/*
 * Tests the transverse list of business data records, which puts one column per shown item on each
 * record row, and the BizDataRecordListHelper lookups behind it. setUp clears the store and saves
 * two records whose start dates lie one day apart. item() saves a data type and an item and
 * records both in the maps given to the service; value() saves a non-recurring value row linked to
 * a record, copying the record's start date, so that lookups by record and date find it.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import static kd.swc.hsas.business.StoreRows.rec;
import static kd.swc.hsas.business.StoreRows.ref;
import static kd.swc.hsas.business.StoreRows.row;
import static kd.swc.hsas.business.StoreRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.enums.SWCShowType;

class BizDataRecordListServiceTest {

    private static final Date BSED = new Date(1700000000000L);

    /**
     * Maps data type id to show type code, as the service expects; items whose type is missing
     * here get no column.
     */
    private final Map<Long, String> dataTypes = new HashMap<>();
    /**
     * Holds the ids, as strings, of the items that should be shown.
     */
    private final Set<String> shownItems = new HashSet<>();
    private DynamicObject record;
    private DynamicObject otherRecord;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        record = save("hsas_bizdatarecord", "bsed", BSED);
        otherRecord = save("hsas_bizdatarecord", "bsed", new Date(BSED.getTime() + 86400000L));
    }

    private DynamicObject item(String number, SWCShowType type, boolean shown) {
        // A null type saves the storage code "x" and is left out of dataTypes, giving the unmapped
        // case.
        DynamicObject dataType = save("hsbs_datatype", "storagetype", type == null ? "x" : type.getCode(),
            "enable", "1", "status", "C");
        if (type != null) {
            dataTypes.put((Long) dataType.getPkValue(), type.getCode());
        }
        // the loaded row holds the referenced item (and its data type) itself, as the host loads base data
        DynamicObject item = save("hsbs_bizitem", "number", number, "datatype", dataType);
        if (shown) {
            shownItems.add(item.getPkValue().toString());
        }
        return item;
    }

    private DynamicObject value(DynamicObject rec, DynamicObject item, String value, DynamicObject currency) {
        return save("hsas_nonrecurbizdata", "bizdatarecord", ref(rec), "bsed", rec.getDate("bsed"),
            "bizitem", item, "datavalue", value, "currency", currency);
    }

    /** Each record gets one column per shown item, typed by the item's data type. */
    @Test
    void fillsTransverseColumns() throws Exception {
        // A currency with precision 2, used to format amount values.
        DynamicObject cny = save("bd_currency", "amtprecision", 2);
        value(record, item("Txt", SWCShowType.TEXT, true), "abc", null);
        value(record, item("NUM1", SWCShowType.NUM, true), "3.5", null);
        value(record, item("D1", SWCShowType.DATE, true), "2024-03-05", null);
        value(record, item("AMT", SWCShowType.AMOUNT, true), "7", cny);
        value(record, item("AMT2", SWCShowType.AMOUNT, true), "8", null);
        value(record, item("HID", SWCShowType.TEXT, false), "hidden", null);
        value(record, item("UNM", null, true), "unmapped", null);
        DynamicObject rows = rec("hsas_bizdatarecordlist");
        DynamicObjectCollection records = rows.getDynamicObjectCollection("records");
        records.add(rec("hsas_bizdatarecord", "id", record.getPkValue(), "bsed", BSED));

        new BizDataRecordListService().getBizDataRecordDatas(records, dataTypes, shownItems);

        DynamicObject filled = records.get(0);
        // Each column is named by the lower-cased item number, so item "Txt" fills property "txt".
        assertEquals("abc", filled.get("txt"));
        // Number values become BigDecimal and date values are parsed as yyyy-MM-dd.
        assertEquals(new BigDecimal("3.5"), filled.get("num1"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), filled.get("d1"));
        // The amount with a currency is formatted to the currency's precision, so "7" becomes
        // "7.00".
        assertEquals("7.00", filled.get("amt"));
        // Without a currency the amount column is not added; the hidden and the unmapped items get
        // no column either.
        assertFalse(filled.containsProperty("amt2"));
        assertFalse(filled.containsProperty("hid"));
        assertFalse(filled.containsProperty("unm"));
    }

    /** A number item whose value is not numeric stops the fill. */
    @Test
    void nonNumericNumberThrows() {
        value(record, item("N", SWCShowType.NUM, true), "n/a", null);
        DynamicObjectCollection records = new DynamicObjectCollection();
        records.add(rec("hsas_bizdatarecord", "id", record.getPkValue(), "bsed", BSED));
        org.junit.jupiter.api.Assertions.assertThrows(NumberFormatException.class,
            () -> new BizDataRecordListService().getBizDataRecordDatas(records, dataTypes, shownItems));
    }

    /** Group items, enabled data types and the non-recurring rows by record (and date), paged or not. */
    @Test
    void recordLookUps() {
        DynamicObject a = item("A", SWCShowType.TEXT, true);
        DynamicObject b = item("B", SWCShowType.NUM, true);
        // A third data type, with enable "0", is saved so that getDataType returns only the two
        // enabled ones.
        save("hsbs_datatype", "storagetype", "text", "enable", "0", "status", "C");
        DynamicObject group = rec("hsbs_bizitemgroup");
        // The entries are added with seq 2 before seq 1; the lookup returns them in seq order, a
        // then b.
        row(group, "entryentity", "seq", 2, "bizitem", ref(b));
        row(group, "entryentity", "seq", 1, "bizitem", ref(a));
        EntityStore.save(group);
        for (int i = 0; i < 4; i++) {
            value(record, a, "r" + i, null);
        }
        DynamicObject other = value(otherRecord, b, "o", null);
        BizDataRecordListHelper helper = new BizDataRecordListHelper();

        DynamicObject found = helper.getBizItemInfoByBizItemGroupId((Long) group.getPkValue());
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), found.getDynamicObjectCollection("entryentity")
            .stream().map(r -> r.getDynamicObject("bizitem").getPkValue()).collect(Collectors.toList()));
        // An unknown group id gives null, not an empty object.
        assertNull(helper.getBizItemInfoByBizItemGroupId(EntityStore.nextId()));
        assertEquals(2, helper.getDataType().length);

        Set<Long> ids = new HashSet<>(Arrays.asList((Long) record.getPkValue(), (Long) otherRecord.getPkValue()));
        // Filtering by the first record's date returns only its four rows, because the other
        // record's row is one day later.
        assertEquals(4, helper.batchQueryNonBizDataRecordDatasNew(ids, Collections.singleton(BSED)).length);
        // A page size of 2 still yields all five rows, in the order r0 to r3 and then o.
        List<String> paged = Arrays.stream(helper.batchQueryNonBizDataRecordDatas(ids, 2))
            .map(r -> r.getString("datavalue")).collect(Collectors.toList());
        assertEquals(Arrays.asList("r0", "r1", "r2", "r3", "o"), paged);
        DynamicObject[] byIds = helper.getNonBizDataRecordDatasByIds(Collections.singleton((Long) otherRecord.getPkValue()));
        assertEquals(other.getPkValue(), byIds[0].getPkValue());
    }
}
