/*
 * Keeps a list of observers and refuses duplicates: add checks contains, so equals decides what
 * counts as a duplicate, and a repeat is only logged.
 */
package com.valrelor.beat.commons;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Observers<T> {

    public List<T> observers = new ArrayList<T>();

    public final void add(T observer) {
        if (observers.contains(observer)) {
            Log.e("Observers", "Observer alread added. It does not added again");
        } else {
            observers.add(observer);
        }

    }

    public interface Notification<T> {
        public void notify(T t);
    }

}
