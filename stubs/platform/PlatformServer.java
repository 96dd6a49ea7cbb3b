// Stand-in for the vehicle-tracking platform server and for the crash collector: answers the
// app's /android/*.ashx requests from the data file beside it (platform.json) and keeps the crash
// reports posted to /cpi/crash. Run: java platform.PlatformServer [port] [data file]
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlatformServer {
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	private final JSONObject data;
	private final JSONArray crashes = new JSONArray();
	private HttpServer server;

	public PlatformServer(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		PlatformServer server = new PlatformServer(args.length > 1 ? args[1] : "stubs/platform/platform.json");
		int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("platform stand-in listening on 127.0.0.1:" + port);
	}

	// The data that the answers are computed from; what the app changes is kept here.
	public JSONObject data() {
		return data;
	}

	public JSONArray crashes() {
		return crashes;
	}

	// Port 0 takes a free port. Answers the port taken.
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().toLowerCase();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String answer;
		try {
			synchronized (data) {
				answer = answer(exchange, path, q);
			}
		} catch (JSONException | ParseException e) {
			answer = null;
		}
		byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException, ParseException {
		switch (path) {
		case "/android/checkuser.ashx": {
			JSONObject account = account(q.get("u"), q.get("t"));
			return account != null && account.getString("p").equals(q.get("p")) ? "1" : "0";
		}
		case "/android/updatepwd.ashx": {
			JSONObject account = account(q.get("u"), q.get("t"));
			String p2 = q.getOrDefault("p2", "");
			if (account == null || p2.isEmpty()) {
				return "0";
			}
			if (!account.getString("p").equals(q.get("p1"))) {
				return "2";
			}
			account.put("p", p2);
			return "1";
		}
		case "/android/getdevicelist_v2.ashx":
			return new JSONObject().put("data", deviceList(account(q.get("u"), "1"))).toString();
		case "/android/getdeviceinfo_v2.ashx":
		case "/android/getdeviceinfo.ashx": {
			JSONObject device = data.getJSONObject("devices").optJSONObject(q.getOrDefault("p", ""));
			return device == null ? null : device.toString();
		}
		case "/android/getlocus.ashx":
			return new JSONObject().put("data", ofDay("track", q.get("p"), q.get("d"))).toString();
		case "/android/gethisgrd.ashx":
			return new JSONObject().put("data", ofDay("alarms", q.get("p"), q.get("d"))).toString();
		case "/android/getmolist.ashx":
			return mileage(q.get("dc"), q.get("st"), q.get("et")).toString();
		case "/android/getversion.ashx": {
			JSONObject version = data.getJSONObject("version");
			String host = exchange.getRequestHeaders().getFirst("Host");
			return new JSONObject().put("code", version.getInt("code")).put("name", version.getString("name"))
					.put("url", "http://" + host + "/download/" + version.getString("file")).toString();
		}
		case "/cpi/crash":
			if ("POST".equals(exchange.getRequestMethod())) {
				JSONObject report = new JSONObject().put("tag", exchange.getRequestHeaders().getFirst("tag"));
				try {
					crashes.put(report.put("body", new JSONTokener(read(exchange.getRequestBody())).nextValue()));
				} catch (JSONException e) {
					return new JSONObject().put("en", 1).toString();
				}
				return new JSONObject().put("en", 0).toString();
			}
			return crashes.toString();
		default:
			return null;
		}
	}

	private JSONObject account(String user, String kind) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("u").equals(user) && String.valueOf(account.getInt("t")).equals(kind)) {
				return account;
			}
		}
		return null;
	}

	// Each group as {"g"} followed by its devices {"v","ph","pl","t","lon","lat"}.
	private JSONArray deviceList(JSONObject account) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray groups = account == null ? new JSONArray() : account.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			list.put(new JSONObject().put("g", group.getString("g")));
			JSONArray phones = group.getJSONArray("devices");
			for (int j = 0; j < phones.length(); j++) {
				JSONObject d = data.getJSONObject("devices").getJSONObject(phones.getString(j));
				list.put(new JSONObject().put("v", d.getString("v")).put("ph", d.getString("ph")).put("pl", d.getString("l"))
						.put("t", d.getString("time")).put("lon", d.getString("lon")).put("lat", d.getString("lat")));
			}
		}
		return list;
	}

	// The records of one device on one day, newest first. The day may come unpadded ("2026-3-7").
	private JSONArray ofDay(String kind, String phone, String day) throws JSONException, ParseException {
		String wanted = DAY.format(parseDay(day));
		JSONArray all = data.getJSONObject(kind).optJSONArray(phone == null ? "" : phone);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; all != null && i < all.length(); i++) {
			if (all.getJSONObject(i).getString("t").startsWith(wanted)) {
				found.add(all.getJSONObject(i));
			}
		}
		found.sort((a, b) -> b.optString("t").compareTo(a.optString("t")));
		return new JSONArray(found);
	}

	// Every day from st to et inclusive, with its mileage, or "" where none is known.
	private JSONArray mileage(String phone, String st, String et) throws JSONException, ParseException {
		JSONObject days = data.getJSONObject("mileage").optJSONObject(phone == null ? "" : phone);
		JSONArray list = new JSONArray();
		Calendar day = Calendar.getInstance();
		day.setTime(parseDay(st));
		for (Date end = parseDay(et); !day.getTime().after(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
			String time = DAY.format(day.getTime());
			list.put(new JSONObject().put("time", time).put("mil", days == null ? "" : days.optString(time)));
		}
		return list;
	}

	private static Date parseDay(String day) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("y-M-d");
		format.setLenient(false);
		return format.parse(day == null ? "" : day);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
