// Stand-in for the missing internals of the copied dorretec ad SDK (com.dorretec.android): the listener that
// AdInterstitialView takes in setOnFlickerTypeListner. The view only keeps it, so it declares no callbacks here.
package com.dorretec.android.view;

public interface FlickerTypeListener {
}
