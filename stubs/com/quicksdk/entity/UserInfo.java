/*
 * Stand-in for the QuickSDK channel host (not served by any registry): the user the adapter hands to the
 * game after login.
 */
package com.quicksdk.entity;

public class UserInfo {

    private String uid;
    private String userName;
    private String token;
    private String realName;
    private String age;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** "1" when the user passed real-name verification, else "0". */
    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setAge(String age) {
        this.age = age;
    }
}
