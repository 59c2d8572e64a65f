// Stand-in for the host platform's filter-grid control: holds the condition the user entered.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
