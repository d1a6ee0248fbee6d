package pt.taltero.lib.tasks;

import android.os.AsyncTask;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * GETs a URL, or POSTs the form when one is given, and parses the body as a JSON object. The listener
 * hears onDownloadStart, then either onDownloadedData or onDownloadError, all on the UI thread, each
 * with the task id.
 */
public class DownloadJsonTask extends AsyncTask<String, Void, JSONObject> {

	public interface IDownloadJSONActivity {
		void onDownloadStart(int taskId);

		void onDownloadedData(int taskId, JSONObject result);

		void onDownloadError(int taskId, Throwable error);
	}

	private static final OkHttpClient client = new OkHttpClient();

	private final IDownloadJSONActivity listener;
	private final int taskId;
	private final RequestBody form;
	private Throwable error;

	public DownloadJsonTask(IDownloadJSONActivity listener, int taskId, RequestBody form) {
		this.listener = listener;
		this.taskId = taskId;
		this.form = form;
	}

	@Override
	protected void onPreExecute() {
		listener.onDownloadStart(taskId);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		Request.Builder request = new Request.Builder().url(params[0]);
		if (form != null)
			request.post(form);
		try (Response response = client.newCall(request.build()).execute()) {
			return new JSONObject(response.body().string());
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (error != null)
			listener.onDownloadError(taskId, error);
		else
			listener.onDownloadedData(taskId, result);
	}
}
