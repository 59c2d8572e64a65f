// Stand-in for the base library's named SWC thread pools: fixed java.util.concurrent pools made on first use.
package kd.swc.hsbp.business.threadpool;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SWCThreadPoolFactory {

    private static ThreadPool bizdataRecordQueryThreadpool;
    private static ThreadPool calresultTotalThreadpool;
    private static ThreadPool commonExportThreadpool;
    private static ThreadPool calTableTransThreadpool;
    private static ThreadPool accResultExportThreadpool;

    private SWCThreadPoolFactory() {
    }

    public static synchronized ThreadPool getBizdataRecordQueryThreadpool() {
        if (bizdataRecordQueryThreadpool == null) {
            bizdataRecordQueryThreadpool = ThreadPools.newFixedThreadPool("swc-bizdata-record-query", 8);
        }
        return bizdataRecordQueryThreadpool;
    }

    public static synchronized ThreadPool getCalresultTotalThreadpool() {
        if (calresultTotalThreadpool == null) {
            calresultTotalThreadpool = ThreadPools.newFixedThreadPool("swc-calresult-total", 4);
        }
        return calresultTotalThreadpool;
    }

    public static synchronized ThreadPool getCommonExportThreadpool() {
        if (commonExportThreadpool == null) {
            commonExportThreadpool = ThreadPools.newFixedThreadPool("swc-common-export", 4);
        }
        return commonExportThreadpool;
    }

    public static synchronized ThreadPool getCalTableTransThreadpool() {
        if (calTableTransThreadpool == null) {
            calTableTransThreadpool = ThreadPools.newFixedThreadPool("swc-caltable-trans", 2);
        }
        return calTableTransThreadpool;
    }

    public static synchronized ThreadPool getAccResultExportThreadpool() {
        if (accResultExportThreadpool == null) {
            accResultExportThreadpool = ThreadPools.newFixedThreadPool("swc-accresult-export", 4);
        }
        return accResultExportThreadpool;
    }
}
