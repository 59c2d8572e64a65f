/*
 * Fills in the relation id (fpercontactid) on account-modification bill entries where it is zero
 * or null, as a scheduled task that disables itself when it finishes. execute calls the batch
 * method repeatedly. Each call reads entries from a DataSet kept in the rows field across calls
 * and gathers up to 5000 salary-file ids. It maps each id to a person through hsas_salaryfile,
 * then to a relation id through BankAccountModifyHelper, and writes the results back with one
 * batch update. The rows and queryBatch fields hold the cursor state between calls, so the batch
 * method only works when called one call after another from this loop.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * 补全账户变更单-分录 关联人员变更id数据
 * 定时任务
 *
 */
public class AcctModifyBillPerContactUpdateTask extends AbstractTask {

	private static final Log LOG = LogFactory.getLog(AcctModifyBillPerContactUpdateTask.class);
	/**
	 * Caps the rows read per batch, and so also caps the distinct salary-file ids gathered, since
	 * each row adds at most one id.
	 */
	private static final int batchSize = 5000;
	private static final String tableName = "t_hsas_acctmodifybillent";
	/**
	 * Selects only entries that still lack a relation id, so rows already updated drop out of any
	 * later re-query.
	 */
	private static final String sql = "select fentryid, fsalaryfilevid from "
			+ tableName + " where fpercontactid = 0 or fpercontactid is null";

	/**
	 * Cursor shared across batches; it stays null until the first batch opens it.
	 */
	private DataSet rows = null;
	/**
	 * Counts full batches read from the current cursor; it goes back to zero whenever the cursor
	 * is reopened.
	 */
	private int queryBatch = 0;

	/**
	 * 定时任务执行
	 *
	 * @param requestContext
	 * @param map
	 * @throws KDException
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		long startTime = System.currentTimeMillis();
		try {
			// 间歇式循环 每次执行batchSize条
			boolean flag = true;
			// Repeats until the batch method reports no rows left; an exception ends the loop
			// early and is only logged, and the task is still disabled.
			while (flag) {
				flag = updatePayDetailPerContactId();
			}
		} catch (Exception e) {
			LOG.error("AcctModifyBillPerContactUpdateTask execute error:", e);
		} finally {
			if (rows != null) {
				rows.close();
				rows = null;
				queryBatch = 0;
			}
			// 禁用定时任务，在任务中，处理完成以后主动停用任务
			disableTask();
		}
		LOG.info("AcctModifyBillPerContactUpdateTask total use time:{}", System.currentTimeMillis() - startTime);
	}


	/**
	 * 处理一批分录数据，没有待处理数据时返回false
	 */
	private boolean updatePayDetailPerContactId() {
		LOG.info("start to deal ent");
		long startTimeMillis = System.currentTimeMillis();
		// Opens the cursor lazily on the first call only.
		if (rows == null) {
			rows = DB.queryDataSet("queryAcctModifyBillEntSQl", SWCConstants.SWC_ROUETE, sql);
		}
		// After 1000 full batches (1000 × 5000 = 5,000,000 rows) the cursor is closed and the
		// query is run again. Rows filled in so far no longer match the filter, so the new cursor
		// starts from entries still unfilled.
		if (queryBatch >= 1000) {
			rows.close();
			rows = DB.queryDataSet("queryAcctModifyBillEntSQl", SWCConstants.SWC_ROUETE, sql);
			queryBatch = 0;
			LOG.info("完成1000批次查询后,dataset进行重置,防止超时!");
		}
		if (!rows.hasNext()) {
			return false;
		}
		Set<Long> salaryFileSet = new HashSet<>(batchSize);
		Row row;
		int count = 0;
		while (rows.hasNext()) {
			row = rows.next();
			Long salaryFileId = row.getLong("fsalaryfilevid");
			salaryFileSet.add(salaryFileId);
			// A batch stops at its 5000th row. A shorter last batch ends when the cursor runs out
			// and does not increment queryBatch.
			if (++count >= batchSize) {
				queryBatch++;
				break;
			}
		}
		long endTimeMillis = System.currentTimeMillis();
		LOG.info(" execute query ent used : {}", (endTimeMillis - startTimeMillis));
		// 查询该批次的 薪资档案对应的人员ID
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_salaryfile");
		String selectProperties = "id,person.id";
		DynamicObject[] salaryFileCol = helper.queryOriginalArray(selectProperties,
				new QFilter[] { new QFilter("id", "in", salaryFileSet) });

		// 薪资档案id-人员id map
		Map<Long, Long> salaryFileToPersonMap = new HashMap<>(16);
		for (DynamicObject salaryFile : salaryFileCol) {
			salaryFileToPersonMap.put(salaryFile.getLong("id"), salaryFile.getLong("person.id"));
		}
		Map<Long, Long> perContactMap = BankAccountModifyHelper
				.getPerContactMapByPersonIds(new ArrayList<>(salaryFileToPersonMap.values()));
		// 薪资档案id-人员变更关系id map
		Map<Long, Long> salaryFileToPerContactMap = Maps.newHashMapWithExpectedSize(batchSize);
		salaryFileToPersonMap.forEach((salaryFileId, personId) -> {
			// Persons with no relation get -1, which also takes their entries out of the
			// zero-or-null filter. Salary files missing from hsas_salaryfile get no map entry, so
			// their rows are left as they are.
			Long perContactId = perContactMap.getOrDefault(personId, -1L);
			salaryFileToPerContactMap.put(salaryFileId, perContactId);
		});

		// Returns true even after a short batch; the next call then finds the cursor empty and
		// returns false.
		updatePayDetailPerContactId(salaryFileToPerContactMap);
		return true;
	}

	/**
	 * 批量更新执行
	 *
	 * @param salaryFileToPerContactMap
	 */
	private void updatePayDetailPerContactId(Map<Long, Long> salaryFileToPerContactMap) {
		// Updates by salary-file id, so every entry sharing a file gets the same value from one
		// parameter set. For example, 5000 rows spread over 3000 distinct files give 3000
		// parameter sets.
		String updateSql = "update " + tableName + " set fpercontactid = ? where fsalaryfilevid = ?";

		// 执行生成执行语句集合
		List<Object[]> updateList = new ArrayList<>(10);
		for (Map.Entry<Long, Long> entry : salaryFileToPerContactMap.entrySet()) {
			Long salaryFileId = entry.getKey();
			Long perContactId = entry.getValue();
			Object[] obj = { perContactId, salaryFileId };
			updateList.add(obj);
		}

		// 批量更新
		DB.executeBatch(SWCConstants.SWC_ROUETE, updateSql, updateList);
	}

	/**
	 * 禁用定时任务
	 */
	private void disableTask() {
		ScheduleManager service = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
		// Looks up the running task through the inherited taskId and disables both its job and its
		// schedule, so the task does not fire again.
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		service.disableJob(taskInfo.getJobId());
		service.disableSchedule(taskInfo.getScheduleId());
	}
}
