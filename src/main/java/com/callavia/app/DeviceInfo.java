/*
 * Collects device identification and build details into public fields and formats some of them
 * into one readable summary line. The constructor sets defaults, ReadDeviceInfo overwrites the
 * build and ID fields, and GetDeviceSummary reads them, so callers should run ReadDeviceInfo
 * first.
 */
package com.callavia.app;

import android.content.ContentResolver;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

public class DeviceInfo {
	public int userid;
	public int eventid;
	public String brand;
	public String device;
	public String model;
	public String product;
	public String release;
	public String version;
	public String manufacturer;
	public String androidID;
	public String WIFIMacAddress;
	public String firstname;
	public String lastname;
	public double lat;
	public double lon;
	public String deviceid;

	/**
	 * androidID, WIFIMacAddress, version and release are not set here, so a summary taken before
	 * ReadDeviceInfo ends with "Version: null, Release: null."
	 */
	public DeviceInfo() {
		DebugMsg("DeviceInfo - Initialize");
		userid = 0;
		eventid = 0;
		brand = "";
		device = "";
		model = "";
		product = "";
		manufacturer = "";
		firstname = "";
		lastname = "";
		lat = 0;
		lon = 0;
		deviceid = "";
	}

	public void ReadDeviceInfo(ContentResolver cr, WifiManager wm) {
		brand = "";
		device = "";
		model = "";
		product = "";
		manufacturer = "";

		if (cr != null) {
			androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
		} else {
			androidID = "Unknown AndroidID";
		}

		WIFIMacAddress = "Unknown";

		// Settings.Secure.getString can return null; then, or for an empty ID, deviceid falls back
		// to "Unknown". With no resolver the placeholder text is non-empty, so it becomes
		// deviceid.
		if (androidID != null && androidID.length() > 0) {
			deviceid = androidID;
		} else {
			deviceid = WIFIMacAddress;
		}

		Class<Build> buildClass = Build.class;
		Build buildInstance = new Build();

		// BRAND and MANUFACTURER are static, so Field.get ignores buildInstance. A failed lookup
		// prints the stack trace and leaves the field with the empty string set above.
		try {
			Field brandField = buildClass.getField("BRAND");
			brand = (String) brandField.get(buildInstance);
			Field manufacturerField = buildClass.getField("MANUFACTURER");
			manufacturer = (String) manufacturerField.get(buildInstance);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		model = Build.MODEL;
		device = Build.DEVICE;
		version = Build.VERSION.SDK;
		release = Build.VERSION.RELEASE;
	}

	public String GetDeviceSummary() {
		String sReturn = "";

		sReturn += "Brand: " + brand + ", ";
		sReturn += "Device: " + device + ", ";
		sReturn += "Model: " + model + ", ";
		sReturn += "Manufacturer: ";
		sReturn += manufacturer + ", ";
		sReturn += "Version: " + version + ", ";
		sReturn += "Release: " + release + ".";

		return sReturn;
	}

	public void DebugMsg(String msg) {
	}
}
