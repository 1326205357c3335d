package com.valrelor.beat.auth;

/**
 * Receives login outcomes; access$000 is also handed this callback.
 */
public interface LoginHelper$LoginCallback {

    /**
     * Login Fail
     */
    public void onFail();

    /**
     * 회원가입이 필요한 상황.
     */
    public void signupRequired();

    /**
     * 새로운 기기에서의 로그인 시도를 감지
     */
    public void suggestUnregistDevice(String loginType);

    /**
     * Error Raised
     * @param throwable
     */
    public void onError(Throwable throwable);

    /**
     * Login success
     */
    public void onSuccess();
}
