/*
 * Handles ISBN codes and is one of the three handlers that keep the raw Result. Its button starts
 * a web search for the text "ISBN " followed by the parsed number.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;

import cz.solvivel.citybee.R;

/**
 * A book's ISBN: the button searches the web for the book.
 */
public final class ISBNResultHandler extends ResultHandler {

	ISBNResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result, rawResult);
	}

	@Override
	public int getTitle() {
		return R.string.result_isbn;
	}

	@Override
	public int getButtonText() {
		return R.string.button_book_search;
	}

	@Override
	public void handleButtonPress() {
		webSearch("ISBN " + ((ISBNParsedResult) result).getISBN());
	}
}
