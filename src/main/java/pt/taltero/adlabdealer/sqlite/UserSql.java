/*
 * Maps User objects to and from rows of one SQLite table, one row per user id, through the shared
 * helper's database. open() must be called before the other instance methods, since it sets the
 * handle they use. createUserIfDoentExists writes a user and getUser rebuilds one by id.
 * getCurrentUser looks up the id stored in the app's shared preferences and delegates to getUser.
 */
package pt.taltero.adlabdealer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import pt.taltero.adlabdealer.models.User;
import pt.taltero.lib.util.Log;

public class UserSql {

	public UserSql(Context context) {
		this.dbHelper = AdlabdealerSqlHelper.getInstance(context);

	}

	public static String TABLE_USERS = "User";

	public static String USERS_CREATE = "create table "
			+ TABLE_USERS
			+ "(id INTEGER PRIMARY KEY, name text, email text, username text, count_ads integer, business_name text, business_plan text, image_url text, cookie text, phone text, mobile text, postal_code text, country_id INTEGER, country_name TEXT, region_id INTEGER, region_name TEXT, county_id INTEGER, county_name, city_id, city_name TEXT);";

	public static String USERS_DROP = "DROP TABLE IF EXISTS " + TABLE_USERS;

	/**
	 * getUser reads columns by position, so its indexes 0 to 19 must follow this order.
	 */
	public static String[] COLUMN_NAMES = new String[] { "id", "name", "email",
			"username", "count_ads", "business_name", "business_plan",
			"image_url", "cookie", "phone", "mobile", "postal_code",
			"country_id", "country_name", "region_id", "region_name",
			"county_id", "county_name", "city_id", "city_name" };

	private SQLiteDatabase database;
	private AdlabdealerSqlHelper dbHelper;

	public void open() throws SQLException {
		this.database = this.dbHelper.openDatabase();
	}

	public void close() {
		this.dbHelper.closeDatabase();
	}

	/**
	 * replace keys on id: a new id adds a row, and an existing id overwrites every column of that
	 * row. The User passed in is returned as is, not read back. The logged value is the row id, or
	 * -1 on failure.
	 */
	public User createUserIfDoentExists(User user) {
		ContentValues values = new ContentValues();

		values.put("id", user.getId());
		values.put("name", user.getName());
		values.put("email", user.getEmail());

		values.put("username", user.getUsername());
		values.put("count_ads", user.getCount_ads());
		values.put("business_name", user.getBusiness_name());
		values.put("business_plan", user.getBusiness_plan());
		values.put("image_url", user.getImage_url());
		values.put("cookie", user.getCookie());
		values.put("phone", user.getPhone());
		values.put("mobile", user.getMobile());
		values.put("postal_code", user.getPostal_code());

		values.put("country_id", user.getCountry_id());
		values.put("country_name", user.getCountryName());
		values.put("region_id", user.getRegionID());
		values.put("region_name", user.getRegionName());
		values.put("county_id", user.getCountyID());
		values.put("county_name", user.getCountyName());
		values.put("city_id", user.getCityID());
		values.put("city_name", user.getCityName());

		long insert_user = database.replace(TABLE_USERS, null, values);
		Log.i("insert_user:" + insert_user);
		return user;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public User getUser(int userId) {
		Cursor c = database.query(TABLE_USERS, COLUMN_NAMES, " id = ?",
				new String[] { String.valueOf(userId) }, null, null, null, null);

		User result = null;

		if (c.moveToFirst()) {
			if (c.getCount() != 0) {

				c.moveToFirst();

				// id and count_ads are parsed from text, so a NULL in either gives a null string
				// and Integer.parseInt throws NumberFormatException.
				int id = Integer.parseInt(c.getString(0));
				String name = c.getString(1);
				String email = c.getString(2);

				String username = c.getString(3);
				int count_ads = Integer.parseInt(c.getString(4));
				String business_name = c.getString(5);
				String business_plan = c.getString(6);
				String image_url = c.getString(7);
				String cookie = c.getString(8);
				String phone = c.getString(9);
				String mobile = c.getString(10);
				String postal_code = c.getString(11);
				int country_id = c.getInt(12);
				String countryName = c.getString(13);
				int regionID = c.getInt(14);
				String regionName = c.getString(15);
				int countyID = c.getInt(16);
				String countyName = c.getString(17);
				int cityID = c.getInt(18);
				String cityName = c.getString(19);

				c.close();

				// The constructor takes the first thirteen columns; the location names and ids
				// after country are set through setters.
				result = new User(id, name, email, username, count_ads,
						business_name, business_plan, image_url, cookie, phone,
						mobile, postal_code, country_id);
				result.setCountryName(countryName);
				result.setRegionID(regionID);
				result.setRegionName(regionName);
				result.setCountyID(countyID);
				result.setCountyName(countyName);
				result.setCityID(cityID);
				result.setCityName(cityName);
			} else {
				c.close();
			}
		} else {
			c.close();
		}

		return result;

	}

	public User getCurrentUser(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("pt.taltero.adlabdealer",
				Context.MODE_PRIVATE);
		// With no stored id the default -1 is queried, which returns null unless a row with id -1
		// exists.
		int user_id = prefs.getInt("pt.taltero.adlabdealer.userid", -1);

		return getUser(user_id);

	}

	/**
	 * Clears the whole table, not only the current user's row.
	 */
	public void delete_allUsers() {
		this.database.delete(TABLE_USERS, "", null);
	}

}
