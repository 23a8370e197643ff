/*
 * Runs the app once under Robolectric and prints what its main screen lists. It sets up a fresh
 * environment with a connected network and a device position, then starts the launcher through its
 * splash. It polls the main list until it is filled and prints each named SearchResultItem with
 * its start time, name and company.
 */
package cz.solvivel.citybee;

import android.widget.ListAdapter;
import android.widget.ListView;

import cz.solvivel.citybee.search.SearchResultItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part (a device online in Prague, the replacement server on this
 * machine), launches the launcher past the splash and prints what the main screen lists.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		TestEnv.fresh();
		TestEnv.online();
		TestEnv.position(50.0875, 14.4213);
		CityBeeActivity main = TestEnv.startMain().get();
		ListView list = (ListView) main.findViewById(R.id.initial_list);
		// Waits until the adapter exists and holds at least two entries; waitUntil idles the main
		// looper between checks, so results posted from background work get applied before the
		// check.
		TestEnv.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		ListAdapter adapter = list.getAdapter();
		System.out.println("CityBee main screen, today's actions:");
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof SearchResultItem && ((SearchResultItem) adapter.getItem(i)).getName() != null) {
				SearchResultItem item = (SearchResultItem) adapter.getItem(i);
				System.out.println("  " + item.getStartDateTimeStr() + "  " + item.getName() + " (" + item.getCompanyName() + ")");
			}
	}
}
