/*
 * Handles place codes: the button opens the result's geo URI with ACTION_VIEW so an installed app
 * that handles geo URIs shows the place, and startIntent shows a toast when none does.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;

import cz.solvivel.citybee.R;

/**
 * A place (geo: coordinates): the button shows it on a map.
 */
public final class GeoResultHandler extends ResultHandler {

	GeoResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_geo;
	}

	@Override
	public int getButtonText() {
		return R.string.button_show_map;
	}

	@Override
	public void handleButtonPress() {
		openUri(Intent.ACTION_VIEW, ((GeoParsedResult) result).getGeoURI());
	}
}
