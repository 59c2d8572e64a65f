/*
 * Fetches payroll business-data rows for the transverse table through SWCDataServiceHelper queries
 * on fixed entities. The non-recurring rows for a set of business data records can be read in two
 * ways. One is a single query filtered by record ids and effective dates, run with the reference
 * base-data cache switched off. The other splits the matching rows into pages, queries them in
 * parallel on the shared business-data-record thread pool and joins the pages in page order. The
 * remaining methods are single queries for a group's business items, the enabled data types, and
 * the basic value fields of non-recurring rows.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.task.MultithreadedQueryTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

import org.apache.commons.lang.ArrayUtils;

public class BizDataRecordListHelper {

	public final Log log = LogFactory.getLog(BizDataRecordListHelper.class);

	/**
	 * 根据业务项目组id获得所有业务项目id
	 *
	 * @param bizItemGroupId 业务项目组id
	 */
	public DynamicObject getBizItemInfoByBizItemGroupId(long bizItemGroupId) {

		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_bizitemgroup");

		String sql = "entryentity.bizitem";

		QFilter filter = new QFilter("id", "=", bizItemGroupId);

		String orderBy = "entryentity.seq asc";

		// Reads only the entryentity.bizitem property of the one group whose id matches, with the
		// entry rows sorted by seq ascending, so the items follow the group's entry order.
		return serviceHelper.queryOne(sql, new QFilter[] {filter}, orderBy);
	}



	/**
	 * 获得数据类型实体数据
	 */
	public DynamicObject[] getDataType() {

		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_datatype");

		String sql = "id,storagetype";

		// A data type is returned only when it matches both conditions, enable "1" and status "C".
		// Each row carries just its id and storagetype.
		QFilter filter = new QFilter("enable", "=", "1");

		filter.and("status", "=", "C");

		return serviceHelper.query(sql, new QFilter[] {filter});
	}


	/**
	 * 获得数据总记录常规字段
	 */
	public DynamicObject[] batchQueryNonBizDataRecordDatasNew (Set<Long> bizDataRecordIsSet, Set<Date> bizDataRecordBsedSet) {
		// The reference base-data cache is switched off only for this query and switched back on
		// once the query ends, whether it returns or throws.
		CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
		// Memory figures are bytes divided by 1024*1024, so 536870912 bytes is logged as 512 MB.
		log.info("batchQueryNonBizDataRecordDatasNew.disableRefBasedataCache.true...bizDataRecordIsSet.size={},maxMemory={} MB,totalMemory={} MB,freeMemory={} MB",
				bizDataRecordIsSet.size(),
				Runtime.getRuntime().maxMemory() / (1024*1024),
				Runtime.getRuntime().totalMemory() / (1024*1024),
				Runtime.getRuntime().freeMemory() / (1024*1024)
				);
		QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIsSet);
		// The two conditions are checked on their own. A row passes when its record id is anywhere
		// in the id set and its bsed is anywhere in the date set, even if that date came from a
		// different record.
		filter.and("bsed", "in", bizDataRecordBsedSet);
		String field = "id,bizitem,datavalue,bizdatarecord,currency,salaryfile.id,org.id,payrollregion.id,payrollgroup.id,adminorg.id,empgroup.id,salaryfile.person.id,salaryfile.org.id,salaryfile.payrollregion.id";
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		DynamicObject[] coll;
		try {
			coll = serviceHelper.query(field, new QFilter[] {filter});
		} finally {
			CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
		}
		log.info("batchQueryNonBizDataRecordDatasNew.disableRefBasedataCache.false...bizDataRecordIsSet.size={},maxMemory={} MB,totalMemory={} MB,freeMemory={} MB",
				bizDataRecordIsSet.size(),
				Runtime.getRuntime().maxMemory() / (1024*1024),
				Runtime.getRuntime().totalMemory() / (1024*1024),
				Runtime.getRuntime().freeMemory() / (1024*1024)
		);
		return coll;
	}

	/**
	 * 获得数据总记录常规字段
	 */
	public DynamicObject[] batchQueryNonBizDataRecordDatas(Set<Long> bizDataRecordIsSet, int totalDataBitchSize) {

		QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIsSet);

		String field = "id,bizitem,datavalue,bizdatarecord,currency,salaryfile.id,org.id,payrollregion.id,payrollgroup.id,adminorg.id,empgroup.id,salaryfile.person.id,salaryfile.org.id,salaryfile.payrollregion.id";

		DynamicObject[] coll = null;
		try {
			// id is handed to every worker task as the paging order. On interrupt, the thread's
			// interrupt flag is restored and null is returned.
			coll = getData("hsas_nonrecurbizdata", field, new QFilter[] {filter}, "id", totalDataBitchSize);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		return coll;

	}


	/**
	 * 多线程从数据库获取数据
	 */
	private DynamicObject[] getData(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int batchSize) throws InterruptedException {
		SWCDataServiceHelper setaffilupgrecordhelper = new SWCDataServiceHelper(entityName);
		int total = setaffilupgrecordhelper.count(filters);
		DynamicObject[] coll = null;
		// The page count is the ceiling of total over batchSize. For example, total 25001 with
		// batchSize 10000 gives 2 full pages plus a remainder of 5001, so 3 tasks. A total at or
		// below batchSize, including 0, still submits one task.
		int num = 1;
		if (total > batchSize) {
			num = total / batchSize;
			if (total % batchSize > 0) {
				num = num + 1;
			}
		}
		// All tasks share one latch counted to num, and the wait lasts at most ten minutes. If the
		// count has not reached zero by then, the pending tasks are cancelled and an exception is
		// thrown.
		CountDownLatch latch = new CountDownLatch(num);
		int currPageSize;
		final List<Future<DynamicObject[]>> futureList = new ArrayList<Future<DynamicObject[]>>(num);
		for (int index = 0; index < num; index++) {
			final int currPageIndex = index;
			currPageSize = batchSize;
			final MultithreadedQueryTask task = new MultithreadedQueryTask(entityName, selectProperties, filters, orderBy,
					currPageIndex, currPageSize, latch);
			Future<DynamicObject[]> future = SWCThreadPoolFactory.getBizdataRecordQueryThreadpool().submit(task);
			futureList.add(future);
		}
		try {
			boolean flag = latch.await(10, TimeUnit.MINUTES);
			if (!flag) {
				for (Future<DynamicObject[]> pending : futureList) {
					pending.cancel(true);
				}
				throw new IllegalStateException("Page queries on " + entityName + " did not finish within 10 minutes");
			}
			// Futures are read in submission order, so the joined array follows page index 0, 1, 2
			// and so on.
			for (Future<DynamicObject[]> future : futureList) {
				if (coll == null) {
					coll = future.get();
				} else {
					coll = (DynamicObject[]) ArrayUtils.addAll(coll, future.get());
				}
			}
		} catch (ExecutionException e) {
			// When a task failed, the error is logged and rethrown, so no partial rows are
			// returned.
			log.error(e);
			throw new IllegalStateException("Page query on " + entityName + " failed", e);
		}
		return coll;
	}

	public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIsSet) {

		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

		QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIsSet);

		String field = "id,bizitem,datavalue,bizdatarecord,currency";

		// Unlike the batch queries, this one has no bsed condition and returns only the five value
		// fields.
		return serviceHelper.query(field, new QFilter[] {filter});
	}
}
