package kd.swc.hsas.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 核算人员拆分策略：把一次计算的核算人员按计算方式分组（calOrReCalIdList 计算或重算、
 * onlyPreCalIdList 只算税前），并可把人员分成若干计算批次
 */
public interface CalPersonSplit {

    /**
     * 按计算方式拆分核算人员，可在其中改写人员的核算状态
     *
     * @param calPersons    参与计算的核算人员
     * @param calModeMap    各核算状态的计算模式
     * @param calDetailList 待保存的失败明细
     * @param openTaxCal    是否启用个税计算
     * @param calTaskId     核算任务ID
     * @param calRecordId   核算记录ID
     * @return 计算方式 - 核算人员ID
     */
    Map<String, List<Long>> split(DynamicObject[] calPersons, Map<String, String> calModeMap,
            DynamicObjectCollection calDetailList, boolean openTaxCal, Long calTaskId, Long calRecordId);

    /**
     * 把核算人员ID分成计算批次，顺序保持不变；缺省为一批
     *
     * @param calPersonIds 核算人员ID
     * @return 每批的核算人员ID
     */
    default List<List<Long>> split(List<Long> calPersonIds) {
        List<List<Long>> batches = new ArrayList<>(1);
        batches.add(new ArrayList<>(calPersonIds));
        return batches;
    }

    /** 全部人员计算或重算 */
    static Map<String, List<Long>> allCalOrReCal(DynamicObject[] calPersons) {
        List<Long> ids = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            ids.add(calPerson.getLong("id"));
        }
        Map<String, List<Long>> splitMap = new HashMap<>(2);
        splitMap.put("calOrReCalIdList", ids);
        return splitMap;
    }
}
