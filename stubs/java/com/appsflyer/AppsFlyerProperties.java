package com.appsflyer;

/**
 * Stand-in for AppsFlyer's settings names: how user e-mails are hashed before they are sent.
 */
public final class AppsFlyerProperties {

    public enum EmailsCryptType {
        MD5
    }
}
