/*
 * Checks InsuranceDataConsumer against the in-memory store using map messages. setUp saves a
 * person with nationality country "VN" as the current version. It also saves an employee with a
 * primary, current position relation and one insurance unit. An add message must create one
 * hrpi_vninsuinfo row bound to the employee, and a delete message must remove it. A message
 * without data must fail with the business message, and a payload that is not a map must fail with
 * a ClassCastException.
 */
package kd.swc.hsas.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.TestStore;

public class InsuranceDataConsumerTest {

    /**
     * Employee whose id is sent as text in the message data.
     */
    private DynamicObject employee;
    /**
     * Insurance unit whose id is sent as vninsurunit.
     */
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        TestStore.reset();
        DynamicObject person = TestStore.save("hrpi_person", "number", "P001");
        employee = TestStore.save("hrpi_employee", "person", person);
        DynamicObject country = TestStore.save("bd_country", "number", "VN");
        TestStore.save("hrpi_pernontsprop", "person", person, "nationality", country, "iscurrentversion", true);
        TestStore.save("hrpi_empposorgrel", "employee", employee, "iscurrentversion", true, "datastatus", "1",
                "isprimary", true);
        unit = TestStore.save("hrpi_vninsurunit", "number", "U1");
    }

    /**
     * Builds one message whose data list holds a single map made from alternating key and value
     * arguments. For example, ("a", 1, "b", 2) gives {a=1, b=2}. An odd number of arguments makes
     * item[i + 1] throw. The list is a mutable ArrayList.
     */
    public static Map<String, Object> message(String operateKey, String dealWay, Object... item) {
        Map<String, Object> message = new HashMap<>();
        message.put("operateKey", operateKey);
        message.put("datasource", "sit");
        message.put("batchKey", "B1");
        message.put("dealWay", dealWay);
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < item.length; i += 2) {
            data.put((String) item[i], item[i + 1]);
        }
        message.put("data", new ArrayList<>(Collections.singletonList(data)));
        return message;
    }

    @Test
    void insuranceMessageAddsThenDeletesVietnamInsuranceRecords() {
        String employeeId = employee.getPkValue().toString();
        String unitId = unit.getPkValue().toString();
        // operateKey "1" with dealWay "1" saves one record; the empty enddate is accepted.
        new InsuranceDataConsumer().onMessage(message("1", "1", "uniqueCode", "u1", "employee", employeeId,
                "sinumber", "SI001", "vninsurunit", unitId, "startdate", "2024-01-01", "enddate", "",
                "insuredstatus", "1"), "m1", false, null);
        List<DynamicObject> saved = EntityStore.select("hrpi_vninsuinfo", null);
        assertEquals(1, saved.size());
        assertEquals("SI001", saved.get(0).getString("sinumber"));
        assertEquals(employee.getLong("id"), saved.get(0).getLong("employee.id"));
        // operateKey "0" with dealWay "0" removes the stored record, even though this message has
        // another uniqueCode and other dates.
        new InsuranceDataConsumer().onMessage(message("0", "0", "uniqueCode", "u2", "employee", employeeId,
                "vninsurunit", unitId, "startdate", "2024-08-01", "enddate", "2024-08-31"), "m2", false, null);
        assertTrue(EntityStore.select("hrpi_vninsuinfo", null).isEmpty());
    }

    @Test
    void failedSyncIsRethrownWithItsMessageAndOtherPayloadsAreNotWrapped() {
        Map<String, Object> noData = message("1", "1");
        // Removing the data key leaves the other fields in place, so only the empty-data check can
        // fail.
        noData.remove("data");
        KDBizException error = assertThrows(KDBizException.class,
                () -> new InsuranceDataConsumer().onMessage(noData, "m3", false, null));
        assertTrue(error.getMessage().contains("社保信息数据不能为空"), error.getMessage());
        // A plain string payload is not wrapped into a business exception.
        assertThrows(ClassCastException.class, () -> new InsuranceDataConsumer().onMessage("text", "m4", false, null));
    }
}
