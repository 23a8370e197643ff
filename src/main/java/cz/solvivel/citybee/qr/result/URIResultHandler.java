/*
 * Handles URI codes that reach the handler dialog; in CaptureActivity these are the ones showLink
 * does not take. The button views the URI with ACTION_VIEW and lets the system choose an app for
 * its scheme.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

import cz.solvivel.citybee.R;

/**
 * An address: the button opens it in the application that handles it.
 */
public final class URIResultHandler extends ResultHandler {

	URIResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_uri;
	}

	@Override
	public int getButtonText() {
		return R.string.button_open_browser;
	}

	@Override
	public void handleButtonPress() {
		openUri(Intent.ACTION_VIEW, ((URIParsedResult) result).getURI());
	}
}
