// Stand-in for the salary base library's salary parameters: rows of hsas_salaryparam (number, paramvalue JSON) in the store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCSalaryParameterServiceHelper {

    /** The parameter's value map, or null when the parameter is not set. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSalaryParam(String paramNumber) {
        DynamicObject param = new SWCDataServiceHelper("hsas_salaryparam")
                .queryOne("paramvalue", new QFilter[] {new QFilter("number", "=", paramNumber)});
        if (param == null || param.getString("paramvalue") == null) {
            return null;
        }
        return JSON.parseObject(param.getString("paramvalue"), Map.class);
    }
}
