/*
 * Keeps one process-wide map from location id to name. init fetches the list through Server and
 * swaps in a freshly built map only when the whole answer parses, and the getters read whatever
 * the last successful load left.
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
 * Locations (city parts) as the server lists them. The map stays empty until a load succeeds; a
 * failed load keeps the last one and shows a toast.
 */
public class LocationsManager {
	private static LocationsManager instance = new LocationsManager();

	private HashMap<Integer, String> locations = new HashMap<Integer, String>();

	private LocationsManager() {
	}

	public static LocationsManager getInstance() {
		return instance;
	}

	/**
	 * Loads the list from the server. It runs before Server.init in CityBeeActivity, so it sets
	 * the server's address itself.
	 */
	public void init(Context ctxt) {
		Server.getInstance().init(ctxt);
		Message answer = Server.getInstance().getLocations();
		try {
			if (answer.getState() == 0) {
				JSONObject jObj = new JSONObject(answer.getText());
				if (jObj.getBoolean("success")) {
					// Filled aside so that a bad entry halfway through leaves the old map in
					// place; a duplicate id keeps the later name.
					HashMap<Integer, String> locs = new HashMap<Integer, String>();
					JSONArray jLocs = jObj.getJSONArray("locations");
					for (int i = 0; i < jLocs.length(); i++) {
						locs.put(jLocs.getJSONObject(i).getInt("id"), jLocs.getJSONObject(i).getString("name"));
					}
					locations = locs;
					return;
				}
			}
		} catch (JSONException e) {
		}
		Toast.makeText(ctxt, R.string.locations_load_locations_failed, Toast.LENGTH_SHORT).show();
	}

	public HashMap<Integer, String> getLocations() {
		return locations;
	}

	public String getNameLocation(int id) {
		// An unknown id, including any id asked for before the first successful load, gives an
		// empty string rather than null.
		return locations.containsKey(id) ? locations.get(id) : "";
	}
}
