package cz.solvivel.citybee.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.TestEnv;
import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.search.SearchResultItem;
import cz.solvivel.citybee.server.CategoriesManager;
import cz.solvivel.citybee.server.Server;
import cz.solvivel.citybee.user.LoginHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The map: what MapActivity sends to its page and what it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.Page.class)
public class MapActivityTest {

	/** Keeps every command sent to the page (ShadowWebView keeps only the last). */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * Written from whatever thread calls loadUrl and read by the test thread, so every access
		 * synchronizes on this list itself.
		 */
		final List<String> sent = new ArrayList<String>();
		/**
		 * Volatile so a write from a background thread is seen by the test thread; because of the
		 * |= below, it stays true once any call came off the main thread.
		 */
		volatile boolean offMainThread;

		@Implementation
		protected void loadUrl(String url) {
			// Drops the 11-character "javascript:" prefix so entries are the bare commands, for
			// example "javascript:centerZoom();" is stored as "centerZoom();"; other URLs are not
			// recorded but still passed on.
			if (url.startsWith("javascript:")) synchronized (sent) { sent.add(url.substring(11)); }
			// Checks every call, not just the last one; a thread with no looper gives null here
			// and also counts as off the main thread.
			offMainThread |= Looper.myLooper() != Looper.getMainLooper();
			// Calling through keeps ShadowWebView's own last-URL record working for anything that
			// reads it.
			super.loadUrl(url);
		}

		boolean has(String command) {
			// Matches a whole recorded command, not a substring, so it is true only when one
			// loadUrl call carried exactly this text.
			synchronized (sent) { return sent.contains(command); }
		}

