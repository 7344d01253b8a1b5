/* Stand-in for the form platform: the filter panel of a list (its tips are kept by Control). */
package kd.bos.filter;

import kd.bos.form.container.Container;

public class FilterContainer extends Container {
}
