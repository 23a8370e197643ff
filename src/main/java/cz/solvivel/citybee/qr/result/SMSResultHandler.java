/*
 * Handles SMS codes: the button opens a compose screen addressed through an smsto: URI and passes
 * the message body in the sms_body extra, through startIntent.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

import cz.solvivel.citybee.R;

/**
 * An SMS: the button opens the message to the first number with the body filled in.
 */
public final class SMSResultHandler extends ResultHandler {

	SMSResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_sms;
	}

	@Override
	public int getButtonText() {
		return R.string.button_sms;
	}

	@Override
	public void handleButtonPress() {
		SMSParsedResult sms = (SMSParsedResult) result;
		// Only the first number is used, so numbers [A, B] give smsto:A.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms.getNumbers()[0]));
		intent.putExtra("sms_body", sms.getBody());
		startIntent(intent);
	}
}
