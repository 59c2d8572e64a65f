// Stand-in for the host's shared SWC thread executor: one small pool per task type; tasks run under the contexts handed in.
package kd.bos.ext.hrswc.thread;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;

public class SWCThreadExecutorService {

    private static final int THREADS_PER_TYPE = 4;

    private static final Map<SWCUnifiedTaskTypeEnum, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private SWCThreadExecutorService() {
    }

    public static <T> Future<T> submit(Callable<T> task, SWCUnifiedTaskTypeEnum taskType,
            RequestContext requestContext, OperationContext operationContext) {
        ExecutorService pool = POOLS.computeIfAbsent(taskType,
                type -> ThreadPools.newExecutorService("swc-" + type.name().toLowerCase(Locale.ROOT), THREADS_PER_TYPE));
        return pool.submit(() -> {
            if (requestContext != null) {
                RequestContext.copyAndSet(requestContext);
            }
            OperationContext workerOperationContext = OperationContext.get();
            OperationContext.set(operationContext);
            try {
                return task.call();
            } finally {
                OperationContext.set(workerOperationContext);
            }
        });
    }
}
