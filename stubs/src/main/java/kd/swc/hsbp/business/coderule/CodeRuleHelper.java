// Stand-in for the salary base library's coding-rule helper: numbers a record from its entity name and a sequence.
package kd.swc.hsbp.business.coderule;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static String getNumber(DynamicObject dataEntity, Object org) {
        return dataEntity.getDataEntityType().getName().toUpperCase() + "-" + String.format("%06d", SEQUENCE.incrementAndGet());
    }
}
