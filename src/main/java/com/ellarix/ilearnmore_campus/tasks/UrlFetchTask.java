/*
 * Performs an HTTP GET of base URL plus query string on a background thread. It stores the body
 * and a status code in public fields, which callers read once the task ends. When a title and
 * message are given, a non-cancelable progress dialog is shown in onPreExecute and dismissed in
 * onPostExecute. onPostExecute does nothing else with the result.
 */
package com.ellarix.ilearnmore_campus.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public final class UrlFetchTask extends AsyncTask {
	// Status Of Fetching:
	// 0 = No Error = Completed, 1 = cannot connect to server,
	// 2 = no network activated, 3 = other network error
	public int status;
	// Returned result:
	public String responseBody;
	private final Context context;
	private ProgressDialog progressDialog = null;
	private String dialogTitle;
	private String dialogMessage;

	public UrlFetchTask(Context context_, String dialogTitle,
			String dialogMessage) {
		context = context_;
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
	}

	/**
	 * Needs at least two strings; the query string is appended to the base exactly as given, with
	 * no separator added.
	 */
	private Integer fetchUrl(String... urls) {
		String baseUrl = urls[0];
		String queryString = urls[1];
		String newUrl;
		URL url;

		responseBody = "";
		status = 3; // network error

		// check network state:
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// With no connected network, no connection is attempted and status ends as 2.
		if (!(networkInfo != null && networkInfo.isConnected()))
			status = 2; // no network
		else {
			try {
				newUrl = baseUrl + queryString;
				url = new URL(newUrl);
				HttpURLConnection httpConnection = (HttpURLConnection) url
						.openConnection();

				if (!url.getHost().equals(httpConnection.getURL().getHost())) {
					// host mismatch: the network error status is kept
				} else {
					httpConnection.setRequestProperty("Content-Type",
							"text/plain; charset=utf-8");
					httpConnection.setRequestMethod("GET");
					httpConnection.setUseCaches(false);
					httpConnection.setConnectTimeout(20000);

					// A response code other than 200 leaves status at 3 with an empty body; any
					// exception while connecting or reading sets status 1.
					if (httpConnection.getResponseCode() == 200) {
						InputStream in = new BufferedInputStream(
								httpConnection.getInputStream());
						responseBody = readStream(in);
						status = 0; // no error
					}
				}
			} catch (Exception e) {
				status = 1; // cannot connect to server
			}
		}
		return status;
	}

	/**
	 * readLine drops line terminators, so the lines are joined with nothing between them.
	 */
	private static String readStream(InputStream is) throws IOException {
		String result = "";
		String line;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		while ((line = reader.readLine()) != null)
			result += line;
		is.close();
		return result;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Copies the untyped parameters into a String array. A non-String element makes the copy
		// throw ArrayStoreException.
		return fetchUrl(Arrays.copyOf(params, params.length, String[].class));
	}

	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is skipped when either the title or the message is empty.
		if (!dialogTitle.isEmpty() && !dialogMessage.isEmpty()) {
			progressDialog = ProgressDialog.show(context, dialogTitle,
					dialogMessage);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		// Resets both fields before the background run; fetchUrl then overwrites them with its own
		// values.
		status = 1; // cannot connect to server
		responseBody = "";
	}

	protected void onProgressUpdate(Object[] values) {
		super.onProgressUpdate((Void[]) values);
	}

	protected void onPostExecute(Object result) {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
