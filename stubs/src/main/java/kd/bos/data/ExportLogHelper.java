// Stand-in for the host platform's export log service: writes bos_exportlog records into the in-memory store.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;

public class ExportLogHelper {

    /** A new export log of the entity's export (running), by the current user; returns its id. */
    public static Object create(String entityNumber, String billFileId, int total, String exportType) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_exportlog"));
        log.set("entitynumber", entityNumber);
        log.set("billfileid", billFileId);
        log.set("total", total);
        log.set("complete", 0);
        log.set("exportstatus", "0");
        log.set("expttype", exportType);
        log.set("creator_id", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return EntityStore.save(log).getPkValue();
    }
}
