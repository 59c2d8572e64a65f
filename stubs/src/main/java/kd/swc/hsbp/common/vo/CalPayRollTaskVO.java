// Stand-in for the salary base library's payroll-task value object handed to the salary-file rule check.
package kd.swc.hsbp.common.vo;

import java.util.Date;
import java.util.List;

public class CalPayRollTaskVO {

    private Long id;
    private Date startdate;
    private Date enddate;
    private Date exratedate;
    private Date paydate;
    private Long periodId;
    private Long periodTypeId;
    private Long payrollgroupId;
    private Long payrollsceneId;
    private Long payrollsceneVid;
    private Long trackerId;
    private Long countryId;
    private Boolean islimitadd;
    private int payrollyear;
    private int payrollmonth;
    private List<SceneGroupVO> groups;

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public void setExratedate(Date exratedate) {
        this.exratedate = exratedate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Long getPayrollgroupId() {
        return payrollgroupId;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public void setPayrollsceneId(Long payrollsceneId) {
        this.payrollsceneId = payrollsceneId;
    }

    public void setPayrollsceneVid(Long payrollsceneVid) {
        this.payrollsceneVid = payrollsceneVid;
    }

    public void setTrackerId(Long trackerId) {
        this.trackerId = trackerId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public void setIslimitadd(Boolean islimitadd) {
        this.islimitadd = islimitadd;
    }

    public void setPayrollyear(int payrollyear) {
        this.payrollyear = payrollyear;
    }

    public void setPayrollmonth(int payrollmonth) {
        this.payrollmonth = payrollmonth;
    }

    public void setGroups(List<SceneGroupVO> groups) {
        this.groups = groups;
    }
}
