/*
 * Searches users on the server by the typed text and shows every match in one list, without
 * paging. The keyboard search action starts a SearchUserJson task: onPreExecute shows a dialog,
 * and doInBackground posts user, key and text to searchUsers.php and parses the reply with Gson.
 * onPostExecute then replaces the list and sets a result-count header. A null result, from either
 * lost connectivity or an error, instead opens a dialog that closes the app.
 */
package com.lorravio.booleam.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.R;
import com.lorravio.booleam.Users;
import com.lorravio.booleam.adapters.ContactRowAdapter;
import com.lorravio.booleam.models.User;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SearchUserActivity extends SherlockListActivity {

	private ListView listView;
	private ContactRowAdapter myContactRowAdapter;
	private EditText searchEditText;
	private InputMethodManager imm;
	/**
	 * Recomputed from the stored user name on every request.
	 */
	private String key = null;
	private TextView textHeader;
	private Locale myLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLang();
		setContentView(R.layout.activity_search_user);

		// Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));

		listView = getListView();
		textHeader = new TextView(this);
		// The header row carries the result count that onPostExecute sets.
		listView.addHeaderView(textHeader);

		searchEditText = (EditText) findViewById(R.id.editTextSearchUser);

		// al pulsar buscar en el teclado...
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Each press starts a new task. While one is running, the non-cancelable
					// dialog covers the screen.
					new SearchUserJson().execute();
				}
				return false;
			}
		});
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Google Analytics
		EasyTracker.getInstance(this).activityStart(this); 
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Google Analytics
		EasyTracker.getInstance(this).activityStop(this);  
	}


	public void setLang() {
		// Sacar el idioma guardado en preferencias
		String lang = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("locale","");
		// An empty saved value keeps the system locale. The update runs before setContentView so
		// the layout uses the saved language.
		if (!lang.equalsIgnoreCase("")) { // si hay algo guardado...
			myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getBaseContext().getResources().updateConfiguration(
					config,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	class SearchUserJson extends AsyncTask<Void, Void, List<User>> {

		/**
		 * Created on the UI thread when the task is constructed, since execute is called from the
		 * editor listener.
		 */
		private ProgressDialog dialog = new ProgressDialog(SearchUserActivity.this);

		public SearchUserJson() {
			// onPreExecute replaces this message with the results text before the dialog is shown.
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
		}


		@Override
		protected List<User> doInBackground(Void... args) {

			// Dirección de searchUsers.php
			String url = BooleamUtils.domain + "searchUsers.php";

			// A null return covers both no connection and any exception, and onPostExecute shows
			// the network error dialog for either.
			if (BooleamUtils.isConnected(SearchUserActivity.this, url)) { // si hay conexión

				// Declared outside the try so the finally block can shut it down. The return value
				// is fully parsed before that shutdown runs.
				HttpClient httpClient = new DefaultHttpClient();
				try {
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs",Context.MODE_PRIVATE); // obtener usuario con el que se logueó
					String user = preferencias.getString("User", " ");

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();

					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("text", searchEditText.getText().toString().trim()));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpClient.execute(method);

					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					Users objs = gson.fromJson(r, Users.class);
					return objs.getUsers();

				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// releases the connection and its stream once the reply is read
					httpClient.getConnectionManager().shutdown();
				}
			} else {
				return null;
			}
			return null;
		}


		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.LoadingResults));
			dialog.show();
		}


		@Override
		protected void onPostExecute(final List<User> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			TextView emptyText = (TextView) findViewById(R.id.emptySearchUser);
			List<User> listContactSearch = result;

			// A non-null empty list still installs an adapter and shows the no-results text; only
			// null is treated as a network failure.
			if (result != null) {
				if (listContactSearch.size()>0) {
					try {
						// cerrar el teclado
						imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					}catch (Exception e) {}
				} else {
					listContactSearch.clear();
					searchEditText.requestFocus();
					emptyText.setText(getResources().getString(R.string.NoResultsForWord) + ": " + searchEditText.getText().toString().trim());
				}
				// armar la vista del listView
				listView.setEmptyView(emptyText);
				myContactRowAdapter = new ContactRowAdapter(SearchUserActivity.this, listContactSearch, "Search");
				// For example, three users give a header of "3", two spaces, and the Results
				// string.
				textHeader.setText(Integer.toString(listContactSearch.size()) + "  " + getResources().getString(R.string.Results));
				listView.setAdapter(myContactRowAdapter);
			} else {
				// Alert Dialog para cuando no hay conexión
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchUserActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cerrar completamente la aplicación
						finish();
						// The activity is finished and then the whole process exits, so any other
						// activities in the app close too.
						System.exit(0);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
