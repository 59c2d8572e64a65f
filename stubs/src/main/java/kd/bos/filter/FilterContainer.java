// Stand-in for the host platform's filter container control: the filter controls of a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void setItems(List<Control> items) {
        this.items = items;
    }
}
