/*
 * Checked exception for server failures; the no-argument form supplies a generic message.
 */
package com.valrelor.beat.exceptions;

public final class BeatServerException extends Exception {
	public BeatServerException() {
		super("Error occurred from server");
	}

	public BeatServerException(String detailMessage) {
		super(detailMessage);
	}
}
