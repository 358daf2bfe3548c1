/*
 * Searches polls on the server one page at a time and shows them in a list that fetches the next
 * page when the user scrolls to its end. A keyboard search resets page to one and starts a
 * SearchPollJson task. onScroll starts a task for the next page only when the last row is visible,
 * the previous page was full and no load is running. Each task copies the page number when it is
 * built: page one shows a blocking progress dialog and replaces listPollSearch, and later pages
 * show a footer spinner and append to that list. The isThereMore and isLoadingMore flags are
 * changed only on the UI thread, and they decide when another page may load.
 */
package com.lorravio.booleam.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.Polls;
import com.lorravio.booleam.R;
import com.lorravio.booleam.adapters.PollRowAdapter;
import com.lorravio.booleam.models.Poll;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SearchPollActivity extends SherlockListActivity implements AbsListView.OnScrollListener {

	private ListView listView;
	private PollRowAdapter myPollRowAdapter;
	private EditText searchEditText;
	private InputMethodManager imm;
	private String key = null;
	/**
	 * Built once with the activity and never refreshed, so every request's client_date is the time
	 * the activity was created.
	 */
	private Calendar c = Calendar.getInstance();
	private TextView textHeader;
	private Locale myLocale;
	private View footerView;
	/**
	 * Next page to request, starting at 1; it must be set before a task is constructed, because
	 * the task copies it in its field initializer.
	 */
	private int page = 1;
	/**
	 * Set to true only after a page comes back with exactly ten polls and no footer is attached;
	 * onScroll loads nothing while it is false.
	 */
	private boolean isThereMore = false;
	/**
	 * True from a later-page task's constructor until its onPostExecute, so scroll events during
	 * that load do not start duplicate tasks.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Backs the adapter and grows with each appended page; it stays null until the first search
	 * completes.
	 */
	List<Poll> listPollSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLang();
		setContentView(R.layout.activity_search_poll);

		// Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));

		listView = getListView();
		textHeader = new TextView(this);
		// The empty header row is added before any adapter is set and shifts every poll's list
		// position up by one.
		listView.addHeaderView(textHeader);

		listView.setOnScrollListener(this);

		searchEditText = (EditText) findViewById(R.id.editTextSearchPoll);

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Resetting here makes the next task treat the search as a fresh first page
					// rather than an appended one.
					page = 1;
					new SearchPollJson().execute();
				}
				return false;
			}
		});

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the content view for its layout params but not attached; it is added to
		// the list only while a later page loads.
		footerView = layoutInflater.inflate(R.layout.footer_loading, (ViewGroup) findViewById(android.R.id.content), false);
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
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
		// An empty saved value means no language was chosen, so the system locale is kept.
		if (!lang.equalsIgnoreCase("")) { // si hay algo guardado...
			myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			// This runs in onCreate before setContentView, so the layout's strings resolve in the
			// saved language.
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Positions and totalItemCount include the header row. For example, with the header and
		// ten polls totalItemCount is 11, so reaching position 10 moves page from 1 to 2.
		if (view.getLastVisiblePosition() == totalItemCount - 1 && isThereMore && !isLoadingMore) {
			// Incremented before the task is built, because the task snapshots this value.
			page++;
			new SearchPollJson().execute();
		}
	}


	@Override
	public void onNewIntent(Intent intent) {
		// Obtener el bundle
		Bundle b = intent.getExtras();
		if (b != null) {
			String idPoll = b.getString("idPoll");
			boolean found = false;
			Iterator<Poll> it = listPollSearch.iterator();
			while (it.hasNext() && !found) {
				Poll poll = it.next();
				// Only the first poll with a matching id is updated, because the found flag ends
				// the loop.
				if (poll.getId_poll().equals(idPoll)) {
					poll.setId_results("1");
					poll.setVoted("1");
					int pos = listPollSearch.indexOf(poll);
					listPollSearch.set(pos, poll);
					// The adapter is rebuilt over the same list and the list jumps to the updated
					// poll's index.
					myPollRowAdapter = new PollRowAdapter(SearchPollActivity.this , listPollSearch, "S");
					listView.setAdapter(myPollRowAdapter);
					listView.setSelection(pos);
					myPollRowAdapter.notifyDataSetChanged();
					found = true;
				}
			}
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home-as-up button, acts as the back key.
		onBackPressed();
		return true;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * One instance makes one request. Its constructor runs on the UI thread and sets up the
	 * loading indicator before execute is called.
	 */
	class SearchPollJson extends AsyncTask<Void, Void, List<Poll>> {

		private ProgressDialog dialog;
		/**
		 * The page this task loads. A new search may reset the activity's page while a later
		 * page is still loading.
		 */
		private int page = SearchPollActivity.this.page;

		public SearchPollJson() {
			// The first page blocks the screen with a dialog. Later pages only mark isLoadingMore
			// and show the footer, so the user can keep scrolling.
			if (page == 1) {
				this.dialog = new ProgressDialog(SearchPollActivity.this);
				dialog.setMessage(getResources().getString(R.string.LoadingResults));
				dialog.setCancelable(false);
				dialog.show();
			} else {
				isLoadingMore = true;
				listView.addFooterView(footerView);
			}
		}

		@Override
		protected List<Poll> doInBackground(Void... args) {

			// Dirección de searchPoll.php
			String url = BooleamUtils.domain + "searchPoll.php";

			// With no connection, and also after any exception below, null is returned;
			// onPostExecute handles null the same way as an empty page.
			if (BooleamUtils.isConnected(SearchPollActivity.this, url)) { // si hay conexión

				try {
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs",Context.MODE_PRIVATE); // obtener usuario con el que se logueó
					String langAux = preferencias.getString("locale", ""); 
					// The locale here only formats client_date, and it falls back to English when
					// no language is saved.
					if (langAux.equalsIgnoreCase("")) { // si no hay idioma en preferencias, poner el inglés por defecto
						myLocale = new Locale("en");
					} else {
						myLocale = new Locale(langAux);
					}
					String user = preferencias.getString("User", " ");

					String idLang = preferencias.getString("idLang", "");

					// The key is derived from the stored user name, which is a single space when
					// nobody is stored.
					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();

					HttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
					String clientDate = df.format(c.getTime());
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("text", searchEditText.getText().toString().trim()));
					// This sends the task's own page copy, so a search that resets the activity's
					// page meanwhile does not change this request.
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
					nameValuePairs.add(new BasicNameValuePair("id_language", idLang));
					nameValuePairs.add(new BasicNameValuePair("client_date", clientDate));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpClient.execute(method);

					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					// Gson reads the response stream into the Polls wrapper, and its list becomes
					// the task's result.
					Polls objs = gson.fromJson(r, Polls.class);
					return objs.getPolls();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Poll> result) {
			// The decision uses the task's page copy, which was fixed when the task was created.
			if (page > 1) { // si no es la primera vez que se entra en este onPostExecute
				isLoadingMore = false;
				listView.removeFooterView(footerView);
				if (result != null && result.size() > 0) { 
					try { 
						ListIterator<Poll> it = result.listIterator();
						while (it.hasNext()) {
							Poll poll = it.next();
							listPollSearch.add(poll); // agregarlo a la lista
						}
						// The first visible position is remembered and restored one row further
						// down after the adapter is replaced. For example, if row 5 was first it
						// becomes row 6.
						int currentPosition = listView.getFirstVisiblePosition();
						myPollRowAdapter = new PollRowAdapter(SearchPollActivity.this , listPollSearch, "S");
						listView.setAdapter(myPollRowAdapter);
						listView.setSelectionFromTop(currentPosition+1, 0);

						// A page of exactly ten polls is taken to mean more may follow. A shorter
						// non-empty page leaves isThereMore unchanged, so the next scroll request
						// returns empty and the else branch then ends paging.
						if (result.size() == 10) {
							imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0); // cerrar teclado
							if (listView.getFooterViewsCount() == 0) {
								isThereMore = true;
							}
						}
					} catch (Exception e) {}
				} else {
					// An empty or failed later page ends paging and tells the user that everything
					// is loaded.
					isThereMore = false;
					Toast.makeText(SearchPollActivity.this, getResources().getString(R.string.AllPollsLoaded), Toast.LENGTH_LONG).show();
				}
			} else {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				TextView emptyText = (TextView) findViewById(R.id.emptySearchPoll);

				// A failed or empty first page becomes an empty list, so the size checks below and
				// the adapter never receive null.
				listPollSearch = result != null ? result : new ArrayList<Poll>();
				if (listPollSearch.size() > 0) {
					try {
						// cerrar el teclado
						imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					} catch (Exception e) {}
				} else {
					listPollSearch.clear();
					searchEditText.requestFocus();
					emptyText.setText(getResources().getString(R.string.NoResultsForWord) + ": " + searchEditText.getText().toString().trim());
					emptyText.setVisibility(View.VISIBLE);
				}

				// The same ten-poll rule applies to the first page. Any smaller count, zero
				// included, ends paging and shows the all-loaded toast.
				if (listPollSearch.size() == 10) {
					imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0); // cerrar teclado
					if (listView.getFooterViewsCount() == 0) {
						isThereMore = true;
					}
				} else {
					isThereMore = false;
					Toast.makeText(SearchPollActivity.this, getResources().getString(R.string.AllPollsLoaded), Toast.LENGTH_LONG).show();
				}

				// armar la vista del listView
				listView.setEmptyView(emptyText);
				myPollRowAdapter = new PollRowAdapter(SearchPollActivity.this , listPollSearch, "S");
				// Adding the footer before setAdapter makes the list wrap the adapter so footers
				// can be added during paging; removing it right away leaves the spinner hidden
				// until it is needed.
				listView.addFooterView(footerView);
				listView.setAdapter(myPollRowAdapter);
				listView.removeFooterView(footerView);
			}
		}
	}
}
