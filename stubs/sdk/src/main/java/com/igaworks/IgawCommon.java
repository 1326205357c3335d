// Stand-in for the IgaWorks common SDK (not on Maven Central): session tracking does nothing.
package com.igaworks;

import android.app.Activity;

public class IgawCommon {
    public static void startApplication(Activity activity) { }

    public static void startSession(Activity activity) { }

    public static void endSession() { }
}
