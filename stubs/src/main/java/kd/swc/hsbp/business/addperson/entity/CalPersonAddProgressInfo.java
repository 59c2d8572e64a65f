// Stand-in for the salary base library's add-person progress entry: the files that failed, with their reason.
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;
import java.util.Map;

public class CalPersonAddProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, String> failMap;

    public Map<Long, String> getFailMap() {
        return failMap;
    }
}
