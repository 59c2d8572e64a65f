// Stand-in for the salary base library's gray-release feature list: no feature is under gray-box testing.
package kd.swc.hsbp.business.servicehelper;

public class SWCGrayFeatureListServiceHelper {

    public static final String FEATURE_NUMBER_CALSTEP = "calstep";

    public static boolean isGrayBoxTesting(String featureNumber) {
        return false;
    }
}
