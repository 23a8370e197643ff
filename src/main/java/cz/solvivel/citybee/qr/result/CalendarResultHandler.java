/*
 * Handles event codes. handleButtonPress reads the times, the all-day flag, the summary, the
 * location and the description from the CalendarParsedResult and opens the calendar's insert
 * screen with them through startIntent.
 */
package cz.solvivel.citybee.qr.result;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;

import cz.solvivel.citybee.R;

/**
 * An event: the button inserts it into the calendar. An event without an end ends at its start.
 */
public final class CalendarResultHandler extends ResultHandler {

	CalendarResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getTitle() {
		return R.string.result_calendar;
	}

	@Override
	public int getButtonText() {
		return R.string.button_add_calendar;
	}

	@Override
	public void handleButtonPress() {
		CalendarParsedResult event = (CalendarParsedResult) result;
		long start = event.getStartTimestamp();
		// A negative end timestamp marks a missing end. For example, start 1000 with end -1 gives
		// begin and end both 1000, which is a zero-length event.
		long end = event.getEndTimestamp() < 0 ? start : event.getEndTimestamp();
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		// The all-day flag is taken from the start only.
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, event.isStartAllDay());
		intent.putExtra(CalendarContract.Events.TITLE, event.getSummary());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
		startIntent(intent);
	}
}
