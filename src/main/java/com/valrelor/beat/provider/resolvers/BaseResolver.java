package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.provider.BeatContentProvider;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.BeatProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Client side of BeatContentProvider. A resolver names a "namespace.method" call; a ResolverTask
 * runs it on a worker thread and hands the result Bundle to a BundleResultHandler on the main
 * thread, which unpacks it for the caller's result handler.
 */
public abstract class BaseResolver {
    private static final String TAG = "BaseResolver";

    private static final ExecutorService executor = NamedExecutors.newCachedThreadPool("resolver", TaskThread.class);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected Context context;

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Blocking call on the calling thread. Returns null when the provider fails.
     */
    public final Bundle callSync(String method, Bundle params) {
        try {
            return BeatContentProvider.create(context).call(method, params == null ? new Bundle() : params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error on " + method, e);
            return null;
        }
    }

    public static ResolverTask makeResolverTaskWith(Context context, String method, AlbumListWithTotalCountResultHandler handler, BundleResultHandler bundleHandler) {
        return new ResolverTask(context, method, handler, bundleHandler);
    }

    /**
     * Every caller's handler gets errors through this.
     */
    public interface ResultHandler {
        void onError(Throwable e);
    }

    public interface AlbumListWithTotalCountResultHandler<T> extends ResultHandler {
        void onSuccess(T result);
    }

    public interface AddRemoveTracksResultHandler<T> extends ResultHandler {
        void onSuccess(int count, T result);
    }

    public interface VoidResultHandler extends ResultHandler {
        void onSuccess();
    }

    public interface LikeResultHandler extends ResultHandler {
        void onSuccess(ReviewContent review);
    }

    public interface TrackSearchResultHandler extends ResultHandler {
        void onSuccess(int totalCount, List<TrackContent> tracks, TrackContent trendingTrack);
    }

    public interface MixTrackListAndTracksMapResultHandler extends ResultHandler {
        void onSuccess(List<MixTrackContent> mixTracks, Map<String, TrackContent> tracks);
    }

    public interface PlayTrackListWithUsersAndTracksResultHandler extends ResultHandler {
        void onSuccess(List<PlayTrackContent> playTracks, Map<String, UserContent> users, Map<String, TrackContent> tracks);
    }

    public interface BuyTrackDirectResultHandler extends ResultHandler {
        void onShowOrderActivity();

        void onConfirmDialog(String message, Runnable confirmRunnable);

        void onSuccess();
    }

    /**
     * Unpacks the provider's Bundle. Errors go to the task's result handler unless onBundleError
     * takes them.
     */
    public abstract static class BundleResultHandler {
        ResultHandler resultHandler;

        public abstract void onSuccess(Object result);

        public void onError(Throwable e) {
            if (resultHandler != null) {
                resultHandler.onError(e);
            } else {
                Log.e(TAG, "Unhandled resolver error", e);
            }
        }

        /**
         * Returns true when the error is handled here and onError must not run.
         */
        public boolean onBundleError(Throwable e) {
            return false;
        }

        /**
         * True when a reply with "result" false still goes to onSuccess instead of onError.
         */
        public boolean requireOnSuccess() {
            return false;
        }
    }

    /**
     * Worker thread of the resolver pool; it knows which call it is running.
     */
    public static class TaskThread extends Thread {
        volatile String requestMethod;

        public TaskThread(Runnable runnable) {
            super(runnable);
        }

        public final String getFormattedRequestMethod() {
            return requestMethod == null ? "" : requestMethod;
        }
    }

    public static class ResolverTask {
        private final Context context;
        private final String method;
        private final BundleResultHandler bundleHandler;
        private volatile boolean cancelled;
        private boolean delivered;
        private BeatProgressDialog.Deferred deferred;
        /**
         * The provider's result Bundle, for callers that wait on it; set by execute.
         */
        public Future<Bundle> future;

        public ResolverTask(Context context, String method, ResultHandler handler, BundleResultHandler bundleHandler) {
            this.context = context;
            this.method = method;
            this.bundleHandler = bundleHandler;
            if (bundleHandler != null) {
                bundleHandler.resultHandler = handler;
            }
        }

        /**
         * Arguments alternate key and value: execute("track_id", id, "limit", 20).
         */
        public final void execute(Object... keyValues) {
            final Bundle params = toBundle(keyValues);
            future = executor.submit(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    Thread thread = Thread.currentThread();
                    if (thread instanceof TaskThread) {
                        ((TaskThread) thread).requestMethod = method;
                    }
                    try {
                        Bundle result = BeatContentProvider.create(context).call(method, params);
                        deliver(result, null);
                        return result;
                    } catch (Exception e) {
                        deliver(null, e);
                        throw e;
                    } catch (Error e) {
                        deliver(null, e);
                        throw e;
                    } finally {
                        if (thread instanceof TaskThread) {
                            ((TaskThread) thread).requestMethod = null;
                        }
                    }
                }
            });
        }

