package com.facebook;

/**
 * Stand-in for the Facebook SDK's profile tracker. The stand-ins load no profile, so the current
 * profile never changes and onCurrentProfileChanged is not called.
 */
public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile _oldProfile, Profile _currentProfile);

    public void stopTracking() {
    }
}
