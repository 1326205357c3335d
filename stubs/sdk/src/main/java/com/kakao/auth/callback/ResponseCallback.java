// Stand-in for the Kakao SDK: callback of a Kakao API request, called on the UI thread by KakaoResultTask.
package com.kakao.auth.callback;

import com.kakao.auth.ErrorResult;

public abstract class ResponseCallback<T> {
    public abstract void onSuccessForUiThread(T result);

    public abstract void onFailureForUiThread(ErrorResult errorResult);

    public void onDidEnd() {
    }
}