		String all() {
			// Separate calls are joined with a newline, so a search without a newline, such as the
			// patterns in the tests below, can only match text that was sent in a single call.
			synchronized (sent) { return String.join("\n", sent); }
		}
	}

	/**
	 * The own position set in setUp, formatted as the activity writes it into page commands:
	 * latitude, a comma, longitude.
	 */
	static final String ME = "50.0625,14.4375";
	Context ctx;
	ActivityController<MapActivity> map;

	@Before
	public void setUp() {
		// ME must match the coordinates passed to TestEnv.position here, or every position
		// assertion fails.
		ctx = TestEnv.fresh();
		TestEnv.online();
		TestEnv.position(50.0625, 14.4375);
	}

	@After
	public void tearDown() {
		// map stays null in a test that opened no activity; otherwise the activity is paused and
		// stopped before the next test.
		if (map != null) map.pause().stop();
	}

	MapActivity open(Intent i) {
		// setup() runs the activity through create, start and resume; the controller is kept so
		// that tearDown and lifecycle replays can reach the same instance.
		map = Robolectric.buildActivity(MapActivity.class, i).setup();
		return map.get();
	}

	Page page(MapActivity a) {
		// The cast holds only because the class's @Config registers Page as the shadow of every
		// WebView.
		return (Page) Shadow.extract(a.mapWebView);
	}

	void click(MapActivity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The ids of the listed results, once the search has answered. */
	List<String> listed(MapActivity a) {
		ListView list = (ListView) a.findViewById(R.id.map_search_result_list);
		// Polls until there is an adapter whose first item is non-null; the loop below then
		// assumes every item is a SearchResultItem.
		TestEnv.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItem(0) != null);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			ids.add(((SearchResultItem) list.getAdapter().getItem(i)).getItemId());
		return ids;
	}

	static View withText(View v, CharSequence text) {
		// Depth-first search that returns the first TextView, or subclass such as a CheckBox,
		// whose text equals the given text exactly, or null if there is none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	void back(MapActivity a) {
		// Calls onKeyDown directly instead of dispatching the event, so only the activity's own
		// Back handling is exercised.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensAtOwnPositionAndSendsItAgainOnceThePageHasLoaded() {
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		// The position and the centering are sent during setup, before any page-loaded callback.
		assertTrue(page(a).all().contains("setMyPosition('" + ME + "');centerMyPosition();"));
		// No user is logged in here, so both user-only buttons start disabled (compare
		// favouritesAreListedForALoggedInUser).
		assertFalse(a.findViewById(R.id.map_my_favorites_button).isEnabled());
		assertFalse(a.findViewById(R.id.map_my_actual_action_button).isEnabled());

		// a refresh pass before the page has loaded sends it no position
		TestEnv.waitUntil(() -> page(a).has("removeMarkers();"));
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is
		// exactly the number of occurrences; for example, "x setMyPosition y" gives 2 pieces, so 1
		// occurrence.
		assertEquals(1, page(a).all().split("setMyPosition", -1).length - 1);
		// Cleared under the same lock the shadow uses, so only commands sent after the page-loaded
		// callback remain.
		synchronized (page(a).sent) { page(a).sent.clear(); }
		((MapActivity.MyJavaScriptInterface) shadowOf(a.mapWebView).getJavascriptInterface("MapActivity")).pageLoadedSetPosition();
		// After the page reports through its JavaScript interface that it has loaded, the position
		// and centering are sent again, possibly later, hence the wait.
		TestEnv.waitUntil(() -> page(a).all().contains("setMyPosition('" + ME + "');centerMyPosition();"));
		// only on the UI thread
		assertFalse(page(a).offMainThread);
	}

	@Test
	public void withoutLocationProviderOpensAtPragueWithDialog() {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// GPS is disabled before the activity is built, so its start-up finds no location
		// provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The dialog's message must name the missing location device.
		assertTrue(shadowOf(d).getMessage().toString().contains("lokační zařízení"));
		// The page is given this fixed fallback position instead of ME.
		assertTrue(page(a).all().contains("setMyPosition('50.087591,14.421191');"));
	}

	@Test
	public void restaurantsThenClubsAreListedAndMarked() {
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		click(a, R.id.map_restaurants_button);
		// Choosing a category hides the options menu.
		assertEquals(View.GONE, a.findViewById(R.id.map_options_menu).getVisibility());
		// Compared as sets because the list order follows distance, not id.
		assertEquals(Set.of("103", "104"), new HashSet<String>(listed(a)));
		ListView list = (ListView) a.findViewById(R.id.map_search_result_list);
		SearchResultItem first = (SearchResultItem) list.getAdapter().getItem(0);
		// Rows are sorted by ascending distance.
		assertTrue(first.getDistance() <= ((SearchResultItem) list.getAdapter().getItem(1)).getDistance());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(first.getName(), ((TextView) row.findViewById(R.id.search_item_label)).getText().toString());
		// The distance label is the item's distance in metres followed by " m".
		assertEquals(first.getDistance() + " m", ((TextView) row.findViewById(R.id.search_item_distance)).getText().toString());
		TestEnv.waitUntil(() -> page(a).all().contains("centerZoom();"));
		// Starts at the last marker refresh, so markers from an earlier pass cannot satisfy the
		// checks below.
		String markers = page(a).all().substring(page(a).all().lastIndexOf("removeMarkers();addMarker("));
		// In each addMarker the name is the second quoted argument and the last argument is the
		// '/id' link.
		assertTrue(markers.contains("', '" + first.getName() + "', '") && markers.contains("'/103');") && markers.contains("'/104');"));

		// The menu is reopened through actions_button before another category can be chosen.
		click(a, R.id.actions_button);
		click(a, R.id.map_clubs_button);
		assertEquals(Set.of("101", "102"), new HashSet<String>(listed(a)));
		// indexOf gives -1 until a centerZoom(); command follows the last clearRoute();, which
		// shows the clubs pass has finished drawing.
		TestEnv.waitUntil(() -> page(a).all().indexOf(");centerZoom();", page(a).all().lastIndexOf("clearRoute();")) > 0);
		markers = page(a).all().substring(page(a).all().lastIndexOf("removeMarkers();addMarker("));
		// Restaurant markers are gone because the slice starts at the clubs pass's removeMarkers.
		assertTrue(markers.contains("'/101');") && markers.contains("'/102');") && !markers.contains("'/103');"));
	}

	@Test
	public void offlineSearchGivesTheNoConnectionDialog() {
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		// The connection is dropped only after the map has opened online, so just the search meets
		// it.
		TestEnv.offline();
		click(a, R.id.map_clubs_button);
		assertEquals(ctx.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No adapter is set, so nothing is listed.
		assertNull(((ListView) a.findViewById(R.id.map_search_result_list)).getAdapter());
	}

	@Test
	public void chooserOkSearchesWithTheChosenSubcategories() {
		// Categories are loaded before the activity opens so its chooser has buttons to find by
		// label.
		CategoriesManager.getInstance().init(ctx);
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		click(a, R.id.map_categories_button);
		withText(a.categoriesChooserLayout, CategoriesManager.getInstance().getCategories().get(1)).performClick();
		assertEquals(View.VISIBLE, a.subcategoriesChooser.getVisibility());
		// Ticks the subcategory at index 14 of category 1.
		withText(a.subcategoriesChooserLayout, CategoriesManager.getInstance().getSubCategories(1).get(14)).performClick();
		click(a, R.id.map_menu_options_categorie_ok);
		// OK searches with only that subcategory, which yields item 101.
		assertEquals(List.of("101"), listed(a));
		// OK leaves the categories chooser showing.
		assertEquals(View.VISIBLE, a.categoriesChooser.getVisibility());
		// an untick closed with X is not kept
		String sub = CategoriesManager.getInstance().getSubCategories(1).get(14);
		withText(a.categoriesChooserLayout, CategoriesManager.getInstance().getCategories().get(1)).performClick();
		// Untick the subcategory, then leave with the close button instead of OK.
		withText(a.subcategoriesChooserLayout, sub).performClick();
		click(a, R.id.map_menu_options_categorie_close);
		withText(a.categoriesChooserLayout, CategoriesManager.getInstance().getCategories().get(1)).performClick();
		// Reopened, the subcategory is still ticked, so the untick was discarded.
		assertTrue(((CheckBox) withText(a.subcategoriesChooserLayout, sub)).isChecked());
	}

	@Test
	public void favouritesAreListedForALoggedInUser() {
		// A nanoTime suffix keeps the user name unique across runs; the enabled button below shows
		// that registering also logs the user in.
		LoginHelper.getInstance().register(ctx, "map" + System.nanoTime(), "heslo123", "Mapo");
		// Saved before the activity opens, so the favourites exist when it first asks for them.
		Server.getInstance().saveFavorite("company", "105");
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		assertTrue(a.findViewById(R.id.map_my_favorites_button).isEnabled());
		click(a, R.id.map_my_favorites_button);
		assertEquals(List.of("105"), listed(a));
		// Listing favourites swaps the buttons panel for the results panel.
		assertEquals(View.VISIBLE, a.resultsView.getVisibility());
		assertEquals(View.GONE, a.buttonsView.getVisibility());
	}

	@Test
	public void actualActionIsTheEarliestFavouriteWithRoute() {
		LoginHelper.getInstance().register(ctx, "map" + System.nanoTime(), "heslo123", "Mapo");
		Server.getInstance().saveFavorite("action", "30");
		// Two favourite actions; by the test's name, 7 is the earlier one and is the one expected
		// on the map.
		Server.getInstance().saveFavorite("action", "7");
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		click(a, R.id.map_my_actual_action_button);
		// The \1 back-reference requires calcRoute's destination to equal the coordinates captured
		// from addMarker, and the pattern has no newline, so the whole sequence had to come in one
		// call.
		assertTrue(Pattern.compile("removeMarkers\\(\\);setMyPosition\\('" + ME + "'\\);addMarker\\('([0-9.,]+)', 'Snídaňový den', .*,'/7'\\);"
				+ "calcRoute\\('" + ME + "','\\1', 'WALKING'\\);centerMyPosition\\(\\);").matcher(page(a).all()).find());
		assertTrue(a.isNavigationMode);
		// its marker's link opens its detail
		shadowOf(a.mapWebView).getWebViewClient().shouldOverrideUrlLoading(a.mapWebView, "cb://detail/7");
		// The marker's detail link starts the detail screen for action 7.
		assertEquals("7", shadowOf(a).getNextStartedActivity().getStringExtra("actionId"));
	}

	Intent navigation(String lat, String lon) {
		// Coordinates are passed as strings, so a malformed one such as "50,1" can be tried; both
		// dates are empty.
		return new Intent(ctx, MapActivity.class).putExtra("itemid", "12").putExtra("navigate", true)
				.putExtra("gpslat", lat).putExtra("gpslong", lon).putExtra("title", "Maryša").putExtra("company", "Divadlo")
				.putExtra("startdate", "").putExtra("enddate", "").putExtra("category", "Kultura");
	}

	@Test
	public void navigationFromDetailDrawsRouteWalkingThenDriving() {
		MapActivity a = open(navigation("50.1", "14.5"));
		// The marker's HTML is built from the category and company extras, and the walking route
		// follows in the same call.
		assertTrue(page(a).all().contains("addMarker('50.1,14.5', 'Maryša', '<p>Kultura<br /></p><p><strong>Divadlo</strong></p>','/12');"
				+ "calcRoute('" + ME + "','50.1,14.5', 'WALKING');"));
		click(a, R.id.map_driving_button);
		// The driving button recalculates the same route in DRIVING mode.
		assertTrue(page(a).all().contains("calcRoute('" + ME + "','50.1,14.5', 'DRIVING');"));

		shadowOf(a.mapWebView).getWebViewClient().shouldOverrideUrlLoading(a.mapWebView, "cb://detail/12");
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("12", detail.getStringExtra("actionId"));
		// A detail opened from navigation is of category "action".
		assertEquals("action", detail.getStringExtra("category"));
	}

	@Test
	public void badCoordinateToastsAndCloses() {
		// With a comma decimal separator the latitude does not parse, so the activity shows a
		// toast and finishes.
		MapActivity a = open(navigation("50,1", "14.5"));
		assertEquals(ctx.getString(R.string.map_gps_position_error), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void markerLinksOpenDetailAndRoute() {
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		click(a, R.id.map_restaurants_button);
		// listed() waits for the results, so the marker links below refer to loaded items.
		listed(a);
		shadowOf(a.mapWebView).getWebViewClient().shouldOverrideUrlLoading(a.mapWebView, "cb://detail/104");
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("104", detail.getStringExtra("actionId"));
		// Map search results open as category "company".
		assertEquals("company", detail.getStringExtra("category"));

		ListView list = (ListView) a.findViewById(R.id.map_search_result_list);
		// indexOf in a fresh listing gives the adapter position of item 104.
		SearchResultItem item = (SearchResultItem) list.getAdapter().getItem(listed(a).indexOf("104"));
		shadowOf(a.mapWebView).getWebViewClient().shouldOverrideUrlLoading(a.mapWebView, "cb://route/104");
		// The route goes to the item's own coordinates, in the same call as its marker.
		assertTrue(page(a).all().contains("'/104');calcRoute('" + ME + "','" + item.getGpsLat() + "," + item.getGpsLong() + "', 'WALKING');"));
		assertTrue(a.isNavigationMode);

		// so does a listed row's route button, the whole list loaded
		int row = listed(a).indexOf("103");
		item = (SearchResultItem) list.getAdapter().getItem(row);
		// Builds the row's view and clicks its route button as a user would.
		list.getAdapter().getView(row, null, list).findViewById(R.id.map_item_but).performClick();
		assertTrue(page(a).all().contains("'/103');calcRoute('" + ME + "','" + item.getGpsLat() + "," + item.getGpsLong() + "', 'WALKING');"));
	}

	@Test
	public void backClosesTheInnermostPanelFirst() {
		CategoriesManager.getInstance().init(ctx);
		MapActivity a = open(new Intent(ctx, MapActivity.class));
		click(a, R.id.map_categories_button);
		// Opens the subcategories of category 2, the innermost panel.
		withText(a.categoriesChooserLayout, CategoriesManager.getInstance().getCategories().get(2)).performClick();
		back(a);
		// Each Back closes one level: first subcategories, then category options, then the context
		// menu.
		assertEquals(View.GONE, a.subcategoriesChooser.getVisibility());
		assertEquals(View.VISIBLE, a.categoriesOptions.getVisibility());
		back(a);
		assertEquals(View.GONE, a.categoriesOptions.getVisibility());
		assertEquals(View.VISIBLE, a.contextMenu.getVisibility());
		back(a);
		assertEquals(View.GONE, a.menuView.getVisibility());
		// With every panel closed the activity is still open; only the next Back finishes it.
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());

		// in navigation mode, back from a marker's detail, the first Back leaves the map
		map.pause().stop();
		// open() replaces map, so tearDown stops this second activity.
		MapActivity n = open(navigation("50.1", "14.5"));
		shadowOf(n.mapWebView).getWebViewClient().shouldOverrideUrlLoading(n.mapWebView, "cb://detail/12");
		// Replays the lifecycle of returning from the detail screen that the link above started.
		map.pause().stop().restart().start().resume();
		back(n);
		// In navigation mode, a single Back after that return finishes the map.
		assertTrue(n.isFinishing());
	}
}
