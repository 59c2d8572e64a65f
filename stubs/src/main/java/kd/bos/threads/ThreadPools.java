// Stand-in for the host platform's thread pool factory: java.util.concurrent executors whose tasks run with the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    /** Threads for executeOnce: made on demand, dropped after a minute idle. */
    private static final ExecutorService ONCE_EXECUTOR =
            new ContextExecutor(0, Integer.MAX_VALUE, new SynchronousQueue<Runnable>(), daemonThreads("executeOnce"));

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(newExecutorService(name, threads));
    }

    /** A pool of at most the given number of threads; extra tasks wait in an unbounded queue. */
    public static ExecutorService newExecutorService(String name, int threads) {
        int size = Math.max(1, threads);
        return new ContextExecutor(size, size, new LinkedBlockingQueue<Runnable>(), daemonThreads(name));
    }

    /** Runs the task once on a pool thread. */
    public static void executeOnce(String name, Runnable task) {
        ONCE_EXECUTOR.execute(task);
    }

    /** Daemon threads, so a host whose main method has finished can exit. */
    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs each task with a copy of the RequestContext of the thread that handed it in, and puts
     * the worker's own context back afterwards. submit() goes through execute(), so it is covered
     * too.
     */
    private static final class ContextExecutor extends ThreadPoolExecutor {

        ContextExecutor(int coreSize, int maxSize, BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
            super(coreSize, maxSize, 60L, TimeUnit.SECONDS, queue, threadFactory);
        }

        @Override
        public void execute(Runnable command) {
            RequestContext submitterContext = RequestContext.get();
            super.execute(() -> {
                RequestContext workerContext = RequestContext.get();
                RequestContext.copyAndSet(submitterContext);
                try {
                    command.run();
                } finally {
                    RequestContext.set(workerContext);
                }
            });
        }
    }
}
