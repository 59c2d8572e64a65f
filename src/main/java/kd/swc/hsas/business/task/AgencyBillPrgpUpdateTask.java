/*
 * Upgrades agency-pay bills by copying the single-select payroll group into the multi-select
 * payroll-group field when that field is empty, then disables its own scheduled job. Bills are
 * queried once, changed in memory through AgencyPayHelper.setPayRollGroups, and saved together in
 * one update call.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单据：将单选的薪资核算组填充到多选字段的升级任务
 */
public class AgencyBillPrgpUpdateTask extends AbstractTask{
    
    private static final Log LOGGER = LogFactory.getLog(AgencyBillPrgpUpdateTask.class);
    /**
     * 定时任务执行
     * 
     * @param requestContext
     * @param map
     * @throws KDException
     */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");
		// Loads only bills whose single-select payroll group is non-zero.
		QFilter filter = new QFilter("payrollgrp.id","!=",0L);
        DynamicObject[] agencyBills = helper.query("id,payrollgrp,payrollgrpmul",new QFilter[]{filter});
        
		// Even with nothing to upgrade, the task disables itself before returning, so it does not
		// run again.
		if(ArrayUtils.isEmpty(agencyBills)) {
			disableTask();
			return ;
		}
		List<DynamicObject> updateAgencyBills = new ArrayList<>(agencyBills.length);
		for (DynamicObject agencyBill:agencyBills) {
			DynamicObjectCollection payrollGroups = agencyBill.getDynamicObjectCollection("payrollgrpmul");
			// Skips bills whose multi-select field already has entries, so running the task again
			// changes nothing that is already filled.
			if (payrollGroups.size() <= 0) {
				// The set holds just the one group id taken from the single-select field.
				Set<Long> payRollGroups = new HashSet<>(16);
				payRollGroups.add(agencyBill.getLong("payrollgrp.id"));
				
				if (payRollGroups.size() > 0) {
					AgencyPayHelper.setPayRollGroups(agencyBill, payRollGroups);
					updateAgencyBills.add(agencyBill);
				}
			}
		}
		// Saves only the bills that were actually changed.
		if(updateAgencyBills.size() > 0) {
			helper= new SWCDataServiceHelper("hsas_agencypaybill");
			helper.update(updateAgencyBills.toArray(new DynamicObject[0]));
			LOGGER.info("AgencyBillPrgpUpdateTask is success ,upgrades nums is {}",updateAgencyBills.size());
		}
		// Reached only if the query and update above do not throw; an exception skips it and
		// leaves the schedule active.
		disableTask();
	}
	
	/**
	 * 禁用定时任务
	 */
	private void disableTask() {
		ScheduleManager service = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		service.disableJob(taskInfo.getJobId());
		service.disableSchedule(taskInfo.getScheduleId());
	}

}
