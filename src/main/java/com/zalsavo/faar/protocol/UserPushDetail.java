package com.zalsavo.faar.protocol;

/**
 * The device's push registration as the SDK's server keeps it: the platform and the GCM token.
 */
public class UserPushDetail {

    private String platform;
    private String token;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
