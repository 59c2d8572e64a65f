/*
 * Locks pay details by writing a lock uuid and an operation into table t_hsas_paydetail_a through
 * direct SQL, and checks conflicts and their messages, locking by cal person id, unlocking only
 * with the holder's matching operation, empty inputs, and the lock context kept in an
 * OperateOption.
 */
package kd.swc.hsas.business.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.orm.store.EntityStore;

class PayDetailLockHelperTest {

    /**
     * Two fresh detail ids; each row's cal person id is its own id plus 1000, so person b + 1000
     * owns detail b.
     */
    private long a;
    private long b;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        a = EntityStore.nextId();
        b = EntityStore.nextId();
        DB.execute("swc", "insert into t_hsas_paydetail_a (fid, fcalpersonid, fsvcdaemoninstid) values (?, ?, 0)", a, a + 1000);
        DB.execute("swc", "insert into t_hsas_paydetail_a (fid, fcalpersonid, fsvcdaemoninstid) values (?, ?, 0)", b, b + 1000);
    }

    /**
     * Reads the row as "uuid/operation" with both parts trimmed; an unlocked row reads "/".
     */
    private String holder(long id) {
        return DB.query("swc", "select flockuuid, foperate from t_hsas_paydetail_a where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1).trim() + "/" + rs.getString(2).trim() : null);
    }

    @Test
    void lockConflictAndUnlock() {
        Map<Long, String> failures = PayDetailLockHelper.lockData("u1", "donothing_bankoffer", Arrays.asList(a));
        assertTrue(failures.isEmpty());
        assertEquals("u1/donothing_bankoffer", holder(a));

        // Locking both details again partly succeeds: a, already held by u1, fails with a message,
        // while b is locked for u2.
        failures = PayDetailLockHelper.lockData("u2", "disapprove", Arrays.asList(a, b));
        assertEquals(Collections.singleton(a), failures.keySet());
        assertEquals("发放明细正在导出报盘，无法审批不通过。", failures.get(a));
        assertEquals("u2/disapprove", holder(b));

        // Locking by cal person fails because detail b is held for disapprove; the failure is
        // keyed by the person id, not the detail id.
        Map<Long, String> held = PayDetailLockHelper.lockDataByPerson("u3", "onhold", Arrays.asList(b + 1000));
        assertEquals("发放明细关联的核算名单正在审批不通过，无法停缓发。", held.get(b + 1000));

        // Unlocking with a different operation leaves the lock in place; only the matching
        // operation clears it.
        PayDetailLockHelper.unlockData("u1", "other", Arrays.asList(a));
        assertEquals("u1/donothing_bankoffer", holder(a));
        PayDetailLockHelper.unlockData("u1", "donothing_bankoffer", Arrays.asList(a));
        assertEquals("/", holder(a));
        PayDetailLockHelper.unlockDataByPersonWithoutInst("u2", "disapprove", Arrays.asList(b + 1000));
        assertEquals("/", holder(b));
    }

    @Test
    void emptyInputsLockNothing() {
        // An empty operation, an empty id list or an unknown id all return no failures and lock
        // nothing.
        assertTrue(PayDetailLockHelper.lockData("u1", "", Arrays.asList(a)).isEmpty());
        assertTrue(PayDetailLockHelper.lockData("u1", "onhold", Collections.emptyList()).isEmpty());
        assertEquals("/", holder(a));
        assertTrue(PayDetailLockHelper.lockData("u1", "onhold", Arrays.asList(-5L)).isEmpty());
        assertEquals("编号为F1的档案：x", PayDetailLockHelper.getFileNumberMsg("F1", "x"));
    }

    @Test
    void operateOptionCarriesLockContext() {
        // Until cacheLockUuid stores it, the lock uuid follows the current trace id; once it is
        // stored, a later trace id does not change it.
        RequestContext.get().setTraceId("trace-9");
        OperateOption option = OperateOption.create();
        assertEquals("trace-9", PayDetailLockHelper.getLockUuid(option));
        PayDetailLockHelper.cacheLockUuid(option);
        RequestContext.get().setTraceId("trace-10");
        assertEquals("trace-9", PayDetailLockHelper.getLockUuid(option));
        // The batch id set is empty until cacheOperateAndBatchId stores the operation and ids.
        assertTrue(PayDetailLockHelper.getBatchId(option).isEmpty());
        PayDetailLockHelper.cacheOperateAndBatchId(option, "onhold", new HashSet<>(Arrays.asList(1L, 2L)));
        assertEquals("onhold", PayDetailLockHelper.getOperate(option));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), PayDetailLockHelper.getBatchId(option));
    }
}
