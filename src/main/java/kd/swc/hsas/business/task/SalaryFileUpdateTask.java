/*
 * Runs a one-time data refresh: four SalaryFileHelper refresh steps, then a salary-code refresh
 * followed by a clear, in that order, and finally disables its own job and schedule so it is not
 * triggered again.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.file.SalaryFileCodeHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;

/**
 * 刷新数据-只执行一次
 *
 */
public class SalaryFileUpdateTask extends AbstractTask {
	
	@Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException
    {
       SalaryFileHelper.refreshFileName(null);
       SalaryFileHelper.refreshFileLaborrelrecord();
       SalaryFileHelper.refreshFilePernontsprop();
       SalaryFileHelper.refreshEmpentrel();
       //新增薪资编码
       SalaryFileCodeHelper.refresh();
       SalaryFileCodeHelper.clear();
       
       // Disabling happens only after every refresh call returns; an exception from any of them
       // leaves execute before this point.
       ScheduleManager scheduleManager = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
       TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
       scheduleManager.disableJob(taskInfo.getJobId());
       scheduleManager.disableSchedule(taskInfo.getScheduleId());
    }
	
	
}
