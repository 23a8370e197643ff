/*
 * Handles phone-number codes: the button passes the library's tel: URI to ACTION_DIAL, which opens
 * the dialer with the number filled in but does not place the call.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;

import cz.solvivel.citybee.R;

/**
 * A phone number: the button opens the dialer with it.
 */
public final class TelResultHandler extends ResultHandler {

	TelResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_tel;
	}

	@Override
	public int getButtonText() {
		return R.string.button_dial;
	}

	@Override
	public void handleButtonPress() {
		openUri(Intent.ACTION_DIAL, ((TelParsedResult) result).getTelURI());
	}
}
