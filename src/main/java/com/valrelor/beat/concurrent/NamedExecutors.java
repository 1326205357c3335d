/*
 * Builds thread pools from a factory that names each thread with a suffix and a counter, and can
 * create a given Thread subclass through reflection. When debug is on, each pool is wrapped so
 * every submitted task becomes a PrintCallable or PrintRunnable. These wrappers record the
 * submitter's stack when they are created, time the run on the worker thread, handle runs over 50
 * ms, and log exceptions before rethrowing them. The wrapper supports submit and execute and
 * passes lifecycle calls through unchanged, while the bulk invoke methods throw.
 */
package com.valrelor.beat.concurrent;

import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.utils.DebugUtil;
import com.valrelor.beat.utils.TextUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executor factories whose threads carry readable names.
 *
 * In dev builds, submitted tasks are wrapped to time them and to log uncaught exceptions.
 */
public class NamedExecutors {

    /**
     * Set once when the class loads; wrap, the stack capture and the report all check it.
     */
    private static boolean debug = BeatApp.isDevBuild();
    /**
     * When true, a slow run also dumps the task together with the stack captured when it was
     * submitted.
     */
    private static boolean debugMore = false;

    /**
     * With debug off, the pool comes back unwrapped, so tasks run with no timing or logging at
     * all.
     */
    private static ExecutorService wrap(ExecutorService executor) {
        return debug ? new Wrap(executor) : executor;
    }

    public static ExecutorService newCachedThreadPool(String name) {
        // A null thread class makes the factory create plain Thread objects.
        return newCachedThreadPool(name, null);
    }

    public static ExecutorService newCachedThreadPool(String name, Class<? extends Thread> threadClass) {
        return wrap(Executors.newCachedThreadPool(new NamedThreadFactory(name, threadClass)));
    }

    public static ExecutorService newFixedThreadPool(String name, int numThreads, int priority) {
        // The priority is set before the pool exists, so every thread it creates gets it; cached
        // pools keep NORM_PRIORITY.
        NamedThreadFactory factory = new NamedThreadFactory(name, null);
        factory.priority = priority;
        return wrap(Executors.newFixedThreadPool(numThreads, factory));
    }

    /**
     * Shared base of the two task wrappers; it holds the wrapped task and the caller's stack
     * trace.
     */
    static class AbstractPrint {
        private final Object task;
        private StackTraceElement[] callerTrace;

        /**
         * Runs inside Wrap.submit, so the stack captured here is the submitting thread's, not the
         * worker's.
         */
        protected AbstractPrint(Object task) {
            this.task = task;
            if (debug) {
                StackTraceElement[] sts = Thread.currentThread().getStackTrace();
                List<StackTraceElement> filtered = new ArrayList<StackTraceElement>();
                for (StackTraceElement ste : sts) {

                    // Frames from this class and its nested classes, which share its name as a
                    // prefix, and BeatApp methods whose names start with then, are dropped, so the
                    // trace begins at the code that asked for the work.
                    if (ste.getClassName().startsWith(NamedExecutors.class.getName()) ||
                            (ste.getClassName().equals(BeatApp.class.getName()) && ste.getMethodName().startsWith("then"))) {
                        continue;
                    }
                    filtered.add(ste);
                }

                filtered.remove(0); // Removes first entry (dalvik.system.VMStack.getThreadStackTrace()).
                // The array is sized to the list, so toArray fills it instead of allocating
                // another.
                StackTraceElement[] buf = new StackTraceElement[filtered.size()];
                //noinspection ToArrayCallWithZeroLengthArrayArgument
                callerTrace = filtered.toArray(buf);
            }
        }

        /**
         * Called on the worker thread after a task finishes normally; an exception skips it, so
         * failed runs are never timed.
         */
        protected final void printReport(long execTimeMs) {
            if (!debug) return;

            // A run of exactly 50 ms is not reported; 51 ms is.
            if (execTimeMs > 50) {
                String basePackageName = TextUtil.getPackageName(BeatApp.class);
                // Cuts the base package and its dot off the class name. If basePackageName is
                // "com.valrelor.beat" (20 chars), 21 chars go, and
                // com.valrelor.beat.foo.Task becomes foo.Task.
                String location = task.getClass().getName().substring(basePackageName.length() + 1);

                Thread thread = Thread.currentThread();
                // On a resolver task thread, the formatted request method replaces the class name
                // as the location.
                if (thread instanceof BaseResolver.TaskThread) {
                    BaseResolver.TaskThread taskThread = (BaseResolver.TaskThread) thread;
                    location = "[" + taskThread.getFormattedRequestMethod() + "]";
                }

                StringBuilder builder = new StringBuilder();
                builder.append("Took ").append(execTimeMs).append("ms at ").append(location);
                if (debugMore) {
                    // The dump receives the task together with the trace captured at submission,
                    // linking the slow run to its caller.
                    DebugUtil.dumpStack(task, null, null, callerTrace);
                }
            }
        }
    }

    /**
     * Decorates a pool so every task passes through a timing wrapper before reaching the inner
     * executor.
     */
    static final class Wrap implements ExecutorService {
        private final ExecutorService executor;

