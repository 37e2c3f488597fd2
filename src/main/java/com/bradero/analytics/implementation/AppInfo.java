package com.bradero.analytics.implementation;

/**
 * The ids that tracking requests carry. userId stays null until a Facebook user is logged.
 */
public class AppInfo {

    final String gameId;
    final String appId;
    final String token;
    volatile String userId;

    public AppInfo(String gameId, String appId, String token)
    {
        this.gameId = gameId;
        this.appId = appId;
        this.token = token;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
