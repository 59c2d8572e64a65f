// Stand-in for the host platform's typed property: a combo (drop-down) field with its items (value to caption).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final Map<String, String> comboItems = new LinkedHashMap<>();

    public ComboProp() {
    }

    public ComboProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public Map<String, String> getComboItems() {
        return comboItems;
    }
}
