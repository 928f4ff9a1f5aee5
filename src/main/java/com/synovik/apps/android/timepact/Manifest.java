/*
 * Declares a custom permission name as a constant for code references.
 */
package com.synovik.apps.android.timepact;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.synovik.apps.ios.timepact.permission.C2D_MESSAGE";
    }
}
