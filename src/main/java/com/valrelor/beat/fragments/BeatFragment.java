package com.valrelor.beat.fragments;

import android.support.v4.app.Fragment;

/**
 * 이중 구조의 Activity/Fragment 구조에서 Fragment에 해당하는 기본 클래스
 */
public abstract class BeatFragment extends Fragment {

    /** Tag under which the activities add this fragment. */
    public String getClassName() {
        return getClass().getName();
    }
}
