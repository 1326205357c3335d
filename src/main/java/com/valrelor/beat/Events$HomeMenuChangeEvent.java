package com.valrelor.beat;

public class Events$HomeMenuChangeEvent {
    private final int menuId;
    
    /**
     * menuId is final and is stored without validation.
     */
    public Events$HomeMenuChangeEvent(int menuId) {
        this.menuId = menuId;
    }

	public int getMenuId() {
		return menuId;
	}
}
