// Stand-in for the MobileAppTracker (TUNE) SDK: user gender.
package com.mobileapptracker;

public enum MATGender {
    MALE, FEMALE, UNKNOWN
}
