/*
 * Shows a list of support questions and answers fetched from a server, with a retry button and a
 * button that opens the support message screen. onCreate reads settings, wires the buttons and the
 * RecyclerView, then calls loadQuestions. loadQuestions empties the shared questions list and
 * starts a QuestionLoader. The loader POSTs the device language to the configured URL off the main
 * thread through postRequest and readStream. Back on the main thread it parses the JSON, keeps the
 * entries marked for android, and switches between the list and the refresh button.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.QuestionAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.model.StringPair;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportFaq extends ZmActivity {

	private Context										context;
	private ZmApplication								app;
	/**
	 * Static, so one flag is shared by every instance of this screen; onResume and onPause set it
	 * and onStop clears it.
	 */
	private static boolean								resumed4;
	/**
	 * The same list object is handed to the adapter, so clearing or filling it here changes what
	 * the RecyclerView shows once notifyDataSetChanged is called.
	 */
	private List<StringPair>							questions;
	private QuestionAdapter								adapter;
	private RecyclerView								questionsList;
	private RecyclerView.LayoutManager					layoutManager;
	private ImageView									refreshButton;
	private ProgressBar									loadingBar;
	/**
	 * Set in onCreate only when the stored accountAccessRules JSON holds a zopimSupportEnabled
	 * object; otherwise it stays false.
	 */
	private boolean										zopimEnabled;
	private SettingsStore								config;
	private ToolbarManager								actionBarHelper;

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(SupportFaq.class.getName());
	}

	@Override
	protected void onResume() {
		resumed4 = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		resumed4 = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		resumed4 = false;
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		app = (ZmApplication) getApplication();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_faq);
		actionBarHelper = new ToolbarManager(this, context, 1);
		actionBarHelper.setTitle(R.string.faq_support_activity_title);
		app.getCurrentDevice();
		// Stays -1 when the package lookup fails.
		int version = -1;
		try {
			version =context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			Logger.logError(this.getClass().getName(), "Error to get versionCode");
		}
		config = SettingsStoreFactory.create(context);
		String accountAccessRulesStr = config.getValue("accountAccessRules");
		JSONObject accountAccessRules;
		try {
			accountAccessRules = new JSONObject(accountAccessRulesStr);
			// getJSONObject throws JSONException when the key is absent or not an object, so that
			// case goes to the catch with zopimEnabled left false.
			if (accountAccessRules.getJSONObject("zopimSupportEnabled") != null) {
				zopimEnabled = true;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Button btnSupport = (Button) findViewById(R.id.btnSupport);
		btnSupport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SupportMessageActivity.class);
				// Request code 2 is matched in onActivityResult to show the ticket toast.
				startActivityForResult(intent, 2);
			}
		});
		loadingBar = (ProgressBar) findViewById(R.id.pbLoadingQuestions);
		loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
		refreshButton = (ImageView) findViewById(R.id.ivRefreshQuestions);
		refreshButton.setColorFilter(ContextCompat.getColor(context, R.color.light_grey));
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadQuestions();
			}
		});

		questions = new ArrayList<StringPair>();
		questionsList = (RecyclerView) findViewById(R.id.rvQuestions);
		adapter = new QuestionAdapter(context, questions);
		layoutManager = new LinearLayoutManager(context);
		questionsList.setLayoutManager(layoutManager);
		questionsList.setAdapter(adapter);
		loadQuestions();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item == null){
			return true;
		}
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Puts the screen in its loading state and empties the list before the request, so a retry
	 * never shows stale entries; the result arrives later in QuestionLoader.onPostExecute.
	 */
	private void loadQuestions() {
		loadingBar.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.GONE);
		questionsList.setVisibility(View.GONE);
		questions.clear();
		adapter.notifyDataSetChanged();
		try {
			QuestionLoader questionsLoader = new QuestionLoader();
			String loadURL = config.getValue("supportQuestionsURL");
			Logger.logDebug(context.getClass().getName(), loadURL);
			// The array itself becomes the varargs parameter, which is why doInBackground can cast
			// params to String[]; index 0 is the URL and index 1 the language code, e.g. "en".
			questionsLoader.execute(new String[] { loadURL, Locale.getDefault().getLanguage() });
		} catch (Exception e) {
			Logger.logDebug(context.getClass().getName(), "Couldnt redirect to support activity");
			e.printStackTrace();
		}
	}

	/**
	 * Sends the language code as a form-encoded POST body and returns the response body as one
	 * string. Any failure, such as a bad URL, a network error or an error status that makes
	 * getInputStream throw, is logged and yields the empty string, which onPostExecute treats as a
	 * failed load.
	 */
	public static String postRequest(String loadURL, String languageCode) {
		String result = "";
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(loadURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);

			Uri.Builder builder = new Uri.Builder().appendQueryParameter(
					"languageCode", languageCode);
			// Gives the body, e.g. languageCode=en; the value is percent-encoded by the builder.
			String query = builder.build().getEncodedQuery();

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(query);
			writer.flush();
			// Closing the writer completes the request body before the response is read.
			writer.close();
			os.close();
			in = new BufferedInputStream(urlConnection.getInputStream());

			result = readStream(in);
		} catch (Exception e) {
			Logger.logDebug("InputStream", e.getLocalizedMessage());
			result = "";
		} finally {
			// Runs on success and failure alike, so the connection is released even when the empty
			// string is returned.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return result;
	}

	/**
	 * Joins lines with no separator, so line breaks are dropped: the lines {"a": and 1} become
	 * {"a":1}, which still parses as JSON. Reads with the platform default charset and closes the
	 * stream it was given.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String inputLine = "";
		String result = "";
		while ((inputLine = in.readLine()) != null) {
			result = result + inputLine;
		}
		is.close();
		return result;
	}

	/**
	 * doInBackground runs off the main thread; onPostExecute runs on it and is where the
	 * activity's views and list are touched.
	 */
	private final class QuestionLoader extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			String url = ((String[]) params)[0];
			String languageCode = ((String[]) params)[1];
			return postRequest(url, languageCode);
		}

		@Override
		protected void onPostExecute(Object result) {
			String jsonResult = (String) result;
			Logger.logInfo(context.getClass().getName(), jsonResult);
			if (jsonResult != null && jsonResult.length() > 0) {
				try {
					JSONObject data = null;
					data = new JSONObject(jsonResult);
					JSONArray questionArray = data.getJSONArray("questions");
					// Expected shape: an object with a questions array whose entries have title,
					// answer and a platforms array. A question is added once for each platforms
					// entry equal to android in any letter case, so an entry listing android twice
					// appears twice.
					for (int x = 0; x < questionArray.length(); x++) {
						JSONObject question = questionArray.getJSONObject(x);
						String title = question.getString("title");
						String answer = question.getString("answer");
						JSONArray platforms = question
								.getJSONArray("platforms");
						for (int y = 0; y < platforms.length(); y++) {
							String platform = platforms.getString(y);
							if (platform.equalsIgnoreCase("android")) {
								StringPair pair = new StringPair(title, answer);
								questions.add(pair);
							}
						}
					}
					// Success state: the list is shown and the spinner and retry button are
					// hidden; the return skips the failure state below.
					refreshButton.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					questionsList.setVisibility(View.VISIBLE);
					adapter.setQuestions(questions);
					adapter.notifyDataSetChanged();
					return;
				} catch (Exception e) {
					// A missing key or malformed JSON ends up in the retry state below.
					Logger.logError(this.getClass().getName(), e.getMessage());
				}
			}
			// Reached for an empty response or a parse error: only the refresh button remains, and
			// tapping it calls loadQuestions again.
			refreshButton.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
			questionsList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			Toast.makeText(this, context.getString(R.string.faq_ticket_opened), Toast.LENGTH_SHORT).show();
		}
	}
}
