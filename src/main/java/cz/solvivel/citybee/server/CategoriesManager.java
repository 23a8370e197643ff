/*
 * Keeps one process-wide copy of the server's category tree. init fetches it through Server and
 * swaps in freshly built maps, and the getters read whatever the last successful load left. The
 * top-level map goes from category id to name. A second map goes from the same category id to that
 * category's own id-to-name map of subcategories, so both maps are always filled together from one
 * answer.
 */
package cz.solvivel.citybee.server;

import android.content.Context;
import android.widget.Toast;

import cz.solvivel.citybee.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Categories and their subcategories as the server lists them. The maps stay empty until a load
 * succeeds; a failed load keeps the last ones and shows a toast.
 */
public class CategoriesManager {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static CategoriesManager instance = new CategoriesManager();

	private HashMap<Integer, String> categories = new HashMap<Integer, String>();
	/**
	 * Keyed by the same category id as categories; each value is that category's subcategory map,
	 * which is empty when the server listed none.
	 */
	private HashMap<Integer, HashMap<Integer, String>> subCategories = new HashMap<Integer, HashMap<Integer, String>>();

	private CategoriesManager() {
	}

	public static CategoriesManager getInstance() {
		return instance;
	}

	/**
	 * Loads the lists from the server. It runs before Server.init in CityBeeActivity, so it
	 * sets the server's address itself.
	 */
	public void init(Context ctxt) {
		Server.getInstance().init(ctxt);
		Message answer = Server.getInstance().getCategories();
		try {
			if (answer.getState() == 0) {
				JSONObject jObj = new JSONObject(answer.getText());
				if (jObj.getBoolean("success")) {
					// Built aside and assigned only at the end, so a JSONException halfway
					// through, for example a category without "subcategories", leaves the previous
					// maps whole instead of half replaced.
					HashMap<Integer, String> cats = new HashMap<Integer, String>();
					HashMap<Integer, HashMap<Integer, String>> subs = new HashMap<Integer, HashMap<Integer, String>>();
					JSONArray jCats = jObj.getJSONArray("categories");
					for (int i = 0; i < jCats.length(); i++) {
						JSONObject jCat = jCats.getJSONObject(i);
						HashMap<Integer, String> catSubs = new HashMap<Integer, String>();
						JSONArray jSubs = jCat.getJSONArray("subcategories");
						for (int j = 0; j < jSubs.length(); j++) {
							catSubs.put(jSubs.getJSONObject(j).getInt("id"), jSubs.getJSONObject(j).getString("name"));
						}
						cats.put(jCat.getInt("id"), jCat.getString("name"));
						subs.put(jCat.getInt("id"), catSubs);
					}
					categories = cats;
					subCategories = subs;
					return;
				}
			}
		} catch (JSONException e) {
		}
		// Reached on a non-zero Message state, a "success" of false, or malformed JSON alike; the
		// toast does not tell them apart.
		Toast.makeText(ctxt, R.string.categories_load_categories_failed, Toast.LENGTH_SHORT).show();
	}

	public HashMap<Integer, String> getCategories() {
		return categories;
	}

	/** The subcategories of one category, empty for an unknown one. */
	public HashMap<Integer, String> getSubCategories(int catId) {
		HashMap<Integer, String> subs = subCategories.get(catId);
		return subs == null ? new HashMap<Integer, String>() : subs;
	}

	/** The name of a subcategory; a filter may hold a whole category's id too, then its name. */
	public String getNameSubCategories(int id) {
		for (HashMap<Integer, String> subs : subCategories.values()) {
			// Subcategories are searched before categories, so an id present in both returns the
			// subcategory's name.
			if (subs.containsKey(id)) return subs.get(id);
		}
		return categories.containsKey(id) ? categories.get(id) : "";
	}
}
