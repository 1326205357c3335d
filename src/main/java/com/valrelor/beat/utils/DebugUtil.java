/*
 * Debug tracing helpers that print through L.r. dumpStack gives each object a short label from a
 * fixed word list, kept per class and per hash code so the same object gets the same label on
 * later dumps, then prints the caller's stack plus any stack stored earlier for the current thread
 * by markStackTrace. startWatch and stopWatch time a section separately for each thread.
 */
package com.valrelor.beat.utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class DebugUtil {
    private static boolean useAnsiColor = false;
    private static String highlightPackageName = null;
    /**
     * Per class, maps an object's hashCode to its assigned label; nothing removes entries, so
     * labels last for the whole process.
     */
    private static Map<Class, Map<Integer, String>> typeMap = new Hashtable<>();
    /**
     * The n-th distinct hash seen for a class gets names[n mod 26], so the 27th object of a class
     * is labelled Apple again.
     */
    private static String[] names = new String[]{
            "Apple",
            "Bear",
            "Car",
            "Dear",
            "Egg",
            "Fond",
            "Grenade",
            "Home",
            "Ice",
            "Jack",
            "Kate",
            "Line",
            "Moon",
            "Neon",
            "Owl",
            "Pig",
            "Queen",
            "Rose",
            "Sun",
            "Tiger",
            "Undead",
            "Violet",
            "Wizard",
            "Xmas",
            "Yale",
            "Zoo"
    };

    /**
     * A thread's first read stores the current time, so stopWatch on a thread that never called
     * startWatch measures from its own read and reports about 0 ms.
     */
    private static ThreadLocal<Long> startTime = new ThreadLocal<Long>() {
        @Override
        protected final Long initialValue() {
            return System.currentTimeMillis();
        }
    };

    /**
     * Optional extra stack per thread, printed after the current stack by dumpStack until
     * unmarkStackTrace removes it.
     */
    private static Map<Thread,StackTraceElement[]> stackMark = new Hashtable<>();

    public static void setHighlightPackageName(String name) {
        highlightPackageName = name;
    }

    /**
     * Labels obj, then prints the current stack, or stackTraces instead when that is non-null.
     */
    public static void dumpStack(Object obj, String startTrace, String endTrace, StackTraceElement[] stackTraces) {
        Map<Integer, String> values = typeMap.get(obj.getClass());
        if (values == null) {
            values = new Hashtable<>();
            typeMap.put(obj.getClass(), values);
        }

        String name;
        int hash = obj.hashCode();

        if (values.containsKey(hash)) {
            name = values.get(hash);
        } else {
            int i = typeMap.get(obj.getClass()).size();
            if (i >= names.length) {
                i %= names.length;
            }
            name = names[i];
            values.put(hash, name);
        }

        String highlightPackageName = DebugUtil.highlightPackageName;
        final Thread currentThread = Thread.currentThread();
        final StackTraceElement[] stack0;

        stack0 = currentThread.getStackTrace();
        // The copy starts at index 3 and is three entries shorter, so the newest frames, ending
        // with this call, are left out.
        StackTraceElement[] stacks = new StackTraceElement[stack0.length - 3]; // for filter stack call for DebugUtil
        System.arraycopy(stack0, 3, stacks, 0, stacks.length);

        if (stackTraces != null) {
            stacks = stackTraces;
        }

        stacks[1].getClassName();

        String title = "Dump thread stack";
        L.r(new StringBuilder("=== ")
                .append(title)
                .append(" with ")
                .append(name)
                .append(" (0x")
                .append(Integer.toHexString(obj.hashCode()))
                .append(") thread=").append(currentThread.getName()).toString());

        // Passing true starts printing at once with no start class to wait for; dumpStackImpl also
        // skips index 0 of the array it receives.
        dumpStackImpl(null, null, highlightPackageName, stacks, true);

        final StackTraceElement[] thisStacks = stackMark.get(currentThread);

        if (thisStacks != null) {
            dumpStackImpl(null, null, highlightPackageName, thisStacks, true);
        }
    }

    /**
     * Walks from index 1, printing class.method for each frame. When hasStartTrace is false
     * nothing prints until a frame's class equals startTrace. Once printing, DebugUtil frames are
     * skipped, and the walk ends at the first frame in android.view.ViewRootImpl, in any
     * android.os class, in FrameLayout.layoutChildren, or in a class starting with endTrace.
     */
    private static void dumpStackImpl(String startTrace, String endTrace, String highlightPackageName, StackTraceElement[] stack0, boolean hasStartTrace) {
        // eat dumpStack
        for (int i = 1; i < stack0.length; i++) {
            final StackTraceElement ste = stack0[i];
            final String className = ste.getClassName();

            if (!hasStartTrace) {
                if (className.equals(startTrace))
                    hasStartTrace = true;
            } else {
                if (className.endsWith("DebugUtil")) {
                    continue;
                }

                if (className.startsWith("android.view.ViewRootImpl"))
                    return;
                else if (className.startsWith("android.os.")
                		|| (className.startsWith("android.widget.FrameLayout") && ste.getMethodName().equals("layoutChildren")))
                    return;

                if (endTrace != null && className.startsWith(endTrace))
                    return;

                L.r(new StringBuilder("  at ")
                        .append(ste.getClassName())
                        .append(".").append(ste.getMethodName()).toString());
            }
        }
    }

    public static void startWatch() {
        startTime.set(System.currentTimeMillis());
    }

    public static long stopWatch(String message) {
        // Elapsed wall-clock milliseconds since this thread's last startWatch; with a message it
        // is logged right-aligned in four places, for example "[  42 ms] load".
        long d = System.currentTimeMillis() - startTime.get();
        if (message != null) {
            L.r(String.format("[%4d ms] %s", d, message));
        }
        return d;
    }

    /**
     * Replaces any stack stored earlier for this thread.
     */
    public static void markStackTrace(StackTraceElement[] stack) {
        stackMark.put(Thread.currentThread(), stack);
    }

    /**
     * Call when the marked section ends; otherwise later dumps on this thread keep printing the
     * old stack.
     */
    public static void unmarkStackTrace() {
        Thread thread = Thread.currentThread();
        stackMark.remove(thread);
    }
}
