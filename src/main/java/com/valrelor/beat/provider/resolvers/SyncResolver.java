/*
 * Runs a full data sync on a background AsyncTask, and a lighter periodic sync through a
 * ResolverTask call. The full sync opens the database, checks for a current user, drops all stored
 * data, and then lets SyncProvider refill it while a ProgressHandler counts steps. publishProgress
 * hands those counts to the UI thread, where the caller's SyncProgressHandler receives them. The
 * outcome is kept as the last_sync_success flag in the "sync" shared preferences, and the result
 * handler only learns that the task has ended.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.provider.db.BeatDatabase;
import com.valrelor.beat.provider.providers.SyncProvider;
import com.valrelor.beat.provider.providers.UserProvider;

public final class SyncResolver extends BaseResolver {
    private SyncResolver() {
    }

    public static SyncResolver create(Context context) {
        SyncResolver resolver = new SyncResolver();
        resolver.setContext(context);
        return resolver;
    }

    public static SyncResolver getInstance(Context context) {
        return create(context);
    }

    public interface SyncProgressHandler {
        void progress(int current, int total);
    }

    /**
     * Holds the context and progress callback that the background task reads while it runs.
     */
    static final class EntireSyncer {
        Context context;
        SyncProgressHandler syncProgress;

        EntireSyncer(Context context, SyncProgressHandler syncProgressHandler) {
            this.context = context;
            this.syncProgress = syncProgressHandler;
        }
    }

    public final void syncAll(int withAFP, SyncProgressHandler syncProgress, final BaseResolver.VoidResultHandler handler) {
        final EntireSyncer syncer = new EntireSyncer(context, syncProgress);

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int totalStep = 0;
            int currentStep = 0;
            // These methods are synchronized on this handler, so counter updates from start, step
            // and finish never interleave with each other.
            private SyncProvider.ProgressHandler progressHandler = new SyncProvider.ProgressHandler() {
                @Override
                public final synchronized void start(int totalStepTemp) {
                    totalStep = totalStepTemp;
                    currentStep = 0;
                    publishProgress();
                }

                @Override
                public final synchronized void step(int stepSize) {
                    currentStep += stepSize;
                    // Keeps current at or below total: with a total of 60, a step that brings
                    // current to 62 raises total to 62.
                    if (totalStep < currentStep) {
                        totalStep = currentStep;
                    }
                    publishProgress();
                }

                @Override
                public final synchronized void finish() {
                    // Sets current equal to total so progress ends full; with 58 of 60 steps done,
                    // it reports 60 of 60.
                    totalStep = currentStep = totalStep;
                    publishProgress();
                }
            };

            @Override
            protected Void doInBackground(Void... params) {
                BeatDatabase.getInstance().getWritableDatabase();
                if (UserProvider.i(syncer.context).getCurrentUser() == null) {
                    // Without a current user nothing is dropped and the flag is recorded as false,
                    // yet onPostExecute still reports success.
                    BeatApp.getInstance().getSharedPreferences("sync", Context.MODE_MULTI_PROCESS).edit().putBoolean("last_sync_success", false).commit();
                    Log.e("SyncResolver", "Sync fail: cannot get current user");
                } else {
                    BeatDatabase.getInstance().dropAll();
                    // The flag is cleared before syncing, so an interrupted sync leaves it false.
                    BeatApp.getInstance().getSharedPreferences("sync", Context.MODE_MULTI_PROCESS).edit().putBoolean("last_sync_success", false).commit();
                    // The total is the provider's step count plus 10 extra steps.
                    progressHandler.start(SyncProvider.i(syncer.context).getTotalStep() + 10);
                    BeatDatabase.getInstance().getWritableDatabase();
                    boolean syncSuccess = SyncProvider.i(syncer.context).syncAll(0, progressHandler);
                    progressHandler.finish();

                    BeatDatabase.getInstance();
                    BeatApp.getInstance();
                    BeatApp.getInstance().getSharedPreferences("sync", Context.MODE_MULTI_PROCESS).edit().putBoolean("last_sync_success", syncSuccess).commit();
                    if (syncSuccess) {
                        Log.i("SyncResolver", "Sync success");
                    } else {
                        Log.e("SyncResolver", "Sync fail");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (handler != null)
                    handler.onSuccess();
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                // Runs on the UI thread and reads the counters at delivery time, which may be
                // ahead of their values when publishProgress was called.
                syncer.syncProgress.progress(currentStep, totalStep);
            }

            @Override
            protected void onCancelled() {
                // A cancelled task reports an error instead of success, and a null handler is
                // skipped.
                if (handler != null)
                    handler.onError(new RuntimeException("canceled"));
            }
        };

        task.execute();
    }

    public final BaseResolver.ResolverTask syncPeriodic(int withAFP, final BaseResolver.VoidResultHandler handler) {
        BaseResolver.ResolverTask task = new BaseResolver.ResolverTask(getContext(), "sync.sync_periodic", handler,
                new BaseResolver.BundleResultHandler() {
                    @Override
                    public final void onSuccess(Object object) {
                        if (handler != null) {
                            handler.onSuccess();
                        }
                    }
                });
        // Sends withAFP under the key with_afp; the result bundle is ignored, and a null handler
        // is allowed.
        task.execute("with_afp", withAFP);
        return task;
    }
}
