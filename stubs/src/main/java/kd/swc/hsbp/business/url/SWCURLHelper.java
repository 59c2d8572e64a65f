// Stand-in for the salary base library's url helper: the download url as it is (no signing here).
package kd.swc.hsbp.business.url;

public class SWCURLHelper {

    public static String getSafeUrl(String appId, String entityNumber, String url) {
        return url;
    }
}
