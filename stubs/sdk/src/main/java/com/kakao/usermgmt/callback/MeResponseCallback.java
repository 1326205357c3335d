// Stand-in for the Kakao SDK: callback of the user profile request. A failure with no open session
// reaches onSessionClosed.
package com.kakao.usermgmt.callback;

import com.kakao.auth.ErrorResult;
import com.kakao.auth.callback.ResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

public abstract class MeResponseCallback extends ResponseCallback<UserProfile> {
    public abstract void onSuccess(UserProfile userProfile);

    public abstract void onFailure();

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    @Override
    public void onSuccessForUiThread(UserProfile result) {
        onSuccess(result);
    }

    @Override
    public void onFailureForUiThread(ErrorResult errorResult) {
        onSessionClosed(errorResult);
    }
}
