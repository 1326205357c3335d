/*
 * Declares an empty listener type that has no callback methods.
 */
package com.dorretec.android.view;

public interface ManVideoPlayerErrorListener {
}
