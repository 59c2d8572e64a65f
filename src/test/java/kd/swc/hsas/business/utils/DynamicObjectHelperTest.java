/*
 * Checks that dynmicObjectToMap copies an object's values into a map while leaving out the
 * excluded name "number", the "_id" property org_id and the blank memo. That leaves two entries,
 * name and count, and a null object gives null.
 */
package kd.swc.hsas.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.TestStore;

class DynamicObjectHelperTest {

    @Test
    void mapsPropertiesButIdsFilteredAndBlankValues() {
        DynamicObject object = TestStore.build("hsas_h40", "name", "Li", "org_id", 5L, "memo", "  ",
                "number", "N1", "count", 3);
        Map<String, Object> map = DynamicObjectHelper.dynmicObjectToMap(object, Collections.singleton("number"));
        assertEquals(2, map.size());
        assertEquals("Li", map.get("name"));
        assertEquals(3, map.get("count"));
        assertNull(DynamicObjectHelper.dynmicObjectToMap(null, null));
    }
}
