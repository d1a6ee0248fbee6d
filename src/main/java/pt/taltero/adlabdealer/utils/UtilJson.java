package pt.taltero.adlabdealer.utils;

import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Blocking calls to the API, for background threads only. Every method returns null on a
 * connection, HTTP status or parse failure.
 */
public class UtilJson {

	private static final String TAG = "UtilJson";

	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(20, TimeUnit.SECONDS)
			.readTimeout(120, TimeUnit.SECONDS)
			.build();

	/** GET, body parsed as one JSON object. */
	public JSONObject getJsonObj(String url) {
		return call(url, null);
	}

	/**
	 * GET, body returned as a stream; closing the reader releases the connection.
	 */
	public JsonReader getJson(String url) {
		Response response = null;
		try {
			response = execute(url, null);
			if (response.isSuccessful())
				return new JsonReader(response.body().charStream());
		} catch (Exception e) {
			Log.e(TAG, "[getJson] " + url + " :: " + e.getLocalizedMessage());
		}
		if (response != null)
			response.close();
		return null;
	}

	/** Form-encoded POST of params, reply parsed as one JSON object. */
	public static JSONObject callPostService(String url, ArrayList<NameValuePair> params) {
		FormBody.Builder form = new FormBody.Builder();
		for (NameValuePair p : params)
			form.add(p.getName(), p.getValue() == null ? "" : p.getValue());
		return call(url, form.build());
	}

	private static JSONObject call(String url, RequestBody body) {
		try (Response response = execute(url, body)) {
			if (response.isSuccessful())
				return new JSONObject(response.body().string());
		} catch (Exception e) {
			Log.e(TAG, "[call] " + url + " :: " + e.getLocalizedMessage());
		}
		return null;
	}

	/** GET, or POST of body when it is not null. */
	private static Response execute(String url, RequestBody body) throws IOException {
		Request.Builder request = new Request.Builder().url(url);
		if (body != null)
			request.post(body);
		return client.newCall(request.build()).execute();
	}
}
