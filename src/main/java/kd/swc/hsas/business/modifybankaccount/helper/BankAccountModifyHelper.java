/*
 * Helpers of the bank-account modification bill. getPerContactMapByPersonIds maps each person to
 * the current version of its person-contact relation (hrpi_percontact), the id that the bill's
 * entries keep in fpercontactid; persons without one are left out of the map.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BankAccountModifyHelper {

    /**
     * 根据人员id查询人员变更关系id
     *
     * @param personIds 人员id
     * @return 人员id-人员变更关系id
     */
    public static Map<Long, Long> getPerContactMapByPersonIds(List<Long> personIds) {
        Map<Long, Long> perContactMap = new HashMap<>(16);
        if (personIds == null || personIds.isEmpty()) {
            return perContactMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_percontact");
        QFilter filter = new QFilter("person.id", "in", personIds);
        for (DynamicObject perContact : helper.queryOriginalCollection("id,person.id",
                new QFilter[] {filter, BaseDataHisHelper.getAllHisCurrFilter()})) {
            perContactMap.putIfAbsent(perContact.getLong("person.id"), perContact.getLong("id"));
        }
        return perContactMap;
    }
}
