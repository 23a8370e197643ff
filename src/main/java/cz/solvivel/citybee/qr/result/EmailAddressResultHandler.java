/*
 * Handles e-mail codes by building a mailto address from all recipients and opening a compose
 * screen with the subject and body as extras, through startIntent.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

import cz.solvivel.citybee.R;

/**
 * An e-mail address: the button writes an e-mail with the subject and body of the code.
 */
public final class EmailAddressResultHandler extends ResultHandler {

	EmailAddressResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_email_address;
	}

	@Override
	public int getButtonText() {
		return R.string.button_email;
	}

	@Override
	public void handleButtonPress() {
		EmailAddressParsedResult email = (EmailAddressParsedResult) result;
		// Recipients are joined with commas, so recipients [A, B] give mailto:A,B; with no
		// recipients the URI is just mailto:.
		String tos = email.getTos() == null ? "" : TextUtils.join(",", email.getTos());
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + tos));
		intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
		startIntent(intent);
	}
}
