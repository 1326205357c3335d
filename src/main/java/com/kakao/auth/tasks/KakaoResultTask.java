package com.kakao.auth.tasks;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.ErrorResult;
import com.kakao.auth.callback.ResponseCallback;
import com.kakao.auth.exception.ResponseStatusError;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public abstract class KakaoResultTask<T> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    final ResponseCallback<T> callback;
    Callable<T> task = new Callable<T>() {
        @Override
        public final T call() throws Exception {
            T response = null;
            Exception t = null;
            try {
                KakaoResultTask.onDidStart();
                if (callback != null) {
                    ResponseCallback<T> startCallback = callback;
                }
                response = KakaoResultTask.this.call();
            } catch (Exception e) {
                t = e;
            }

            final Exception finalT = t;
            final T finalResponse = response;

            final CountDownLatch lock = new CountDownLatch(1);

            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (callback != null) {
                        try {
                            if (finalT != null) {
                                if (finalT instanceof ResponseStatusError) {
                                    ResponseStatusError t = (ResponseStatusError) finalT;
                                    ErrorResult errorResult = new ErrorResult(t);
                                    callback.onFailureForUiThread(errorResult);
                                } else {
                                    ErrorResult errorResult = new ErrorResult(finalT);
                                    callback.onFailureForUiThread(errorResult);
                                }
                            } else {
                                callback.onSuccessForUiThread(finalResponse);
                            }
                        } finally {
                            lock.countDown();
                        }
                    } else {
                        lock.countDown();
                    }
                }
            });

            lock.await(); //메인쓰레드 콜백 완료될때까지 blocking

            if (callback != null) {
                callback.onDidEnd();
            }
            KakaoResultTask.onDidEnd();
            return response;
        }
    };


    public KakaoResultTask(ResponseCallback<T> callback) {
        this.callback = callback;
    }

    public abstract T call() throws Exception;

    public static void onDidStart() {
    }

    public static void onDidEnd() {
    }

}
