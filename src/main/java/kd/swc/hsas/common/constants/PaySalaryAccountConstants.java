/*
 * Constants of pay-account rules and pay settings.
 */
package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class PaySalaryAccountConstants {

    /**
     * Marks of a rule column that name no particular record: "0" all, "2" other. Mark "1" means a
     * record is chosen.
     */
    public static final Collection<String> NOTTARGET = Collections.unmodifiableList(Arrays.asList("0", "2"));

    /**
     * Pay categories paid to a bank account (the preset bank-transfer category), whose pay-setting
     * entries must carry a bank card.
     */
    public static final Collection<Long> NEEDBANKCARDIDS = Collections.unmodifiableList(Arrays.asList(1010L));

    private PaySalaryAccountConstants() {
    }
}
