package com.dalrovel;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/**
 * The README's start command: launches UnityPlayerActivity_2 in Robolectric against the stand-in
 * servers of stubs/, grants its permissions one by one, and prints every message the game received.
 * Not part of the test run (its name does not end in Test).
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        // waitFor fails after 15 s if the SDK never initializes.
        waitFor(() -> activity.m_bInitialize);
        System.out.println("Messages the game received:");
        // Locked like every other reader of UnityPlayer.messages.
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages)
                System.out.println("  " + m);
        }
    }
}
