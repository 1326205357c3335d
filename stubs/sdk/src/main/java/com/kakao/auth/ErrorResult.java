// Stand-in for the Kakao SDK: the failure handed to a Kakao API callback.
package com.kakao.auth;

import com.kakao.auth.exception.ResponseStatusError;

public class ErrorResult {
    private final Throwable exception;

    public ErrorResult(Throwable exception) {
        this.exception = exception;
    }

    public ErrorResult(ResponseStatusError error) {
        this.exception = error;
    }

    @Override
    public String toString() {
        return "ErrorResult{" + exception + "}";
    }
}
