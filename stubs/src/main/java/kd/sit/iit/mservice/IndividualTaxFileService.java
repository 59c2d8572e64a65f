// Stand-in for the remote individual-tax app's tax-file service: keeps pushed tax files as "itc_taxfile" records in the store and answers look-ups from them.
package kd.sit.iit.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class IndividualTaxFileService {

    private static final String TAX_FILE = "itc_taxfile";

    /** Creates one tax file per draft that names a person; drafts without a person fail with status 400. */
    public Map<String, Object> saveTaxFiles(List<Map<String, Object>> taxFiles, String actionWay, String action) {
        List<Map<String, Object>> items = new ArrayList<>(taxFiles.size());
        for (Map<String, Object> draft : taxFiles) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("tmpid", draft.get("tmpid"));
            long personId = DynamicObject.toLong(draft.get("person"));
            if (personId == 0L) {
                item.put("success", Boolean.FALSE);
                item.put("message", "person is required");
                item.put("status", 400);
            } else {
                DynamicObject taxFile = new DynamicObject(EntityMetadataCache.getDataEntityType(TAX_FILE));
                long id = EntityStore.nextId();
                taxFile.set("id", id);
                taxFile.set("boid", id);
                taxFile.set("number", "TF" + id);
                taxFile.set("person", personId);
                taxFile.set("taxregion", DynamicObject.toLong(draft.get("taxregion")));
                taxFile.set("bsed", draft.get("bsed"));
                taxFile.set("bsled", draft.get("bsled"));
                taxFile.set("salaryfile", draft.get("salaryfileid"));
                taxFile.set("status", "C");
                taxFile.set("taxstatus", "1");
                taxFile.set("datastatus", "1");
                taxFile.set("iscurrentversion", "1");
                EntityStore.save(taxFile);
                item.put("id", id);
                item.put("success", Boolean.TRUE);
                item.put("status", 200);
            }
            items.add(item);
        }
        return reply(items);
    }

    /** Tax files by id (or every version of them by boid when useHis), stopped ones only when asked. */
    public Map<String, Object> findTaxFiles(Long regionId, List<Long> taxFileIds, Set<String> props,
                                            Boolean isShowStopTax, Boolean useHis) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Boolean.TRUE.equals(useHis) ? "boid" : "id", "in", taxFileIds));
        if (regionId != null && regionId != 0L) {
            filters.add(new QFilter("taxregion", "=", regionId));
        }
        if (!Boolean.TRUE.equals(isShowStopTax)) {
            filters.add(new QFilter("taxstatus", "!=", "0"));
        }
        return reply(byId(filters, props));
    }

    public Map<String, Object> findTaxFilesOfPerson(Long regionId, Long personId, Set<String> props,
                                                    Boolean isShowStopTax, Set<Long> excludeTaxFileIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("person", "=", personId));
        if (excludeTaxFileIds != null) {
            filters.add(new QFilter("boid", "not in", excludeTaxFileIds));
        }
        if (!Boolean.TRUE.equals(isShowStopTax)) {
            filters.add(new QFilter("taxstatus", "!=", "0"));
        }
        return reply(byId(filters, props));
    }

    /** Every version of the asked tax files (by boid), keyed by version id. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findPropOfTaxFile(Map<String, Object> params) {
        List<Object> boids = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) params.get("data")) {
            boids.add(item.get("taxFileId"));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("boid", "in", boids));
        filters.add(new QFilter("datastatus", "not in", new String[] {"-1", "-2"}));
        if (!Boolean.TRUE.equals(params.get("includeStop"))) {
            filters.add(new QFilter("taxstatus", "!=", "0"));
        }
        if (DynamicObject.toLong(params.get("includeAbandon")) != 1L) {
            filters.add(new QFilter("status", "!=", "E"));
        }
        return reply(byId(filters, (Set<String>) params.get("props")));
    }

    /** The versions of one tax file: data = {taxFileId: {versionId: props}}; empty data when there is none. */
    public Map<String, Object> findTaxFile(Long regionId, Long taxFileId, Set<String> props, Boolean includeStop) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("boid", "=", taxFileId));
        filters.add(new QFilter("status", "!=", "E"));
        if (!Boolean.TRUE.equals(includeStop)) {
            filters.add(new QFilter("taxstatus", "!=", "0"));
        }
        Map<Long, Map<String, Object>> versions = byId(filters, props);
        return reply(versions.isEmpty() ? Collections.emptyMap() : Collections.singletonMap(taxFileId, versions));
    }

    /** Fails when an old tax file in normal tax state overlaps the new tax file's periods (or [newTaxFileBsed, open]). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validateSalaryTaxFileRel(Long regionId, Map<String, Object> params) {
        List<Date[]> newPeriods = new ArrayList<>();
        if (params.get("newTaxFileId") != null) {
            for (DynamicObject row : EntityStore.select(TAX_FILE,
                new QFilter[] {new QFilter("boid", "=", params.get("newTaxFileId"))})) {
                newPeriods.add(new Date[] {row.getDate("bsed"), row.getDate("bsled")});
            }
        } else {
            newPeriods.add(new Date[] {(Date) params.get("newTaxFileBsed"), null});
        }
        for (DynamicObject old : EntityStore.select(TAX_FILE, new QFilter[] {
            new QFilter("boid", "in", (Collection<Object>) params.get("oldTaxFileIds")),
            new QFilter("taxstatus", "=", "1"), new QFilter("status", "!=", "E")})) {
            for (Date[] period : newPeriods) {
                if (SWCDateTimeUtils.isDateRangeOverlap(old.getDate("bsed"), old.getDate("bsled"), period[0],
                    period[1])) {
                    Map<String, Object> result = new HashMap<>(4);
                    result.put("success", Boolean.FALSE);
                    result.put("message", "tax file " + old.getString("number") + " is already related in this period");
                    return result;
                }
            }
        }
        return reply(null);
    }

    private static Map<Long, Map<String, Object>> byId(List<QFilter> filters, Set<String> props) {
        Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
        for (DynamicObject row : EntityStore.select(TAX_FILE, filters.toArray(new QFilter[0]))) {
            Map<String, Object> values = new HashMap<>();
            for (String prop : props) {
                Object value = row.get(prop);
                values.put(prop, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            data.put(row.getLong("id"), values);
        }
        return data;
    }

    private static Map<String, Object> reply(Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("status", 200);
        result.put("message", "");
        result.put("data", data);
        return result;
    }
}
