// Stand-in replacement for the maker's API server (unavailable here): the server's in-memory data, seeded from data/*.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class State {

	public static final long HOUR = 3600_000L, DAY = 24 * HOUR;
	/** The seed files, relative to the project root (the working directory of the README command and of the tests). */
	public static final Path DATA = Paths.get("stubs", "stubserver", "data");
	/** Reads the seed files; an ad attribute is given there by its value alone. */
	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.registerTypeAdapter(Attr.class, (JsonDeserializer<Attr>) (json, type, context) -> {
				Attr at = new Attr();
				at.value = json.getAsString();
				return at;
			}).create();

	public static class Account {
		public int id, countryId, regionId, countyId, cityId, topCredits;
		public String username, email, password, name, businessName, businessPlan, phone, mobile, postalCode,
				countryName, regionName, countyName = "", cityName;
		/** Licence state, never read from the data files: no request, data, setting or start option sets it; only test code may. */
		public transient boolean paid;
		/** Unpaid: the free trial is over (login Status 3) rather than not activated (Status 2). */
		public boolean trialOver;
	}

	public static class Attr {
		public String key, label, value, friendly;
	}

	public static class Photo {
		public int id;
		public boolean main;
		/** Uploaded image bytes; null for seeded photos, which are served as a generated PNG. */
		public byte[] data;
	}

	public static class Ad {
		public int id, ownerId, typeId, catId, position, viewsMap, printClick, urlClick, mobileClicks, likes;
		public String adRef, startDate, endDate, lastEdited;
		public boolean userActive = true, top, topIncluded, deleted;
		/** Time (ms) of the last boost. */
		public long bumpedAt;
		public LinkedHashMap<String, Attr> attrs = new LinkedHashMap<>();
		public List<Photo> photos = new ArrayList<>();
		/** Times (ms) of the ad's page views and phone-number clicks; in accounts.json, counts per day, today first. */
		public List<Long> views = new ArrayList<>(), phoneClicks = new ArrayList<>();
	}

	public static class Lead {
		public int id, adId, ownerId;
		public String name, email, msg, senton, answer = "", answeron = "";
		public boolean visited, replied, deleted;
	}

	public static class Combo {
		public String label, value, category = "", typeId = "0", parentId = "0";
	}

	public static class Field {
		public int id;
		public String type, name, label, tip = "", error = "", valTitle = "", regex = "";
		public boolean required;
		public List<String> exclusions = new ArrayList<>();
		public List<Combo> values = new ArrayList<>();
	}

	public static class Group {
		public int id;
		public String title;
		public List<Field> fields = new ArrayList<>();
	}

	public static class Type {
		public int id;
		public String name, formula;
	}

	public static class Category {
		public int id, typeId;
		public String name;
	}

	public static class Make {
		public int id;
		public String name;
		public List<Integer> categories = new ArrayList<>();
	}

	public static class Sequence {
		public int typeId, catId;
		public List<Integer> forms = new ArrayList<>();
	}

	public final List<Account> accounts = new ArrayList<>();
	public final Map<String, Account> sessions = new HashMap<>();
	public final List<Ad> ads = new ArrayList<>();
	public final List<Lead> leads = new ArrayList<>();
	/** Tracking and push calls received (action, path parameters, body). */
	public final List<String> trackingLog = new ArrayList<>();
	/** Registered push devices: registration id (reg_id) → the user id setUserId linked it to (0 before). */
	public final Map<String, Integer> devices = new HashMap<>();
	public final LinkedHashMap<String, Object> settings = new LinkedHashMap<>();
	public final List<Type> types = new ArrayList<>();
	public final List<Category> categories = new ArrayList<>();
	public final List<Make> makes = new ArrayList<>();
	public final List<Group> groups = new ArrayList<>();
	public final LinkedHashMap<String, List<Combo>> comboTables = new LinkedHashMap<>();
	public final List<Combo> cities = new ArrayList<>();
	public final List<Sequence> sequences = new ArrayList<>();
	public int nextAdId = 1200, nextPhotoId = 3001;
	/** The server's own address, e.g. http://localhost:8089/ (photo, avatar and page URLs point here). */
	public final String base;

	public static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(ms));
	}

	public static long time(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(date).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public Account account(String cookie) {
		return sessions.get(cookie);
	}

	public Type type(int id) {
		for (Type t : types) if (t.id == id) return t;
		return null;
	}

	public Category category(int id) {
		for (Category c : categories) if (c.id == id) return c;
		return null;
	}

	public Sequence sequence(int typeId, int catId) {
		for (Sequence s : sequences) if (s.typeId == typeId && s.catId == catId) return s;
		return null;
	}

	public Field field(String name) {
		for (Group g : groups) for (Field f : g.fields) if (f.name.equals(name)) return f;
		return null;
	}

	/** The combo values a field offers: its own, its combo table, or the cities. */
	public List<Combo> combos(Field f) {
		if (!f.values.isEmpty()) return f.values;
		if (f.name.equals("city_name")) return cities;
		List<Combo> t = comboTables.get(f.name);
		return t == null ? new ArrayList<>() : t;
	}

	public List<Ad> adsOf(int ownerId) {
		List<Ad> ret = new ArrayList<>();
		for (Ad a : ads) if (a.ownerId == ownerId && !a.deleted) ret.add(a);
		return ret;
	}

	public List<Lead> leadsOf(Ad ad) {
		List<Lead> ret = new ArrayList<>();
		for (Lead l : leads) if (l.adId == ad.id && !l.deleted) ret.add(l);
		return ret;
	}

	public boolean expired(Ad ad) {
		return time(ad.endDate) < System.currentTimeMillis();
	}

	/** Active = listed publicly: started by the dealer and not past its end date. */
	public boolean active(Ad ad) {
		return ad.userActive && !expired(ad);
	}

	/** Puts the ad at the top of the public listing; the ads ranked above it move down one place. */
	public void moveToTop(Ad ad) {
		for (Ad a : ads) if (a != ad && (ad.position <= 0 || a.position < ad.position)) a.position++;
		ad.position = 1;
	}

	/** Friendly text of a posted value, by field kind (see the app's PAAfield). */
	public String friendly(Field f, String value) {
		switch (f.type) {
			case "Checkbox":
				return value.equals("1") ? "Yes" : "No";
			case "Multiplefield":
				return value.replace("@@", " ").trim();
			case "Metric_Units":
				return value.replace("|", " ");
			case "Age": {
				int m = Integer.parseInt(value);
				return (m / 12 > 0 ? m / 12 + " years " : "") + m % 12 + " months";
			}
			case "Progeny": {
				StringBuilder sb = new StringBuilder();
				for (String item : value.split(";")) {
					String name = item.substring(item.indexOf(':') + 1).trim();
					if (!name.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(name);
				}
				return sb.toString();
			}
			case "Predicted":
				if (value.contains("|")) return value.substring(value.indexOf('|') + 1);
				return label(f, value);
			case "ComboBox":
			case "ComboTable":
				return label(f, value);
			case "ComboTableOther":
				return value.equals("-2") ? "Other" : label(f, value);
			case "CheckboxField": {
				StringBuilder sb = new StringBuilder();
				for (String v : value.split("\\|")) if (!v.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(label(f, v));
				return sb.toString();
			}
			default:
				return f.name.equals("price_original") && !value.isEmpty() ? Integer.parseInt(value) / 100 + " €" : value;
		}
	}

	private String label(Field f, String value) {
		for (Combo c : combos(f)) if (c.value.equals(value)) return c.label;
		return value;
	}

	public String photoUrl(Photo p) {
		return base + "img/photo/" + p.id;
	}

	public State(String base) {
		this.base = base;
		for (String file : new String[]{"settings.json", "catalogue.json", "accounts.json"}) load(file);
		long now = System.currentTimeMillis();
		for (Ad ad : ads) {
			ad.startDate = at(ad.startDate, now);
			ad.endDate = at(ad.endDate, now);
			ad.lastEdited = at(ad.lastEdited, now);
			ad.views = spread(ad.views, now);
			ad.phoneClicks = spread(ad.phoneClicks, now);
			ad.attrs.forEach((key, attr) -> {
				Field f = field(key);
				attr.key = key;
				attr.label = f.label;
				attr.friendly = friendly(f, attr.value);
			});
			nextAdId = Math.max(nextAdId, ad.id + 1);
			for (Photo p : ad.photos) nextPhotoId = Math.max(nextPhotoId, p.id + 1);
		}
		for (Lead l : leads) {
			l.senton = at(l.senton, now);
			l.answeron = at(l.answeron, now);
		}
	}

	/** Fills the fields named by the file's keys; "{base}" in the file stands for the server's address. */
	@SuppressWarnings("unchecked")
	private void load(String file) {
		try {
			String text = new String(Files.readAllBytes(DATA.resolve(file)), StandardCharsets.UTF_8).replace("{base}", base);
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
				java.lang.reflect.Field f = State.class.getField(e.getKey());
				Object v = GSON.fromJson(e.getValue(), f.getGenericType());
				if (v instanceof Map) ((Map<Object, Object>) f.get(this)).putAll((Map<?, ?>) v);
				else ((List<Object>) f.get(this)).addAll((List<?>) v);
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Can't read the seed data " + DATA.resolve(file).toAbsolutePath(), e);
		}
	}

	/** A data-file time relative to now ("-3d", "+26h") as a date; other text is kept. */
	private static String at(String rel, long now) {
		Matcher m = Pattern.compile("([+-]\\d+)([dh])").matcher(rel);
		return m.matches() ? date(now + Long.parseLong(m.group(1)) * (m.group(2).equals("d") ? DAY : HOUR)) : rel;
	}

	/** A data file's counts per day (today first) as times spread evenly over each day. */
	private static List<Long> spread(List<Long> perDay, long now) {
		List<Long> times = new ArrayList<>();
		for (int d = 0; d < perDay.size(); d++) {
			for (long i = 0; i < perDay.get(d); i++) times.add(now - d * DAY - (2 * i + 1) * DAY / (2 * perDay.get(d)));
		}
		return times;
	}
}
