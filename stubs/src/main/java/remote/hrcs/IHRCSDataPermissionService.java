// Stand-in for the HR common app's data-permission service: the user's data rule on an entity from perm_datarule records, or null when none is configured.
package remote.hrcs;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class IHRCSDataPermissionService {

    /** The rules of perm_datarule (user, entity, permitem, rule as a filter expression) ANDed; null when none. */
    public QFilter getDataRule(Long userId, String appId, String entityNumber, String permItemId,
                               Map<String, Object> params) {
        QFilter rule = null;
        for (DynamicObject row : EntityStore.select("perm_datarule", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)})) {
            QFilter filter = QFilter.of(row.getString("rule"));
            rule = rule == null ? filter : rule.and(filter);
        }
        return rule;
    }
}
