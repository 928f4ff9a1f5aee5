package com.google.android.gms.common;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Google's sign-in button: a plain FrameLayout holding the views given to it.
 */
public class SignInButton extends FrameLayout {

    public SignInButton(Context _context) {
        super(_context);
    }
}
