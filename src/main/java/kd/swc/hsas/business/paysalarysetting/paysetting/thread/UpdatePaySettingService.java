/*
 * Starts a batch pay-setting update: puts a progress entry with the total under
 * paySettingUpdateProgress_<recordId> in the hsas app cache, splits the salary-file ids into
 * batches, runs one UpdatePaySettingThread per batch on the pay-setting pool under one latch and
 * waits for them all. Each thread adds its batch result to that progress entry, which stays there.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 批量更新薪酬支付设置
 */
public class UpdatePaySettingService {

    private static final int BATCH_SIZE = 500;

    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("swc-hsas-paysetting-update", 4);

    /**
     * @param recordId             进度记录ID
     * @param salaryFileIds        薪资档案ID
     * @param isHandUpdateBankCard 手工修改银行卡
     */
    public static void updatePaySetting(String recordId, List<Long> salaryFileIds, Boolean isHandUpdateBankCard)
            throws InterruptedException {
        PaySettingUpdateProgressInfo progressInfo = new PaySettingUpdateProgressInfo();
        progressInfo.setTotal(salaryFileIds.size());
        SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "paySettingUpdateProgress_%s", recordId),
                progressInfo);
        List<List<Long>> batches = Lists.partition(salaryFileIds, BATCH_SIZE);
        CountDownLatch latch = new CountDownLatch(batches.size());
        for (List<Long> batch : batches) {
            THREAD_POOL.submit(new UpdatePaySettingThread(RequestContext.get(), recordId, latch, batch,
                    isHandUpdateBankCard));
        }
        latch.await();
    }
}
