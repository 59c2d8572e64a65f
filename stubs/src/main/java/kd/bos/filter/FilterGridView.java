// Stand-in for the host platform's filter grid control: the fields offered for filtering.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {

    private List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void setItems(List<Control> items) {
        this.items = items;
    }
}
