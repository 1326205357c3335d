// Stand-in for the Kakao SDK: runs Kakao tasks one after another on a background thread.
package com.kakao.auth.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KakaoTaskQueue {
    private static final KakaoTaskQueue instance = new KakaoTaskQueue();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static KakaoTaskQueue getInstance() {
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }

    public void addTask(KakaoResultTask<?> task) {
        executor.submit(task.task);
    }
}
