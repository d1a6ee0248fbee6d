// Stand-in replacement for the maker's API server (unavailable here): HTTP routing, parameters and the endpoints.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static stubserver.State.DAY;
import static stubserver.State.HOUR;

/**
 * Serves {base}api/{action}/AppKey/{key}[/{Name}/{value}]...[?query] and the images and pages those answers
 * link to. Every API answer is HTTP 200 with {"error_code":0,"error_text":"","data":{...}}, or
 * {"error_code":N,"error_text":"..."} on an error (1 refused, 2 unknown cookie, 3 account not paid, 4 not found).
 */
public class ApiServer implements HttpHandler {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final int[] PALETTE = {0x1E88E5, 0x43A047, 0xE53935, 0xFDD835, 0x8E24AA, 0xFB8C00, 0x00ACC1, 0x6D4C41};

	private final HttpServer http;
	private final State state;
	private final SecureRandom random = new SecureRandom();

	private static class ApiError extends RuntimeException {
		final int code;
		final JsonObject data;

		ApiError(int code, String text, JsonObject data) {
			super(text);
			this.code = code;
			this.data = data;
		}

		ApiError(int code, String text) {
			this(code, text, null);
		}
	}

	private static class Req {
		String action, body = "";
		final Map<String, String> path = new HashMap<>(), params = new LinkedHashMap<>();

		String p(String name) {
			String v = path.containsKey(name) ? path.get(name) : params.get(name);
			return v == null ? "" : v;
		}
	}

	private final AtomicInteger inFlight = new AtomicInteger();

	private ApiServer(HttpServer http) {
		this.http = http;
		state = new State("http://localhost:" + http.getAddress().getPort() + "/");
		http.createContext("/", this);
		http.start();
	}

	/** Starts a server with freshly seeded state on the port (0 = any free port). */
	public static ApiServer start(int port) throws IOException {
		return new ApiServer(HttpServer.create(new InetSocketAddress(port), 0));
	}

	public void stop() {
		http.stop(0);
	}

	/** The live in-memory data. Requests are handled while holding its lock. */
	public State state() {
		return state;
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Dealer API stand-in listening on " + server.state.base + "api/ (AppKey dealer)");
	}

	/** Whether a request is being handled now (tests wait for the app's calls to be answered). */
	public boolean busy() {
		return inFlight.get() > 0;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		inFlight.incrementAndGet();
		try {
			serve(ex);
		} finally {
			inFlight.decrementAndGet();
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String out;
		try {
			String[] seg = ex.getRequestURI().getRawPath().split("/", -1);
			int k = Arrays.asList(seg).indexOf("AppKey");
			if (k < 1) {
				page(ex, seg);
				return;
			}
			Req r = new Req();
			r.action = seg[k - 1];
			for (int i = k; i + 1 < seg.length; i += 2) {
				r.path.put(seg[i], URLDecoder.decode(seg[i + 1].replace("+", "%2B"), "UTF-8"));
			}
			form(r.params, ex.getRequestURI().getRawQuery());
			r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.contains("x-www-form-urlencoded")) {
				form(r.params, r.body);
			} else if (type.contains("multipart/form-data")) {
				multipart(r.params, r.body, type);
			}
			synchronized (state) {
				out = GSON.toJson(o("error_code", 0, "error_text", "", "data", dispatch(r)));
			}
		} catch (ApiError e) {
			JsonObject o = o("error_code", e.code, "error_text", e.getMessage());
			if (e.data != null) {
				o.add("data", e.data);
			}
			out = GSON.toJson(o);
		} catch (Exception e) {
			e.printStackTrace();
			out = GSON.toJson(o("error_code", 99, "error_text", "Server error: " + e));
		}
		send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
	}

