package com.facebook;

/**
 * Stand-in for the Facebook SDK's access-token tracker: from its creation until stopTracking it is
 * told every change of the current AccessToken.
 */
public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.s_kTrackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken _oldAccessToken, AccessToken _currentAccessToken);

    public void stopTracking() {
        AccessToken.s_kTrackers.remove(this);
    }
}
