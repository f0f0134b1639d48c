/*
 * Plain mutable holder for the user's profile, filled either through the full constructor or
 * through the no-arg constructor and setters.
 */
package com.midevo.ieileen.app.common.model;

/**
 * The logged-in user: own account (BR), WeChat (WX) or Sina Weibo (SINA).
 */
public class User {

    public enum UserType {
        BR, WX, SINA
    }

    private String userid;
    private String name;
    private String phone;
    private String email;
    private String avatar;
    /**
     * Stays BR unless the full constructor or setUserType supplies another value; either can also
     * set it to null.
     */
    private UserType userType = UserType.BR;
    /**
     * Neither constructor takes this flag, so it is false until setBuyIEileen is called.
     */
    private boolean buyIEileen;

    public User() {
    }

    public User(String userid, String name, String phone, String email, String avatar, UserType userType) {
        this.userid = userid;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.avatar = avatar;
        this.userType = userType;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public boolean isBuyIEileen() {
        return buyIEileen;
    }

    public void setBuyIEileen(boolean buyIEileen) {
        this.buyIEileen = buyIEileen;
    }
}