        private Wrap(ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public final <T> Future<T> submit(Callable<T> tCallable) {
            // The Future returned belongs to the inner pool, so cancel and get act on the wrapped
            // task.
            return executor.submit(new PrintCallable<T>(tCallable));
        }

        @Override
        public final <T> Future<T> submit(Runnable runnable, T t) {
            // The wrapper's call hands back the given result once the runnable finishes.
            return executor.submit(new PrintRunnable<T>(runnable, t));
        }

        @Override
        public final Future<?> submit(Runnable runnable) {
            return executor.submit(new PrintRunnable<Void>(runnable));
        }

        @Override
        public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tCallables) throws InterruptedException {
            // Bulk invocation is not supported by the wrapper; all four invoke methods throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tCallables, long timeout, TimeUnit timeUnit) throws InterruptedException {
            throw new UnsupportedOperationException();
        }

        @Override
        public final <T> T invokeAny(Collection<? extends Callable<T>> tCallables) throws InterruptedException, ExecutionException {
            throw new UnsupportedOperationException();
        }

        @Override
        public final <T> T invokeAny(Collection<? extends Callable<T>> tCallables, long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void execute(Runnable command) {
            // Execute goes through submit. An exception from the command is therefore held in a
            // discarded Future and never reaches the thread's uncaught-exception handler; in debug
            // it is still logged.
            executor.submit(new PrintRunnable<Void>(command));
        }

        @Override
        public final void shutdown() {
            executor.shutdown();
        }

        @Override
        public final List<Runnable> shutdownNow() {
            return executor.shutdownNow();
        }

        @Override
        public final boolean isShutdown() {
            return executor.isShutdown();
        }

        @Override
        public final boolean isTerminated() {
            return executor.isTerminated();
        }

        @Override
        public final boolean awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
            return executor.awaitTermination(timeout, timeUnit);
        }
    }

    /**
     * Adapts a Runnable to a Callable so every path goes through one submit; call returns the
     * given result, or null if none was given.
     */
    static final class PrintRunnable<T> extends AbstractPrint implements Callable<T> {
        private final Runnable task;
        private final T result;

        public PrintRunnable(Runnable task) {
            this(task, null);
        }

        PrintRunnable(Runnable task, T result) {
            super(task);
            this.task = task;
            this.result = result;
        }

        @Override
        public final T call() throws Exception {

            try {
                long start = System.currentTimeMillis();
                T t = result;
                task.run();
                long end = System.currentTimeMillis();
                printReport(end - start);
                return t;

            } catch (Exception e) {
                // Logged only in debug and rethrown unchanged, so the Future's get reports it as
                // the cause of its ExecutionException.
                if (debug) {
                    Log.e("beat.app", "Uncaught exception in background thread on " + task.getClass().getName() + ": " + e);
                }
                throw e;

            } catch (Throwable e) {
                // Throwables that are not Exceptions, such as Errors, end up here and are rethrown
                // wrapped in a RuntimeException, which get then reports as the cause.
                if (debug) {
                    Log.e("beat.app", "Uncaught exception in background thread on " + task.getClass().getName() + ": " + e);
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Adds the same timing and logging as PrintRunnable, but the value comes from the wrapped
     * Callable.
     */
    static final class PrintCallable<V> extends AbstractPrint implements Callable<V> {
        private final Callable<V> task;

        public PrintCallable(Callable<V> task) {
            super(task);
            this.task = task;
        }

        @Override
        public final V call() throws Exception {
            try {
                long start = System.currentTimeMillis();
                // A checked exception from the task goes unchanged to the future through the catch
                // below.
                V v = task.call();
                long end = System.currentTimeMillis();
                printReport(end - start);
                return v;
            } catch (Exception e) {
                if (debug) {
                    Log.e("beat.app", "Uncaught exception in background thread on " + task.getClass().getName() + ": " + e);
                }
                throw e;

            } catch (Throwable e) {
                if (debug) {
                    Log.e("beat.app", "Uncaught exception in background thread on " + task.getClass().getName() + ": " + e);
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Names threads as the suffix, a space, # and a counter starting at 1; with suffix pool the
     * threads are pool #1, pool #2, and so on.
     */
    public static final class NamedThreadFactory implements ThreadFactory {
        private final String nameSuffix;
        private final Class<? extends Thread> threadClass;

        /**
         * Kept per factory, so two pools with the same suffix both start at #1.
         */
        private AtomicInteger index = new AtomicInteger(0);
        /**
         * Package-private so newFixedThreadPool can set it after construction; it applies only to
         * threads created after it is set.
         */
        int priority = Thread.NORM_PRIORITY;

        public NamedThreadFactory(String nameSuffix, Class<? extends Thread> threadClass) {
            this.nameSuffix = nameSuffix;
            this.threadClass = threadClass;
        }

        @Override
        public final Thread newThread(Runnable r) {
            Thread t;

            try {
                if (threadClass == null) {
                    t = new Thread(r);
                } else {
                    // The thread class needs a public constructor taking only a Runnable, because
                    // getConstructor finds public constructors only.
                    Constructor<? extends Thread> c = threadClass.getConstructor(new Class[] { Runnable.class });
                    t = c.newInstance(r);
                }
            } catch (Exception e) {
                // Any reflection failure, including a constructor that throws, becomes an
                // IllegalStateException, and the pool gets no thread.
                e.printStackTrace();
                throw new IllegalStateException(e);
            }

            // incrementAndGet keeps the numbers unique even when threads are created concurrently.
            t.setName(String.format("%s #%d", nameSuffix, index.incrementAndGet()));
            // setPriority throws IllegalArgumentException for values outside MIN_PRIORITY to
            // MAX_PRIORITY, that is 1 to 10.
            t.setPriority(priority);
            return t;
        }
    }
}
