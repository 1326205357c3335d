// Stand-in for the Kakao SDK: the signed-in Kakao user's profile.
package com.kakao.usermgmt.response.model;

public class UserProfile {
    public long id;
}
