// Stand-in for the salary base library's progress record of a person refresh job.
package kd.swc.hsbp.business.refreshperson.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;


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

    private Set<Long> addIds = new HashSet<>();
    private Set<Long> updateIds = new HashSet<>();
    private Set<Long> delIds = new HashSet<>();

    public int getStatus() {
        return status;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Set<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(Set<Long> addIds) {
        this.addIds = addIds;
    }

    public Set<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(Set<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public Set<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(Set<Long> delIds) {
        this.delIds = delIds;
    }
}
