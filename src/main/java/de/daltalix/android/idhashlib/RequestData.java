/*
 * Builds a read-only map of MD5-hashed client identifiers, keyed by name, when the object is
 * constructed. It always tries the installation id. When the Play services classes are present and
 * the services report SUCCESS, it adds the advertising id unless ad tracking is limited. Android
 * ID, IMEI and Wi-Fi MAC are added when DeviceIds is enabled, or when the classes are present but
 * the services are neither available nor waiting for an update. Each lookup that fails is skipped,
 * and only hex hashes enter the map.
 */
package de.daltalix.android.idhashlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles identifiers that are sent with every request.
 * 
 */
public final class RequestData 
{
	private static final String TAG = RequestData.class.toString();
 	
	/**
	 * The keys depend on which lookups succeeded: installationId, advertisingIdentifier,
	 * androidId, imei and wifiMac.
	 */
	public final Map<String, String> clientUUIDs;
	
	public RequestData(Context context) {
				
		Map<String, String> clientIds = new HashMap<String, String>();
		
		PackageManager pm = context.getPackageManager();
		
		TelephonyManager teleph = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
		
		// installation id (much like an emulated idfv)
		String installationId = InstallationId.getInstallationId(context);
		// Null when the installation file could not be created or read; the key is then left out.
		if (installationId != null) {
			clientIds.put("installationId", MD5Hash.md5Hash(installationId, "MD5"));
		}
		
		
		// Check if google play services are installed
		boolean isGooglePlayInstalled = false;
		// Probing by class name means the direct GooglePlayServicesUtil calls below run only when
		// that class exists at runtime, which avoids a NoClassDefFoundError.
		try {
			Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			isGooglePlayInstalled = true;
		} catch (ClassNotFoundException e) {
			isGooglePlayInstalled = false;
		}
		
		boolean googlePlayAvailable = false;
		if(isGooglePlayInstalled){
			
			IRLogger.logDebugMessage(TAG, "Google play services libs are linked");
			
			// preference 1: anonymous advertising/device id's
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
				// Only SUCCESS leads to the advertising id lookup; other statuses fall through to
				// the branches below.
				googlePlayAvailable = true;
			} 
									
			// Show advertising id's if google play is present on the device.
			// Also show device id's if user explicitly enables them.
			if (googlePlayAvailable) {
				IRLogger.logDebugMessage(TAG, "Google play services found on device.");
				// The lookup can throw; a failure drops only the advertising id.
				// googlePlayAvailable stays true, so it does not turn on the device id path.
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// With ad tracking limited, nothing is stored and nothing is logged.
					if (!adInfo.isLimitAdTrackingEnabled()) {
						String advertisingIdentifier = adInfo.getId();
						if (advertisingIdentifier != null) {
							String advertisingIdHash = MD5Hash.md5Hash(advertisingIdentifier, "MD5");
							clientIds.put("advertisingIdentifier", advertisingIdHash);
							IRLogger.logDebugMessage(TAG, "Advertising ID: " + advertisingIdHash);
						}else{
							IRLogger.logDebugMessage(TAG, "Advertising ID is unavailable.");
						}
					}
				} catch (Exception e) {
					IRLogger.logErrorMessage(TAG, e + " while retrieving advertising id: " + e.getMessage());
				}
				
			} else if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) 
					== ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {		    
				
				// an outdated services version still counts as available
				googlePlayAvailable = true;
			    
			} else {
				IRLogger.logDebugMessage(TAG, "Google play services not found on device. Advertising ID will not be logged.");		
			}
		}
			
		
		// preference 2: device id's
		if ((isGooglePlayInstalled && !googlePlayAvailable)  || DeviceIds.getEnabled()) {
			
			if(DeviceIds.getEnabled()){
				IRLogger.logDebugMessage(TAG, "Device id's are enabled and will also be logged.");
			}else{
				IRLogger.logDebugMessage(TAG, "Logging device id's because google play services are not installed on the device.");
			}
			
			// ANDROID_ID needs no permission check but can be null, so it is stored only when
			// present.
			String androidID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (androidID != null) {
				clientIds.put("androidId", MD5Hash.md5Hash(androidID, "MD5"));
			}

			try {
				// Any result other than PERMISSION_DENIED counts as granted. An exception here
				// costs only the imei key.
				if (pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) != PackageManager.PERMISSION_DENIED) {
					String imei = teleph.getDeviceId();
					if (imei != null) {
						clientIds.put("imei", MD5Hash.md5Hash(imei, "MD5"));
					}
				}
			} catch (Exception e) {
				IRLogger.logErrorMessage(TAG, e + " while retrieving device id: " + e.getMessage());
			}

			try {
				if (pm.checkPermission("android.permission.ACCESS_WIFI_STATE", context.getPackageName()) != PackageManager.PERMISSION_DENIED) {
					WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// A null MAC is skipped. A failure in this block, such as a missing Wi-Fi
					// service, drops only the wifiMac key.
					String mac = wm.getConnectionInfo().getMacAddress();
					if (mac != null) {
						clientIds.put("wifiMac", MD5Hash.md5Hash(mac, "MD5"));
					}
				}
			} catch (Exception e) {
				IRLogger.logErrorMessage(TAG, e + " while retrieving wlan mac: " + e.getMessage());
			}
		}

		// Wrapping happens after all lookups, and clientIds is not used anywhere else, so callers
		// get a fixed snapshot that cannot change.
		clientUUIDs = Collections.unmodifiableMap(clientIds);
	}
}
