// Stand-in for the host platform's object-relational mapper, running on the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        // Counts matching records in memory and ignores algoKey, where the host runs a count query
        // against the database.
        return EntityStore.select(entityName, filters).size();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (String field : row.getFieldNames()) {
                object.set(field, row.get(field));
            }
            rows.add(object);
        }
        return rows;
    }
}
