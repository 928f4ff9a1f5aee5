package com.dalrovel.UnityPlayerActivity;

/**
 * The Class Manifest.
 */
public final class Manifest {
	
	/**
	 * The Class permission.
	 */
	public static final class permission {
		
		/** The Constant C2D_MESSAGE. */
		public static final String C2D_MESSAGE = "com.synovik.apps.ios.timepact.permission.C2D_MESSAGE";
	}
}
