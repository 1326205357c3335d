// Stand-in for the MobileAppTracker (TUNE) SDK: an event with its attributes.
package com.mobileapptracker;

public class MATEvent {
    private final String name;
    private String attribute1;
    private String attribute2;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withAttribute1(String value) {
        attribute1 = value;
        return this;
    }

    public MATEvent withAttribute2(String value) {
        attribute2 = value;
        return this;
    }
}
