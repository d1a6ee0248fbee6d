/*
 * Holds the dealer's account: thirteen fields set by the constructor, and the country name plus
 * the region, county and city IDs and names, which only setters fill. Of the constructor fields
 * only image_url can be changed later. createPicturePathAndName builds a new avatar file name on
 * each call.
 */
package pt.taltero.adlabdealer.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The logged-in dealer, as in the User table. Serializable so it can travel as an Intent extra.
 */
public class User implements Serializable {

	/**
	 * Pinned so serialized users stay readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String email;
	private String username;
	private int count_ads;
	private String business_name;
	private String business_plan;
	private String image_url;
	private String cookie;
	private String phone;
	private String mobile;
	private String postal_code;
	private int country_id;
	/**
	 * Like the fields below it, absent from the constructor: names stay null and IDs 0 until set.
	 */
	private String countryName;
	private int regionID;
	private String regionName;
	private int countyID;
	private String countyName;
	private int cityID;
	private String cityName;

	public User(int id, String name, String email, String username, int count_ads, String business_name,
			String business_plan, String image_url, String cookie, String phone, String mobile,
			String postal_code, int country_id) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.username = username;
		this.count_ads = count_ads;
		this.business_name = business_name;
		this.business_plan = business_plan;
		this.image_url = image_url;
		this.cookie = cookie;
		this.phone = phone;
		this.mobile = mobile;
		this.postal_code = postal_code;
		this.country_id = country_id;
	}

	/**
	 * Local file name for the avatar, built as Ad.createPicturePathAndName does.
	 */
	public String createPicturePathAndName() {
		// The name is the ID, then the time to the second in the default time zone, then a random
		// 0 to 9999998 without padding, e.g. ID 42 and random 1234 give "42", the timestamp,
		// "1234.jpg"; with no separators, the random part's digit count varies, so the name cannot
		// be split back into its parts.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		int randomNum = (int) (Math.random() * 9999999);
		return this.id + timeStamp + randomNum + ".jpg";
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getUsername() {
		return username;
	}

	public int getCount_ads() {
		return count_ads;
	}

	public String getBusiness_name() {
		return business_name;
	}

	public String getBusiness_plan() {
		return business_plan;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getCookie() {
		return cookie;
	}

	public String getPhone() {
		return phone;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPostal_code() {
		return postal_code;
	}

	public int getCountry_id() {
		return country_id;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public int getRegionID() {
		return regionID;
	}

	public void setRegionID(int regionID) {
		this.regionID = regionID;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public int getCountyID() {
		return countyID;
	}

	public void setCountyID(int countyID) {
		this.countyID = countyID;
	}

	public String getCountyName() {
		return countyName;
	}

	public void setCountyName(String countyName) {
		this.countyName = countyName;
	}

	public int getCityID() {
		return cityID;
	}

	public void setCityID(int cityID) {
		this.cityID = cityID;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
