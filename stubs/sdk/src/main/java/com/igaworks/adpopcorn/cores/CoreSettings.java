// Stand-in for the IgaWorks Adpopcorn SDK core settings: the test-device flag that the campaign parser sets.
package com.igaworks.adpopcorn.cores;

public class CoreSettings {
    public static boolean isTestDevice;
}
