// Stand-in for the host platform's combo (enum) property: a field whose stored values each have a display name.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
    }

    /** The display name of the item whose value is given; an unknown value gives an empty text. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }



    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
