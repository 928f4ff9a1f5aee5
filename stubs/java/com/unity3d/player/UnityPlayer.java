package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view (the engine itself is not rebuilt here). It is a
 * plain FrameLayout that keeps what the activity hands it: each lifecycle and input call in
 * {@link #received}, and each message to the game in {@link #messages}, so a run can show what the
 * game received.
 */
public class UnityPlayer extends FrameLayout {

    /** Every UnitySendMessage call as "object method message", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    /** The lifecycle and input calls that reached this player, oldest first. */
    public final List<Object> received = new ArrayList<Object>();

    public UnityPlayer(ContextWrapper contextwrapper) {
        super(contextwrapper);
    }

    public static void UnitySendMessage(String _kObject, String _kMethod, String _kMessage) {
        synchronized (messages) {
            messages.add(_kObject + " " + _kMethod + " " + _kMessage);
        }
    }

    public void quit() {
        received.add("quit");
    }

    public void pause() {
        received.add("pause");
    }

    public void resume() {
        received.add("resume");
    }

    public void lowMemory() {
        received.add("lowMemory");
    }

    public void configurationChanged(Configuration _config) {
        received.add(_config);
    }

    public void windowFocusChanged(boolean _bHasFocus) {
        received.add("focus " + _bHasFocus);
    }

    public boolean injectEvent(InputEvent _event) {
        received.add(_event);
        return true;
    }
}
