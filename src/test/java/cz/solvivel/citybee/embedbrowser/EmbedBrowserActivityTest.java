/*
 * Drives EmbedBrowserActivity by calling its WebViewClient callbacks by hand and pushing history
 * entries onto the ShadowWebView, since no page really loads. It then checks the loading
 * indicator, the icons of the stop/refresh, back and forward buttons, and which calls reach the
 * web view. A second test checks that the about screen loads a bundled asset that names the app.
 */
package cz.solvivel.citybee.embedbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.TestEnv;
import cz.solvivel.citybee.screens.AboutActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The embedded browser and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class EmbedBrowserActivityTest {

	@Before
	public void setUp() {
		TestEnv.fresh();
	}

	private static int icon(EmbedBrowserActivity b, int id) {
		// Icons are compared by the drawable resource id they were created from.
		return shadowOf(((ImageButton) b.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loadsAddressAndButtonsFollowThePage() {
		String url = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "item/action/12";
		ActivityController<EmbedBrowserActivity> c = Robolectric.buildActivity(EmbedBrowserActivity.class, new Intent().putExtra("url", url)).setup();
		EmbedBrowserActivity b = c.get();
		WebView web = (WebView) b.findViewById(R.id.web_engine);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(url, shadow.getLastLoadedUrl());
		WebViewClient client = shadow.getWebViewClient();

		// While a page loads, the loading indicator is shown and the stop icon takes the refresh
		// icon's place.
		client.onPageStarted(web, url, null);
		assertEquals(View.VISIBLE, b.findViewById(R.id.web_loading).getVisibility());
		assertEquals(R.drawable.ico_stop, icon(b, R.id.web_stopButton));
		// the page's history, as the engine keeps it
		shadow.pushEntryToHistory(url);
		// After the page finishes with one history entry, back and forward both show their
		// disabled _d icons.
		client.onPageFinished(web, url);
		assertEquals(View.GONE, b.findViewById(R.id.web_loading).getVisibility());
		assertEquals(R.drawable.ico_refresh, icon(b, R.id.web_stopButton));
		assertEquals(R.drawable.ico_back_d, icon(b, R.id.web_backButton));
		assertEquals(R.drawable.ico_fwd_d, icon(b, R.id.web_forwardButton));
		// Once the page has finished, the same button reloads instead of stopping.
		b.findViewById(R.id.web_stopButton).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		// a link opens in the same view; back returns, then forward is possible
		String link = url + "?next";
		// true means the client takes the link and loads it itself in this view.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadow.getLastLoadedUrl());
		// switching away and back stays on that page
		c.pause().stop().restart().start().resume();
		assertEquals(link, shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(link);
		client.onPageFinished(web, link);
		// With two history entries, back becomes enabled.
		assertEquals(R.drawable.ico_back, icon(b, R.id.web_backButton));
		b.findViewById(R.id.web_backButton).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		// Icons are recomputed on each finished page. Back on the first page, back is disabled and
		// forward is enabled.
		client.onPageFinished(web, url);
		assertEquals(R.drawable.ico_back_d, icon(b, R.id.web_backButton));
		assertEquals(R.drawable.ico_fwd, icon(b, R.id.web_forwardButton));
		b.findViewById(R.id.web_forwardButton).performClick();
		assertEquals(1, shadow.getGoForwardInvocations());
	}

	@Test
	public void aboutPageIsLoaded() throws Exception {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String url = shadowOf((WebView) a.findViewById(R.id.about_webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/"));
		// The asset path is the URL after the android_asset prefix, and the file's UTF-8 text must
		// contain the app's name.
		try (InputStream in = a.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(a.getString(R.string.app_name)));
		}
	}
}
