// Stand-in for the Kakao SDK: callback of the logout request.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
}
