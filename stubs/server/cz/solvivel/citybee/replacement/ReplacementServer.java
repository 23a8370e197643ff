// Replacement server (test side only, not part of the app): stands in for the CityBee app's backend.
package cz.solvivel.citybee.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement server (not part of the app): stands in for the CityBee app's backend, which can't
 * be had. A small HTTP server on 127.0.0.1:18080 serving every operation of
 * cz.solvivel.citybee.server.Server from the data file replacement-data.json: companies, actions
 * and offers (dates there are day offsets from the server's start day), categories, locations.
 * Users, sessions and favourites live in memory. Requests are form parameters (GET or POST);
 * answers are JSON, a failure {"success":false,"message":...}; images are PNGs made here.
 */
public class ReplacementServer {
	public static final int PORT = 18080;
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private static boolean started;

	/** One company, action or offer; a company is its own company. */
	static class Item {
		String type, id, name, perex, detail, status, www, tickets, street, zip, city, phone, email;
		int sub, loc, price, gallery;
		double lat, lng;
		LocalDateTime start, end;
		Item company;
	}

	private final LocalDateTime day0 = LocalDate.now().atStartOfDay();
	private final JSONArray categories, locations;
	private final Map<Integer, String> names = new HashMap<Integer, String>();	// (sub)category names
	private final Map<Integer, String> locNames = new HashMap<Integer, String>();
	private final Map<Integer, Integer> parents = new HashMap<Integer, Integer>();	// subcategory -> category
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();	// "type/id" -> item
	private final Map<String, String[]> users = new HashMap<String, String[]>();	// name -> {md5 hash, salutation}
	private final Map<String, String> sessions = new HashMap<String, String>();	// session -> user name
	private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();	// user -> "type/id"

	/** Starts the server once; a server already listening there (started by another class loader) is used as it is. */
	public static synchronized void start() {
		if (started) return;
		try {
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			final ReplacementServer rs = new ReplacementServer();
			server.createContext("/", exchange -> rs.handle(exchange));
			// its threads are made by a daemon thread, so they are daemons and never keep the JVM alive
			Thread t = new Thread(server::start);
			t.setDaemon(true);
			t.start();
			t.join();
		} catch (BindException e) {
			// already listening
		} catch (Exception e) {
			throw new IllegalStateException("Replacement server did not start", e);
		}
		started = true;
	}

	private ReplacementServer() throws IOException, JSONException {
		JSONObject data;
		try (InputStream in = ReplacementServer.class.getResourceAsStream("/replacement-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		categories = data.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONObject cat = categories.getJSONObject(i);
			names.put(cat.getInt("id"), cat.getString("name"));
			JSONArray subs = cat.getJSONArray("subcategories");
			for (int j = 0; j < subs.length(); j++) {
				names.put(subs.getJSONObject(j).getInt("id"), subs.getJSONObject(j).getString("name"));
				parents.put(subs.getJSONObject(j).getInt("id"), cat.getInt("id"));
			}
		}
		locations = data.getJSONArray("locations");
		for (int i = 0; i < locations.length(); i++) {
			locNames.put(locations.getJSONObject(i).getInt("id"), locations.getJSONObject(i).getString("name"));
		}
		JSONArray rows = data.getJSONArray("users");
		for (int i = 0; i < rows.length(); i++) {
			users.put(rows.getJSONArray(i).getString(0), new String[] { rows.getJSONArray(i).getString(1), rows.getJSONArray(i).getString(2) });
		}
		rows = data.getJSONArray("companies");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray r = rows.getJSONArray(i);
			Item c = new Item();
			c.type = "company";
			c.id = r.getString(0);
			c.name = r.getString(1);
			c.sub = r.getInt(2);
			c.loc = r.getInt(3);
			c.lat = r.getDouble(4);
			c.lng = r.getDouble(5);
			c.street = r.getString(6);
			c.zip = r.getString(7);
			c.city = locNames.get(c.loc);
			c.phone = r.getString(8);
			c.email = r.getString(9);
			c.www = r.getString(10);
			c.tickets = r.getString(11);
			c.status = r.getString(12);
			c.perex = r.getString(13);
			c.detail = r.getString(14);
			c.gallery = r.getInt(15);
			c.company = c;
			items.put("company/" + c.id, c);
		}
		for (String type : new String[] { "action", "offer" }) {
			rows = data.getJSONArray(type + "s");
			for (int i = 0; i < rows.length(); i++) {
				JSONArray r = rows.getJSONArray(i);
				Item a = new Item();
				a.type = type;
				a.id = r.getString(0);
				a.start = day0.plusDays(r.getInt(1)).with(LocalTime.parse(r.getString(2)));
				a.end = a.start.plusMinutes(Math.round(r.getDouble(3) * 60));
				a.price = r.getInt(4);
				a.company = items.get("company/" + r.getString(5));
				a.sub = r.getInt(6);
				a.name = r.getString(7);
				a.perex = r.getString(8);
				a.detail = a.perex;
				a.status = a.price == 0 ? "Zdarma" : ("offer".equals(type) ? "Cena " : "Vstupné ") + a.price + " Kč";
				a.tickets = a.price == 0 ? "" : a.company.tickets;
				a.www = a.company.www;
				a.loc = a.company.loc;
				a.lat = a.company.lat;
				a.lng = a.company.lng;
				items.put(type + "/" + a.id, a);
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			String user = sessions.get(p.get("session"));
			if (path.startsWith("/image/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", png(path));
				return;
			}
			String[] parts = path.split("/");
			JSONObject res;
			if (path.equals("/login")) {
				String[] u = users.get(p.get("name"));
				res = u != null && u[0].equals(p.get("hash")) ? login(p.get("name")) : fail("Chybné jméno nebo heslo.");
			} else if (path.equals("/loginfb")) {
				String token = p.get("token");
				if (token == null || token.isEmpty()) {
					res = fail("Chybí přístupový token.");
				} else {
					if (!users.containsKey("fb:" + token)) users.put("fb:" + token, new String[] { null, "uživateli Facebooku" });
					res = login("fb:" + token);
				}
			} else if (path.equals("/register")) {
				String name = p.get("name");
				if (name == null || name.isEmpty() || p.get("hash") == null || p.get("hash").isEmpty()) {
					res = fail("Chybí jméno nebo heslo.");
				} else if (users.containsKey(name)) {
					res = fail("Jméno " + name + " je již obsazené.");
				} else {
					users.put(name, new String[] { p.get("hash"), p.get("salutation") });
					res = new JSONObject().put("success", true);
				}
			} else if (path.equals("/search")) {
				res = search(p, user, base);
			} else if (path.equals("/detail") || (path.startsWith("/item/") && parts.length == 4)) {
				Item it = path.equals("/detail") ? items.get(p.get("type") + "/" + p.get("id")) : items.get(parts[2] + "/" + parts[3]);
				res = it == null ? fail("Položka nenalezena.") : new JSONObject().put("success", true).put("result", detail(it, user, base));
			} else if (path.equals("/gallery")) {
				Item it = items.get(p.get("type") + "/" + p.get("id"));
				res = it == null ? fail("Položka nenalezena.") : new JSONObject().put("success", true).put("records", new JSONArray());
				for (int i = 1; it != null && i <= it.company.gallery; i++) {
					res.getJSONArray("records").put(base + "image/gallery-" + it.company.id + "-" + i + ".png");
				}
			} else if (path.equals("/favorite/save") || path.equals("/favorite/remove")) {
				Item it = items.get(p.get("type") + "/" + p.get("id"));
				if (user == null) {
					res = fail("Uživatel není přihlášen.");
				} else if (it == null) {
					res = fail("Položka nenalezena.");
				} else {
					if (!favourites.containsKey(user)) favourites.put(user, new HashSet<String>());
					if (path.endsWith("save")) favourites.get(user).add(it.type + "/" + it.id);
					else favourites.get(user).remove(it.type + "/" + it.id);
					res = new JSONObject().put("success", true);
				}
			} else if (path.equals("/share")) {
				Item it = items.get(p.get("type") + "/" + p.get("id"));
				res = it == null ? fail("Položka nenalezena.") : new JSONObject().put("success", true).put("url", shareLink(it, p.get("network"), base));
			} else if (path.equals("/categories")) {
				res = new JSONObject().put("success", true).put("categories", categories);
			} else if (path.equals("/locations")) {
				res = new JSONObject().put("success", true).put("locations", locations);
			} else {
				send(ex, 404, "application/json", fail("Neznámá operace " + path).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			try {
				send(ex, 200, "application/json", fail("Chyba serveru: " + e).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException je) {
				ex.close();
			}
		}
	}

	private JSONObject login(String name) throws JSONException {
		String session = UUID.randomUUID().toString();
		sessions.put(session, name);
		return new JSONObject().put("success", true).put("session", session).put("salutation", users.get(name)[1]);
	}

	/**
	 * Items of one type matching the text and the filters, ordered and paged; total is the number
	 * of results in this answer. Actions and offers without a date range are those not ended yet.
	 */
	private JSONObject search(Map<String, String> p, String user, String base) throws JSONException {
		boolean personal = "personal".equals(p.get("database"));
		if (personal && user == null) return fail("Uživatel není přihlášen.");
		String query = p.get("query") == null ? "" : p.get("query").toLowerCase();
		List<Integer> cats = ids(p.get("categories")), locs = ids(p.get("locations"));
		LocalDateTime from = p.get("from") == null ? null : LocalDateTime.parse(p.get("from"), ISO);
		LocalDateTime to = p.get("to") == null ? null : LocalDateTime.parse(p.get("to"), ISO);
		LocalDateTime now = LocalDateTime.now();
		int price = p.get("price") == null ? 0 : Integer.parseInt(p.get("price"));
		final Double lat = p.get("lat") == null ? null : Double.valueOf(p.get("lat"));
		final Double lng = p.get("long") == null ? null : Double.valueOf(p.get("long"));

		List<Item> found = new ArrayList<Item>();
		for (Item it : items.values()) {
			if (!it.type.equals(p.get("type"))) continue;
			if (personal && !favourites(user).contains(it.type + "/" + it.id)) continue;
			if (!it.name.toLowerCase().contains(query)) continue;
			if (!cats.isEmpty() && !cats.contains(it.sub) && !cats.contains(parents.get(it.sub))) continue;
			if (!locs.isEmpty() && !locs.contains(it.loc)) continue;
			if (p.get("company") != null && !p.get("company").equals(it.company.id)) continue;
			if (price > 0 && it.price > price) continue;
			if (it.start != null) {
				if (from == null && to == null && it.end.isBefore(now)) continue;
				if (from != null && !it.end.isAfter(from)) continue;
				if (to != null && it.start.isAfter(to)) continue;
			}
			found.add(it);
		}
		if ("distance".equals(p.get("orderby")) && lat != null && lng != null) {
			found.sort(Comparator.comparingDouble(it -> distance(it, lat, lng)));
		} else {
			found.sort(Comparator.comparing((Item it) -> it.start == null ? LocalDateTime.MIN : it.start).thenComparing(it -> it.name));
		}
		int skip = p.get("skip") == null ? 0 : Integer.parseInt(p.get("skip"));
		int count = p.get("count") == null ? found.size() : Integer.parseInt(p.get("count"));
		JSONArray results = new JSONArray();
		for (int i = skip; i < found.size() && i < skip + count; i++) {
			Item it = found.get(i);
			JSONObject r = common(it, base).put("location", new JSONArray().put(locNames.get(it.loc)));
			if (lat != null && lng != null) r.put("distance", distance(it, lat, lng));
			results.put(r);
		}
		return new JSONObject().put("success", true).put("total", results.length()).put("results", results);
	}

	/** The keys a search result and a detail share. */
	private JSONObject common(Item it, String base) throws JSONException {
		JSONObject r = new JSONObject().put("itemid", it.id).put("type", it.type).put("name", it.name)
				.put("image", base + "image/" + it.type + "-" + it.id + ".png").put("perex", it.perex)
				.put("modified", day0.format(ISO)).put("price", it.price).put("status", it.status)
				.put("company", it.company.id).put("companyName", it.company.name)
				.put("category", names.get(parents.get(it.sub)) + " / " + names.get(it.sub))
				.put("gpslat", it.lat).put("gpslong", it.lng);
		r.put("startdate", it.start == null ? "" : it.start.format(ISO)).put("enddate", it.end == null ? "" : it.end.format(ISO));
		return r;
	}

	private JSONObject detail(Item it, String user, String base) throws JSONException {
		Item c = it.company;
		String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + c.name + "\r\nORG:" + c.name
				+ "\r\nADR;TYPE=WORK:;;" + c.street + ";" + c.city + ";;" + c.zip + ";Česká republika"
				+ "\r\nTEL:" + c.phone + "\r\nEMAIL:" + c.email + "\r\nURL:" + c.www + "\r\nEND:VCARD\r\n";
		return common(it, base).put("contact", vcard).put("detail", it.detail).put("tickets", it.tickets).put("www", it.www)
				.put("email", c.email).put("phone", c.phone).put("location", it.loc)
				.put("favourite", user != null && favourites(user).contains(it.type + "/" + it.id));
	}

	private String shareLink(Item it, String network, String base) throws IOException {
		String link = URLEncoder.encode(base + "item/" + it.type + "/" + it.id, "UTF-8");
		String net = network == null ? "" : network.toLowerCase();
		if (net.contains("facebook")) return "https://www.facebook.com/sharer/sharer.php?u=" + link;
		if (net.contains("twitter")) return "https://twitter.com/intent/tweet?url=" + link + "&text=" + URLEncoder.encode(it.name, "UTF-8");
		if (net.contains("google")) return "https://plus.google.com/share?url=" + link;
		return base + "item/" + it.type + "/" + it.id;
	}

	private Set<String> favourites(String user) {
		return favourites.containsKey(user) ? favourites.get(user) : new HashSet<String>();
	}

	/** Metres between the item and the position (haversine). */
	private static double distance(Item it, double lat, double lng) {
		double dLat = Math.toRadians(it.lat - lat), dLng = Math.toRadians(it.lng - lng);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(it.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static List<Integer> ids(String list) {
		List<Integer> res = new ArrayList<Integer>();
		if (list != null && !list.isEmpty()) {
			for (String id : list.split(",")) res.add(Integer.valueOf(id.trim()));
		}
		return res;
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("success", false).put("message", message);
	}

	/** Parameters of the query string and of a form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** A 24x24 PNG of one colour, chosen by the name. */
	private static byte[] png(String name) throws IOException {
		int w = 24, rgb = name.hashCode() | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < w; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16 & 0xff);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
