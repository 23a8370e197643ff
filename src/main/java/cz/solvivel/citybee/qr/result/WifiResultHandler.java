/*
 * Handles Wi-Fi codes by building a WifiConfiguration from the parsed SSID, hidden flag,
 * encryption type and password, then registering it with WifiManager. The id that addNetwork
 * returns decides the path: a non-negative id is enabled with other networks disabled, and a
 * negative one opens the system Wi-Fi settings through startIntent.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import cz.solvivel.citybee.R;

/**
 * A Wi-Fi network: the button adds it to the known networks and connects to it. When the
 * system refuses to add it, the Wi-Fi settings open instead.
 */
public final class WifiResultHandler extends ResultHandler {

	WifiResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_wifi;
	}

	@Override
	public int getButtonText() {
		return R.string.button_wifi;
	}

	@Override
	public void handleButtonPress() {
		WifiParsedResult wifi = (WifiParsedResult) result;
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID and text keys in double quotes; for example, the SSID
		// Home is stored as "Home", quotes included.
		config.SSID = '"' + wifi.getSsid() + '"';
		config.hiddenSSID = wifi.isHidden();
		String type = wifi.getNetworkEncryption();
		// WEP puts the password in key slot 0 with no key management, and any other type except
		// nopass is used as a pre-shared key. nopass or a missing type gives an open network.
		if ("WEP".equals(type)) {
			config.wepKeys[0] = '"' + wifi.getPassword() + '"';
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type != null && !"nopass".equals(type)) {
			config.preSharedKey = '"' + wifi.getPassword() + '"';
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int networkId = manager.addNetwork(config);
		if (networkId >= 0) {
			manager.enableNetwork(networkId, true);
			Toast.makeText(activity, R.string.wifi_changing_network, Toast.LENGTH_SHORT).show();
		} else {
			startIntent(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	}
}
