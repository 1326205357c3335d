/*
 * LinearLayout subclass with only a protected no-argument constructor and nothing added.
 */
package com.valrelor.beat.widgets;

import android.widget.LinearLayout;

public class DotsIndicator extends LinearLayout {
    protected DotsIndicator() {
        super(null);
    }
}
