// Stand-in for the host platform's named thread pool: a java.util.concurrent executor that carries the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    /** Runs the task on the pool with the given context set as the worker's current context. */
    public void execute(Runnable task, kd.bos.context.RequestContext context) {
        executor.execute(() -> {
            kd.bos.context.RequestContext.copyAndSet(context);
            task.run();
        });
    }
}
