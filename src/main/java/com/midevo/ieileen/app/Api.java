package com.midevo.ieileen.app;

import android.util.Base64;

/**
 * Authorization header values of the web APIs (HTTP Basic). The credentials are placeholders.
 */
public class Api {

    // multipart avatar upload
    public static final String BASIC_AUTH = basic("ieileen:YOUR_API_PASSWORD");

    // device check, validation code and share actions
    public static final String BASIC_AUTH_ACTION = basic("ieileen_action:YOUR_ACTION_API_PASSWORD");

    private static String basic(String credentials) {
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }
}
