// Stand-in for the salary base library's raw-SQL helper, handing on to the H2 stand-in of DB.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class SWCDbUtil {

    public static DataSet queryDataSet(String algoKey, String route, String sql, Object... params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static <T> T query(String route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    public static boolean execute(String route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    public static int update(String route, String sql, Object[] params) {
        return DB.update(route, sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(route, sql, paramsList);
    }
}
