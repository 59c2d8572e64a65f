// Stand-in for the salary base library's gray-release feature list: no feature is in gray (box) testing on this host.
package kd.swc.hsbp.business.servicehelper;

public class SWCGrayFeatureListServiceHelper {

    public static final String FEATURE_NUMBER_CALSTEP = "calstep";

    public static boolean isGrayBoxTesting(String featureNumber) {
        return false;
    }
}
