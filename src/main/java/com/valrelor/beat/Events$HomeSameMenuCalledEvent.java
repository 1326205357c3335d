package com.valrelor.beat;

public class Events$HomeSameMenuCalledEvent {
    private int menu;

    /**
     * Carries the menu value as given, with no range check.
     */
    public Events$HomeSameMenuCalledEvent(int menu) {
        this.menu = menu;
    }

    public int getMenu() {
        return menu;
    }
}
