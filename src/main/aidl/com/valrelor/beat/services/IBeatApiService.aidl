// The playhead API that PlayHeadService serves to other apps (BeatApiServiceStub).
package com.valrelor.beat.services;

interface IBeatApiService {
    int getBeatVersion();
    void setHeadVisible(boolean isVisible);
    boolean isHeadVisible();
    void setHeadLocation(int x, int y);
    int getHeadX();
    int getHeadY();
    void pause();
    void resume();
    boolean isAuthenticated();
    void setMovable(boolean movable);
    boolean isMovable();
    void setWidthRatio(float widthRatio);
    float getWidthRatio();
    void setHideable(boolean hideable);
    boolean isHideable();
}
