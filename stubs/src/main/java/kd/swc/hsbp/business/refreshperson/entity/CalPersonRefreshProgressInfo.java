// Stand-in for the salary base library's refresh progress record kept in the app cache.
package kd.swc.hsbp.business.refreshperson.entity;

import java.io.Serializable;
import java.util.Date;

public class CalPersonRefreshProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;
    private int progress;
    private Date startDate;
    private boolean showInProgress;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }
}
