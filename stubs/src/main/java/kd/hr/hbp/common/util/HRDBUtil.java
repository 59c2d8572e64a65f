// Stand-in for the HR base library's raw-SQL helper, handing on to the H2 stand-in of DB.
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HRDBUtil {

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
