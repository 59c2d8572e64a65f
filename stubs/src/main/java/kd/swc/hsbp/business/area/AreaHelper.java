// Stand-in for the salary base library's country/area helper: restricts base data to one country and to data of no country.
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;

public class AreaHelper {

    private AreaHelper() {
    }

    /**
     * Records of the country, or without a country, when a country is given; null (no restriction)
     * otherwise. The area type is not looked at by this stand-in.
     */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        if (countryId <= 0L) {
            return null;
        }
        QFilter filter = new QFilter("country.id", "=", countryId);
        filter.or(new QFilter("country", "is null"));
        return filter;
    }

    /** Records of the country, or without a country. */
    public static QFilter addCountryFilter(long countryId) {
        QFilter filter = new QFilter("country.id", "=", countryId);
        filter.or(new QFilter("country", "is null"));
        return filter;
    }
}
