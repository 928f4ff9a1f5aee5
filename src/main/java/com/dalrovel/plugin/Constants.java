package com.dalrovel.plugin;

/**
 * The Class Constants.
 */
public class Constants {
	
    // Unity GameObject reference
    
    /** The Constant XLSDK_GAMEOBJECT. */
    public static final String XLSDK_GAMEOBJECT = "XLSDKGameObject";
}
