/*
 * Defines what the capture screen needs for every scanned code: getTitle and getButtonText give
 * string resources, getDisplayContents gives the text shown, and handleButtonPress runs the
 * action. Subclasses keep the activity and parsed result passed in. They start their actions
 * through startIntent, openUri or webSearch, all of which end in startIntent, so a missing target
 * app shows msg_intent_failed instead of throwing.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

import cz.solvivel.citybee.R;

/**
 * Base of the handlers of a scanned code: its title, the contents to show and one action button.
 */
public abstract class ResultHandler {

	/**
	 * Used both to start intents and as the context for toasts.
	 */
	protected final Activity activity;
	protected final ParsedResult result;
	/**
	 * Only the product, ISBN and text handlers get the raw result; null in the others.
	 */
	protected final Result rawResult;

	ResultHandler(Activity activity, ParsedResult result) {
		this(activity, result, null);
	}

	ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		this.activity = activity;
		this.result = result;
		this.rawResult = rawResult;
	}

	public ParsedResult getResult() {
		return result;
	}

	/**
	 * String resource naming the kind of the scanned content.
	 */
	public abstract int getTitle();

	/**
	 * Defaults to the library's display form of the parsed result; CaptureActivity shows it in
	 * result_view and as the dialog message.
	 */
	public CharSequence getDisplayContents() {
		return result.getDisplayResult();
	}

	/**
	 * String resource of the action button.
	 */
	public abstract int getButtonText();

	/**
	 * The action of the button.
	 */
	public abstract void handleButtonPress();

	protected void startIntent(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.msg_intent_failed, Toast.LENGTH_SHORT).show();
		}
	}

	protected void openUri(String action, String uri) {
		startIntent(new Intent(action, Uri.parse(uri)));
	}

	protected void webSearch(String query) {
		startIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query));
	}
}
