/*
 * Shows a one-button alert dialog on a view's message queue, themed by a style resource found by
 * name. The button press can be reported through a callback in delegate mode.
 */
package com.dalrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

public class UnityPlayerUtil {

    interface IDialogButtonCallBack
    {
        abstract void onButtonCallBack(String _kButtonName);
    }

    public enum eDialogMode {
        delegateCallBack,
    };

    /**
     * Without a callback, pressing the button only dismisses the dialog.
     */
    static public void ShowDialog(final Activity thisActivity, final View thisView, eDialogMode mode, final String title, final String message, final String ok_btn)
    {
        ShowDialog(thisActivity, thisView, mode, title, message, ok_btn, null);
    }

    static public int GetResourseIdByName(Activity _ac, String _group, String _name)
    {
        // getIdentifier returns 0 when no resource has that name and type.
        return _ac.getResources().getIdentifier(_name, _group, _ac.getPackageName());
    }

    static public void ShowDialog(final Activity thisActivity, final View thisView, eDialogMode mode, final String title, final String message, final String ok_btn, final IDialogButtonCallBack _kCallBack)
    {
        // Posting to the view builds and shows the dialog on the UI thread, whichever thread calls
        // this.
        thisView.post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, GetResourseIdByName(thisActivity, "style", "HoloLightTheme")));
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mode == eDialogMode.delegateCallBack) {
                            if (_kCallBack != null) {
                                // The callback gets the button's own label string, which callers
                                // compare by reference.
                                _kCallBack.onButtonCallBack(ok_btn);
                            }
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
}
