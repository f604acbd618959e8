package de.daltalix.android.idhashlib;

/**
 * Utility class indicating if device ids are enabled.
 * When enabled, device id's are collected in addition to the advertising id.
 */
class DeviceIds {
	
	/**
	 * Process-wide switch, off by default; read each time RequestData is built.
	 */
	private static boolean enabled = false;
	
	public static void setEnabled(boolean enabled) 
	{
		DeviceIds.enabled = enabled;
	}
	
	public static boolean getEnabled(){
		return DeviceIds.enabled;
	}
}
