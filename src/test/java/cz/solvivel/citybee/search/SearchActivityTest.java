/*
 * Drives SearchActivity's two tabs, companyListView at tab 0 and actionListView at tab 1, through
 * text search, paging, the filter menu, offline search, favourites and row taps. start() builds
 * the activity with a search_type extra and, like search(), waits through waitLoaded until neither
 * adapter has a request pending. ids() skips rows without an item or item id, so the loading and
 * nothing-found rows do not count. There is no @Before, so each test calls TestEnv.fresh() itself
 * and then chooses online or offline.
 */
package cz.solvivel.citybee.search;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.TestEnv;
import cz.solvivel.citybee.detail.DetailActivity;
import cz.solvivel.citybee.detail.DetailDataManager;
import cz.solvivel.citybee.server.CategoriesManager;
import cz.solvivel.citybee.server.LocationsManager;
import cz.solvivel.citybee.server.Server;
import cz.solvivel.citybee.user.LoginHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SearchActivity against the replacement server, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void textSearchPagesAndShowsNothingFound() {
		TestEnv.fresh();
		TestEnv.online();
		SearchActivity a = start("everything").get();
		// the first page ends in the loading row; shown, it loads the next page
		assertEquals(5, ids(a.actionListView).size());
		assertEquals(6, a.actionListView.getAdapter().getCount());
		// Switches to the actions tab so its list is laid out.
		a.getTabHost().setCurrentTab(1);
		// Selecting row 5 shows the loading row, which requests the next page.
		a.actionListView.setSelection(5);
		TestEnv.waitUntil(() -> ids(a.actionListView).size() == 10);
		// Ten distinct ids, so the second page repeats nothing from the first.
		assertEquals(10, new HashSet<String>(ids(a.actionListView)).size());

		search(a, "kino");
		assertEquals(asList("107"), ids(a.companyListView));
		assertEquals(asList("23", "47"), ids(a.actionListView));
		// Waits until the rows have views before reading their text.
		TestEnv.waitUntil(() -> a.actionListView.getChildCount() == 2);
		assertEquals("Letní kino: Pelíšky", text(a.actionListView.getChildAt(0), R.id.search_item_label));

		search(a, "zzz");
		// One child only, the nothing-found row.
		TestEnv.waitUntil(() -> a.actionListView.getChildCount() == 1);
		assertEquals(a.getString(R.string.no_action_items_found), text(a.actionListView.getChildAt(0), R.id.search_item_notfound_label));
	}

	@Test
	public void filtersAppliedByOkNarrowTheRowsAndResetClearsThem() {
		Context ctx = TestEnv.fresh();
		TestEnv.online();
		// A position is set so result distances can be computed.
		TestEnv.position(50.0875, 14.4213);
		// Categories and locations are loaded before the activity starts, so its choosers have
		// content.
		CategoriesManager.getInstance().init(ctx);
		LocationsManager.getInstance().init(ctx);
		SearchActivity a = start("everything").get();
		click(a, R.id.actions_button);
		click(a, R.id.search_category_button);
		a.categoriesButtons.get(1).performClick();
		// "clear all" right after "all" must not throw
		byText(a.subcategoriesChooserLayout, a.getString(R.string.all_subcategories)).performClick();
		byText(a.subcategoriesChooserLayout, a.getString(R.string.clear_all)).performClick();
		byText(a.subcategoriesChooserLayout, "Diskotéky").performClick();
		click(a, R.id.search_menu_options_categories_ok);
		click(a, R.id.search_location_button);
		byText(a.locationsChooserLayout, "Praha 2").performClick();
		click(a, R.id.search_menu_options_locations_ok);

		// a start day alone is that whole day; the dialogs refuse a reversed range
		Calendar day = Calendar.getInstance();
		// A day ten days ahead, so it is not in the past.
		day.add(Calendar.DATE, 10);
		click(a, R.id.search_choose_date);
		pick(date(a, R.id.search_button_date_from), day, 0);
		click(a, R.id.search_menu_options_date_ok);
		click(a, R.id.search_choose_date);
		// Opened after a from date was applied, the to picker starts at that date's year.
		DatePickerDialog to = date(a, R.id.search_button_date_to);
		assertEquals(day.get(Calendar.YEAR), to.getDatePicker().getYear());
		// A to date one day before the from date is refused.
		pick(to, day, -1);
		assertRefused(a, R.string.to_date_before_from_date, day, -1);
		// A from date one day after day is refused as well.
		pick(date(a, R.id.search_button_date_from), day, 1);
		assertRefused(a, R.string.from_date_after_to_date, day, 1);
		click(a, R.id.search_menu_options_date_ok);

		click(a, R.id.search_choose_price);
		click(a, R.id.search_button_price_100);
		// Turns on ordering by distance.
		click(a, R.id.search_orderTogglebutton);
		// another panel opened and closed keeps showing the toggle OK applies
		click(a, R.id.search_choose_date);
		click(a, R.id.search_menu_options_dates_close);
		assertTrue(((ToggleButton) a.findViewById(R.id.search_orderTogglebutton)).isChecked());
		click(a, R.id.search_menu_options_basicoptions_ok);
		String d = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
		// Each category and location is followed by ", "; a from date alone shows as both OD and
		// DO with the same day, written dd.MM.yyyy.
		assertEquals("FILTR: |KATEGORIE:Diskotéky, |LOKACE:Praha 2, | OD:" + d + " | DO:" + d + " | DO:100 Kč",
				text(a.getWindow().getDecorView(), R.id.textFilter));
		waitLoaded(a);
		assertEquals(asList("26"), ids(a.actionListView));
		assertEquals(asList("102"), ids(a.companyListView));
		// ordered by distance, the position went along
		assertNotEquals("0 m", text(a.companyListView.getChildAt(0), R.id.search_item_distance));

		click(a, R.id.actions_button);
		click(a, R.id.search_reset_filters);
		click(a, R.id.search_menu_options_basicoptions_ok);
		// After a reset and OK, the label keeps only its prefix.
		assertEquals("FILTR:", text(a.getWindow().getDecorView(), R.id.textFilter));
		waitLoaded(a);
		assertEquals(5, ids(a.actionListView).size());
		boolean other = false;
		for (int i = 0; i < 5; i++)
			other |= !((SearchResultItem) a.actionListView.getAdapter().getItem(i)).getCategory().endsWith("Diskotéky");
		assertTrue(other);
	}

	@Test
	public void filterCloseDiscardsAndOkAppliesWhatTheLabelShows() {
		Context ctx = TestEnv.fresh();
		TestEnv.online();
		CategoriesManager.getInstance().init(ctx);
		SearchActivity a = start("everything").get();
		// The label once the Restaurace tick is applied, checked again throughout this test.
		String label = "FILTR: |KATEGORIE:Restaurace,";
		// Close after a tick in a saved category: the tick is dropped, the search stays as the label says
		tick(a, 4, "Restaurace");
		click(a, R.id.search_menu_options_categories_ok);
		click(a, R.id.search_menu_options_basicoptions_ok);
		waitLoaded(a);
		tick(a, 4, "Ochutnávky");
		click(a, R.id.search_menu_options_categories_close);
		click(a, R.id.search_category_button);
		// Only the Restaurace tick counts; the Ochutnávky tick was dropped by Close.
		assertEquals("Gastronomie (1)", a.categoriesButtons.get(4).getText().toString());
		a.categoriesButtons.get(4).performClick();
		assertFalse(((CompoundButton) byText(a.subcategoriesChooserLayout, "Ochutnávky")).isChecked());
		click(a, R.id.search_menu_options_categories_close);
		click(a, R.id.search_menu_options_basicoptions_close);
		// An empty query still uses the applied Restaurace filter.
		search(a, "");
		assertEquals(asList("27", "51"), ids(a.actionListView));
		// ticks closed away with nothing saved are not applied
		tick(a, 3, "Galerie");
		click(a, R.id.search_menu_options_categories_close);
		click(a, R.id.search_menu_options_basicoptions_ok);
		// A tick left with Close and then OK on the menu changes nothing.
		assertEquals(label, text(a.getWindow().getDecorView(), R.id.textFilter));
		// the label lists each category once however often it is applied
		click(a, R.id.actions_button);
		click(a, R.id.search_menu_options_basicoptions_close);
		click(a, R.id.actions_button);
		click(a, R.id.search_menu_options_basicoptions_ok);
		// Applying again does not list Restaurace twice.
		assertEquals(label, text(a.getWindow().getDecorView(), R.id.textFilter));

		// "clear all" in one category keeps the others
		tick(a, 5, "Fitness");
		// Clearing all in category 5 removes only that category's ticks.
		byText(a.subcategoriesChooserLayout, a.getString(R.string.clear_all)).performClick();
		click(a, R.id.search_menu_options_categories_ok);
		click(a, R.id.search_menu_options_basicoptions_ok);
		assertEquals(label, text(a.getWindow().getDecorView(), R.id.textFilter));
		waitLoaded(a);
		assertEquals(asList("27", "51"), ids(a.actionListView));

		// a selection saved in the categories but closed with the menu is not searched
		tick(a, 4, "Ochutnávky");
		click(a, R.id.search_menu_options_categories_ok);
		click(a, R.id.search_menu_options_basicoptions_close);
		search(a, "");
		// A saved tick is not searched while the menu was closed without OK.
		assertEquals(asList("27", "51"), ids(a.actionListView));

		// "Bez omezení" removes an applied date; Close puts back the price button of the applied limit
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 10);
		click(a, R.id.actions_button);
		// Reset first, so only the date and price below are applied.
		click(a, R.id.search_reset_filters);
		click(a, R.id.search_choose_date);
		pick(date(a, R.id.search_button_date_from), day, 0);
		click(a, R.id.search_menu_options_date_ok);
		click(a, R.id.search_choose_price);
		click(a, R.id.search_button_price_500);
		click(a, R.id.search_menu_options_basicoptions_ok);
		assertTrue(text(a.getWindow().getDecorView(), R.id.textFilter).endsWith(" | DO:500 Kč"));
		click(a, R.id.actions_button);
		click(a, R.id.search_choose_date);
		// The negative button of each date picker removes its date.
		date(a, R.id.search_button_date_from).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		date(a, R.id.search_button_date_to).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(a, R.id.search_menu_options_date_ok);
		// With no dates left, the date button shows its default label again.
		assertEquals(a.getString(R.string.date_filter), text(a.getWindow().getDecorView(), R.id.search_choose_date));
		click(a, R.id.search_menu_options_basicoptions_ok);
		assertEquals("FILTR: | DO:500 Kč", text(a.getWindow().getDecorView(), R.id.textFilter));
		click(a, R.id.actions_button);
		click(a, R.id.search_choose_price);
		click(a, R.id.search_button_price_2000);
		click(a, R.id.search_menu_options_basicoptions_close);
		// Close discards the 2000 choice, and the price button shows the applied 500 limit again.
		assertEquals(a.getString(R.string.price_500), text(a.getWindow().getDecorView(), R.id.search_choose_price));
	}

	/** Opens the filter menu, its categories and one category, and ticks one subcategory. */
	private static void tick(SearchActivity a, int category, String subcategory) {
		// Each call opens the filter menu first, so it starts from the menu closed.
		click(a, R.id.actions_button);
		click(a, R.id.search_category_button);
		a.categoriesButtons.get(category).performClick();
		byText(a.subcategoriesChooserLayout, subcategory).performClick();
	}

	@Test
	public void offlineSearchListsStoredDetails() {
		Context ctx = TestEnv.fresh();
		TestEnv.online();
		SearchActivity a = start("everything").get();
		// stored as a detail screen stores what it shows
		DetailDataManager dm = DetailDataManager.getInstance(ctx);
		dm.getDetailBg("7", "action");
		dm.getDetailBg("12", "action");
		dm.getDetailBg("104", "company");
		TestEnv.waitUntil(() -> dm.getDbDao().getAllDetailItems().size() == 3);
		TestEnv.offline();

		search(a, "");
		assertEquals(a.getString(R.string.search_offline_search), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("104"), ids(a.companyListView));
		assertEquals(asList("12", "7"), ids(a.actionListView));
		search(a, "Snídaň");
		assertEquals(asList("7"), ids(a.actionListView));
		assertEquals(0, a.companyListView.getAdapter().getCount());
	}

	@Test
	public void favouritesListTheUsersOwnItems() {
		Context ctx = TestEnv.fresh();
		TestEnv.online();
		assertTrue(LoginHelper.getInstance().login(ctx, "jana", "heslo123"));
		assertEquals(0, Server.getInstance().saveFavorite("action", "29").getState());
		assertEquals(0, Server.getInstance().removeFavorite("action", "45").getState());
		// as the main screen's Favorites button starts it
		ActivityController<SearchActivity> c = start("favorites");
		SearchActivity a = c.get();
		assertTrue(ids(a.actionListView).contains("29"));
		assertFalse(ids(a.actionListView).contains("45"));
		// OK keeps the favourites the toggle shows
		click(a, R.id.actions_button);
		assertTrue(((ToggleButton) a.findViewById(R.id.search_favTogglebutton)).isChecked());
		click(a, R.id.search_menu_options_basicoptions_ok);
		waitLoaded(a);
		assertTrue(ids(a.actionListView).contains("29"));
		// switched to everything, it stays so after a return from a detail
		click(a, R.id.actions_button);
		click(a, R.id.search_favTogglebutton);
		click(a, R.id.search_menu_options_basicoptions_ok);
		c.pause().stop().restart().start().resume();
		search(a, "");
		assertTrue(ids(a.actionListView).contains("5"));
		assertFalse(ids(a.actionListView).contains("29"));
	}

	@Test
	public void tappingARowOpensItsDetail() {
		TestEnv.fresh();
		TestEnv.online();
		SearchActivity a = start("everything").get();
		ListView[] lists = { a.companyListView, a.actionListView };
		for (int tab = 0; tab < 2; tab++) {
			ListView list = lists[tab];
			a.getTabHost().setCurrentTab(tab);
			TestEnv.waitUntil(() -> list.getChildCount() > 0);
			list.performItemClick(list.getChildAt(0), 0, 0);
			Intent detail = shadowOf((Activity) a).getNextStartedActivity();
			assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(ids(list).get(0), detail.getStringExtra("actionId"));
			assertEquals(tab == 0 ? "company" : "action", detail.getStringExtra("category"));
		}
	}

	private static ActivityController<SearchActivity> start(String type) {
		// setup() runs create, start and resume before waiting for the first search.
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("search_type", type)).setup();
		waitLoaded(c.get());
		return c;
	}

	/** Types the query and presses the search button. */
	private static void search(SearchActivity a, String query) {
		((EditText) a.findViewById(R.id.searchQuery)).setText(query);
		click(a, R.id.launch_search_button);
		waitLoaded(a);
	}

	private static void waitLoaded(SearchActivity a) {
		// Loaded means neither list has a SearchResultItemAdapter with a request submitted; a list
		// whose adapter is of another type counts as loaded.
		TestEnv.waitUntil(() -> !(a.companyListView.getAdapter() instanceof SearchResultItemAdapter
				&& ((SearchResultItemAdapter) a.companyListView.getAdapter())._isRequestSubmited
				|| a.actionListView.getAdapter() instanceof SearchResultItemAdapter
				&& ((SearchResultItemAdapter) a.actionListView.getAdapter())._isRequestSubmited));
	}

	/** Ids of the listed items, without the loading or nothing-found row. */
	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			SearchResultItem item = (SearchResultItem) list.getAdapter().getItem(i);
			// Rows with no item or no item id are the loading or nothing-found rows.
			if (item != null && item.getItemId() != null)
				ids.add(item.getItemId());
		}
		return ids;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View byText(View v, String text) {
		// Depth-first, returning the first TextView with exactly this text, or null if none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static DatePickerDialog date(Activity a, int button) {
		click(a, button);
		// The button opens a DatePickerDialog, read back as the latest dialog.
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	private static void pick(DatePickerDialog dialog, Calendar day, int plusDays) {
		// Works on a clone so the caller's day is unchanged.
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DATE, plusDays);
		// Calendar's zero-based month goes straight to updateDate, which also takes months from
		// zero.
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive click posted before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRefused(Activity a, int message, Calendar day, int plusDays) {
		Calendar c = (Calendar) day.clone();
		c.add(Calendar.DATE, plusDays);
		// The refusal message repeats the rejected date as dd.MM.yy in parentheses, followed by a
		// full stop.
		assertEquals(a.getString(message) + " (" + new SimpleDateFormat("dd.MM.yy").format(c.getTime()) + ").",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
