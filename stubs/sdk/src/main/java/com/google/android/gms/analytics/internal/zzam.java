// Stand-in for Google Analytics of Play services (the served 8.4.0 AAR names these members differently): a parameter helper (shrinker-mangled
// name, declared as called): a boolean as the "1"/"0" hit parameter.
package com.google.android.gms.analytics.internal;

public class zzam {
    public static String zzJ(boolean value) {
        return value ? "1" : "0";
    }
}
