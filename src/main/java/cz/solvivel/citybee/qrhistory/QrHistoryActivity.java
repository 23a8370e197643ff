/*
 * Lists the scans kept by QrHistoryManager and lets the user trim them. refresh reloads the list
 * from the manager and replaces the adapter; it runs on every resume and after each trimming
 * button, so the list shows the stored history after every change made here. A tapped row's stored
 * content is parsed again and first offered to CaptureActivity.showLink. Only when that returns
 * null does the capture screen open with the content as HISTORY_CONTENT.
 */
package cz.solvivel.citybee.qrhistory;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.qr.CaptureActivity;

import java.util.List;

/**
 * The QR history: one row per scan. A tapped row is handled as a scan of its content, without
 * saving it again: a link from here, anything else on the capture screen with its handler.
 */
public class QrHistoryActivity extends ListActivity {

	/**
	 * Kept so onListItemClick can map a tapped position to the item shown; each refresh replaces
	 * it.
	 */
	private List<QrHistoryItem> history;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_history);
		View.OnClickListener menuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QrHistoryManager manager = QrHistoryManager.getInstance(getApplicationContext());
				switch (v.getId()) {
				case R.id.qr_clear_history_btn:
					manager.clearHistory();
					break;
				case R.id.qr_last10_btn:
					manager.leaveLast10();
					break;
				case R.id.qr_last_month_btn:
					manager.leaveLastMonth();
					break;
				// The remaining button, qr_to_main_menu, returns to CityBeeActivity. CLEAR_TOP
				// closes the screens above it, and SINGLE_TOP reuses the running instance instead
				// of creating a new one.
				default:
					Intent main = new Intent(QrHistoryActivity.this, CityBeeActivity.class);
					main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(main);
					finish();
					// Returns early so refresh does not run on a screen that is finishing.
					return;
				}
				refresh();
			}
		};
		for (int id : new int[] { R.id.qr_clear_history_btn, R.id.qr_last10_btn, R.id.qr_last_month_btn, R.id.qr_to_main_menu }) {
			findViewById(id).setOnClickListener(menuListener);
		}
	}

	@Override
	public void onStart() {
		CityBeeActivity.activitiesCount++;
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onStop() {
		super.onStop();
		CityBeeActivity.activitiesCount--;
	}

	private void refresh() {
		history = QrHistoryManager.getInstance(getApplicationContext()).getHistory();
		setListAdapter(new QrHistoryItemArrayAdapter(this, history));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String content = history.get(position).getContent();
		if (CaptureActivity.showLink(this, ResultParser.parseResult(new Result(content, null, null, BarcodeFormat.QR_CODE))) == null) {
			// QR_CODE_MODE makes the capture screen use QRCodeReader for any later scan from
			// there.
			startActivity(new Intent(this, CaptureActivity.class).putExtra("SCAN_MODE", "QR_CODE_MODE")
					.putExtra(CaptureActivity.HISTORY_CONTENT, content));
		}
	}
}
