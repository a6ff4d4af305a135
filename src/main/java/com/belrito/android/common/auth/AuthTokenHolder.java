package com.belrito.android.common.auth;

/**
 * The auth token the call server handed out at sign-in; null when signed out.
 */
public final class AuthTokenHolder {
    private static volatile String authToken;

    private AuthTokenHolder() {
    }

    public static String getAuthToken() {
        return authToken;
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }
}
