/*
 * Handles product codes: the button searches the web for the normalized product ID rather than the
 * raw scanned text, through webSearch, which shows a toast when no app takes ACTION_WEB_SEARCH.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;

import cz.solvivel.citybee.R;

/**
 * A product code: the button searches the web for it.
 */
public final class ProductResultHandler extends ResultHandler {

	ProductResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}

	@Override
	public int getTitle() {
		return R.string.result_product;
	}

	@Override
	public int getButtonText() {
		return R.string.button_product_search;
	}

	@Override
	public void handleButtonPress() {
		webSearch(((ProductParsedResult) result).getNormalizedProductID());
	}
}
