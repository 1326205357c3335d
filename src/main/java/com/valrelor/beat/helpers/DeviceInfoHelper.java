/*
 * Answers whether a package is installed, caching positive answers in the app-wide
 * installedPackages set so repeat lookups skip the PackageManager; negative answers are not
 * cached, so a later install is still found.
 */
package com.valrelor.beat.helpers;

import android.content.pm.PackageManager;

import com.valrelor.beat.BeatApp;

import java.util.HashSet;

/**
 * Helper class to manage device info.
 */
public final class DeviceInfoHelper {

    public static synchronized DeviceInfoHelper getInstance() {
        if (instance == null) {
            instance = new DeviceInfoHelper();
        }
        return instance;
    }

    private DeviceInfoHelper() {
        // Ensures the shared set exists before isPackageInstalled reads or adds to it.
        if (BeatApp.getInstance().installedPackages == null) {
            BeatApp.getInstance().installedPackages = new HashSet<String>();
        }
    }

    public boolean isPackageInstalled(final String packageName) {
        if (!BeatApp.getInstance().installedPackages.contains(packageName)) {
             if (isPackageExist(packageName)) {
                 BeatApp.getInstance().installedPackages.add(packageName);
                 return true;
             } else {
                 return false;
             }
        } else {
            return true;
        }
    }

    private static boolean isPackageExist(String name) {
        boolean found = true;

        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the only case reported as false.
            BeatApp.getInstance().getPackageManager().getPackageInfo(name, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    public static boolean isAppPackageName(String packageName) {
        // Example: "com.example" returns true, while "abc" or null returns false.
        if (packageName != null && packageName.contains(".")) {
            return true;
        } else {
            return false;
        }
    }

    private static volatile DeviceInfoHelper instance;
}
