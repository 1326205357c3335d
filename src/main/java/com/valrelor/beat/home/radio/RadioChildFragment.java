/*
 * Base class for radio pager pages. It turns setUserVisibleHint calls into onPageVisible or
 * onPageInvisible and gives access to the enclosing RadioFragment.
 */
package com.valrelor.beat.home.radio;

import android.support.v4.app.Fragment;

import com.valrelor.beat.fragments.BeatFragment;

public abstract class RadioChildFragment extends BeatFragment {
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onPageVisible();
        } else {
            onPageInvisible();
        }
    }

    public abstract void onPageVisible();

    public abstract void onPageInvisible();

    /**
     * Throws ClassCastException whenever the parent fragment is anything other than a
     * RadioFragment, including null.
     */
    protected final RadioFragment getRadioFragment() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof RadioFragment) {
            return (RadioFragment) fragment;
        } else {
            throw new ClassCastException("Current parent fragment is not " + RadioFragment.class.getName());
        }
    }
}
