package com.facebook.login.widget;

import android.content.Context;
import android.widget.Button;

/**
 * Stand-in for the Facebook SDK's login button: a plain Button.
 */
public class LoginButton extends Button {

    public LoginButton(Context _context) {
        super(_context);
    }
}
