// Stand-in for the IgaWorks Adbrix tracker (not on Maven Central): events are not reported.
package com.igaworks.adbrix;

public class IgawAdbrix {
    public static void firstTimeExperience(String activityName) { }
}
