package com.dalrovel.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

/**
 * The Class Battery.
 */
public class Battery {
	
	/** The Battery intent. */
	Intent m_BatteryIntent;
	
	/** The m_ context. */
	private Context m_Context;
    
    
    /** The TAG. */
	final String TAG = "Battery";
	
	/** The pre pct. */
	String m_PrePct = "";
    
    /**
     * Instantiates a new battery.
     *
     * @param context the context
     */
    public Battery(Context context) {
    	
    	
    	
    	// Store the context for later use
    	m_Context = context;
 
    	
    	// Register for battery level changes
    	m_BatteryIntent = m_Context.registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	
    }
    
    /**
     * On destroy.
     */
    public void onDestroy() {
    	// Unregistering a receiver that was never registered, or one already unregistered, throws
    	// IllegalArgumentException, so this must run at most once for each construction.
    	m_Context.unregisterReceiver(this.mBatInfoReceiver);
    	
        Log.d(TAG, "onDestroy");
    }
    
    /**
     * Gets the battery pct.
     *
     * @return the battery pct
     */
    public float GetBatteryPct()
    {
    	float fPct = 0.0f;
        
    	
    	// The sticky intent is null when no battery broadcast has been delivered yet, and the
    	// method then reports 0.
    	if( m_BatteryIntent == null )
    	{
    		return fPct;
    	}
        
        // The intent is the latest battery broadcast, refreshed by the receiver below.
        int level = m_BatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = m_BatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        
        
        
        // The value is a fraction, not a percent, so level 50 at scale 100 gives 0.5. If either
        // extra is missing, the -1 defaults give -1/100 or a division by -1, and no check is made
        // here.
        fPct = (float)level / scale;
        
        
        return fPct;
    }
    
    
    /**
     * Checks if is battery charging.
     *
     * @return true, if is battery charging
     */
    public boolean IsBatteryCharging()
    {
    	// Are we charging / charged?
    	
    	boolean bCharging = false;
    	
    	if( m_BatteryIntent == null )
    	{
    		return bCharging;
    	}
        
    	
        // FULL counts as charging, so a plugged-in, full battery returns true.
        int status = m_BatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        bCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                status == BatteryManager.BATTERY_STATUS_FULL;
        
        
        return bCharging;
    }
 
    
    /**
     * Broadcast Receiver for the battery changed events
     */
     private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
                m_BatteryIntent = intent;
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                
                
                
                // The fraction is scaled to a whole percent and truncated, so level 37 at scale 50
                // gives "74".
                String stpct = Integer.toString((int)(level * 100.0f / scale));
                // Unity is only sent a message when the whole-percent text changes, which filters
                // out broadcasts that only change voltage or temperature.
                if( !stpct.contentEquals(m_PrePct) )
                {
                	SendUnityMessage(Constants.XLSDK_GAMEOBJECT, "SetBatteryLevel", stpct);
                	m_PrePct = stpct;
                }
                
                
                
        }
    };
    
    
    /**
     * Send unity message.
     *
     * @param _kGameObject the k game object
     * @param _kMethod the k method
     * @param _kMsg the k msg
     */
    void SendUnityMessage(String _kGameObject, String _kMethod, String _kMsg )
    {
    	Log.d(TAG, "SendUnityMessage("+_kGameObject + ", "+_kMethod +", "+_kMsg + ")");
	    com.unity3d.player.UnityPlayer.UnitySendMessage(_kGameObject,_kMethod,_kMsg);
    }
	

}
