// Stand-in for the Kakao SDK (not on Maven Central): the error a failed Kakao session reports.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
