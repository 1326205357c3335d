// Stand-in for the AdWords conversion tracking SDK (not on Maven Central): no report is sent.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
    }
}
