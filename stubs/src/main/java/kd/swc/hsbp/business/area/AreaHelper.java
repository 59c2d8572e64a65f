// Stand-in for the salary base library's country/area helper.
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

public class AreaHelper {

    /** Records of the given country. */
    public static QFilter addCountryFilter(long countryId) {
        return new QFilter("country.id", "=", countryId);
    }
}
