// Stand-in for the HR person app's open service: finds the user of each employee in the store's hrpi_employee records.
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class HRPIPersonServiceHelper {

    /** {success, data: {employeeId: {user: userId}}} for the employees (key "employee") that have a user. */
    public static Map<String, Object> getUserIdByPersonInfo(Map<String, Object> idMaps) {
        Map<Long, Map<String, Object>> data = new HashMap<>(16);
        Object employeeIds = idMaps.get("employee");
        if (employeeIds instanceof Collection) {
            for (DynamicObject employee : EntityStore.select("hrpi_employee",
                    new QFilter[] {new QFilter("id", "in", employeeIds)})) {
                long userId = employee.getLong("user.id");
                if (userId != 0L) {
                    Map<String, Object> userInfo = new HashMap<>(2);
                    userInfo.put("user", userId);
                    data.put(employee.getLong("id"), userInfo);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
