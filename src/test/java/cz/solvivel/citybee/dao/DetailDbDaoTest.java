/*
 * Checks DetailDbDao.searchDetailItems against four details stored in the Robolectric database:
 * three actions and one company. The asserted results show how the query works. It keeps only the
 * given type and matches the text against the name as a case-insensitive substring, where empty or
 * null text matches all. It keeps only favourites when asked, and orders the results by start
 * date, newest first.
 */
package cz.solvivel.citybee.dao;

import static org.junit.Assert.assertEquals;

import cz.solvivel.citybee.server.CitybeeItemDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline list's query over the stored details. */
@RunWith(RobolectricTestRunner.class)
public class DetailDbDaoTest {

	private static void save(DetailDbDao dao, String id, String type, String name, int day, boolean favorite) {
		CitybeeItemDetail d = new CitybeeItemDetail();
		d.setItemId(id);
		d.setType(type);
		d.setName(name);
		// day counts whole days after the epoch (day 3 is 3 × 86400000 ms), so action 2 starts
		// last.
		d.setStartDate(new Date(day * 86400000L));
		d.setModified(new Date());
		d.setFavorite(favorite);
		dao.saveDetail(d);
	}

	private static List<String> ids(List<CitybeeItemDetail> details) {
		List<String> ids = new ArrayList<String>();
		for (CitybeeItemDetail d : details)
			ids.add(d.getItemId());
		return ids;
	}

	@Test
	public void searchFiltersByTypeNameAndFavouriteNewestFirst() {
		DetailDbDao dao = new DetailDbDao(RuntimeEnvironment.getApplication());
		save(dao, "1", "action", "Jazz night", 1, false);
		save(dao, "2", "action", "Summer jazz", 3, true);
		save(dao, "3", "action", "Theatre", 2, true);
		save(dao, "101", "company", "Jazz club", 0, true);
		// Start days 3, 2 and 1 give the order 2, 3, 1. Company 101 is left out although its name
		// contains jazz and it is a favourite.
		assertEquals(Arrays.asList("2", "3", "1"), ids(dao.searchDetailItems("action", "", false)));
		assertEquals(Arrays.asList("2", "1"), ids(dao.searchDetailItems("action", "jazz", false)));
		assertEquals(Arrays.asList("2", "3"), ids(dao.searchDetailItems("action", null, true)));
		assertEquals(Arrays.asList("2"), ids(dao.searchDetailItems("action", "JAZZ", true)));
	}
}
