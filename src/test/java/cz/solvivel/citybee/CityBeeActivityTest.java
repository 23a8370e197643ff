/*
 * Each test starts from TestEnv.fresh, sets the network online or offline through TestEnv, starts
 * CityBeeActivity and checks what the screen shows or which activity it starts. Lists are read
 * through rows, which keeps drawing the last row so that paging goes on until no loading row is
 * left. Dialogs, toasts and started intents are read from Robolectric's shadows. The last test
 * also waits on the start work's background threads with startWorkDone before checking the detail
 * database, the QR history and the categories.
 */
package cz.solvivel.citybee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.solvivel.citybee.dao.DetailDbDao;
import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.detail.DetailDataManager;
import cz.solvivel.citybee.map.MapActivity;
import cz.solvivel.citybee.qr.CaptureActivity;
import cz.solvivel.citybee.qrhistory.QrHistoryItem;
import cz.solvivel.citybee.qrhistory.QrHistoryManager;
import cz.solvivel.citybee.screens.AboutActivity;
import cz.solvivel.citybee.search.SearchActivity;
import cz.solvivel.citybee.search.SearchResultItem;
import cz.solvivel.citybee.server.CategoriesManager;
import cz.solvivel.citybee.user.LoginHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, each through CityBeeActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CityBeeActivityTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = TestEnv.fresh();
	}

	/** Pages through the list as scrolling shows its last row; returns the items listed. */
	private static List<SearchResultItem> rows(ListView list) {
		// This first wait covers the first page; while the first row is still the loading row, no
		// answer has arrived yet.
		TestEnv.waitUntil(() -> list.getAdapter() != null && !isLoading(list, 0));
		// At most 20 rounds: each waits until the count changes or the last row stops being the
		// loading row, so paging stays bounded even if the server keeps answering.
		for (int i = 0; i < 20 && isLoading(list, list.getAdapter().getCount() - 1); i++) {
			int n = list.getAdapter().getCount();
			// n is copied into a final local because the lambda needs it; the wait compares
			// against the count from before this round.
			TestEnv.waitUntil(() -> list.getAdapter().getCount() != n || !isLoading(list, n - 1));
		}
		// the last answer may end paging before it is shown: wait until the loading row is gone
		TestEnv.waitUntil(() -> ((SearchResultItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getName() != null);
		Adapter a = list.getAdapter();
		List<SearchResultItem> items = new ArrayList<SearchResultItem>();
		for (int i = 0; i < a.getCount(); i++)
			items.add((SearchResultItem) a.getItem(i));
		return items;
	}

	/** Draws the row as the list does; true when it is the loading row. */
	private static boolean isLoading(ListView list, int pos) {
		// A result row has R.id.main_item_label and the loading row does not; the row is inflated
		// fresh, with no convertView, each time.
		return list.getAdapter().getView(pos, null, list).findViewById(R.id.main_item_label) == null;
	}

	private static ListView list(CityBeeActivity main) {
		return (ListView) main.findViewById(R.id.initial_list);
	}

	private static void click(CityBeeActivity main, int id) {
		main.findViewById(id).performClick();
	}

	@Test
	public void startOnlineListsAtMost50OfTodaysActions() {
		TestEnv.online();
		List<SearchResultItem> items = rows(list(TestEnv.startMain().get()));
		// The count check needs the server to hold at least 50 current actions; every listed
		// action must still end after now.
		assertEquals(50, items.size());
		Date now = new Date();
		for (SearchResultItem it : items)
			assertTrue(it.getName(), it.getEndDate().after(now));
	}

	@Test
	public void startOfflineListsStoredActions() {
		DetailDbDao dao = DetailDataManager.getInstance(ctx).getDbDao();
		// The detail is fetched and stored before TestEnv.offline, since the fetch goes through
		// the server.
		dao.saveDetail(DetailDataManager.getInstance(ctx).loadItemDetailFromServerBg("12", "action"));
		TestEnv.offline();
		ListView list = list(TestEnv.startMain().get());
		// Offline, the list comes only from the stored details, which hold exactly the one saved
		// action.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Maryša", ((TextView) row.findViewById(R.id.search_item_label)).getText().toString());
	}

	@Test
	public void tomorrowAndTodaySwitchTheList() {
		TestEnv.online();
		CityBeeActivity main = TestEnv.startMain().get();
		click(main, R.id.main_tomorrowButton);
		assertEquals(View.GONE, main.findViewById(R.id.main_tomorrowButton).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_todayButton).getVisibility());
		// Builds the midnight that starts tomorrow; after the tomorrow button, every listed action
		// must end later than that.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		for (SearchResultItem it : rows(list(main)))
			assertTrue(it.getName(), it.getEndDate().after(tomorrow.getTime()));
		click(main, R.id.main_todayButton);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tomorrowButton).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_todayButton).getVisibility());
		// After going back to today, at least one action must end before that midnight, which
		// shows that the list really changed.
		boolean todayOnly = false;
		for (SearchResultItem it : rows(list(main)))
			todayOnly |= !it.getEndDate().after(tomorrow.getTime());
		assertTrue(todayOnly);
	}

	@Test
	public void hideButtonSwapsBigAndSmallButtons() {
		CityBeeActivity main = TestEnv.startMain().get();
		View big = main.findViewById(R.id.main_big_buttons_layout);
		View small = main.findViewById(R.id.main_small_buttons_layout);
		// The same button toggles both ways, so two clicks restore the starting layout.
		click(main, R.id.main_hideButton);
		assertEquals(View.GONE, big.getVisibility());
		assertEquals(View.VISIBLE, small.getVisibility());
		click(main, R.id.main_hideButton);
		assertEquals(View.VISIBLE, big.getVisibility());
		assertEquals(View.GONE, small.getVisibility());
	}

	@Test
	public void optionsMenuByLoginStateAndItsCloseButton() {
		TestEnv.online();
		CityBeeActivity main = TestEnv.startMain().get();
		View menu = main.findViewById(R.id.main_options_menu);
		click(main, R.id.actions_button);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Logged out, the menu offers login and hides logout.
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.logout_button).getVisibility());
		click(main, R.id.menu_close_button);
		assertEquals(View.GONE, menu.getVisibility());
		assertTrue(LoginHelper.getInstance().login(ctx, "jana", "heslo123"));
		// The hardware menu key opens the same menu as actions_button, and after logging in the
		// login and logout buttons swap.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logout_button).getVisibility());
		click(main, R.id.about_button);
		// about_button both closes the menu and starts AboutActivity.
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static void back(CityBeeActivity main) {
		// Both halves of a key press are sent, as a real key would produce them.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesTheMenuElseAsksToEnd() {
		CityBeeActivity main = TestEnv.startMain().get();
		// Clears the welcome dialog that a first start shows, so the null check below sees only
		// dialogs shown by back.
		ShadowAlertDialog.reset();
		click(main, R.id.actions_button);
		// The first back only closes the open menu: no dialog appears and the activity keeps
		// running.
		back(main);
		assertEquals(View.GONE, main.findViewById(R.id.main_options_menu).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(main.isFinishing());
		// The second back, with the menu closed, asks before ending instead of finishing at once.
		back(main);
		assertFalse(main.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.really_end_app), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's pending work so that the dialog's dismissal takes effect before
		// isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void welcomeOnlyAtFirstStart() {
		TestEnv.startMain();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.welcome_citybee), shadowOf(welcome).getMessage().toString());
		ShadowAlertDialog.reset();
		// The second start follows a new TestEnv.fresh and must show no dialog, so whatever marks
		// the first start survives fresh.
		TestEnv.fresh();
		TestEnv.startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tappingAnActionOpensItsDetail() {
		TestEnv.online();
		CityBeeActivity main = TestEnv.startMain().get();
		ListView list = list(main);
		TestEnv.waitUntil(() -> !isLoading(list, 0));
		// The item at position 1 is read before the click, so the intent's id can be compared with
		// it.
		SearchResultItem item = (SearchResultItem) list.getAdapter().getItem(1);
		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(item.getItemId(), detail.getStringExtra(DetailActivity.ACTION_ID_KEY));
		assertEquals("action", detail.getStringExtra(DetailActivity.CATEGORY_KEY));
	}

	private static Intent started(CityBeeActivity main, int button, Class<?> screen) {
		click(main, button);
		Intent i = shadowOf(main).getNextStartedActivity();
		// A click that started another activity fails the assertion; one that started none fails
		// on the null intent.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void buttonsNeedConnectionOrLogin() {
		TestEnv.offline();
		CityBeeActivity main = TestEnv.startMain().get();
		// Offline, the big search button and the small map button both answer with the
		// no-connection dialog; the reset keeps each check on its own dialog.
		for (int button : new int[] { R.id.SearchButton, R.id.MapButton_small }) {
			ShadowAlertDialog.reset();
			click(main, button);
			assertEquals(main.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// Favorites without a login shows a toast and starts nothing.
		click(main, R.id.FavoritesButton);
		assertEquals(main.getString(R.string.citybee_user_must_login), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// The QR scanner opens even offline, in QR-code mode.
		assertEquals("QR_CODE_MODE", started(main, R.id.QrButton_small, CaptureActivity.class).getStringExtra("SCAN_MODE"));
		TestEnv.online();
		// Online, the small search button and the big map button, the other size of each, now
		// start their screens.
		assertEquals("everything", started(main, R.id.SearchButton_small, SearchActivity.class).getStringExtra("search_type"));
		started(main, R.id.MapButton, MapActivity.class);
		assertTrue(LoginHelper.getInstance().login(ctx, "jana", "heslo123"));
		// After logging in, favorites opens the search screen in favorites mode.
		assertEquals("favorites", started(main, R.id.FavoritesButton_small, SearchActivity.class).getStringExtra("search_type"));
	}

	/** Waits for the start work's threads the activity started. */
	private static void startWorkDone() throws InterruptedException {
		// Thread.getAllStackTraces is a snapshot of live threads, so only threads already started
		// are joined; it must be called after the activity has started its work.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof DetailDataManager.DetailCleaner || t instanceof QrHistoryManager.QrHistoryUpdater)
				t.join();
	}

	private static String qrName(String itemId) {
		// Gives the history entry's name for an item, or null when the item has no entry or its
		// entry has no name.
		for (QrHistoryItem it : QrHistoryManager.getInstance(RuntimeEnvironment.getApplication()).getHistory())
			if (itemId.equals(it.getItemId()))
				return it.getName();
		return null;
	}

	@Test
	public void startWorkOnlineAtMostEvery30Minutes() throws Exception {
		DetailDataManager dm = DetailDataManager.getInstance(ctx);
		DetailDbDao dao = dm.getDbDao();
		// Details 1 and 12 are stored and a scan of action 7 is added with no name, as the data
		// for the start work to act on.
		dao.saveDetail(dm.loadItemDetailFromServerBg("1", "action"));
		dao.saveDetail(dm.loadItemDetailFromServerBg("12", "action"));
		QrHistoryItem scan = new QrHistoryItem();
		scan.setType(1);
		scan.setCategory("action");
		scan.setItemId("7");
		scan.setContent(ctx.getString(R.string.server_url) + "item/action/7");
		scan.setScanDate(new Date());
		QrHistoryManager.getInstance(ctx).addQrItemToHistory(scan);
		TestEnv.offline();
		ActivityController<CityBeeActivity> main = TestEnv.startMain();
		// Offline start: the old detail stays and the scan gets no name, so the start work did
		// nothing without a connection.
		startWorkDone();
		assertNotNull(dao.getDetailItem("action", "1"));
		assertNull(qrName("7"));

		TestEnv.online();
		// CategoriesManager.init assigns a new map on every successful load, so a different object
		// after the restart proves that the categories were reloaded.
		Object categories = CategoriesManager.getInstance().getCategories();
		main.pause().stop().restart().start().resume();
		startWorkDone();
		// Online restart: detail 1 is dropped while 12 stays, and the scan's name now matches the
		// server's detail of action 7.
		assertNull(dao.getDetailItem("action", "1"));
		assertNotNull(dao.getDetailItem("action", "12"));
		assertEquals(dm.loadItemDetailFromServerBg("7", "action").getName(), qrName("7"));
		assertNotSame(categories, CategoriesManager.getInstance().getCategories());

		dao.saveDetail(dm.loadItemDetailFromServerBg("2", "action"));
		// An immediate second restart must not run the start work again, so the newly stored
		// detail 2 survives.
		main.pause().stop().restart().start().resume();
		startWorkDone();
		assertNotNull(dao.getDetailItem("action", "2"));
	}
}
