// Stand-in for the salary base library's progress record of a person refresh job.
package kd.swc.hsbp.business.refreshperson.entity;

import java.io.Serializable;
import java.util.Date;

public class CalPersonRefreshProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;
    private int progress;
    private Date startDate;
    private boolean showInProgress;

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }
}
