// Stand-in for the host platform's filter panel container.
package kd.bos.filter;

import kd.bos.form.container.Container;

public class FilterContainer extends Container {
}
