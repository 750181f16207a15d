/*
 * Downloads the body of one URL on a background thread while a non-cancelable spinner dialog
 * covers the screen, then hands the text to a callback on the UI thread. onPreExecute creates and
 * shows the dialog, doInBackground fetches, and onPostExecute dismisses that same dialog and calls
 * exactly one of the callback's two methods.
 */
package jp.ralravex.MoreApps;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncFetchPageTask extends AsyncTask<String, Void, String> {

	private Context context;
	private AsyncFetchPageTaskCallback callback;
	private ProgressDialog waitDialog;

	public AsyncFetchPageTask(Context context, AsyncFetchPageTaskCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		waitDialog = new ProgressDialog(context);
		waitDialog.setMessage("ネットワーク接続中...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setCancelable(false);
		waitDialog.show();
	}

	// 失敗した場合は null を返す
	@Override
	protected String doInBackground(String... urls) {
		try {
			// Only urls[0] is read; an empty array throws inside the try and ends as a null
			// failure like any other exception.
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setRequestMethod("GET");
			// Any status but 200 counts as failure, and the body is then not read.
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			// The whole body is buffered in memory and decoded as UTF-8 whatever charset the
			// response declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.d("MOREAPPS", "FETCH FAILED: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		waitDialog.dismiss();
		if (result == null) {
			callback.onFailedFetchPage();
		} else {
			callback.onSuccessFetchPage(result);
		}
	}
}
