// Stand-in for the salary base library's url helper: this host has no url signing, so the url comes back as it is.
package kd.swc.hsbp.business.url;

public class SWCURLHelper {

    public static String getSafeUrl(String appId, String entityNumber, String url) {
        return url;
    }
}
