/*
 * Repairs the calculation-time record of salary files by paging through current-version salary
 * files with status 'C' in fid order and passing each batch of up to 1000 fid-to-ffirstbsed pairs
 * to RetroCalService.checkAndSetSalaryFileRetroDate. execute calls the batch method repeatedly,
 * and the cursor, batch counter and resume id are kept in fields between calls. Whatever the
 * outcome, the task then disables its own job and schedule, so it runs only once.
 */
package kd.swc.hsas.business.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * 
 * 修复薪资档案计算时间记录
 *
 */
public class SalaryFileCalTimeRecordUpdateTask extends AbstractTask {
	
	private final static Log LOGGER = LogFactory.getLog(SalaryFileCalTimeRecordUpdateTask.class);
	
	private static final int BATCH_SIZE = 1000;
	
	/**
	 * Open cursor shared across calls, so each call continues reading where the previous one
	 * stopped.
	 */
	private DataSet rows = null;
	private int queryBatch = 0;
	/**
	 * fid of the last row in the most recent full batch; it is the exclusive lower bound when the
	 * cursor is reopened.
	 */
	private Long lastSalaryFileId = 0L;
	
	/**
	 * Ascending fid order is what makes resuming with "fid > ?" skip exactly the files already
	 * read.
	 */
	private final static String SELECT_SALARYFILE_SQL = 
			"select fid,ffirstbsed from t_hsas_salaryfile" + 
					" where fid > ? and fstatus = 'C'" + 
					" and fiscurrentversion = '1' order by fid";
	
	@Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("SalaryFileCalTimeRecordUpdateTask...Start");
		boolean flag = true;
		try {
			// Stops only when the cursor is exhausted; a failed batch still returns true, so later
			// batches are still processed.
			while(flag) {
				flag = this.checkAndUpdateSalaryFileCalTimeRecord();
			}
		} catch (Exception e) {
			LOGGER.error("SalaryFileCalTimeRecordUpdateTask execute error:" , e);
		}finally {
			if(rows != null) {
				rows.close();
				rows = null;
			}
	        disableTask();
	    }
		LOGGER.info("SalaryFileCalTimeRecordUpdateTask...End");
	}

	private boolean checkAndUpdateSalaryFileCalTimeRecord( ) {
		
		if(rows == null) {
			rows = DB.queryDataSet("querySalaryFileInfo", SWCConstants.SWC_ROUETE, SELECT_SALARYFILE_SQL, new Long[]{lastSalaryFileId});
		}
		
		// After 1000 full batches (1,000,000 rows) the cursor is reopened from lastSalaryFileId,
		// so no rows are read twice.
		if(queryBatch >= BATCH_SIZE) {
			//确保不会超时
			rows.close();
			rows = DB.queryDataSet("querySalaryFileInfo", SWCConstants.SWC_ROUETE, SELECT_SALARYFILE_SQL, new Long[]{lastSalaryFileId});
			queryBatch = 0;
			LOGGER.info("完成1000批次查询后,dataset进行重置,防止超时!");
		}
		if(!rows.hasNext()) {
			return false;
		}
		
		Map<Long,Date> salaryFileFirstBsedMap = new HashMap<>(16);
		
		int count = 0;
		
		while(rows.hasNext()) {
			Row row = rows.next();
			Long salaryFileId = row.getLong("fid");
			Date firstBsed = row.getDate("ffirstbsed");
			salaryFileFirstBsedMap.put(salaryFileId, firstBsed);
			count++;
			// A full batch leaves the remaining rows in the cursor for the next call; a final
			// partial batch advances neither lastSalaryFileId nor queryBatch.
			if(count >= BATCH_SIZE) {
				queryBatch++;
				lastSalaryFileId = salaryFileId;
				LOGGER.info("lastSalaryFileId:{}",lastSalaryFileId);
				break;
			}
		}
		
		if(salaryFileFirstBsedMap.size() > 0) {
			// Each batch gets its own new transaction, so a failure rolls back only that batch.
			TXHandle requiresNew = TX.requiresNew();
			try {
				RetroCalService service = new RetroCalService();
				service.checkAndSetSalaryFileRetroDate(salaryFileFirstBsedMap);
			} catch (Exception e) {
				LOGGER.error("checkAndSetSalaryFileRetroDate_error", e);
				requiresNew.markRollback();
				return true;
			} finally {
				requiresNew.close();
			}
		}
		
		return true;
	}

	/**
	 * Looks up this task's job and schedule by taskId and disables both, so the scheduler does not
	 * start it again.
	 */
	private void disableTask() {
		ScheduleManager scheduleManager = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        scheduleManager.disableJob(taskInfo.getJobId());
        scheduleManager.disableSchedule(taskInfo.getScheduleId());
	}
}