        /**
         * Shows a progress dialog when no result has come after delayMillis; the result closes it.
         * Call on the main thread.
         */
        public final ResolverTask setupDeferredProgressIndicator(Context context, long delayMillis) {
            if (!delivered) {
                deferred = new BeatProgressDialog.Deferred(context);
                deferred.handler.postDelayed(deferred, delayMillis);
            }
            return this;
        }

        /**
         * No callback runs after this.
         */
        public final void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }

        private void deliver(final Bundle result, final Throwable error) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    delivered = true;
                    if (deferred != null) {
                        deferred.handler.removeCallbacks(deferred);
                        if (deferred.dialog != null) {
                            deferred.dialog.dismiss();
                        }
                    }
                    if (cancelled || bundleHandler == null) {
                        if (error != null) {
                            Log.e(TAG, "Error on " + method, error);
                        }
                        return;
                    }
                    Throwable e = error;
                    if (e == null && result != null && result.containsKey("result")
                            && !result.getBoolean("result") && !bundleHandler.requireOnSuccess()) {
                        e = new IllegalStateException(method + " returned false");
                    }
                    if (e == null) {
                        bundleHandler.onSuccess(result);
                    } else if (!bundleHandler.onBundleError(e)) {
                        bundleHandler.onError(e);
                    }
                }
            });
        }

        @SuppressWarnings("unchecked")
        private static Bundle toBundle(Object[] keyValues) {
            Bundle bundle = new Bundle();
            if (keyValues == null) {
                return bundle;
            }
            if (keyValues.length % 2 != 0) {
                throw new IllegalArgumentException("arguments must be key, value pairs");
            }
            for (int i = 0; i < keyValues.length; i += 2) {
                String key = (String) keyValues[i];
                Object value = keyValues[i + 1];
                if (value == null) {
                    bundle.putString(key, null);
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float) value);
                } else if (value instanceof String[]) {
                    bundle.putStringArray(key, (String[]) value);
                } else if (value instanceof int[]) {
                    bundle.putIntArray(key, (int[]) value);
                } else if (value instanceof long[]) {
                    bundle.putLongArray(key, (long[]) value);
                } else if (value instanceof List) {
                    List<?> list = (List<?>) value;
                    Object first = list.isEmpty() ? null : list.get(0);
                    if (first instanceof Parcelable) {
                        bundle.putParcelableArrayList(key, new ArrayList<Parcelable>((List<Parcelable>) list));
                    } else if (first instanceof Integer) {
                        bundle.putIntegerArrayList(key, new ArrayList<Integer>((List<Integer>) list));
                    } else {
                        bundle.putStringArrayList(key, new ArrayList<String>((List<String>) list));
                    }
                } else if (value instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) value);
                } else if (value instanceof Serializable) {
                    bundle.putSerializable(key, (Serializable) value);
                } else {
                    throw new IllegalArgumentException("unsupported value for " + key + ": " + value.getClass());
                }
            }
            return bundle;
        }
    }
}