	private JsonElement dispatch(Req r) throws IOException {
		switch (r.action) {
			case "authUser":
				return login(r);
			case "userBizCreate":
				throw new ApiError(1, "New dealer accounts can't be opened from the app: a paid dealer licence is needed. Please call our office.");
			case "userBizFreeTrial":
				throw new ApiError(1, "A free trial can't be activated for this account: a paid licence is needed. Please upgrade.");
			case "DACookieIsValid":
				user(r);
				return new JsonObject();
			case "getDAInitData":
				return o("Data", el(state.settings), "Types", list(state.types, t -> o("id", t.id, "name", t.name, "title_formula", t.formula)));
			case "getUserAds2":
				return o("AdRecord", list(state.adsOf(user(r).id), this::adJson));
			case "getUserAdsPages": {
				JsonArray pages = new JsonArray();
				for (State.Ad ad : state.adsOf(user(r).id)) {
					if (state.active(ad)) pages.add(o("ad_id", ad.id, "position", ad.position));
				}
				return o("AdsPages", pages);
			}
			case "getUserAd":
				return o("AdRecord", adJson(ad(user(r), r.p("AdID"))));
			case "userAdInsert":
			case "userAdEdit":
				return saveAd(r);
			case "uploadPhoto":
				return uploadPhoto(r);
			case "userAdPause":
			case "userAdStart":
				return pauseStart(r);
			case "userAdDelete":
				ad(user(r), r.p("AdId")).deleted = true;
				return o("Message", "Ad deleted.");
			case "userAdBump": {
				// A running ad only; without a Premium plan, once a day per ad.
				State.Account a = user(r);
				State.Ad ad = ad(a, r.p("AdId"));
				long now = System.currentTimeMillis();
				String message = !state.active(ad) ? "error_need_to_renew_ad"
						: !"Premium".equals(a.businessPlan) && now - ad.bumpedAt < DAY ? "error_need_to_have_premium_account" : "success";
				if (message.equals("success")) {
					state.moveToTop(ad);
					ad.bumpedAt = now;
				}
				return o("Message", message, "NewPosition", ad.position);
			}
			case "getUserTopAds": {
				State.Account a = user(r);
				JsonArray ads = new JsonArray();
				for (State.Ad ad : state.adsOf(a.id)) {
					if (state.active(ad)) ads.add(o("ID", ad.id, "Title", title(ad), "Price", attr(ad, "price_original"), "Photo", photo(ad),
							"Top", ad.top || ad.topIncluded ? 1 : 0, "TopIncluded", ad.topIncluded, "CurrencySymbol", "€"));
				}
				return o("Credits", a.topCredits, "Ads", ads);
			}
			case "updateUserTopAd":
				return topAd(r);
			case "getUserLeads": {
				JsonArray leads = new JsonArray();
				for (State.Ad ad : state.adsOf(user(r).id)) {
					for (State.Lead l : state.leadsOf(ad)) {
						leads.add(o("id", l.id, "ref_id", l.adId, "owner_id", l.ownerId, "name", l.name, "email", l.email, "senton", l.senton,
								"msg", l.msg, "visited", l.visited ? 1 : 0, "replied", l.replied ? 1 : 0, "answer", l.answer, "answeron", l.answeron));
					}
				}
				return o("leads", leads);
			}
			case "userAdLeadRead":
			case "userAdLeadReply":
			case "userAdLeadDelete":
				return lead(r);
			case "getDADashboard":
				return dashboard(user(r));
			case "getPAAStep1_v2":
				return o("Types", list(state.types, t -> o("id", t.id, "name", t.name)),
						"Categories", list(state.categories, c -> o("id", c.id, "name", c.name, "type_id", c.typeId, "parent_id", 0)),
						"Makes", list(state.makes, m -> o("id", m.id, "name", m.name, "categories", m.categories)));
			case "getPAAForms": {
				JsonArray tables = new JsonArray();
				state.comboTables.forEach((name, values) -> tables.add(o("FieldName", name, "Values", combos(values))));
				return o("PAA_forms", list(state.groups, g -> o("ID", g.id, "Title", g.title, "Text", "", "Fields", list(g.fields, this::fieldJson))),
						"ComboTables", tables);
			}
			case "getPAASequence":
				return o("PAA_sequence", list(state.sequences, s -> o("TypeID", s.typeId, "CatID", s.catId, "SubCatID", 0,
						"FormIDs", list(s.forms, String::valueOf))));
			case "getPAACities":
				return o("Cities", o("FieldName", "city_name", "Values", combos(state.cities)));
			case "trackMultipleUserActions":
			case "setUserId":
			case "trackRegisterUser":
			case "updateDeviceTokenMethod":
				state.trackingLog.add(r.action + " " + r.path + " " + r.params + " " + r.body);
				String regId = r.p("reg_id");
				if (r.action.equals("trackRegisterUser")) state.devices.putIfAbsent(regId, 0);
				if (r.action.equals("setUserId")) state.devices.replace(regId, Integer.parseInt(r.p("user_id")));
				if (r.action.equals("updateDeviceTokenMethod")) state.devices.remove(regId);
				return new JsonObject();
			default:
				throw new ApiError(1, "Unknown action: " + r.action);
		}
	}

