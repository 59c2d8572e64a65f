// Stand-in for the salary base library's operation log: stores each entry as a bos_oplog record (app, entity, opkey, opname, opdesc).
package kd.swc.hsbp.business.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.store.EntityStore;

public class SWCOpLogServiceHelper {

    public static void addOpLog(String appId, String entityNumber, String opKey, MultiLangEnumBridge opName,
            Object[] opNameParams, MultiLangEnumBridge opDesc, Object[] opDescParams) {
        save(appId, entityNumber, opKey, opName == null ? "" : opName.loadKDString(),
                opDesc == null ? "" : opDesc.loadKDString());
    }

    public static void addOpLog(String appId, String entityNumber, String opKey, String opName,
            MultiLangEnumBridge opDesc, Object[] opDescParams) {
        save(appId, entityNumber, opKey, opName, opDesc == null ? "" : opDesc.loadKDString());
    }

    private static void save(String appId, String entityNumber, String opKey, String opName, String opDesc) {
        DynamicObject log = new DynamicObject(new DynamicObjectType("bos_oplog"));
        log.set("app", appId);
        log.set("entity", entityNumber);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        EntityStore.save(log);
    }
}
