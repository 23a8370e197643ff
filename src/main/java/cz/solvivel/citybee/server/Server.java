/*
 * Wraps each server operation as one method that turns its arguments into name/value strings and
 * hands them to request. request encodes them with the session into a form body, POSTs it and
 * reads the whole reply as UTF-8 text. init must run first, because request refuses to send
 * anything while serverUrl is null. Callers read Message.getState to tell success from failure and
 * parse the text themselves; nothing here looks inside the JSON.
 */
package cz.solvivel.citybee.server;

import android.content.Context;
import android.util.Log;

import cz.solvivel.citybee.R;
import cz.solvivel.citybee.map.GeoPoint;
import cz.solvivel.citybee.map.MyLocationProvider;
import cz.solvivel.citybee.search.SearchFilters;
import cz.solvivel.citybee.user.LoginHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Talks to the CityBee server. Every call is a synchronous HTTP POST of form parameters to
 * <server_url><operation>; the answer comes back as a Message with state 0 and the server's JSON,
 * or with a non-zero state and the reason of the failure. The logged-in user's session goes
 * with every call.
 */
public class Server {
	private static final String TAG = "cz.solvivel.citybee.server.Server";

	/**
	 * Dates in the server's JSON, local time. Shared by the search and detail threads, so one
	 * parse or format runs at a time.
	 */
	public static final DateFormat m_ISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") {
		// These overrides catch every parse and format call, since DateFormat's one-argument parse
		// and format pass through these two methods.
		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	private static Server instance = new Server();

	private String serverUrl;

	private Server() {
	}

	public static Server getInstance() {
		return instance;
	}

	/**
	 * Reads the server's address from the setting R.string.server_url.
	 */
	public void init(Context ctxt) {
		String url = ctxt.getString(R.string.server_url);
		// The slash is added when missing so that serverUrl + operation forms a path segment: a
		// setting ending in "api" plus "search" gives "api/search" rather than "apisearch".
		serverUrl = url.endsWith("/") ? url : url + "/";
	}

	public Message loginUser(String name, String passwordHash) {
		return request("login", "name", name, "hash", passwordHash);
	}

	public Message loginFb(String uid) {
		return request("loginfb", "token", uid);
	}

	public Message registerUser(String name, String passwordHash, String salutation) {
		return request("register", "name", name, "hash", passwordHash, "salutation", salutation);
	}

	/**
	 * category is the item type (action, company, offer), database "public" or "personal" (the
	 * user's favourites). With gps, or to order by distance, the device's position goes along.
	 */
	public Message search(String category, String database, String query, SearchFilters filters, boolean gps, int count, int skip, String orderby) {
		String lat = null, lon = null;
		// The position is looked up only when gps is set or the order is by distance; otherwise
		// lat and long stay null and are left out of the request.
		GeoPoint position = gps || SearchFilters.SEARCH_ORDER_DISTANCE.equals(orderby) ? MyLocationProvider.getInstance().getCurrentGeoPoint() : null;
		if (position != null) {
			// Micro-degrees to degrees: a latitude of 50087000 becomes "50.087".
			lat = String.valueOf(position.getLatitudeE6() / 1E6);
			lon = String.valueOf(position.getLongitudeE6() / 1E6);
		}
		// A null filter set is replaced by a new SearchFilters, so the getters below are called
		// without null checks.
		if (filters == null) filters = new SearchFilters();
		// Optional parameters are passed as null when unset, for example a price limit of 0 or no
		// start date, and request skips them.
		return request("search", "type", category, "database", database, "query", query,
				"categories", join(filters.getCategories()), "locations", join(filters.getLocations()),
				"company", filters.getCompanyId(),
				"price", filters.getPriceLimit() > 0 ? String.valueOf(filters.getPriceLimit()) : null,
				"from", filters.getStartDate() == null ? null : m_ISO8601Local.format(filters.getStartDate()),
				"to", filters.getEndDate() == null ? null : m_ISO8601Local.format(filters.getEndDate()),
				"lat", lat, "long", lon,
				"count", String.valueOf(count), "skip", String.valueOf(skip), "orderby", orderby);
	}

	public Message getDetail(String category, String id) {
		return request("detail", "type", category, "id", id);
	}

	public Message getImageGallery(String category, String id) {
		return request("gallery", "type", category, "id", id);
	}

	public Message saveFavorite(String type, String id) {
		return request("favorite/save", "type", type, "id", id);
	}

	public Message removeFavorite(String type, String id) {
		return request("favorite/remove", "type", type, "id", id);
	}

	public Message getShareLink(String type, String id, String network) {
		return request("share", "type", type, "id", id, "network", network);
	}

	public Message getCategories() {
		return request("categories");
	}

	public Message getLocations() {
		return request("locations");
	}

	private static String join(List<Integer> ids) {
		// Returns null rather than an empty string, so request drops the parameter instead of
		// sending "categories=".
		if (ids == null || ids.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			// The comma goes before every id but the first: [3, 7, 12] gives "3,7,12".
			if (sb.length() > 0) sb.append(',');
			sb.append(id);
		}
		return sb.toString();
	}

	/**
	 * POSTs the name/value pairs (a null value is left out) and the session to the operation.
	 */
	private Message request(String operation, String... params) {
		if (serverUrl == null) {
			return new Message(-1, "Server neni inicializovan.");
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			String session = LoginHelper.getInstance().getSession();
			// The session leads the body when there is one, so each following pair checks the body
			// length, not the loop index, before adding '&'.
			if (session != null && !"".equals(session)) {
				body.append("session=").append(URLEncoder.encode(session, "UTF-8"));
			}
			// params alternates name and value, and i + 1 < length stops before a trailing name
			// without a value. With session "abc" and ("type", "action", "id", "12"), the body is
			// session=abc&type=action&id=12.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] == null) continue;
				if (body.length() > 0) body.append('&');
				// Only values are URL-encoded; names are the fixed strings passed by the methods
				// above.
				body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}

			conn = (HttpURLConnection) new URL(serverUrl + operation).openConnection();
			// Ten seconds to connect and twenty to read; a timeout ends in the catch below as
			// state -1.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The HTTP status itself becomes the state, so a 404 reaches the caller as state
				// 404 and never as 0.
				return new Message(code, "Server odpovedel chybou " + code + ".");
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0; ) {
				text.write(buf, 0, n);
			}
			is.close();
			// The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
			// across two reads stays whole.
			return new Message(0, text.toString("UTF-8"));
		} catch (Exception e) {
			Log.w(TAG, operation + ": " + e);
			// Any failure, from encoding to reading, comes back as state -1; the exception is only
			// logged.
			return new Message(-1, "Spojeni se serverem selhalo.");
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
