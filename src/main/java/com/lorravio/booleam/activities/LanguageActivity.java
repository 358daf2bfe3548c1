/*
 * Lets the user choose the app language from a list fetched from the server, and stores the
 * choice. onCreate first applies the stored locale through setLang so the layout loads in that
 * language. It then starts LanguagesJson, which posts to listLanguages.php in the background,
 * parses the reply with Gson and fills the spinner through CustomAdapter. saveLanguage is bound to
 * a view; it writes the chosen locale and id to the "CommonPrefs" preferences and forwards to
 * MainActivity or HomeActivity according to the "from" extra. If the list cannot be loaded, a
 * dialog offers only to close the app.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.Languages;
import com.lorravio.booleam.R;
import com.lorravio.booleam.models.Language;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class LanguageActivity extends SherlockActivity {
	/**
	 * Locale chosen by setLang and kept for the life of the activity.
	 */
	private Locale myLocale;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView so that the layout is inflated with the stored locale.
		setLang();
		setContentView(R.layout.activity_language);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#027cdb")));
		setTitle(getString(R.string.language));

		// The spinner stays empty until onPostExecute sets its adapter.
		new LanguagesJson().execute();

	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * The activity must have been started with extras that hold "from"; with no extras, or no
	 * "from", the calls below throw NullPointerException. The spinner must already have an
	 * adapter, or getSelectedItem returns null.
	 */
	public void saveLanguage(View view) {
		Spinner spinner = (Spinner) findViewById(R.id.spinnerLanguage);
		SharedPreferences preferencias = getSharedPreferences("CommonPrefs",
				Context.MODE_PRIVATE);
		Language dSelected = (Language) spinner.getSelectedItem();

		SharedPreferences.Editor editor = preferencias.edit();
		editor.putString("locale", dSelected.getLocale());
		editor.putString("idLang", Integer.toString(dSelected.getId()));
		// commit writes synchronously, so the next activity reads the new locale and idLang.
		editor.commit();

		Bundle extras = getIntent().getExtras();
		String from = extras.getString("from");
		String userId = extras.getString("userId");
		String publishId = extras.getString("publishId");
		Bundle bundle = new Bundle();

		if (publishId != null) {
			bundle.putString("publishId", publishId);
		}

		Intent intent;

		// Only the exact value "splash" leads to MainActivity, which also gets publishId when
		// there is one. Any other value stores userId and returns to HomeActivity, clearing the
		// activities above it in the task.
		if (from.equals("splash")) {
			intent = new Intent(LanguageActivity.this, MainActivity.class);
			bundle.putString("from", "language");
			intent.putExtras(bundle);
		} else {
			editor.putString("userId", userId);
			editor.commit();
			intent = new Intent(LanguageActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// These are added after putExtras, so they replace keys of the same name from the bundle:
		// MainActivity receives "from" as "lang", not "language".
		intent.putExtra("from", "lang");
		intent.putExtra("locale", dSelected.getLocale() + "");
		intent.putExtra("idlang", Integer.toString(dSelected.getId()));
		startActivity(intent);
		// finish removes this screen, so Back does not return to the language choice.
		finish();

	}

	public void setLang() {
		SharedPreferences preferencias = getSharedPreferences("CommonPrefs",
				Context.MODE_PRIVATE);
		String lang = preferencias.getString("locale", "");

		// With no stored locale the app falls back to English.
		if (lang.equalsIgnoreCase(""))
			myLocale = new Locale("en");
		else
			myLocale = new Locale(lang);

		// Sets both the JVM default locale and the base context resources, so later getString
		// calls in this activity use the new language.
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Its input type goes unused because execute is called with no arguments. A null result means
	 * there was no connection, or some step of the fetch or parse failed.
	 */
	class LanguagesJson extends AsyncTask<List<Language>, Void, List<Language>> {
		/**
		 * Created when the task is constructed, which happens on the UI thread in onCreate.
		 */
		private ProgressDialog dialog = new ProgressDialog(LanguageActivity.this);

		protected void onPreExecute() {
			this.dialog.setMessage(LanguageActivity.this
					.getString(R.string.loading));
			this.dialog.show();

		}

		protected List<Language> doInBackground(List<Language>... args) {
			String url = BooleamUtils.domain + "listLanguages.php";

			List<Language> list = null;
			// When isConnected reports false, no request is made and null is returned.
			if (BooleamUtils.isConnected(LanguageActivity.this, url)) {
				try {
					Gson gson = new Gson();
					HttpClient httpClient = new DefaultHttpClient();
					URI website = new URI(url);
					HttpPost httpPost = new HttpPost(website);
					HttpResponse response = httpClient.execute(httpPost);
					InputStream in = response.getEntity().getContent();
					Reader reader = new InputStreamReader(in);
					// Malformed JSON makes Gson throw, which leaves list null and leads to the
					// error dialog.
					Languages objs = gson.fromJson(reader, Languages.class);
					list = objs.getLanguages();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}

		protected void onPostExecute(final List<Language> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// An empty list is not null, so it gives an empty spinner rather than the error
			// dialog.
			if (result != null) {
				try {
					Spinner spinner = (Spinner) findViewById(R.id.spinnerLanguage);
					CustomAdapter adapter = new CustomAdapter(
							LanguageActivity.this,
							android.R.layout.simple_spinner_item, result);

					spinner.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						LanguageActivity.this);
				builder.setMessage(LanguageActivity.this
						.getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(
						R.string.Accept),
						new DialogInterface.OnClickListener() {
							// Accept closes this activity and then ends the whole process.
							public void onClick(DialogInterface dialog, int which) {
								finish();
								System.exit(0);
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}

		}

		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Only the open drop-down rows use R.layout.spinner_row; the closed spinner keeps
	 * ArrayAdapter's default view built from simple_spinner_item.
	 */
	class CustomAdapter extends ArrayAdapter<Language> {

		private Activity context;
		List<Language> language;

		public CustomAdapter(Activity context, int resource,
				List<Language> language) {
			super(context, resource, language);
			this.context = context;
			this.language = language;
		}

		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			View row = convertView;

			// convertView is a recycled row from this same method, so inflating only when it is
			// null lets rows be reused while scrolling.
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.spinner_row, parent, false);
			}

			Language current = language.get(position);

			TextView name = (TextView) row.findViewById(R.id.spinnerText);
			name.setText(current.getName());

			return row;
		}
	}
}