	private JsonElement login(Req r) throws IOException {
		// The credentials are read from the POST form body only, never from the address.
		Map<String, String> form = new HashMap<>();
		form(form, r.body);
		String username = form.getOrDefault("Username", "");
		for (State.Account a : state.accounts) {
			if ((a.username.equalsIgnoreCase(username) || a.email.equalsIgnoreCase(username)) && a.password.equals(form.get("Password"))) {
				StringBuilder cookie = new StringBuilder();
				for (int i = 0; i < 16; i++) cookie.append(String.format("%02x", random.nextInt(256)));
				state.sessions.put(cookie.toString(), a);
				return o("Cookie", cookie.toString(), "Status", a.paid ? 0 : a.trialOver ? 3 : 2, "Url", state.base + "upgrade", "UserData", o(
						"id", "" + a.id, "username", a.username, "email", a.email, "name", a.name,
						"count_ads", "" + state.adsOf(a.id).size(), "business_name", a.businessName, "business_plan", a.businessPlan,
						"phone", a.phone, "mobile", a.mobile, "postal_code", a.postalCode, "image_url", state.base + "img/avatar/" + a.id,
						"country_id", a.countryId, "country_name", a.countryName, "region_id", a.regionId, "region_name", a.regionName,
						"county_id", a.countyId, "county_name", a.countyName, "city_id", a.cityId, "city_name", a.cityName));
			}
		}
		throw new ApiError(1, "Wrong e-mail or password.");
	}

	/** The account of the request's AppCookie, which must hold a paid licence. */
	private State.Account user(Req r) {
		State.Account a = state.account(r.p("AppCookie"));
		if (a == null) throw new ApiError(2, "Your session has expired. Please log in again.");
		if (!a.paid) throw new ApiError(3, "This account has no active licence. Please upgrade your plan.");
		return a;
	}

	private State.Ad ad(State.Account a, String id) {
		for (State.Ad ad : state.adsOf(a.id)) {
			if (String.valueOf(ad.id).equals(id)) return ad;
		}
		throw new ApiError(4, "Ad " + id + " was not found.");
	}

