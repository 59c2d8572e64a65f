/*
 * Default split rule, shared as a single instance. The calculation-mode split is left to
 * CalPersonSplit.allCalOrReCal, and the batch split cuts the id list into consecutive chunks whose
 * size comes from CalHelper.getSplitCount.
 */
package kd.swc.hsas.business.cal.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.helper.CalHelper;

/**
 * 缺省的核算人员分批：每批人数取薪资参数 calbatchparam（CalHelper.getSplitCount）
 */
public class DefaultCalPersonSplit implements CalPersonSplit {

    private static final DefaultCalPersonSplit INSTANCE = new DefaultCalPersonSplit();

    private DefaultCalPersonSplit() {
    }

    public static DefaultCalPersonSplit getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String, List<Long>> split(DynamicObject[] calPersons, Map<String, String> calModeMap,
            DynamicObjectCollection calDetailList, boolean openTaxCal, Long calTaskId, Long calRecordId) {
        // Only the persons are used; the modes, details, flag and ids are ignored here.
        return CalPersonSplit.allCalOrReCal(calPersons);
    }

    @Override
    public List<List<Long>> split(List<Long> calPersonIds) {
        List<List<Long>> batches = new ArrayList<>(10);
        // Math.max turns a zero or negative setting into 1, so the loop always advances.
        int splitCount = Math.max(1, CalHelper.getSplitCount());
        for (int from = 0; from < calPersonIds.size(); from += splitCount) {
            // Each chunk is a copy, not a view of the input. Example: five ids with size 2 give
            // [a,b], [c,d], [e].
            batches.add(new ArrayList<>(calPersonIds.subList(from, Math.min(calPersonIds.size(), from + splitCount))));
        }
        return batches;
    }
}
