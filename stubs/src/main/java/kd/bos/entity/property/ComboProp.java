// Stand-in for the host platform's combo (enum) property: a field whose stored values each have a display name.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    /** Item value to display name, in declared order. */
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp() {
    }

    public ComboProp(String name, Map<String, String> items) {
        super(name, String.class);
        if (items != null) {
            this.items.putAll(items);
        }
    }

    /** The display name of the item whose value is given; an unknown value gives an empty text. */
    public String getItemByName(String value) {
        String name = items.get(value);
        return name == null ? "" : name;
    }

    /** The items as value/name pairs, in declared order. */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>(items.size());
        for (Map.Entry<String, String> item : items.entrySet()) {
            comboItems.add(new kd.bos.entity.ValueMapItem("", item.getKey(),
                    new kd.bos.dataentity.entity.LocaleString(item.getValue())));
        }
        return comboItems;
    }
}
