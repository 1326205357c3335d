// Stand-in for the missing internals of the copied dorretec ad SDK (com.dorretec.android): looks up the app's R.styleable
// arrays and indices by name, so the SDK views need no generated R class of their own.
package com.dorretec.android.helper;

import android.content.Context;

import java.lang.reflect.Field;

public class ParcelHelper {
    private final String rPackage;

    /** Reads R of the given package, or of the context's package when it is empty. */
    public ParcelHelper(String packageName, Context context) {
        rPackage = packageName == null || packageName.length() == 0 ? context.getPackageName() : packageName;
    }

    public int[] getStyleableArray(String name) {
        Object value = styleableField(name);
        return value instanceof int[] ? (int[]) value : new int[0];
    }

    /** Index of attribute attrName in styleable styleableName. */
    public int getStyleableId(String styleableName, String attrName) {
        Object value = styleableField(styleableName + "_" + attrName);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private Object styleableField(String name) {
        try {
            Field field = Class.forName(rPackage + ".R$styleable").getField(name);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
