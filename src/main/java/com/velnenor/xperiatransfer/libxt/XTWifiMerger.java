/*
 * Turns a row with ssid and key_mgmt columns, plus optional psk, wep_key0 and scan_ssid, into a
 * WifiConfiguration. It adds the network to the device only when no configured network has the
 * same SSID. handleRow returns 1 when the network was added and then found and enabled, otherwise
 * 0.
 */
package com.velnenor.xperiatransfer.libxt;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class XTWifiMerger implements XTTableHandler {

	private Context mContext;
	
	public XTWifiMerger(Context ctx) {
		mContext = ctx;
	}
	
	@Override
	public int handleRow(XTRow row) {

		String ssid = row.columnString("ssid");
    	String key_mgmt = row.columnString("key_mgmt");
    	boolean config_valid = true;

    	// A missing or empty SSID or a missing key_mgmt gives 0 without touching the device.
    	if (ssid != null && key_mgmt != null && ssid.length() > 0) {
	    	WifiConfiguration wc = new WifiConfiguration();
	    	wc.SSID = ssid;
	    	// Only the presence of scan_ssid matters; any value, even an empty one, marks the
	    	// network hidden.
	    	if (row.hasColumn("scan_ssid")) {
	    		wc.hiddenSSID = true;
	    	}
	    	
	    	// key_mgmt is matched case-insensitively by substring and the branches are tried in
	    	// order, so "WPA-PSK" reaches the second branch and "NONE" the first.
	    	if (key_mgmt.toLowerCase().contains("none")) {
	    		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	    		String wep0 = row.columnString("wep_key0");
	    		if (wep0 != null && wep0.length() > 0) {
	    	    	wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
	    			wc.wepKeys = new String[1];
	    			wc.wepKeys[0] = wep0;
	    		}
	    		
	    	} else if (key_mgmt.toLowerCase().contains("wpa-psk")) {
	    		String psk = row.columnString("psk");
	    		if (psk != null && psk.length() > 0) {
	    			wc.preSharedKey = psk;
	    		} else {
	    			config_valid = false; // not an error; just PSK missing
	    		}
	    	} else if (key_mgmt.toLowerCase().contains("ieee8021")) {  // enterprise; not  clear what auth type.
	    		config_valid = false; // not an error; just unsupported configuration
	    	} else {
	    		config_valid = false; // not an error; just another unsupported configuration
	    	}

	    	if (config_valid) {

		    	WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		    	List<WifiConfiguration> currentConfig = wm.getConfiguredNetworks();
		    	// A null list of configured networks gives 0 without adding anything.
		    	if (currentConfig == null) {
		    		return 0;
		    	}
		    	boolean found = false;
		    	for (WifiConfiguration conf : currentConfig) {
		    		if (conf.SSID != null) {
		    			// SSIDs are compared by exact, case-sensitive string equality with the
		    			// value from the row.
		    			if (conf.SSID.equals(ssid)) { // already exists
		    				found = true;
		    				break;
		    			}
		    		}
		    	}
		    	if (!found) {
		    		wm.addNetwork(wc);
		    		// now enable this one:
			    	currentConfig = wm.getConfiguredNetworks();
			    	// The list is read again to find the networkId given to the new entry;
			    	// enableNetwork with false leaves the other networks enabled.
			    	for (WifiConfiguration conf : currentConfig) {
			    		if (conf.SSID != null) {
			    			if (conf.SSID.equals(ssid)) { // the one we added
			    				wm.enableNetwork(conf.networkId, false);
			    				return 1;
			    			}
			    		}
			    	}
		    	}
	    	}
    	}
    	return 0;
	}
}
