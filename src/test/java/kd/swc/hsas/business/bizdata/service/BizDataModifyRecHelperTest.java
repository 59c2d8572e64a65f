/*
 * Tests BizDataModifyRecHelper: saving modification records, and raising retro events in
 * hsas_retroevent when the end date of business data changes or when a record is abandoned. setUp
 * resets the test store, builds a RetroFixture and turns on change listening for the fixture's
 * business item, with operations ",1,2,3,", the fixture's retro reason and consume task type "1".
 * The helper bizData saves a non-recurring row with a chosen usage count whose dates run from 10
 * February to 10 March, so each test picks only the record id and how often the data was used.
 */
package kd.swc.hsas.business.bizdata.service;

import static kd.swc.hsas.business.RetroFixture.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.RetroFixture;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;

class BizDataModifyRecHelperTest {

    private RetroFixture f;

    @BeforeEach
    void setUp() {
        TestStore.reset();
        f = RetroFixture.create();
        DynamicObject item = TestStore.load("hsbs_bizitem", f.bizItemId);
        item.set("ischangelisten", true);
        item.set("listenoptype", ",1,2,3,");
        item.set("retroreason", f.reasonId);
        item.set("consumetasktype", "1");
    }

    private DynamicObject bizData(long recordId, int usageCount) {
        return TestStore.save("hsas_nonrecurbizdata", "bizdatarecord", recordId, "bizitem", f.bizItemId,
                "usagecount", usageCount, "salaryfile", f.fileId, "bsed", d("2024-02-10"), "bsled", d("2024-03-10"));
    }

    private static List<DynamicObject> events() {
        return EntityStore.select("hsas_retroevent", null);
    }

    @Test
    void modificationRecordsAreSavedWithTheCurrentUser() {
        BizDataModifyRecEntity rec = new BizDataModifyRecEntity();
        rec.setSalaryFileId(f.fileId);
        rec.setBizItemId(f.bizItemId);
        rec.setBizDataNum("BD-1");
        rec.setUpdateField("bsled");
        rec.setBeforeUpdate("2024-03-10");
        rec.setAfterUpdate("2024-03-20");
        rec.setOperate("update");
        rec.setDataId(55L);
        rec.setBizItemGroupId(7L);
        rec.setOpBizDataNum("BD-0");
        rec.setDescription("end date moved");
        rec.setDataSources("1");
        rec.setModelType("2");
        // An empty entity is passed along with the filled one, and both are still stored as rows.
        BizDataModifyRecHelper.saveBizDataModifyRec(Arrays.asList(rec, new BizDataModifyRecEntity()));

        List<DynamicObject> rows = EntityStore.select("hsas_bizdatamodifyrecord", null);
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(f.fileId, row.getLong("salaryfile"));
        assertEquals("BD-1", row.getString("bizdatanum"));
        assertEquals("2024-03-20", row.getString("afterupdate"));
        assertEquals(55L, row.getLong("dataid"));
        assertEquals(7L, row.getLong("bizitemgroup"));
        assertEquals("BD-0", row.getString("opbizdatanum"));
        assertEquals("end date moved", row.getString("description"));
        assertEquals("1", row.getString("datasources"));
        assertEquals("2", row.getString("modeltype"));
        // Creator and modifier come from the current request user, not from the entity.
        assertEquals(TestStore.USER_ID, row.getLong("creator"));
        assertEquals(TestStore.USER_ID, row.getLong("modifier"));
        assertNotNull(row.getDate("createtime"));
    }

    @Test
    void anEndDateUpdateRaisesAnEventTheDayAfterTheEarlierEndDate() {
        // The new end date falls after the stored one, so the retro date is the day after the
        // earlier date, 11 March, and the event takes scene A and the item's retro reason from the
        // fixture.
        BizDataModifyRecHelper.checkAndCreateRetroEventByUpdateBsled(new DynamicObject[] {bizData(31L, 1)},
                "2024-03-20");
        List<DynamicObject> events = events();
        assertEquals(1, events.size());
        assertEquals(d("2024-03-11"), events.get(0).getDate("retrodate"));
        assertEquals(f.sceneA, events.get(0).getLong("payrollscene"));
        assertEquals(f.reasonId, events.get(0).getLong("retroreason"));
    }

    @Test
    void abandoningARecordRaisesAnEventOnItsStartDate() {
        bizData(31L, 1);
        // Abandoning takes only the record id, and the helper finds the biz data stored under it.
        BizDataModifyRecHelper.bizDataRecordAbandon(new DynamicObject[] {TestStore.build("hsas_bizdatarecord",
                "id", 31L)});
        List<DynamicObject> events = events();
        assertEquals(1, events.size());
        // The event is dated on the abandoned data's start date.
        assertEquals(d("2024-02-10"), events.get(0).getDate("retrodate"));
    }

    @Test
    void unusedDataMissingDatesOrOtherOperationsRaiseNoEvent() {
        // A usage count of 0 raises no event even though the end date moves.
        BizDataModifyRecHelper.checkAndCreateRetroEventByUpdateBsled(new DynamicObject[] {bizData(31L, 0)},
                "2024-03-20");
        // A null new end date and an unparsable one ("bad") are both passed without an exception
        // and raise nothing.
        BizDataModifyRecHelper.checkAndCreateRetroEventByUpdateBsled(new DynamicObject[] {bizData(32L, 1)}, null);
        BizDataModifyRecHelper.checkAndCreateRetroEventByUpdateBsled(new DynamicObject[] {bizData(33L, 1)}, "bad");
        BizDataModifyRecHelper.checkAndCreateRetroEventByUpdateBsled(null, "2024-03-20");
        // With the listened operations cut to ",1," the abandon path no longer raises an event.
        TestStore.load("hsbs_bizitem", f.bizItemId).set("listenoptype", ",1,");
        BizDataModifyRecHelper.bizDataRecordAbandonCore(Collections.singletonList(bizData(34L, 1)));
        assertTrue(events().isEmpty());
    }
}
