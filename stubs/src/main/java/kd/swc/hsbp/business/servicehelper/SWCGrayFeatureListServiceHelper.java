// Stand-in for the base library's gray-release feature list: features under gray-box testing kept in memory.
package kd.swc.hsbp.business.servicehelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SWCGrayFeatureListServiceHelper {

    public static final String FEATURE_NUMBER_CALSTEP = "calstep";

    public static final String FEATURE_NUMBER_RETROCAL = "retrocal";

    private static final Set<String> GRAY_FEATURES = Collections.synchronizedSet(new HashSet<String>());

    private SWCGrayFeatureListServiceHelper() {
    }

    /** True while the feature is under gray-box testing; no feature is, until the host says so. */
    public static boolean isGrayBoxTesting(String featureNumber) {
        return GRAY_FEATURES.contains(featureNumber);
    }

    /** Lets the host (the example, a test) put a feature under gray-box testing or release it. */
    public static void setGrayBoxTesting(String featureNumber, boolean grayBoxTesting) {
        if (grayBoxTesting) {
            GRAY_FEATURES.add(featureNumber);
        } else {
            GRAY_FEATURES.remove(featureNumber);
        }
    }
}
