// Stand-in for the Kakao SDK: the error that KakaoLink message building and sending throw.
package com.kakao.util;

public class KakaoParameterException extends Exception {
    public enum ERROR_CODE {
        DUPLICATE_OBJECTS_USED, NOT_SUPPORTED
    }

    private final ERROR_CODE code;

    public KakaoParameterException(ERROR_CODE code, String message) {
        super(message);
        this.code = code;
    }
}
