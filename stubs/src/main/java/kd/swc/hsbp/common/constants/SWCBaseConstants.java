// Stand-in for the salary base library's constants: the salary database route.
package kd.swc.hsbp.common.constants;

import kd.bos.db.DBRoute;

public class SWCBaseConstants {

    public static final DBRoute DB_ROUTE_SWC = DBRoute.of("swc");
}
