// Stand-in for the HR base library's data helper for one entity, running on the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.QueryEngine;


/**
 * Runs every query and save for one entity on the in-memory store; the selectProperties argument
 * is ignored throughout, so queries return whole records, where the platform's helper loads only
 * the listed properties.
 */
public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null, 0);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return query(selectProperties, filters, orderBy, 0);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        return QueryEngine.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int pageIndex,
                                 int pageSize) {
        List<DynamicObject> all = QueryEngine.load(entityName, filters, orderBy, 0);
        int from = Math.min(all.size(), Math.max(0, pageIndex) * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        DynamicObject stored = EntityStore.peek(entityName, pk);
        return stored == null ? null : stored.copyDeep();
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters, null);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = QueryEngine.load(entityName, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return QueryEngine.query(entityName, selectProperties, filters, null, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters,
                                                           String orderBy) {
        return QueryEngine.query(entityName, selectProperties, filters, orderBy, 0);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOriginalOne(selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = QueryEngine.query(entityName, selectProperties, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters).toArray(new DynamicObject[0]);
    }

    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] filters) {
        return DataSet.of(queryOriginalCollection(selectProperties, filters));
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> result = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject row = queryOne(pk);
            if (row != null) {
                result.add(row);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public int count(QFilter[] filters) {
        return EntityStore.select(entityName, filters).size();
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public boolean isExists(Object pk) {
        return EntityStore.peek(entityName, pk) != null;
    }

    public Object saveOne(DynamicObject dataEntity) {
        return EntityStore.save(dataEntity).getPkValue();
    }

    public Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = saveOne(dataEntities[i]);
        }
        return pks;
    }

    public Object[] save(DynamicObjectCollection dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public void updateOne(DynamicObject dataEntity) {
        saveOne(dataEntity);
    }

    public int deleteByFilter(QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }

    public void delete(Object[] pks) {
        EntityStore.delete(entityName, Arrays.asList(pks));
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = QueryEngine.query(entityName, selectProperties, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A new, empty row of the parent's entry; the caller adds it to the entry collection. */
    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryName) {
        DynamicObject row = new DynamicObject(parent.getDynamicObjectCollection(entryName).getDynamicObjectType());
        row.setParent(parent);
        return row;
    }


    /** Whole records with these primary keys. */
    public DynamicObject[] query(Object[] pks) {
        return loadDynamicObjectArray(pks);
    }
}
