package com.valrelor.beat.audio.io;

/**
 * <h2>Summary</h2><br/>
 * 스트리밍 재생 중 중지해야 할 경우 던지는 Exception <br/>
 */
public final class StopPlayException extends RuntimeException {
	/**
	 * Set together with detail through setErrorCode.
	 */
	public int errorCode;
	public int detail;

	/**
	 * Returns this so the exception can be built and thrown in one expression.
	 */
	public StopPlayException setErrorCode(int errorCode, int detail) {
		this.errorCode = errorCode;
		this.detail = detail;
		return this;
	}
}
