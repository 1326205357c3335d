package com.valrelor.beat.concurrent;

/**
 * Minimal async task: {@link #doInBackground()} produces a result that is handed to {@link #onPostExecute(Object)}.
 */
public interface BeatAsyncTask <T> {
    T doInBackground();
    void onPostExecute(T result);
}
