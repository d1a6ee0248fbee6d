/*
 * Builds a User from a login response. A non-zero error_code makes parseUser return null, so
 * callers must check for null. Otherwise data.UserData supplies the profile fields, and
 * data.Cookie is passed into the constructor as a string. Location ids and names are optional and
 * are filled in through setters after the User is built.
 */
package pt.taltero.adlabdealer.parser;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.models.User;

public class LoginParser {


    public static User parseUser(JSONObject result) throws JSONException {
        User user;
        // A missing error_code throws JSONException instead of returning null.
        if (result.getInt("error_code") != 0) {
            user = null;
        } else {

            JSONObject jsonLoginDetails = result.getJSONObject("data");
            JSONObject jsonLoggedUser = jsonLoginDetails.getJSONObject("UserData");

            // These keys are required, and a missing one throws. The id and count_ads values
            // arrive as strings and go through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException.
            String id_temp = jsonLoggedUser.getString("id");
            String username_temp = jsonLoggedUser.getString("username");
            String email_temp = jsonLoggedUser.getString("email");
            String name_temp = jsonLoggedUser.getString("name");
            String count_ads_temp = jsonLoggedUser.getString("count_ads");
            String business_name_temp = jsonLoggedUser.getString("business_name");
            String phone = jsonLoggedUser.getString("phone");
            String mobile = jsonLoggedUser.getString("mobile");
            String postal_code = jsonLoggedUser.getString("postal_code");
            // The business plan is optional and defaults to "", unlike the other profile strings.
            String business_plan_temp = jsonLoggedUser.optString("business_plan", "");
            String image_url_temp = jsonLoggedUser.getString("image_url");

            int id = Integer.parseInt(id_temp);
            String cookie_temp = jsonLoginDetails.getString("Cookie");

            // Missing location ids default to 0 and names to "", so a user without a region gets
            // region id 0 and an empty name.
            int country_id = jsonLoggedUser.optInt("country_id", 0);
            String countryName = jsonLoggedUser.optString("country_name", "");
            int regionID = jsonLoggedUser.optInt("region_id", 0);
            String regionName = jsonLoggedUser.optString("region_name", "");
            int countyID = jsonLoggedUser.optInt("county_id", 0);
            String countyName = jsonLoggedUser.optString("county_name", "");
            int cityID = jsonLoggedUser.optInt("city_id", 0);
            String cityName = jsonLoggedUser.optString("city_name", "");

            user = new User(id, name_temp, email_temp, username_temp,
                    Integer.parseInt(count_ads_temp),
                    business_name_temp,
                    business_plan_temp,
                    image_url_temp,
                    cookie_temp,
                    phone, mobile, postal_code, country_id
            );

            // Only country_id goes through the constructor; the remaining location values are
            // applied here.
            user.setCountryName(countryName);
            user.setRegionID(regionID);
            user.setRegionName(regionName);
            user.setCountyID(countyID);
            user.setCountyName(countyName);
            user.setCityID(cityID);
            user.setCityName(cityName);
        }

        return user;
    }

}
