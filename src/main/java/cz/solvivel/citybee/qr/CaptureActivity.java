/*
 * Runs the camera scanner screen: onResume opens the camera, and the preview starts once both the
 * camera and the preview surface exist, whichever comes last. Each preview frame goes to
 * onPreviewFrame, which decodes it with the chosen ZXing reader and, on success, stops scanning
 * and passes the result to handleResult. handleResult builds a ResultHandler for the content,
 * stores the scan in the QR history, and shows either the link dialog from showLink or a dialog
 * with the handler's action. The static helpers webLink, appLink and showLink sort and open links,
 * and the QR history screen uses them too.
 */
package cz.solvivel.citybee.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cz.solvivel.citybee.CityBeeActivity;
import cz.solvivel.citybee.R;
import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.embedbrowser.EmbedBrowserActivity;
import cz.solvivel.citybee.qr.result.ResultHandler;
import cz.solvivel.citybee.qr.result.ResultHandlerFactory;
import cz.solvivel.citybee.qrhistory.QrHistoryActivity;
import cz.solvivel.citybee.qrhistory.QrHistoryItem;
import cz.solvivel.citybee.qrhistory.QrHistoryManager;

import java.io.IOException;
import java.util.Date;

/**
 * Scans codes with the camera: every preview frame is decoded until a code is found. A found code
 * goes to the QR history and is shown; qr_search_button scans again.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private static final String TAG = CaptureActivity.class.getCanonicalName();
	/**
	 * Content of a QR history row to show again (it is not saved again).
	 */
	public static final String HISTORY_CONTENT = "historyContent";

	/**
	 * Holds a camera only between onResume and onPause; it is null while paused or when opening
	 * failed.
	 */
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * startPreview needs both this flag and a camera, so the preview starts from whichever of
	 * onResume and surfaceCreated runs second.
	 */
	private boolean hasSurface = false;
	/**
	 * False from a found code until qr_search_button is pressed.
	 */
	private boolean scanning = true;
	/**
	 * QRCodeReader or MultiFormatReader, chosen once in onCreate; onPreviewFrame resets it after
	 * every decode attempt.
	 */
	private Reader reader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// After this call, surfaceCreated and surfaceDestroyed keep hasSurface up to date.
		surfaceHolder.addCallback(this);
		// the main screen asks for QR codes only
		reader = "QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE")) ? new QRCodeReader() : new MultiFormatReader();

		findViewById(R.id.qr_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only turns decoding back on; the next preview frame that holds a code
				// replaces the shown result.
				scanning = true;
			}
		});
		findViewById(R.id.qr_history_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CaptureActivity.this, QrHistoryActivity.class));
			}
		});

		// A content passed in from the QR history is handled like a scan with save set to false,
		// so reopening a history row adds no new history entry.
		String historyContent = getIntent().getStringExtra(HISTORY_CONTENT);
		if (historyContent != null) {
			handleResult(new Result(historyContent, null, null, BarcodeFormat.QR_CODE), false);
		}
	}

	@Override
	public void onStart() {
		// activitiesCount goes up before super.onStart and down after super.onStop, the same
		// pattern the other screens here use.
		CityBeeActivity.activitiesCount++;
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Camera.open throws when the camera cannot be opened and returns null when the device has
		// no back-facing camera; both cases end with camera set to null and the toast.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, R.string.msg_camera_framework_bug, Toast.LENGTH_LONG).show();
			return;
		}
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	public void onPause() {
		// The callback is cleared before the camera is stopped and released, so no frame arrives
		// for a released camera. Setting camera to null keeps startPreview from using it until the
		// next onResume.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		CityBeeActivity.activitiesCount--;
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated; it does nothing until both the camera and
		// the surface exist.
		if (camera != null && hasSurface) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (IOException e) {
				Log.w(TAG, "Cannot start the camera preview", e);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag changes here; onPause stops and releases the camera.
		hasSurface = false;
	}

	/**
	 * Decodes a preview frame (NV21: the luminance plane of the preview size comes first).
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames keep arriving after a code is found, and they are ignored until qr_search_button
		// sets scanning again.
		if (!scanning || data == null) {
			return;
		}
		// The whole frame is decoded without cropping, using the first width*height bytes of data
		// as luminance; for example, a 640x480 preview reads bytes 0 to 307199.
		Camera.Size size = cam.getParameters().getPreviewSize();
		Result rawResult;
		try {
			rawResult = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
		} catch (ReaderException e) {
			return; // no code in this frame
		} finally {
			// This runs after both a success and a ReaderException, so each frame starts with a
			// freshly reset reader.
			reader.reset();
		}
		handleResult(rawResult, true);
	}

	/**
	 * Saves a found code to the QR history (when save is set) and shows it: a link by showLink,
	 * anything else with the title, contents and action button of its handler.
	 */
	private void handleResult(Result rawResult, boolean save) {
		// Cleared first, so later frames are ignored while the result is shown.
		scanning = false;
		final ResultHandler handler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		((TextView) findViewById(R.id.result_view)).setText(handler.getDisplayContents());
		if (save) {
			// The history item stores the raw text together with the type that historyItem derives
			// from the parsed result.
			QrHistoryManager.getInstance(getApplicationContext()).addQrItemToHistory(historyItem(rawResult.getText(), handler.getResult()));
		}
		// showLink both shows the link dialog and reports whether the content was a web link. Only
		// content that is not a link gets the handler's dialog, so a link never gets two dialogs.
		if (showLink(this, handler.getResult()) == null) {
			new AlertDialog.Builder(this).setTitle(handler.getTitle()).setMessage(handler.getDisplayContents())
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton(handler.getButtonText(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.handleButtonPress();
						}
					}).show();
		}
	}

	/**
	 * Gives type 1 for an app item link, with category and id taken from appLink, type 2 for any
	 * other http or https link, and type 0 for everything else. For example, server_url +
	 * "item/action/42" gives type 1, category action and id 42.
	 */
	private QrHistoryItem historyItem(String content, ParsedResult parsed) {
		QrHistoryItem item = new QrHistoryItem();
		item.setContent(content);
		item.setScanDate(new Date());
		String[] link = appLink(this, parsed);
		if (link != null) {
			item.setType(1);
			item.setCategory(link[0]);
			item.setItemId(link[1]);
		} else {
			item.setType(webLink(parsed) != null ? 2 : 0);
		}
		return item;
	}

	/**
	 * The address of a web link (http or https), else null.
	 */
	static String webLink(ParsedResult parsed) {
		// Only results of type URI can be links; every other parsed type returns null here.
		if (parsed.getType() != ParsedResultType.URI) {
			return null;
		}
		String uri = ((URIParsedResult) parsed).getURI();
		return uri.matches("(?is)https?://.*") ? uri : null;
	}

	/**
	 * Category and id of a link to an item of this application, server_url + "item/CATEGORY/ID";
	 * null for anything else.
	 */
	static String[] appLink(Context ctx, ParsedResult parsed) {
		String uri = webLink(parsed);
		// A link must begin with exactly this prefix, because startsWith is case-sensitive.
		String prefix = ctx.getString(R.string.server_url) + "item/";
		if (uri == null || !uri.startsWith(prefix)) {
			return null;
		}
		// The rest must split into exactly two non-empty parts. For example, action/42 gives
		// [action, 42], and action/42/ is accepted too because split drops the trailing empty
		// part. action/42/x, action/ and /42 all give null.
		String[] parts = uri.substring(prefix.length()).split("/");
		return parts.length == 2 && parts[0].length() > 0 && parts[1].length() > 0 ? parts : null;
	}

	/**
	 * Shows the dialog of a web link and returns it, null when the content is no web link. A link
	 * to an item of this application opens its detail with the menu open (online; offline the
	 * dialog only says so), another link opens in the embedded browser. The QR history uses it for
	 * its rows too.
	 */
	public static AlertDialog showLink(final Activity activity, ParsedResult parsed) {
		final String url = webLink(parsed);
		if (url == null) {
			return null;
		}
		final String[] link = appLink(activity, parsed);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(url);
		// Only app item links need the network. Offline, such a link gets an OK button that opens
		// nothing, while other links are offered whatever the connectivity.
		if (link != null && !isOnline(activity)) {
			builder.setMessage(R.string.qr_alert_citybee_link_no_internet).setPositiveButton(R.string.button_ok, null);
		} else {
			builder.setMessage(link != null ? R.string.qr_alert_citybee_link : R.string.qr_alert_common_link)
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							// link[0] is the category and link[1] the id, in the order appLink
							// returns them.
							if (link != null) {
								intent = new Intent(activity, DetailActivity.class);
								intent.putExtra(DetailActivity.ACTION_ID_KEY, link[1]);
								intent.putExtra(DetailActivity.CATEGORY_KEY, link[0]);
								intent.putExtra(DetailActivity.MENU_OPEN, true);
							} else {
								intent = new Intent(activity, EmbedBrowserActivity.class).putExtra("url", url);
							}
							activity.startActivity(intent);
						}
					});
		}
		return builder.show();
	}

	/**
	 * Same check as CityBeeActivity's checkInternetConnection.
	 */
	private static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing active network counts as offline, and the null check comes first so the later
		// calls never dereference null.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
	}
}
