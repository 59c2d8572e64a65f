// Stand-in for the host platform's transaction handle: rollback puts the entity store back as it was.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, DynamicObject>> snapshot = EntityStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
    }

    @Override
    public void close() {
        if (rollback) {
            EntityStore.restore(snapshot);
            rollback = false;
        }
    }
}