	private JsonElement saveAd(Req r) {
		State.Account a = user(r);
		boolean insert = r.action.equals("userAdInsert");
		State.Ad ad = insert ? new State.Ad() : ad(a, r.p("AdID"));
		int typeId = Integer.parseInt(r.p("type_id")), catId = Integer.parseInt(r.p("cat_id"));
		if (state.sequence(typeId, catId) == null) throw new ApiError(1, "Unknown ad type " + typeId + " / category " + catId + ".");
		LinkedHashMap<String, State.Attr> attrs = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			State.Field f = state.field(e.getKey());
			if (f == null || e.getValue().isEmpty()) continue;
			State.Attr at = new State.Attr();
			at.key = f.name;
			at.label = f.label;
			at.value = f.name.equals("price_original") ? cents(e.getValue()) : e.getValue();
			at.friendly = state.friendly(f, at.value);
			attrs.put(at.key, at);
		}
		long now = System.currentTimeMillis();
		if (insert) {
			ad.id = state.nextAdId++;
			ad.ownerId = a.id;
			ad.adRef = "DLR-" + ad.id;
			ad.startDate = State.date(now);
			ad.endDate = State.date(now + 60 * DAY);
			state.ads.add(ad);
			state.moveToTop(ad);
		}
		ad.typeId = typeId;
		ad.catId = catId;
		ad.attrs = attrs;
		ad.lastEdited = State.date(now);
		JsonArray record = new JsonArray();
		record.add(adJson(ad));
		return o("AdRecord", record);
	}

	/** A posted price in units ("12500", "12500,50") as cents ("1250000", "1250050"). */
	private static String cents(String units) {
		try {
			return new BigDecimal(units.replace(" ", "").replace(',', '.')).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			throw new ApiError(1, "Invalid price: " + units);
		}
	}

	private JsonElement uploadPhoto(Req r) {
		State.Account a = user(r);
		JsonObject img = JsonParser.parseString(r.body).getAsJsonObject().getAsJsonObject("image");
		State.Ad ad = ad(a, img.get("ad_id").getAsString());
		State.Photo photo = null;
		for (State.Photo p : ad.photos) {
			if (img.has("id") && p.id == img.get("id").getAsInt()) photo = p;
		}
		if (img.has("deleted") && img.get("deleted").getAsString().equals("1")) {
			ad.photos.remove(photo);
			return new JsonObject();
		}
		if (photo == null && img.has("id")) throw new ApiError(4, "Photo " + img.get("id").getAsString() + " was not found.");
		if (photo == null) {
			photo = new State.Photo();
			photo.id = state.nextPhotoId++;
			photo.data = Base64.getMimeDecoder().decode(img.get("data").getAsString());
			ad.photos.add(photo);
		}
		boolean main = img.has("main") && img.get("main").getAsString().equals("1");
		for (State.Photo p : ad.photos) {
			if (main || p == photo) p.main = main && p == photo;
		}
		return o("photo", o("id", photo.id, "big_path", state.photoUrl(photo), "main", photo.main ? 1 : 0));
	}

	private JsonElement pauseStart(Req r) {
		State.Ad ad = ad(user(r), r.p("AdId"));
		boolean start = r.action.equals("userAdStart");
		String message = start ? "Ad started." : "Ad paused.";
		int error = 0;
		if (start && state.expired(ad)) {
			message = "This ad has expired. Renew it to start it again.";
			error = 1;
		} else {
			ad.userActive = start;
			ad.lastEdited = State.date(System.currentTimeMillis());
		}
		return o("Message", message, "Error", error,
				"ad", o("active", state.active(ad) ? 1 : 0, "user_active", ad.userActive ? 1 : 0, "editedon", ad.lastEdited));
	}

	private JsonElement topAd(Req r) {
		State.Account a = user(r);
		State.Ad ad = ad(a, r.p("AdId"));
		boolean on = r.p("TopAd").equals("1");
		String refused = ad.topIncluded ? "This ad is a top ad as part of your plan."
				: on && !state.active(ad) ? "Only running ads can be top ads."
				: on && !ad.top && a.topCredits == 0 ? "You have no top-ad credits left." : null;
		if (refused != null) throw new ApiError(1, refused, o("Credits", a.topCredits));
		if (on != ad.top) a.topCredits += on ? -1 : 1;
		ad.top = on;
		return o("Credits", a.topCredits);
	}

	private JsonElement lead(Req r) {
		State.Ad ad = ad(user(r), r.p("ad_id"));
		List<State.Lead> conversation = new ArrayList<>();
		for (State.Lead l : state.leadsOf(ad)) {
			if (l.email.equalsIgnoreCase(r.p("email"))) conversation.add(l);
		}
		if (conversation.isEmpty()) throw new ApiError(4, "No messages from " + r.p("email") + " on ad " + ad.id + ".");
		switch (r.action) {
			case "userAdLeadRead":
				for (State.Lead l : conversation) l.visited = true;
				return o("Message", "Conversation read.");
			case "userAdLeadReply":
				State.Lead last = conversation.get(conversation.size() - 1);
				last.replied = true;
				last.answer = r.p("message");
				last.answeron = State.date(System.currentTimeMillis());
				return o("Message", "Reply sent.");
			default:
				for (State.Lead l : conversation) l.deleted = true;
				return o("Message", "Conversation deleted.");
		}
	}

	private JsonElement dashboard(State.Account a) {
		long now = System.currentTimeMillis();
		List<State.Ad> ads = state.adsOf(a.id);
		List<Long> views = new ArrayList<>(), leads = new ArrayList<>(), phone = new ArrayList<>();
		int[] perf = new int[4];
		int running = 0, unread = 0;
		for (State.Ad ad : ads) {
			views.addAll(ad.views);
			phone.addAll(ad.phoneClicks);
			for (State.Lead l : state.leadsOf(ad)) {
				leads.add(State.time(l.senton));
				if (!l.visited) unread++;
			}
			if (state.active(ad)) {
				running++;
				perf[bucket(score(ad, now))]++;
			}
		}
		JsonObject performance = new JsonObject();
		for (int b = 1; b <= 3; b++) {
			performance.add("" + b, o("perc", String.format(Locale.US, "%.1f", running == 0 ? 0 : 100.0 * perf[b] / running)));
		}
		JsonArray stats = new JsonArray();
		stats.add(stat(views, now, "views"));
		stats.add(stat(leads, now, "messages"));
		stats.add(stat(phone, now, "phone clicks"));
		stats.add(o("value", running, "name", "running ads", "var", "-"));
		stats.add(o("value", unread, "name", "unread messages", "var", "-"));

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long hourEnd = cal.getTimeInMillis() + HOUR;
		cal.set(Calendar.HOUR_OF_DAY, 0);
		long dayEnd = cal.getTimeInMillis() + DAY;
		Object[][] tabs = {{"Last month", 30, DAY, dayEnd, "dd/MM"}, {"Last week", 7, DAY, dayEnd, "EEE"}, {"Last 24h", 24, HOUR, hourEnd, "HH'h'"}};
		List<List<Long>> series = Arrays.asList(views, leads, phone);
		JsonObject tabsJson = new JsonObject(), trends = o("1", new JsonObject(), "2", new JsonObject(), "3", new JsonObject());
		for (int t = 0; t < tabs.length; t++) {
			int n = (Integer) tabs[t][1];
			long span = (Long) tabs[t][2], end = (Long) tabs[t][3];
			SimpleDateFormat fmt = new SimpleDateFormat((String) tabs[t][4], Locale.UK);
			List<String> labels = new ArrayList<>();
			List<List<String>> values = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
			for (long from = end - n * span; from < end; from += span) {
				labels.add(fmt.format(from));
				for (int s = 0; s < 3; s++) values.get(s).add("" + count(series.get(s), from, from + span));
			}
			tabsJson.add("" + (t + 1), o("name", tabs[t][0], "labels", String.join("|", labels)));
			for (int s = 0; s < 3; s++) trends.getAsJsonObject("" + (s + 1)).addProperty("values_tab_" + (t + 1), String.join("|", values.get(s)));
		}
		return o("Dashboard", o("user_ads", ads.size()), "Performance", performance, "Stats", stats, "TrendsTabs", tabsJson, "Trends", trends);
	}

	/** Total of the last 7 days; var = % change against the 7 days before ("-" when there is nothing to compare). */
	private static JsonObject stat(List<Long> times, long now, String name) {
		int current = count(times, now - 7 * DAY, now + 1), before = count(times, now - 14 * DAY, now - 7 * DAY);
		String var = before > 0 ? "" + Math.round(100.0 * (current - before) / before) : current == 0 ? "0" : "-";
		return o("value", current, "name", name, "var", var);
	}

	private static int count(List<Long> times, long from, long to) {
		int n = 0;
		for (long t : times) if (t >= from && t < to) n++;
		return n;
	}

	/** 0-100 from the last week's views and the messages received. */
	private int score(State.Ad ad, long now) {
		return Math.min(100, count(ad.views, now - 7 * DAY, now + 1) / 2 + 10 * state.leadsOf(ad).size());
	}

	/** Performance bucket: 1 poor, 2 medium, 3 good. */
	private static int bucket(int score) {
		return score < 34 ? 1 : score < 67 ? 2 : 3;
	}

	private String attr(State.Ad ad, String key) {
		State.Attr at = ad.attrs.get(key);
		return at == null ? "" : at.value;
	}

	private String photo(State.Ad ad) {
		for (State.Photo p : ad.photos) if (p.main) return state.photoUrl(p);
		return "";
	}

	private String title(State.Ad ad) {
		String t = state.type(ad.typeId).formula;
		for (State.Attr at : ad.attrs.values()) t = t.replace("{" + at.key + "}", at.friendly);
		t = t.replaceAll("\\{[^}]*}", "").replaceAll("\\s+", " ").trim();
		return t.isEmpty() ? ad.adRef : t;
	}

	private JsonObject adJson(State.Ad ad) {
		long now = System.currentTimeMillis();
		State.Category cat = state.category(ad.catId);
		State.Attr city = ad.attrs.containsKey("city_name") ? ad.attrs.get("city_name") : ad.attrs.get("region");
		String title = title(ad), location = city == null ? "" : city.friendly, price = attr(ad, "price_original");
		int views = ad.views.size(), leads = state.leadsOf(ad).size(), score = score(ad, now);
		return o("ID", ad.id, "Title", title, "AdRef", ad.adRef, "Type", state.type(ad.typeId).name, "Category", cat == null ? "" : cat.name,
				"Location", location, "Photo", photo(ad), "Details", attr(ad, "description"), "PriceOriginal", price,
				"PriceEuros", price.isEmpty() ? "" : new BigDecimal(price).movePointLeft(2).toPlainString(), "Currency", "EUR",
				"CurrencySymbol", "€", "StartDate", ad.startDate, "EndDate", ad.endDate, "LastEdited", ad.lastEdited,
				"Active", state.active(ad) ? 1 : 0, "UserActive", ad.userActive ? 1 : 0, "TypeID", ad.typeId, "CategoryID", ad.catId,
				"NViews", views, "NPhotos", ad.photos.size(), "NLeads", leads, "SearchString", title + " " + ad.adRef + " " + location,
				"Reviews", 0, "Views", views, "ViewsWeek", count(ad.views, now - 7 * DAY, now + 1), "ViewsMap", ad.viewsMap,
				"Contacts", leads + ad.phoneClicks.size(), "Displays", views * 6, "DisplaysHL", views * 2,
				"DisplaysHP", ad.top || ad.topIncluded ? views * 3 : 0, "DisplaysHPPremium", ad.topIncluded ? views : 0,
				"ViewsPhoto", views * ad.photos.size() / 2, "URLClick", ad.urlClick, "PrintClick", ad.printClick,
				"PrintPhone", ad.phoneClicks.size(), "PrintMobile", ad.mobileClicks, "Likes", ad.likes, "Performance", bucket(score),
				"DaysRunning", (int) ((now - State.time(ad.startDate)) / DAY), "Score", score,
				"AllPhotos", list(ad.photos, p -> o("id", p.id, "big_path", state.photoUrl(p), "main", p.main ? 1 : 0)),
				"DataFields", list(ad.attrs.values(), at -> o("label", at.label, "key", at.key, "value", at.value, "friendly_value", at.friendly)));
	}

	/** Field keys in the order the app's streaming parser needs: ID, FieldName and Type before Values. */
	private JsonObject fieldJson(State.Field f) {
		JsonObject o = o("ID", f.id, "Label", f.label, "FieldName", f.name, "Type", f.type, "Required", f.required ? 1 : 0, "Tip", f.tip,
				"ErrorString", f.error, "Validation", f.regex.isEmpty() ? new JsonArray() : list(Arrays.asList(f), v -> o("Title", v.valTitle, "RegExp", v.regex)),
				"Exclusions", f.exclusions);
		if (!f.values.isEmpty()) o.add("Values", combos(f.values));
		return o;
	}

	private static JsonArray combos(List<State.Combo> values) {
		return list(values, c -> o("Label", c.label, "Value", c.value, "Category", c.category, "TypeID", c.typeId, "ParentID", c.parentId));
	}

	// Non-API URLs: photos and avatars (generated PNG unless uploaded), the public ad page, upgrade and privacy pages.
	private void page(HttpExchange ex, String[] seg) throws IOException {
		String last = seg[seg.length - 1], query = String.valueOf(ex.getRequestURI().getQuery());
		byte[] body = null;
		synchronized (state) {
			if (seg.length == 4 && seg[1].equals("img")) {
				int id = Integer.parseInt(last);
				for (State.Ad ad : state.ads) {
					for (State.Photo p : ad.photos) if (seg[2].equals("photo") && p.id == id) body = p.data != null ? p.data : png(64, 48, PALETTE[id % 8]);
				}
				for (State.Account a : state.accounts) if (seg[2].equals("avatar") && a.id == id) body = png(48, 48, PALETTE[id % 8]);
				if (body != null) {
					send(ex, 200, body[0] == (byte) 0x89 ? "image/png" : "image/jpeg", body);
					return;
				}
			} else if (last.equals("ads_view.php")) {
				for (State.Ad ad : state.ads) if (!ad.deleted && query.equals("id=" + ad.id)) body = html(title(ad), ad.adRef + " · " + attr(ad, "description"));
			} else if (last.equals("upgrade")) {
				body = html("Upgrade your account", "To use the dealer app you need a paid dealer licence. Please call our office: "
						+ state.settings.get("office_phone_number"));
			} else if (last.equals("privacy")) {
				body = html("Privacy policy", "Your data is used only to publish your ads and to pass buyers' messages to you.");
			}
		}
		if (body != null) {
			send(ex, 200, "text/html; charset=utf-8", body);
		} else {
			send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] html(String title, String text) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void form(Map<String, String> into, String s) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static void multipart(Map<String, String> into, String body, String type) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head > 0 && m.find() && m.start() < head && part.endsWith("\r\n")) into.put(m.group(1), part.substring(head + 4, part.length() - 2));
		}
	}

	/** A w x h PNG of one colour. */
	private static byte[] png(int w, int h, int rgb) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) raw.writeBytes(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
		}
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeBytes(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
		return o;
	}

	private static JsonElement el(Object v) {
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Iterable) return list((Iterable<?>) v, x -> el(x));
		if (v instanceof Map) {
			JsonObject o = new JsonObject();
			((Map<?, ?>) v).forEach((k, x) -> o.add(String.valueOf(k), el(x)));
			return o;
		}
		return new JsonPrimitive(String.valueOf(v));
	}

	private static <T> JsonArray list(Iterable<T> items, java.util.function.Function<T, Object> f) {
		JsonArray a = new JsonArray();
		for (T item : items) a.add(el(f.apply(item)));
		return a;
	}
}
