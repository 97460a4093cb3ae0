// Stands in for the retail web service (ws.retail.example/mobileapp/api), its SMS gateway and its two
// image hosts (media.example, images.shop.example): answers from data/, media/ and in-memory state.
// The web service answers over https only, on port 443, with the stand-in's own certificate for
// ws.retail.example (retailstub.p12; truststore.p12 holds that certificate for its clients).
package retailstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailServer {
	static final String HOME = "stubs/server/";
	static final String[] PROFILE = {"mobile", "house_type", "village", "house_number", "room", "floor", "soi", "street", "sub_district", "district", "zipcode", "province"};
	static final String[][] SCAN = {{"Receipt accepted: the coupon is yours.", "รับใบเสร็จแล้ว ได้รับคูปองเรียบร้อย"},
			{"This receipt has already been used.", "ใบเสร็จนี้ถูกใช้แล้ว"}, {"This is not a receipt code.", "รหัสนี้ไม่ใช่รหัสใบเสร็จ"}};
	static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static final Random RANDOM = new Random();

	static HttpServer server;
	static HttpsServer https;
	static ExecutorService pool;
	static long t0;
	static int seq;
	static JSONArray members, coupons, promotions, news, stores, provinces, notes, surveys;
	static Set<String> receipts, usedReceipts, opened, used, answered;
	static Map<String, String> tokens;
	static Map<String, String[]> otps;
	static Map<String, JSONObject> devices;
	static Map<String, byte[]> pictures;

	/** Runs alone: the optional argument is the port (default 80). */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	public static void start(int port) throws Exception {
		t0 = System.currentTimeMillis();
		members = load("members"); coupons = load("coupons"); promotions = load("promotions"); news = load("news");
		stores = load("stores"); provinces = load("provinces"); notes = load("notifications"); surveys = load("surveys");
		receipts = new HashSet<>();
		JSONArray r = load("receipts");
		for (int i = 0; i < r.length(); i++) receipts.add(r.getString(i));
		usedReceipts = new HashSet<>(); opened = new HashSet<>(); used = new HashSet<>(); answered = new HashSet<>();
		tokens = new HashMap<>(); otps = new HashMap<>(); devices = new HashMap<>(); pictures = new HashMap<>();
		String host = System.getProperty("retailstub.host", "127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", RetailServer::handle);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(HOME + "retailstub.p12")) {
			keys.load(in, "retailstub".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "retailstub".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", RetailServer::handle);
		https.setExecutor(pool);
		https.start();
		log("listening on port " + port + " and, over https, 443");
	}

	public static void stop() {
		server.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	/**
	 * The SMS outbox (system property retailstub.outbox, default target/sms-outbox.txt) holds one
	 * line per OTP message: "number code refcode". Gives the last message's three fields for that
	 * number, or null.
	 */
	public static String[] lastSms(String number) throws IOException {
		String[] last = null;
		for (String line : Files.readAllLines(outbox())) {
			if (line.startsWith(number + " ")) last = line.split(" ");
		}
		return last;
	}

	/** The device record the last push registration with that token sent (auth/device), or null. */
	public static synchronized JSONObject device(String token) {
		return devices.get(token);
	}

	static Path outbox() {
		return Path.of(System.getProperty("retailstub.outbox", "target/sms-outbox.txt"));
	}

	static JSONArray load(String name) throws Exception {
		return new JSONArray(Files.readString(Path.of(HOME + "data/" + name + ".json")));
	}

	static void log(String s) {
		System.out.println("[retailstub] " + s);
	}

	static synchronized void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			log(x.getRequestMethod() + " " + host + x.getRequestURI());
			Map<String, Object> p = params(x);
			// the web service answers over https only
			Object json = path.startsWith("/mobileapp/api/") && x instanceof HttpsExchange ? api(path.substring(15).replaceAll("/$", ""), p) : null;
			if (json != null) {
				send(x, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/app/")) {
				media(x, host, path.substring(4));
			} else {
				send(x, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	/** The query string and the form or multipart body; a multipart file part becomes a byte[]. */
	static Map<String, Object> params(HttpExchange x) throws IOException {
		Map<String, Object> p = new HashMap<>();
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		form(p, x.getRequestURI().getRawQuery());
		if (type.startsWith("multipart/form-data")) {
			for (String part : body.split(Pattern.quote("--" + type.replaceAll(".*boundary=", "")))) {
				int i = part.indexOf("\r\n\r\n");
				Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (i < 0 || !m.find()) continue;
				byte[] value = part.substring(i + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				p.put(m.group(1), part.substring(0, i).contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
			}
		} else {
			form(p, body);
		}
		return p;
	}

	static void form(Map<String, Object> p, String s) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? "" : v.toString().trim();
	}

	static Object api(String path, Map<String, Object> p) throws Exception {
		String card = str(p, "card_no");
		JSONObject m;
		switch (path) {
		case "auth/SendOTP": {
			String mobile = str(p, "MobileNo"), trans = String.valueOf(100000 + ++seq);
			m = find("mobile1", mobile);
			Object ref = JSONObject.NULL;
			if (m != null) {
				String code = String.format("%06d", RANDOM.nextInt(1000000));
				ref = "" + (char) ('A' + RANDOM.nextInt(26)) + (char) ('A' + RANDOM.nextInt(26)) + (char) ('A' + RANDOM.nextInt(26)) + (char) ('A' + RANDOM.nextInt(26));
				otps.put(ref + " " + trans, new String[] {mobile, code, String.valueOf(System.currentTimeMillis())});
				String line = mobile + " " + code + " " + ref;
				log("SMS " + line);
				Files.createDirectories(outbox().toAbsolutePath().getParent());
				Files.writeString(outbox(), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			return ok(new JSONObject().put("RefCode", ref).put("TransID", trans));
		}
		case "auth/CheckOTP": {
			String key = str(p, "RefCode") + " " + str(p, "TransID");
			String[] o = otps.get(key);
			boolean good = o != null && o[0].equals(str(p, "MobileNo")) && o[1].equals(str(p, "OTPCode"))
					&& System.currentTimeMillis() - Long.parseLong(o[2]) < 5 * 60 * 1000;
			if (good) otps.remove(key);
			return ok(new JSONObject().put("ValidateStatus", good ? "S" : "F").put("ValidateMessage", good ? "OTP is correct" : "OTP is wrong or expired"));
		}
		case "auth/login": {
			String token = str(p, "token");
			m = find("id_card", str(p, "id_card"));
			if (m == null) m = find("card_no", card);
			if (m == null) m = find("mobile1", str(p, "mobile"));
			if (m == null) m = find("card_no", tokens.get(token));
			if (m == null) return new JSONObject().put("status", "fail").put("message", "Member not found");
			if (!token.isEmpty()) tokens.put(token, m.getString("card_no"));
			return ok(member(m));
		}
		case "auth/device":
			devices.put(str(p, "token"), new JSONObject(p));
			log("device " + new JSONObject(p));
			return new JSONObject().put("status", "success");
		case "member/profile":
			m = find("card_no", card);
			if (m != null && p.get("image") instanceof byte[]) {
				String image = "/member/" + card + "_" + ++seq + ".jpg";
				pictures.put(image, (byte[]) p.get("image"));
				m.put("image", image);
			}
			for (String f : PROFILE) {
				if (m != null && p.containsKey(f)) m.put(f.equals("mobile") ? "mobile1" : f, str(p, f));
			}
			return new JSONObject().put("status", m == null ? "fail" : "success").put("data", m == null ? JSONObject.NULL : member(m));
		case "member/profile_removeimage":
			m = find("card_no", card);
			if (m != null) m.put("image", JSONObject.NULL);
			return new JSONObject().put("status", m == null ? "fail" : "success");
		case "other/provinces":
			return new JSONObject().put("data", provinces);
		case "coupon/items":
			return new JSONObject().put("rows", coupons(card));
		case "coupon/list_items":
			return new JSONObject().put("rows", coupons(null));
		case "coupon/open":
			opened.add(card + ":" + str(p, "coupon_id"));
			return new JSONObject().put("status", "success");
		case "coupon/openall": {
			JSONArray rows = coupons(card);
			for (int i = 0; i < rows.length(); i++) opened.add(card + ":" + rows.getJSONObject(i).getInt("id"));
			return new JSONObject().put("status", "success");
		}
		case "coupon/used":
			for (String id : str(p, "coupon_id").split(",")) used.add(card + ":" + id.trim());
			return new JSONObject().put("status", "success");
		case "coupon/scancode": {
			String code = str(p, "code");
			int r = !receipts.contains(code) ? 3 : usedReceipts.add(code) ? 1 : 2;
			String result = SCAN[r - 1][str(p, "lang").equals("th") ? 1 : 0];
			if (str(p, "username").equals("apiclient")) return new JSONObject().put("status", r == 1 ? "success" : "fail").put("result", result);
			return new JSONObject().put("status", r == 1 ? "true" : "false").put("result", result).put("SMSResult", String.valueOf(r));
		}
		case "notification/list": {
			List<JSONObject> mine = new ArrayList<>();
			int newSurvey = 0, newCoupon = 0;
			for (int i = 0; i < notes.length(); i++) {
				JSONObject n = notes.getJSONObject(i);
				if (!n.getString("card_no").equals(card)) continue;
				mine.add(n);
				if (n.getString("type").equals("survey") && !answered.contains(card + ":" + n.getInt("id"))) newSurvey++;
			}
			mine.sort((a, b) -> Long.compare(a.optLong("ago"), b.optLong("ago")));
			m = find("card_no", card);
			JSONArray rows = new JSONArray();
			int page = Integer.parseInt(str(p, "page"));
			for (int i = (page - 1) * 10; i < Math.min(page * 10, mine.size()); i++) {
				JSONObject n = mine.get(i);
				boolean waiting = n.getString("type").equals("survey") && !answered.contains(card + ":" + n.getInt("id"));
				rows.put(copy(n, "card_no", "ago").put("status", waiting ? "n" : "y").put("token", tokenOf(card)).put("user_type", "member")
						.put("created_at", DATE.format(new Date(t0 - n.getLong("ago") * 60000))).put("user_no", card).put("user_id", m == null ? "" : m.getString("id")));
			}
			JSONArray cs = coupons(card);
			for (int i = 0; i < cs.length(); i++) if (cs.getJSONObject(i).getString("is_open").equals("n")) newCoupon++;
			return new JSONObject().put("data", new JSONObject().put("new_coupon", newCoupon).put("new_survey", newSurvey).put("rows", rows));
		}
		case "survey/item": {
			JSONObject s = survey(str(p, "id"));
			if (s == null) return null;
			String image = s.getString("image");
			JSONObject item = new JSONObject().put("id", s.getInt("id")).put("message", s.getString("message")).put("image", image)
					.put("image_fullpath", image.isEmpty() ? "" : "http://media.example/app" + image)
					.put("status", answered.contains(card + ":" + s.getInt("id")) ? "y" : "n").put("choice", s.getJSONArray("choice")).put("type", s.getInt("type"));
			if (s.getInt("type") == 1) answered.add(card + ":" + s.getInt("id")); // a notice has nothing to answer: opened is answered
			return item;
		}
		case "survey/reply": {
			JSONObject s = survey(str(p, "id"));
			Set<String> ids = new HashSet<>(), choices = new HashSet<>();
			for (String id : str(p, "choice_id").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
			int type = s == null ? 0 : s.getInt("type");
			for (int i = 0; s != null && i < s.getJSONArray("choice").length(); i++) choices.add(s.getJSONArray("choice").getJSONObject(i).getString("id"));
			boolean good = choices.containsAll(ids) && (type == 1 ? ids.isEmpty() : type == 2 ? ids.size() == 1 : type == 3 && !ids.isEmpty());
			if (good) answered.add(card + ":" + s.getInt("id"));
			log("survey " + str(p, "id") + " from " + card + ": " + ids + (good ? " accepted" : " refused"));
			return new JSONObject().put("status", good ? "success" : "fail");
		}
		case "promotion/items": {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < promotions.length(); i++) {
				JSONObject o = copy(promotions.getJSONObject(i), "from", "to");
				String base = "http://media.example/app/promotion/" + o.getInt("id");
				rows.put(o.put("cover_fullpath", base + ".jpg").put("zip_fullpath", base + ".zip").put("manager", JSONObject.NULL)
						.put("valid_from", day(promotions.getJSONObject(i).getInt("from"))).put("valid_to", day(promotions.getJSONObject(i).getInt("to"))));
			}
			return new JSONObject().put("rows", rows);
		}
		case "news/items": {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < news.length(); i++) {
				rows.put(copy(news.getJSONObject(i), "days").put("created_at", day(news.getJSONObject(i).getInt("days"))).put("manager", JSONObject.NULL));
			}
			return new JSONObject().put("rows", rows);
		}
		case "store/items": {
			int page = Integer.parseInt(str(p, "p")), limit = Integer.parseInt(str(p, "limit"));
			JSONArray rows = new JSONArray();
			for (int i = (page - 1) * limit; i < Math.min(page * limit, stores.length()); i++) rows.put(stores.get(i));
			return new JSONObject().put("rows", rows);
		}
		}
		return null;
	}

	static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("status", "success").put("data", data);
	}

	static JSONObject find(String key, String value) throws JSONException {
		for (int i = 0; value != null && !value.isEmpty() && i < members.length(); i++) {
			if (members.getJSONObject(i).optString(key).equals(value)) return members.getJSONObject(i);
		}
		return null;
	}

	static JSONObject member(JSONObject m) throws JSONException {
		return copy(m, "id_card");
	}

	static String tokenOf(String card) {
		for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(card)) return e.getKey();
		return "";
	}

	static JSONObject survey(String id) throws JSONException {
		for (int i = 0; i < surveys.length(); i++) if (surveys.getJSONObject(i).getString("id").equals(id)) return surveys.getJSONObject(i);
		return null;
	}

	static JSONObject copy(JSONObject o, String... drop) throws JSONException {
		JSONObject c = new JSONObject(o.toString());
		for (String key : drop) c.remove(key);
		return c;
	}

	static String day(int days) {
		return DATE.format(new Date(t0 + days * 86400000L));
	}

	/** A card's unused coupons (its own and everyone's), or with a null card the coupons open to everyone. */
	static JSONArray coupons(String card) throws JSONException {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject c = coupons.getJSONObject(i);
			String key = card + ":" + c.getInt("id");
			if (c.has("cards") && (card == null || !c.getJSONArray("cards").toString().contains("\"" + card + "\"")) || used.contains(key)) continue;
			Date to = new Date(t0 + c.getInt("to") * 86400000L);
			rows.put(copy(c, "cards", "from", "to").put("valid_from", day(c.getInt("from"))).put("valid_to", DATE.format(to))
					.put("expiry", new SimpleDateFormat("dd/MM/yyyy").format(to)).put("is_open", opened.contains(key) ? "y" : "n"));
		}
		return rows;
	}

	/** A file under media/<host>/, an uploaded picture, or a promotion folder's numbered pages as a zip. */
	static void media(HttpExchange x, String host, String path) throws IOException {
		File f = new File(HOME + "media/" + host + path);
		File dir = new File(f.getPath().replaceAll("\\.zip$", ""));
		if (pictures.containsKey(path) && host.equals("images.shop.example")) {
			send(x, 200, "image/jpeg", pictures.get(path));
		} else if (f.isFile()) {
			send(x, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
		} else if (path.endsWith(".zip") && dir.isDirectory()) {
			String[] pages = dir.list((d, n) -> n.matches("\\d+\\.jpg"));
			Arrays.sort(pages, (a, b) -> Integer.parseInt(a.replace(".jpg", "")) - Integer.parseInt(b.replace(".jpg", "")));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (String page : pages) {
					zip.putNextEntry(new ZipEntry(page));
					zip.write(Files.readAllBytes(new File(dir, page).toPath()));
				}
			}
			send(x, 200, "application/zip", bytes.toByteArray());
		} else {
			send(x, 404, "text/plain", "not found".getBytes());
		}
	}
}
