/*
 * Holds tokens and profile fields read from JSON strings. One constructor reads an auth result
 * bundle's token and user JSON; the other takes a stored token and account JSON, which use
 * different key names, and leaves the refresh token and auth code null. Parse errors are logged,
 * not thrown, leaving unset fields null.
 */
package com.transsion.palmsdk.data;

import palm.id.auth.util.PalmIdHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * 授权结果: Token 与用户信息.
 */
public class PalmAuthResult {
    private String accessToken;
    private String refreshToken;
    private String openid;
    private String authCode;
    private String nickName;
    private String userName;
    private String avatarUrl;

    /**
     * Reads the "token_info" and "user_info" JSON strings of an auth result bundle.
     */
    public PalmAuthResult(Bundle bundle) {
        // One try covers both parts, so malformed token JSON also skips the user JSON.
        try {
            String tokenInfo = bundle.getString("token_info");
            if (!TextUtils.isEmpty(tokenInfo)) {
                JSONObject token = new JSONObject(tokenInfo);
                // Absent keys give null rather than an empty string.
                accessToken = token.optString("access_token", null);
                refreshToken = token.optString("refresh_token", null);
                openid = token.optString("open_id", null);
                authCode = token.optString("auth_code", null);
            }
            String userInfo = bundle.getString("user_info");
            if (!TextUtils.isEmpty(userInfo)) {
                JSONObject user = new JSONObject(userInfo);
                nickName = user.optString("nickName", null);
                userName = user.optString("userName", null);
                avatarUrl = user.optString("avatarUrl", null);
            }
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    /**
     * The stored access token and the signed-in account's JSON.
     */
    public PalmAuthResult(String token, String accountInfo) {
        // The token is kept even when the account JSON is empty or fails to parse.
        accessToken = token;
        try {
            if (!TextUtils.isEmpty(accountInfo)) {
                JSONObject account = new JSONObject(accountInfo);
                // Keys here differ from the auth bundle's: "openId", "nickname" and "username"
                // against "open_id", "nickName" and "userName".
                openid = account.optString("openId", null);
                nickName = account.optString("nickname", null);
                userName = account.optString("username", null);
                avatarUrl = account.optString("avatarUrl", null);
            }
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenid() {
        return openid;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
