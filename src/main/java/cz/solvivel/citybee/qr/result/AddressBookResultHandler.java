/*
 * Handles contact codes for the capture screen. handleButtonPress casts the stored result to
 * AddressBookParsedResult and passes its fields to the system contact editor through an insert
 * intent; startIntent launches it, or shows a toast when no app accepts it.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

import cz.solvivel.citybee.R;

/**
 * A contact (vCard, MECARD): the button inserts it into the contacts, first name, phone, e-mail
 * and address of each.
 */
public final class AddressBookResultHandler extends ResultHandler {

	AddressBookResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_address_book;
	}

	@Override
	public int getButtonText() {
		return R.string.button_add_contact;
	}

	@Override
	public void handleButtonPress() {
		AddressBookParsedResult contact = (AddressBookParsedResult) result;
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		// The RawContacts content type tells the insert screen to create a new contact.
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		// Only the first of several names, numbers, e-mails and addresses is passed on; the rest
		// are dropped.
		intent.putExtra(ContactsContract.Intents.Insert.NAME, first(contact.getNames()));
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, first(contact.getPhoneNumbers()));
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, first(contact.getEmails()));
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, first(contact.getAddresses()));
		// Single-valued fields go in unchanged and may be null.
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getOrg());
		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getTitle());
		intent.putExtra(ContactsContract.Intents.Insert.NOTES, contact.getNote());
		startIntent(intent);
	}

	private static String first(String[] values) {
		// Null and empty arrays both give null; for example, {"a", "b"} gives "a".
		return values == null || values.length == 0 ? null : values[0];
	}
}
