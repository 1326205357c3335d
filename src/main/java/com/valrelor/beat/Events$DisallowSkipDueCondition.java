package com.valrelor.beat;

public class Events$DisallowSkipDueCondition {
	private boolean showToast = true;
	
	/**
	 * The true default is always overwritten by the constructor argument.
	 */
	public Events$DisallowSkipDueCondition(boolean showToast) {
		this.showToast = showToast;
	}
	
	public boolean isShowToast() {
		return showToast;
	}
}
