/*
 * Checks that CaptureActivity decodes a camera frame and, depending on the content, shows a dialog
 * or result and starts the matching activity; also checks that QrHistoryActivity lists, reopens
 * and prunes the stored scans. scan() draws a real QR code into an NV21 preview frame and delivers
 * it through the shadow camera's preview callback, so decoding runs as it would for a live frame.
 * ok() presses the positive button of the latest dialog and returns the intent it started. History
 * is read from, and seeded into, QrHistoryManager directly. In the assertions, app links are
 * stored as type 1, other links as type 2 and phone numbers as type 0.
 */
package cz.solvivel.citybee.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.TestEnv;
import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.embedbrowser.EmbedBrowserActivity;
import cz.solvivel.citybee.qrhistory.QrHistoryActivity;
import cz.solvivel.citybee.qrhistory.QrHistoryItem;
import cz.solvivel.citybee.qrhistory.QrHistoryManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Scanning a QR code with the camera, and the QR history screen. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = TestEnv.fresh();
	}

	/** The capture screen as the main screen starts it, shown a frame with the QR code of content. */
	private static CaptureActivity scan(String content) throws Exception {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class, new Intent().putExtra("SCAN_MODE", "QR_CODE_MODE")).setup().get();
		// Encodes the content as a 400 by 400 pixel matrix.
		BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
		// An NV21 frame of 640 by 480 holds 640*480 luminance bytes followed by half as many
		// chroma bytes: 307200 + 153600 = 460800.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// A fill of 255 makes the luminance plane white, the background of the code.
		Arrays.fill(nv21, (byte) 255);
		// Dark modules are written as 0 into the row-major luminance plane, offset 40 rows and 120
		// columns, which centres 400x400 in 640x480: (480-400)/2 = 40 and (640-400)/2 = 120.
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				if (code.get(x, y))
					nv21[(y + 40) * 640 + x + 120] = 0;
		// The camera is read by reflection from the activity's "camera" field; its preview
		// callback receives the frame.
		shadowOf((Camera) ReflectionHelpers.getField(a, "camera")).invokePreviewCallback(nv21);
		return a;
	}

	/** OK in the latest dialog; the activity it started. */
	private static Intent ok(Activity a) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	private List<QrHistoryItem> history() {
		return QrHistoryManager.getInstance(ctx).getHistory();
	}

	private String message() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void appLinkOpensDetailWithMenuAndNamesTheHistoryRow() throws Exception {
		TestEnv.online();
		// Built from the server_url resource, so the scanner treats it as a link into the app.
		String link = ctx.getString(R.string.server_url) + "item/action/7";
		CaptureActivity capture = scan(link);
		QrHistoryItem row = history().get(0);
		// Right after the scan, the history row holds the parsed category and id but no name.
		assertEquals(Arrays.asList(link, 1, "action", "7", null), Arrays.asList(row.getContent(), row.getType(), row.getCategory(), row.getItemId(), row.getName()));
		assertEquals(ctx.getString(R.string.qr_alert_citybee_link), message());
		Intent intent = ok(capture);
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("7", intent.getStringExtra(DetailActivity.ACTION_ID_KEY));
		assertEquals("action", intent.getStringExtra(DetailActivity.CATEGORY_KEY));
		// The detail is asked to open with its menu, and the built activity below shows it.
		assertTrue(intent.getBooleanExtra(DetailActivity.MENU_OPEN, false));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_options_menu).getVisibility());
		// Opening the detail filled in the history row's name.
		assertEquals("Snídaňový den", history().get(0).getName());
	}

	@Test
	public void otherLinksOpenInBrowserAndAppLinksOfflineOnlySaySo() throws Exception {
		TestEnv.offline();
		String link = ctx.getString(R.string.server_url) + "item/company/101";
		CaptureActivity capture = scan(link);
		// An app link scanned offline only reports that there is no connection.
		assertEquals(ctx.getString(R.string.qr_alert_citybee_link_no_internet), message());
		// OK then starts nothing.
		assertNull(ok(capture));
		capture = scan("http://example.com/page");
		assertEquals(ctx.getString(R.string.qr_alert_common_link), message());
		Intent intent = ok(capture);
		assertEquals(EmbedBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://example.com/page", intent.getStringExtra("url"));
		// History is in scan order: the offline app link first, then the other link.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(history().get(0).getType(), history().get(1).getType()));
	}

	@Test
	public void phoneNumberDialsFromItsButton() throws Exception {
		CaptureActivity capture = scan("tel:+420222333444");
		// The result view shows the number without its tel: scheme.
		assertEquals("+420222333444", ((TextView) capture.findViewById(R.id.result_view)).getText().toString());
		Intent intent = ok(capture);
		// OK dials through ACTION_DIAL with the tel: URI, without calling directly.
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:+420222333444", intent.getDataString());
		assertEquals(0, history().get(0).getType());
	}

	private void add(String content, int type, String name, Date date) {
		// Rows are built without scanning, so category and item id stay unset.
		QrHistoryItem item = new QrHistoryItem();
		item.setContent(content);
		item.setType(type);
		item.setName(name);
		item.setScanDate(date);
		QrHistoryManager.getInstance(ctx).addQrItemToHistory(item);
	}

	private View row(QrHistoryActivity a, int i) {
		ListView list = a.getListView();
		// Builds a fresh view for row i from the adapter.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void historyShowsRowsAndTappedRowsOpenAgain() {
		TestEnv.online();
		Date now = new Date();
		add("MECARD:N:Nováková,Jana;TEL:+420222333444;;", 0, null, now);
		add(ctx.getString(R.string.server_url) + "item/action/12", 1, "Maryša", now);
		// An empty name, to show that the row then displays the content.
		add("http://example.com/", 2, "", now);
		QrHistoryActivity a = Robolectric.buildActivity(QrHistoryActivity.class).setup().get();
		assertEquals(3, a.getListView().getAdapter().getCount());
		View named = row(a, 1);
		assertEquals("Maryša", text(named, R.id.qr_history_item_text));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(now), text(named, R.id.qr_history_item_datum));
		assertEquals(new SimpleDateFormat("HH.mm").format(now), text(named, R.id.qr_history_item_cas));
		// The icon is identified by the resource it was created from.
		assertEquals(R.drawable.ico_citybee, shadowOf(((ImageView) named.findViewById(R.id.qr_history_item_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("http://example.com/", text(row(a, 2), R.id.qr_history_item_text));
		assertEquals(R.drawable.ico_link, shadowOf(((ImageView) row(a, 2).findViewById(R.id.qr_history_item_icon)).getDrawable()).getCreatedFromResId());

		// Row 1, the app link, asks through a dialog, and OK opens its detail.
		a.getListView().performItemClick(null, 1, 0);
		assertEquals("12", ok(a).getStringExtra(DetailActivity.ACTION_ID_KEY));
		// Row 0, the contact card, starts the capture screen again with an intent.
		a.getListView().performItemClick(null, 0, 0);
		Intent again = shadowOf(a).getNextStartedActivity();
		// Building the capture screen from that intent shows the address-book result.
		Robolectric.buildActivity(CaptureActivity.class, again).setup();
		assertEquals(ctx.getString(R.string.result_address_book), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Reopening a row adds no history row.
		assertEquals(3, history().size());

		a.findViewById(R.id.qr_to_main_menu).performClick();
		assertEquals(CityBeeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The main-menu button starts the main screen and closes history.
		assertTrue(a.isFinishing());
	}

	@Test
	public void keepLast10AndClearAll() {
		// Timestamps start 12 minutes ago, one minute apart, so scan 11 is one minute old and all
		// are in the past.
		long t = System.currentTimeMillis() - 12 * 60000;
		for (int i = 0; i < 12; i++)
			add("scan " + i, 0, null, new Date(t + i * 60000));
		QrHistoryActivity a = Robolectric.buildActivity(QrHistoryActivity.class).setup().get();
		a.findViewById(R.id.qr_last10_btn).performClick();
		assertEquals(10, a.getListView().getAdapter().getCount());
		// The newest ten are kept, scans 2 to 11, oldest first.
		assertEquals("scan 2", text(row(a, 0), R.id.qr_history_item_text));
		assertEquals("scan 11", text(row(a, 9), R.id.qr_history_item_text));
		a.findViewById(R.id.qr_clear_history_btn).performClick();
		assertEquals(0, a.getListView().getAdapter().getCount());
		// Clearing empties the stored history as well as the list.
		assertEquals(0, history().size());
	}

	@Test
	public void keepThisMonthDropsOtherMonthsAndLastYear() {
		Calendar c = Calendar.getInstance();
		add("now", 0, null, c.getTime());
		c.add(Calendar.MONTH, -1);
		add("last month", 0, null, c.getTime());
		// Moving back another 11 months gives the same month a year earlier, so the filter has to
		// compare the year as well as the month.
		c.add(Calendar.MONTH, -11);
		add("a year ago", 0, null, c.getTime());
		QrHistoryActivity a = Robolectric.buildActivity(QrHistoryActivity.class).setup().get();
		a.findViewById(R.id.qr_last_month_btn).performClick();
		assertEquals(1, a.getListView().getAdapter().getCount());
		assertEquals("now", text(row(a, 0), R.id.qr_history_item_text));
	}
}
