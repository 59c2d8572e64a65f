/*
 * Offers the calculation-result templates a pay group may use: audited (status C), enabled,
 * already in effect, and listing the pay group among their payrollgroups.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class CalResultTplAddItemServiceHelper {

    /**
     * Templates usable by the pay group, as rows with id, number, name and isdefault, ordered by
     * number.
     */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        return helper.queryOriginalCollection("id,number,name,isdefault", new QFilter[] {filter}, "number asc");
    }
}
