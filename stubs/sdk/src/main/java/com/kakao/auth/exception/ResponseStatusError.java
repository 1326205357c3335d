// Stand-in for the Kakao SDK: an error status returned for a Kakao API request.
package com.kakao.auth.exception;

public class ResponseStatusError extends Exception {
    public ResponseStatusError(String message) {
        super(message);
    }
}
