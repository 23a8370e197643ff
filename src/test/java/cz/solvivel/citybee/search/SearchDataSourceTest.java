/*
 * Tests SearchResultMainItemAdapter under Robolectric, reading its state only from the rows it
 * draws. Each search is built with a database, a query and a limit. It is then waited on until row
 * 0 stops being a loading row, which is a row with neither the item label nor the nothing-found
 * label.
 */
package cz.solvivel.citybee.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Paging of the main list: pages behind the loading row, the search limit, the end by total. */
@RunWith(RobolectricTestRunner.class)
public class SearchDataSourceTest {

	private Activity activity;

	@Before
	public void setUp() {
		TestEnv.fresh();
		TestEnv.online();
		// setupActivity runs the activity through create, start and resume, so the adapters get a
		// live context for inflating rows and reading strings.
		activity = Robolectric.setupActivity(Activity.class);
	}

	/** The row as the list draws it (drawing the loading row asks for the next page). */
	private static View row(SearchResultMainItemAdapter a, int pos) {
		// With no convertView passed, each call builds a new row instead of reusing one.
		return a.getView(pos, null, null);
	}

	private static boolean loading(SearchResultMainItemAdapter a, int pos) {
		View row = row(a, pos);
		return row.findViewById(R.id.main_item_label) == null && row.findViewById(R.id.search_item_notfound_label) == null;
	}

	private SearchResultMainItemAdapter search(String database, String query, int limit) {
		SearchResultMainItemAdapter a = new SearchResultMainItemAdapter(activity, "action", database, query, new SearchFilters(), false, "startdate", limit);
		// Row 0 is the loading row until the first page arrives.
		TestEnv.waitUntil(() -> !loading(a, 0));
		return a;
	}

	@Test
	public void pagesLoadBehindTheLoadingRowUpToTheLimit() {
		SearchResultMainItemAdapter a = search("public", "", 7);
		// The first page holds 5 items and the loading row is appended after them, so the count is
		// 6.
		assertEquals(6, a.getCount());
		// Drawing row 5 here is what starts the second page, which the wait below then sees.
		assertTrue(loading(a, 5));
		// the second page is cut to the 2 items left under the limit; 2 < 5 asked ends the paging
		TestEnv.waitUntil(() -> a.getCount() != 6);
		assertEquals(7, a.getCount());
		// Row 6 being an item shows that no loading row follows once the limit is reached.
		assertFalse(loading(a, 6));
	}

	@Test
	public void anEmptyOrFailedAnswerShowsNothingFound() {
		// the personal list needs a session: the server refuses it
		for (SearchResultMainItemAdapter a : new SearchResultMainItemAdapter[] { search("public", "no such action", 50), search("personal", "", 50) }) {
			// Both cases give a single placeholder row with a null item.
			assertEquals(1, a.getCount());
			assertNull(a.getItem(0));
			assertEquals(activity.getString(R.string.no_action_items_found),
					((TextView) row(a, 0).findViewById(R.id.search_item_notfound_label)).getText().toString());
		}
	}
}
