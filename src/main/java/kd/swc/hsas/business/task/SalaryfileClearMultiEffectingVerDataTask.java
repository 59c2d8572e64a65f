/*
 * Deletes redundant non-current versions of salary files. The query joins each version row f to
 * its base file b, where b.fid equals f.fboid and b has status 'C'. It keeps only groups with two
 * or more versions that have fiscurrentversion '0' and fdatastatus '1'. For each group, one delete
 * removes every such version except the one whose fid equals the base file's fsourcevid.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 
 * 清除“生效”状态多版本数据
 * 按fboid分组，保留fid等于档案fsourcevid的版本，删除其余版本
 * 
 *
 */
public class SalaryfileClearMultiEffectingVerDataTask extends AbstractTask {
	
	private static final Log LOGGER = LogFactory.getLog(SalaryfileClearMultiEffectingVerDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("executeSalaryfileClearMultiEffectingVerDataTask...begin");

        // All rows in a group share one base row b, so max(b.fsourcevid) is simply that file's
        // fsourcevid. For example, if fboid 10 has versions 11, 12 and 13 and fsourcevid is 12,
        // then 11 and 13 are deleted.
        String sql = "select f.fboid , count(1) num,max(f.fnumber) fnumber,"
                + "max(b.fsourcevid) fsourcevid,min(f.fid) minfid,max(f.fid) maxfid "
                + "   from t_hsas_salaryfile f,t_hsas_salaryfile b "
                + " where f.fiscurrentversion = '0'"
                + " and f.fdatastatus = '1'"
                + " and b.fid = f.fboid "
                + " and b.fstatus = 'C' "
                + "group by f.fboid having count(1)>=2 ";

        String sqlUpdate = "delete from t_hsas_salaryfile f where f.fiscurrentversion = '0'"
                + " and f.fdatastatus = '1'" + " and f.fboid = ? and f.fid != ?";

        // One array is reused for every row, because each execute call takes the current fboid and
        // fsourcevid.
        Object[] params = new Object[2];
        int updatenum = 0;
        try (DataSet set = SWCDbUtil.queryDataSet("querySalaryfileClearMultiEffectingVerDataTask",
                SWCConstants.SWC_ROUETE, sql, null)) {
            while (set.hasNext()) {
                Row row = set.next();
                params[0] = row.getLong("fboid");
                params[1] = row.getLong("fsourcevid");
                SWCDbUtil.execute(SWCConstants.SWC_ROUETE, sqlUpdate, params);
                // Counts groups processed, not rows deleted.
                updatenum += 1;
                LOGGER.info("executeSalaryfileClearMultiEffectingVerDataTask"
                                + "...fnumber={}...num={}...fboid={}...fsourcevid={}...",
                        row.getString("fnumber"), row.get("num"), row.getLong("fboid"),
                        row.getLong("fsourcevid"));
            }
        }
        LOGGER.info("executeSalaryfileClearMultiEffectingVerDataTask...updatenum={}", updatenum);
    }
}
