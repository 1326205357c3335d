// Stand-in for the Kakao SDK: the user profile request task. No Kakao session can be open, so the
// request fails with a closed session.
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.auth.tasks.KakaoResultTask;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;

import java.util.List;

public class MeRequestTask extends KakaoResultTask<UserProfile> {
    public MeRequestTask(MeResponseCallback callback, List<String> propertyKeys, boolean secureResource) {
        super(callback);
    }

    @Override
    public UserProfile call() throws Exception {
        if (Session.getCurrentSession().isClosed()) {
            throw new KakaoException("Kakao session is closed");
        }
        return new UserProfile();
    }
}
