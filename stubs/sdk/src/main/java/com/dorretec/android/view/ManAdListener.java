// Stand-in for the missing internals of the copied dorretec ad SDK (com.dorretec.android): the listener that the
// ad views take in setManAdListner. The views only keep it and test it for null, so it declares no callbacks here.
package com.dorretec.android.view;

public interface ManAdListener {
}
