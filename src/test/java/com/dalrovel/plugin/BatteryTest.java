/*
 * Checks that the battery plugin follows the sticky ACTION_BATTERY_CHANGED broadcast, answers
 * charging state and level from the latest one, and sends the game SetBatteryLevel with the whole
 * percent only when that percent changes. onDestroy stops any further messages.
 */
package com.dalrovel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sendsWholePercentOnChangeAndFollowsLatestState() {
        // UnityPlayer.messages is static, so it is emptied before counting.
        UnityPlayer.messages.clear();
        // The sticky broadcast is sent before the plugin exists, so the plugin sees 53 percent as
        // soon as it registers.
        battery(53, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Battery b = new Battery(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(b.IsBatteryCharging());
        // 106 of 200 is again 53 percent, so no message is sent even though the status changes.
        battery(106, 200, BatteryManager.BATTERY_STATUS_CHARGING); // same percent
        assertTrue(b.IsBatteryCharging());
        battery(60, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        // 60 of 100 gives 0.6.
        assertEquals(0.6f, b.GetBatteryPct(), 1e-6f);
        b.onDestroy();
        // After onDestroy, 70 percent sends nothing.
        battery(70, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(List.of("XLSDKGameObject SetBatteryLevel 53", "XLSDKGameObject SetBatteryLevel 60"),
                UnityPlayer.messages);
    }

    /**
     * Sends a sticky battery broadcast and idles the main looper so receivers have run by the time
     * this returns.
     */
    void battery(int _nLevel, int _nScale, int _nStatus) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, _nLevel)
                .putExtra(BatteryManager.EXTRA_SCALE, _nScale).putExtra(BatteryManager.EXTRA_STATUS, _nStatus));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
