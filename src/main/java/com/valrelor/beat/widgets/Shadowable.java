/*
 * Describes the shadow ShadowableFrameLayout paints behind a child: growth, blur, offset, colour
 * and a Shape constant.
 */
package com.valrelor.beat.widgets;

public interface Shadowable {
    float getShadowGrow();
    float getShadowBlurRadius();
    float getShadowDx();
    float getShadowDy();
    int getShadowShape();
    int getShadowColor();

    /**
     * A shape is drawn only for these two values.
     */
    public final static class Shape {
        public final static int RECT = 1;
        public final static int OVAL = 2;

        protected Shape() {}
    }
}
