/*
 * Constants of salary-file and calculation-person exports.
 */
package kd.swc.hsas.common.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SalaryFileExportConstants {

    /**
     * Person-list field key to "entityId.propertyKey" of the property whose privacy rule masks
     * the field on export. Fields without a privacy rule are absent.
     */
    public static final Map<String, String> PRIVACY_MAP;

    static {
        Map<String, String> privacyMap = new HashMap<>(8);
        privacyMap.put("name", "hsas_calperson.name");
        privacyMap.put("empnumber", "hsas_calperson.empnumber");
        PRIVACY_MAP = Collections.unmodifiableMap(privacyMap);
    }

    private SalaryFileExportConstants() {
    }
}
