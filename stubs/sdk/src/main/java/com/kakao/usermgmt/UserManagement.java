// Stand-in for the Kakao SDK user management: logging out closes the (always closed) session.
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.usermgmt.callback.LogoutResponseCallback;

public class UserManagement {
    public static void requestLogout(LogoutResponseCallback callback) {
        Session.getCurrentSession().internalClose(null, true);
    }
}
