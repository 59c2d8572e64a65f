// Stand-in for the salary base library's calculation-person helper: cache keys of the refresh progress.
package kd.swc.hsbp.business.calperson;

public class CalPersonHelper {

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "refreshperson_progress_" + calTaskId;
    }
}
