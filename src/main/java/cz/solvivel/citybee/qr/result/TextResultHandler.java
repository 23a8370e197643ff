/*
 * Handles text codes and any other type: its button web-searches the same display text that
 * getDisplayContents shows, and it also keeps the raw Result.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

import cz.solvivel.citybee.R;

/**
 * Plain text (and any type without its own handler): the button searches the web for it.
 */
public final class TextResultHandler extends ResultHandler {

	TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}

	@Override
	public int getTitle() {
		return R.string.result_text;
	}

	@Override
	public int getButtonText() {
		return R.string.button_web_search;
	}

	@Override
	public void handleButtonPress() {
		webSearch(result.getDisplayResult());
	}
}
