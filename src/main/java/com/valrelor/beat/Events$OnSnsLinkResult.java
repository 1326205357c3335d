package com.valrelor.beat;

public class Events$OnSnsLinkResult {
	private final String action;
	private final boolean result;

	/**
	 * Pairs an action name with a boolean outcome; both are final.
	 */
	public Events$OnSnsLinkResult(String action, boolean result) {
		this.action = action;
		this.result = result;
	}

	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		return "OnSnsLinkResult{" + "action='" + action + '\'' + ", result="
				+ result + '}';
	}

	public boolean isResult() {
		return result;
	}
}
