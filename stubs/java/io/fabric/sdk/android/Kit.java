package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (a library Fabric starts): it has a version.
 */
public abstract class Kit {

    public abstract String getVersion();
}
