package com.valrelor.beat.fragments;

import android.support.v4.app.Fragment;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.helpers.ga.GAStateMachine;

import java.util.concurrent.Future;

/**
 * 이중 구조의 Activity/Fragment 구조에서 Fragment에 해당하는 기본 클래스
 */
public abstract class BeatFragment extends Fragment {

    /** GA screen-path state of this screen; set by the screens that report to GA. */
    public GAStateMachine gaState;

    /** Tag under which the activities add this fragment. */
    public String getClassName() {
        return getClass().getName();
    }

    /** Hands the future's result (or failure) to callback on the main thread; see BeatApp.then. */
    public <T> Future<T> then(Future<T> future, CompleteCallable callback) {
        return BeatApp.getInstance().then(future, callback);
    }

    /** Runs the future without waiting for its result. */
    public <T> Future<T> then(Future<T> future) {
        return BeatApp.getInstance().then(future, null);
    }
}
