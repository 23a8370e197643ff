/*
 * Opens DetailActivity with an id and category extra against the replacement server, and compares
 * what it shows or starts with the same item fetched directly from Server. Each test starts from
 * TestEnv.fresh(), and nearly all of them go online first. The helpers find the visible WebView of
 * the current tab, read the HTML last loaded into it, reach its "Detail" script interface, and
 * click view ids in order before taking the next started intent. Action 12 and company 105 are the
 * main items, and 9999 is unknown to the server.
 */
package cz.solvivel.citybee.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.TestEnv;
import cz.solvivel.citybee.embedbrowser.EmbedBrowserActivity;
import cz.solvivel.citybee.map.MapActivity;
import cz.solvivel.citybee.search.SearchResultItem;
import cz.solvivel.citybee.server.CitybeeItemDetail;
import cz.solvivel.citybee.server.Server;
import cz.solvivel.citybee.user.LoginHelper;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The detail screen and what it opens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	/**
	 * The application context returned by fresh(), used to read string resources.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		ctx = TestEnv.fresh();
	}

	private static DetailActivity open(String id, String category) {
		Intent i = new Intent().putExtra(DetailActivity.ACTION_ID_KEY, id).putExtra(DetailActivity.CATEGORY_KEY, category);
		// setup() runs through resume, so by the time this returns, a detail that failed to load
		// has already shown its toast and is finishing.
		return Robolectric.buildActivity(DetailActivity.class, i).setup().get();
	}

	/** The item as the server has it. */
	private static JSONObject server(String type, String id) throws Exception {
		// getJSONObject throws when the response has no result, so this helper serves only ids the
		// server knows.
		return new JSONObject(Server.getInstance().getDetail(type, id).getText()).getJSONObject("result");
	}

	/** The web view the current tab shows. */
	private static WebView page(DetailActivity a) {
		// Hidden web views in the tab are passed over; the result is null when no child is a
		// visible WebView.
		ViewGroup tab = (ViewGroup) a.getTabHost().getCurrentView();
		for (int i = 0; i < tab.getChildCount(); i++)
			if (tab.getChildAt(i) instanceof WebView && tab.getChildAt(i).getVisibility() == View.VISIBLE)
				return (WebView) tab.getChildAt(i);
		return null;
	}

	private static String html(DetailActivity a) {
		// The page is handed over as data with a base URL rather than fetched, so its HTML is read
		// from the shadow's last loadDataWithBaseURL call.
		return shadowOf(page(a)).getLastLoadDataWithBaseURL().data;
	}

	/** The page's script interface "Detail", as the page's links call it. */
	private static DetailActivity.JavaScriptInterface js(DetailActivity a) {
		return (DetailActivity.JavaScriptInterface) shadowOf(page(a)).getJavascriptInterface("Detail");
	}

	private static Intent click(DetailActivity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
		// Clicks happen in the given order; for example, the actions button comes first so the
		// menu's buttons are shown. Returns the next started intent the shadow holds, or null.
		return shadowOf((Activity) a).getNextStartedActivity();
	}

	@Test
	public void detailFromServerAndFailedLoad() throws Exception {
		TestEnv.online();
		JSONObject s = server("action", "12");
		DetailActivity a = open("12", "action");
		// The action opens on tab 1; tab 0 holds its company, as the next test shows.
		assertEquals(1, a.getTabHost().getCurrentTab());
		assertEquals("file:///android_asset/html/", shadowOf(page(a)).getLastLoadDataWithBaseURL().baseUrl);
		String html = html(a);
		// Takes the vCard ADR value after its colon, up to the carriage return. For example,
		// ";;Street 1;Praha\r" gives ";;Street 1;Praha", and the page must show it after one space
		// with each ';' turned into a space.
		String adr = s.getString("contact").replaceAll("(?s).*\nADR;[^:]*:([^\r]*)\r.*", "$1");
		for (String part : new String[] { "<h1 id='title'>" + s.getString("name"), "<p id='state'>" + s.getString("status"),
				"src='" + s.getString("image"), "<address id='addr'> " + adr.replace(';', ' '), "tel:" + s.getString("phone"),
				"mailto:" + s.getString("email"), "ico_route.png", "ico_bus.png", "ico_tickets.png", s.getString("detail") })
			assertTrue(part, html.contains(part));
		// the description is shown as text
		JSONObject c = server("company", "105");
		// The company's description must appear HTML-encoded inside longDesc, so any markup in it
		// is shown as text.
		assertTrue(html(open("105", "company")).contains("<div id='longDesc'>" + TextUtils.htmlEncode(c.getString("detail")) + "</div>"));

		// For an unknown id, the failed_to_load_detail toast is expected and the activity
		// finishes.
		DetailActivity failed = open("9999", "action");
		assertEquals(ctx.getString(R.string.failed_to_load_detail), ShadowToast.getTextOfLatestToast());
		assertTrue(failed.isFinishing());
	}

	@Test
	public void companyTabItsActionsAndOneOfThem() throws Exception {
		TestEnv.online();
		DetailActivity a = open("12", "action");
		JSONObject company = server("company", server("action", "12").getString("company"));
		// Tab 0 must show the company found through the action's company field.
		a.getTabWidget().getChildTabViewAt(0).performClick();
		assertTrue(html(a).contains("<h1 id='title'>" + company.getString("name")));

		a.getTabWidget().getChildTabViewAt(1).performClick();
		ViewGroup tab = (ViewGroup) a.getTabHost().getCurrentView();
		ListView list = (ListView) tab.getChildAt(0);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The list fills in the background. Once it has more than two entries, position 1 must be
		// a SearchResultItem of the same company.
		TestEnv.waitUntil(() -> list.getAdapter().getCount() > 2);
		SearchResultItem item = (SearchResultItem) list.getAdapter().getItem(1);
		assertEquals(company.getString("name"), item.getCompanyName());
		// Choosing a row hides the list and loads that action's detail into the tab's web view.
		list.performItemClick(null, 1, 1);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(html(a).contains("<h1 id='title'>" + server("action", item.getItemId()).getString("name")));
	}

	@Test
	public void saveAndRemoveFavourite() throws Exception {
		TestEnv.online();
		// A user name made unique with nanoTime, so that registration succeeds on each run.
		assertTrue(LoginHelper.getInstance().register(ctx, "detail" + System.nanoTime(), "heslo123", "Tester"));
		DetailActivity a = open("12", "action");
		// Waits until the opened detail is stored in the local database before saving it as a
		// favourite.
		TestEnv.waitUntil(() -> DetailDataManager.getInstance(ctx).getDbDao().getDetailItem("action", "12") != null);
		Button save = (Button) a.findViewById(R.id.detail_save_favorites_btn);
		// The actions button opens the menu that holds the save button. The result is checked on
		// the server as well as on the button's label.
		click(a, R.id.actions_button, R.id.detail_save_favorites_btn);
		assertTrue(server("action", "12").getBoolean("favourite"));
		assertEquals(ctx.getString(R.string.remove_from_favorites), save.getText());
		save.performClick();
		assertFalse(server("action", "12").getBoolean("favourite"));
		assertEquals(ctx.getString(R.string.save_to_favorites), save.getText());

		// saved elsewhere (another device): the stored detail opened online follows the server
		Server.getInstance().saveFavorite("action", "12");
		a = open("12", "action");
		click(a, R.id.actions_button);
		assertEquals(ctx.getString(R.string.remove_from_favorites), ((Button) a.findViewById(R.id.detail_save_favorites_btn)).getText());
	}

	@Test
	public void shareOpensServersLinkInBrowser() throws Exception {
		TestEnv.online();
		DetailActivity a = open("12", "action");
		// Share, then the Twitter choice. The embedded browser must get the server's share link
		// for twitter as its url extra.
		Intent i = click(a, R.id.actions_button, R.id.detail_share_btn, R.id.detail_share_twitter_button);
		assertEquals(EmbedBrowserActivity.class.getName(), i.getComponent().getClassName());
		String url = new JSONObject(Server.getInstance().getShareLink("action", "12", "twitter").getText()).getString("url");
		assertEquals(url, i.getStringExtra("url"));
		// The options menu is hidden again once a choice has been made.
		assertEquals(View.GONE, a.findViewById(R.id.detail_options_menu).getVisibility());
	}

	@Test
	public void calendarAndContact() throws Exception {
		TestEnv.online();
		JSONObject s = server("action", "12");
		DetailActivity a = open("12", "action");
		Intent i = click(a, R.id.actions_button, R.id.detail_calendar_btn);
		assertEquals(Intent.ACTION_EDIT, i.getAction());
		// The begin and end extras are epoch milliseconds, parsed from the server's dates with
		// Server's local ISO 8601 format.
		assertEquals(Server.m_ISO8601Local.parse(s.getString("startdate")).getTime(), i.getLongExtra("beginTime", 0));
		assertEquals(Server.m_ISO8601Local.parse(s.getString("enddate")).getTime(), i.getLongExtra("endTime", 0));
		assertEquals(s.getString("name"), i.getStringExtra("title"));
		assertEquals(s.getString("perex"), i.getStringExtra("description"));

		JSONObject c = server("company", "105");
		a = open("105", "company");
		i = click(a, R.id.actions_button, R.id.detail_contacts_btn);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, i.getAction());
		assertEquals(c.getString("name"), i.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals(c.getString("phone"), i.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(c.getString("email"), i.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		// Only the street, the third ADR field after the two leading ';', has to be found in the
		// postal extra.
		assertTrue(i.getStringExtra(ContactsContract.Intents.Insert.POSTAL).contains(c.getString("contact").replaceAll("(?s).*\nADR;[^:]*:;;([^;]*);.*", "$1")));
	}

	@Test
	public void webAndTickets() throws Exception {
		TestEnv.online();
		JSONObject s = server("action", "12");
		DetailActivity a = open("12", "action");
		Intent i = click(a, R.id.actions_button, R.id.detail_web_btn);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("http://" + s.getString("www")), i.getData());
		// a secure address is linked as it is
		assertTrue(html(open("108", "company")).contains("href='" + server("company", "108").getString("www") + "'"));
		// a is still action 12 with its menu open, so the cart button can be clicked at once.
		i = click(a, R.id.detail_cart_btn);
		assertEquals(Uri.parse("http://" + s.getString("tickets")), i.getData());

		// a free action has no tickets
		a = open("7", "action");
		click(a, R.id.actions_button);
		// The cart button stays in the menu but is disabled.
		assertFalse(a.findViewById(R.id.detail_cart_btn).isEnabled());
	}

	@Test
	public void galleryAndEmptyGallery() throws Exception {
		TestEnv.online();
		DetailActivity a = open("12", "action");
		// Called directly, as the page's link would call it, without going through the WebView.
		js(a).showImageGallery();
		Intent i = shadowOf((Activity) a).getNextStartedActivity();
		DetailGalleryActivity g = Robolectric.buildActivity(DetailGalleryActivity.class, i).setup().get();
		// The gallery's adapter must hold exactly as many images as the server's records array.
		int images = new JSONObject(Server.getInstance().getImageGallery("action", "12").getText()).getJSONArray("records").length();
		assertTrue(images > 0);
		assertEquals(images, ((Gallery) g.findViewById(R.id.gallery)).getAdapter().getCount());
		assertFalse(g.isFinishing());

		// The same intent is reused with new extras. Company 104 has no images, so the
		// empty-gallery toast is expected and the activity finishes.
		i.putExtra(DetailGalleryActivity.ITEM_ID, "104").putExtra(DetailGalleryActivity.CATEGORY, "company");
		g = Robolectric.buildActivity(DetailGalleryActivity.class, i).setup().get();
		assertEquals(ctx.getString(R.string.galerie_imagegalerie_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(g.isFinishing());

		i.putExtra(DetailGalleryActivity.ITEM_ID, "9999");
		g = Robolectric.buildActivity(DetailGalleryActivity.class, i).setup().get();
		// For an unknown id, the message text that the server returned is what gets toasted.
		assertEquals(new JSONObject(Server.getInstance().getImageGallery("company", "9999").getText()).getString("message"), ShadowToast.getTextOfLatestToast());
		assertTrue(g.isFinishing());
	}

	@Test
	public void routeAndPublicTransport() throws Exception {
		TestEnv.online();
		// The device position is set before opening, because the public transport link starts from
		// it.
		TestEnv.position(50.0875, 14.4213);
		JSONObject s = server("action", "12");
		DetailActivity a = open("12", "action");
		// The route opens MapActivity in navigate mode, and the coordinates are passed on as the
		// server's strings, unchanged.
		js(a).showRouteTo();
		Intent i = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra(MapActivity.NAVIGATE, false));
		assertEquals("12", i.getStringExtra(MapActivity.ITEMID));
		assertEquals(s.getString("gpslat"), i.getStringExtra(MapActivity.GPS_LAT));
		assertEquals(s.getString("gpslong"), i.getStringExtra(MapActivity.GPS_LONG));
		assertEquals(s.getString("name"), i.getStringExtra(MapActivity.TITLE));
		assertEquals(s.getString("companyName"), i.getStringExtra(MapActivity.COMPANY));
		assertEquals(s.getString("category"), i.getStringExtra(MapActivity.CATEGORY));

		js(a).showPubTransportTo();
		i = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals(EmbedBrowserActivity.class.getName(), i.getComponent().getClassName());
		String url = i.getStringExtra("url");
		// The start is loc:lat;lon of the device, and the destination is the item's
		// gpslat;gpslong.
		assertTrue(url, url.contains("odkud=loc:50.0875;14.4213&kam=loc:" + s.getString("gpslat") + ";" + s.getString("gpslong")));
	}

	@Test
	public void storedDetailShownOfflineWithItsImage() throws Exception {
		TestEnv.online();
		JSONObject s = server("action", "12");
		open("12", "action");
		DetailDataManager dm = DetailDataManager.getInstance(ctx);
		TestEnv.waitUntil(() -> dm.getDbDao().getDetailItem("action", "12") != null);
		CitybeeItemDetail stored = dm.getDbDao().getDetailItem("action", "12");
		assertEquals(s.getString("category"), stored.getCategory());
		// The image is stored under a citybee.localfile content URI, and its bytes must equal
		// those of the remote image.
		assertTrue(stored.getImageUrl(), stored.getImageUrl().startsWith("content://citybee.localfile/"));
		// (not closed: closing a file descriptor needs java.io opened to Robolectric)
		byte[] file = ctx.getContentResolver().openInputStream(Uri.parse(stored.getImageUrl())).readAllBytes();
		try (InputStream in = new URL(s.getString("image")).openStream()) {
			assertArrayEquals(in.readAllBytes(), file);
		}

		// Offline, the detail is expected from the database, and the page must point at the local
		// image URI.
		TestEnv.offline();
		DetailActivity a = open("12", "action");
		assertNotNull(page(a));
		assertTrue(html(a).contains("<h1 id='title'>" + s.getString("name")));
		assertTrue(html(a).contains("src='" + stored.getImageUrl() + "'"));
	}
}
