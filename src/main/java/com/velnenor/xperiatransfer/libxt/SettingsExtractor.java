/*
 * Reads a fixed set of Android system, global and secure settings and writes them through a native
 * libxt session as three rows, one per settings table, with one string column per key that has a
 * value. Callers may replace any key list and must call setOutputPath before extractContent.
 * extractContent checks the setup, opens the session, writes the rows, records the output file and
 * its sizes in the caller's Result, then closes the session. The session lives in mSessionObject
 * between those steps; close and finalize destroy it, so a later run creates a new one.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

public class SettingsExtractor {
	static { System.loadLibrary("xt"); }

	/**
	 * Native session handle; null means no session is open, and the input helpers then write
	 * nothing.
	 */
	private Object mSessionObject = null;
	private String mOutputXMLFilePath = null;
	/**
	 * These defaults mean no encryption with no key or IV, which extractContent accepts as a valid
	 * setup.
	 */
	private ContentExtractor.EncryptionType mEncryptionType = ContentExtractor.EncryptionType.NoEncryption;
	private byte[] mEncryptionKey = null;
	private byte[] mEncryptionIV = null;
	/**
	 * Set to 1 when setOutputPath gets zip true, else 0, and passed unchanged to session creation.
	 */
	private int mCompressionType = 0;
	/**
	 * Each list is read in order, which sets the column order within its row; adb_enabled is in
	 * both the global and secure lists and is read from each table separately.
	 */
	private ArrayList<String> mGlobalKeys = new ArrayList<String>();
	private ArrayList<String> mSecureKeys, mSystemKeys;
	
	public SettingsExtractor() {
	
		try {
			mGlobalKeys.add("adb_enabled");
			mGlobalKeys.add("airplane_mode_on");
			mGlobalKeys.add("airplane_mode_radios");
			mGlobalKeys.add("always_finish_activities");
			mGlobalKeys.add("animator_duration_scale");
			mGlobalKeys.add("auto_time");
			mGlobalKeys.add("auto_time_zone");
			mGlobalKeys.add("bluetooth_on");
			mGlobalKeys.add("data_roaming");
			mGlobalKeys.add("debug_app");
			mGlobalKeys.add("development_settings_enabled");
			mGlobalKeys.add("device_provisioned");
			mGlobalKeys.add("http_proxy");
			mGlobalKeys.add("mode_ringer");
			mGlobalKeys.add("network_preference");
			mGlobalKeys.add("show_processes");
			mGlobalKeys.add("stay_on_while_plugged_in");
			mGlobalKeys.add("transition_animation_scale");
			mGlobalKeys.add("usb_mass_storage_enabled");
			mGlobalKeys.add("use_google_mail");
			mGlobalKeys.add("wait_for_debugger");
			mGlobalKeys.add("wifi_max_dhcp_retry_count");
			mGlobalKeys.add("wifi_mobile_data_transition_wakelock_timeout_ms");
			mGlobalKeys.add("wifi_networks_available_notification_on");
			mGlobalKeys.add("wifi_networks_available_repeat_delay");
			mGlobalKeys.add("wifi_num_open_networks_kept");
			mGlobalKeys.add("wifi_on");
			mGlobalKeys.add("wifi_sleep_policy");
			mGlobalKeys.add("wifi_watchdog_on");
			mGlobalKeys.add("window_animation_scale");
		} catch (Exception e) {
			Log.i("libxt", "Failed to set global keys");
		}
		
		mSecureKeys = new ArrayList<String>();
		try {
			mSecureKeys.add("accessibility_enabled");
			mSecureKeys.add("speak_password");
			mSecureKeys.add("adb_enabled");
			mSecureKeys.add("allowed_geolocation_origins");
			mSecureKeys.add("mock_location");
			mSecureKeys.add("enabled_accessibility_services");
			mSecureKeys.add("install_non_market_apps");
			mSecureKeys.add("location_mode");
			mSecureKeys.add("lock_pattern_visible_pattern");
			mSecureKeys.add("touch_exploration_enabled");
			mSecureKeys.add("tts_default_pitch");
			mSecureKeys.add("tts_default_rate");
			mSecureKeys.add("tts_default_synth");
			mSecureKeys.add("tts_enabled_plugins");
		} catch (Exception e) {
			Log.i("libxt", "Failed to set secure keys");
		}
		
		mSystemKeys = new ArrayList<String>();
		try {
			mSystemKeys.add("accelerometer_rotation");
			mSystemKeys.add("alarm_alert");
			mSystemKeys.add("bluetooth_discoverability");
			mSystemKeys.add("bluetooth_discoverability_timeout");
			mSystemKeys.add("date_format");
			mSystemKeys.add("dtmf_tone");
			mSystemKeys.add("end_button_behavior");
			mSystemKeys.add("font_scale");
			mSystemKeys.add("haptic_feedback_enabled");
			mSystemKeys.add("mode_ringer_streams_affected");
			mSystemKeys.add("mute_streams_affected");
			mSystemKeys.add("screen_brightness_mode");
			mSystemKeys.add("screen_brightness");
			mSystemKeys.add("screen_off_timeout");
			mSystemKeys.add("setup_wizard_has_run");
			mSystemKeys.add("SHOW_GTALK_SERVICE_STATUS");
			mSystemKeys.add("sound_effects_enabled");
			mSystemKeys.add("auto_caps");
			mSystemKeys.add("auto_punctuate");
			mSystemKeys.add("show_password");
			mSystemKeys.add("time_12_24");
			mSystemKeys.add("user_rotation");
			mSystemKeys.add("vibrate_on");
			mSystemKeys.add("volume_alarm");
			mSystemKeys.add("volume_bluetooth_sco");
			mSystemKeys.add("volume_music");
			mSystemKeys.add("volume_notification");
			mSystemKeys.add("volume_ring");
			mSystemKeys.add("volume_system");
			mSystemKeys.add("volume_voice");
		} catch (Exception e) {
			Log.i("libxt", "Failed to set system keys");
		}
		
	}
	
	@Override
	protected void finalize() {
		close();
	}
	
	public void close() {
		if (mSessionObject != null) {
			ContentExtractor.xtDestroySession(mSessionObject);
			mSessionObject = null;
		}
	}
	
	/**
	 * Replaces the whole list in the given order; duplicates are kept and each is written as its
	 * own column, and the secure and system overrides below work the same way.
	 */
	public void overrideGlobalKeys(ArrayList<String> newKeys) {
		mGlobalKeys.clear();
		mGlobalKeys.addAll(newKeys);
	}

	public void overrideSecureKeys(ArrayList<String> newKeys) {
		mSecureKeys.clear();
		mSecureKeys.addAll(newKeys);
	}
	
	public void overrideSystemKeys(ArrayList<String> newKeys) {
		mSystemKeys.clear();
		mSystemKeys.addAll(newKeys);
	}
	
	/**
	 * Only stores the settings, with the key and IV arrays held by reference; nothing is checked
	 * until extractContent runs.
	 */
	public void setOutputPath(String filePath, ContentExtractor.EncryptionType encryptionType, byte[] encryptionKey, byte[] encryptionIV, boolean zip) {
		mOutputXMLFilePath = filePath;
		mEncryptionType = encryptionType;
		mEncryptionKey = encryptionKey;
		mEncryptionIV = encryptionIV;
		mCompressionType = zip ? 1 : 0;
	}

	public ContentExtractor.Result extractContent(Context ctx, ContentExtractor.Result result) {

		// No context or output path gives ERROR_SETUP_INCOMPLETE, bad encryption settings
		// ERROR_BAD_ENCRYPTION, no resolver or no session ERROR, and a finished run SUCCESS.
		if (ctx == null || mOutputXMLFilePath == null) { result.result = ContentExtractor.Result.ERROR_SETUP_INCOMPLETE; return result; }
		// With encryption, the key must be 16, 24 or 32 bytes and the IV, if given, 16 bytes, so a
		// 20-byte key fails here; without encryption, any key or IV fails.
		if (mEncryptionType != ContentExtractor.EncryptionType.NoEncryption) {
			if (mEncryptionKey == null) { result.result = ContentExtractor.Result.ERROR_BAD_ENCRYPTION; return result; }
			if (mEncryptionKey.length != 16 && mEncryptionKey.length != 24 && mEncryptionKey.length != 32) { result.result = ContentExtractor.Result.ERROR_BAD_ENCRYPTION; return result; }
			if (mEncryptionIV != null && mEncryptionIV.length != 16) { result.result = ContentExtractor.Result.ERROR_BAD_ENCRYPTION; return result; }
		} else if (mEncryptionKey != null || mEncryptionIV != null) {
			result.result = ContentExtractor.Result.ERROR_BAD_ENCRYPTION; return result;
		}
		ContentResolver cr = ctx.getContentResolver();
		if (cr == null) { result.result = ContentExtractor.Result.ERROR; return result; }

		if (mSessionObject == null) { // no session: create one.
			// The session is named "Settings" and gets the key, IV and compression chosen in
			// setOutputPath; the third argument is always null here.
			mSessionObject = ContentExtractor.xtCreateSession("Settings", mOutputXMLFilePath, null, mEncryptionKey, mEncryptionIV, mCompressionType); 
		}
		if (mSessionObject == null) { result.result = ContentExtractor.Result.ERROR; return result; }

		// Each settings class is instantiated first so that an unavailable class fails with an Error before any row is written.
		try {
			new Settings.System();
			inputBeginRow("system");
			// Keys whose value is null are skipped, so an unset setting adds no column.
			for (String key : mSystemKeys) {
				try {
					String value = Settings.System.getString(cr, key);
					if (value != null)
					{
						inputStringColumn(key, value, result);
						// Both counters rise per key written, not per row: three system keys with
						// values add 3 to each.
						result.primaryRowCount++;
						result.rowCount++;
					}
				} catch (Exception e)
				{
					// An exception on one key skips only that key; the loop and the row go on.
					Log.i("libxt", "System key " + key + " failed");
				}
			}
			inputEndRow();
		} catch (Error e) {
			// Catching Error here keeps a failure in one settings table from stopping the tables
			// after it.
			Log.i("libxt", "System settings failed");
		}
		
		try {
			new Settings.Global();
			inputBeginRow("global");
			for (String key : mGlobalKeys) {
				try {
					String value = Settings.Global.getString(cr, key);
					if (value != null)
					{
						inputStringColumn(key, value, result);
						result.primaryRowCount++;
						result.rowCount++;
					}
				} catch (Exception e)
				{
					Log.i("libxt", "Global key " + key + " failed");
				}
			}
			inputEndRow();
		} catch (Error e) {
			Log.i("libxt", "Global settings failed");
		}

		try {
			new Settings.Secure();
			inputBeginRow("secure");
			for (String key : mSecureKeys) {
				try {
					String value = Settings.Secure.getString(cr, key);
					if (value != null)
					{
						inputStringColumn(key, value, result);
						result.primaryRowCount++;
						result.rowCount++;
					}
				} catch (Exception e)
				{
					Log.i("libxt", "Secure key " + key + " failed");
				}
			}
			inputEndRow();
		} catch (Error e) {
			Log.i("libxt", "Secure settings failed");
		}
		
		// Get the values that were extracted:
		long size = ContentExtractor.xtGetValue(mSessionObject, 0, 0);
		// Both values are read from the open session, so this must run before close below destroys
		// it and clears the handle.
		long compressedSize = ContentExtractor.xtGetValue(mSessionObject, 0, 1);

		result.addOutputFile(mOutputXMLFilePath, size, compressedSize);
		
		close(); // close the session.
		
		// SUCCESS is returned even if every table failed or no key had a value.
		result.result = ContentExtractor.Result.SUCCESS; 
		return result;
	}

	/* private functions to interact with session object */ 
	private void inputBeginRow(String name) {
		// Each helper does nothing when no session is open.
		if (mSessionObject != null) {
			ContentExtractor.xtInputBeginRow(mSessionObject, name);
		}
	}
	private void inputEndRow() {
		if (mSessionObject != null) {
			ContentExtractor.xtInputEndRow(mSessionObject);
		}
	}
	private void inputStringColumn(String name, String value, ContentExtractor.Result result) {
		if (mSessionObject != null) {
			if (name != null) ContentExtractor.xtInputStringColumn(mSessionObject, name, value);
		}
		// contentSize grows by the value length plus one even when there is no session or no name:
		// a value of "30000" adds 6.
		if (value != null) { result.contentSize += value.length() + 1; }
	}

}
