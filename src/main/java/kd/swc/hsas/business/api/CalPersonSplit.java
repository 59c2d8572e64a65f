package kd.swc.hsas.business.api;

import java.util.List;

/**
 * 核算人员分批策略：把一次计算的核算人员分成若干计算批次
 */
public interface CalPersonSplit {

    /**
     * 把核算人员ID分成计算批次，顺序保持不变
     *
     * @param calPersonIds 核算人员ID
     * @return 每批的核算人员ID
     */
    List<List<Long>> split(List<Long> calPersonIds);
}
