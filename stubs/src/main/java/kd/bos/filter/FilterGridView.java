// Stand-in for the host platform's filter grid: the filter-field controls of a filter panel.
package kd.bos.filter;

import kd.bos.form.container.Container;

public class FilterGridView extends Container {
}
