/*
 * Builds the menu tab: a list with a profile header and five localized rows that open user search,
 * poll search, settings, following or followers. The header opens the user's own profile. setLang
 * applies the locale stored in CommonPrefs before any label is read, and it runs in onCreateView,
 * onStart and onResume. On every start, a ProfilePicJson task posts the stored user and a key to
 * the server and saves the returned image path in urlString. Back on the UI thread, it loads that
 * image into the header or falls back to a default picture. NewPending shows a floating banner
 * that switches the action bar to navigation item 1.
 */
package com.lorravio.booleam.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorravio.booleam.R;
import com.lorravio.booleam.activities.FollowersActivity;
import com.lorravio.booleam.activities.FollowingActivity;
import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.NewPollActivity;
import com.lorravio.booleam.activities.SearchPollActivity;
import com.lorravio.booleam.activities.SearchUserActivity;
import com.lorravio.booleam.activities.UserProfileActivity;
import com.lorravio.booleam.activities.UserSettingsActivity;
import com.lorravio.booleam.adapters.SingleImageTextAdapter;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class FragmentMenu extends SherlockFragment {

	private ListView list;
	private SingleImageTextAdapter adapter;
	/**
	 * The placeholders hold five slots, one per icon. The real labels are written into this same
	 * array in onCreateView and again in onResume.
	 */
	private String[] texts = { "-", "-", "-", "-", "-" };
	private Locale myLocale;
	private Tracker tracker;
	private View view;
	private NetworkImageView iv;
	/**
	 * This is read from the AppController singleton when the fragment is constructed, and it is
	 * used by the header's NetworkImageView.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private String urlString;
	private View header;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This must run before the labels are read, or getResources would return strings in the
		// previous language.
		setLang();

		// Icons for the menu rows
		Integer images[] = new Integer[] { R.drawable.search_user,
				R.drawable.search_poll, R.drawable.blue_settings,
				R.drawable.blue_following, R.drawable.blue_follower };

		texts[0] = getResources().getString(R.string.searchUser);
		texts[1] = getResources().getString(R.string.searchPoll);
		texts[2] = getResources().getString(R.string.action_settings);
		texts[3] = getResources().getString(R.string.Following);
		texts[4] = getResources().getString(R.string.Followers);

		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_tab_menu, container, false);
		list = (ListView) view.findViewById(R.id.listViewMenu);

		header = inflater.inflate(R.layout.menu_header, null);
		iv = (NetworkImageView) header.findViewById(R.id.imageProfileMenu);
		// Adding the header shifts every row down by one: texts[i] appears at list position i+1,
		// and the header itself is position 0.
		list.addHeaderView(header);

		adapter = new SingleImageTextAdapter(getSherlockActivity(), texts,
				images);

		list.setAdapter(adapter);
		// Click event for single list row (position 0 is the profile header)
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i;
				// Because of the header offset, position 1 is user search, 2 is poll search, 3 is
				// settings, 4 is following and 5 is followers. Settings has no case of its own and
				// reaches UserSettingsActivity through default.
				switch (position) {

				case 0:
					i = new Intent(getSherlockActivity(), UserProfileActivity.class);
					i.putExtra("contact", BooleamUtils.getUser(getSherlockActivity()));
					startActivity(i);
					break;
				case 1:
					i = new Intent(getSherlockActivity(),
							SearchUserActivity.class);
					startActivity(i);
					break;
				case 2:
					i = new Intent(getSherlockActivity(),
							SearchPollActivity.class);
					startActivity(i);
					break;
				case 4:
					i = new Intent(getSherlockActivity(),
							FollowingActivity.class);
					startActivity(i);
					break;
				case 5:
					i = new Intent(getSherlockActivity(),
							FollowersActivity.class);
					startActivity(i);
					break;
				default:
					i = new Intent(getSherlockActivity(),
							UserSettingsActivity.class);
					startActivity(i);
					break;
				}

			}

		});
		// tracker
		tracker = EasyTracker.getInstance(getActivity());

		return view;
	}

	/**
	 * This needs onCreateView to have run, since it looks the banner up in view. Tapping the
	 * banner hides it and selects navigation item 1 on the host HomeActivity. Index 1 is also
	 * where the main pager places FragmentMyPendings.
	 */
	public void NewPending() {
		final TextView newPending = (TextView) view
				.findViewById(R.id.floating_text);
		newPending.bringToFront();
		newPending.setVisibility(View.VISIBLE);

		newPending.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newPending.setVisibility(View.INVISIBLE);
				((HomeActivity) getSherlockActivity()).getSupportActionBar()
						.setSelectedNavigationItem(1);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// The labels are reloaded here so that a language changed in settings shows up on
		// returning to this tab, without rebuilding the view.
		setLang();

		texts[0] = getResources().getString(R.string.searchUser);
		texts[1] = getResources().getString(R.string.searchPoll);
		texts[2] = getResources().getString(R.string.action_settings);
		texts[3] = getResources().getString(R.string.Following);
		texts[4] = getResources().getString(R.string.Followers);

		TextView profileText = (TextView) header
				.findViewById(R.id.textProfileMenu);
		profileText.setText(getResources().getString(R.string.Profile));

		// The array entries were overwritten in place, so the list is told to redraw its rows.
		adapter.notifyDataSetChanged();

		// The screen name is set on the tracker before the app-view hit, so the hit is recorded
		// under "Menu Tab".
		tracker.set("&cd", "Menu Tab");

		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onStart() {
		super.onStart();

		setLang();
		// From Honeycomb on, execute() runs every AsyncTask in sequence on one thread. The thread
		// pool lets this request run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ProfilePicJson().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ProfilePicJson().execute();
		}
	}

	public void setLang() {

		SharedPreferences pref = getSherlockActivity().getSharedPreferences(
				"CommonPrefs", Activity.MODE_PRIVATE);

		String lang = pref.getString("locale", "");

		// An empty stored value means no language was chosen, and the current configuration is
		// left unchanged.
		if (!lang.equalsIgnoreCase("")) {
			myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getSherlockActivity().getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							getSherlockActivity().getBaseContext()
									.getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		setUserVisibleHint(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The drawable's resource id doubles as the menu item id, and onOptionsItemSelected
		// matches on that same id.
		menu.add(4, R.drawable.newpoll, 2,
				getResources().getString(R.string.NewPoll))
				.setIcon(R.drawable.newpoll)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every page of the pager can add options items. Only the page whose user-visible hint is
		// set handles the selection, and the others return false so it can go elsewhere.
		if (getUserVisibleHint()) {

			switch (item.getItemId()) {
			case R.drawable.newpoll:

				Intent i = new Intent(getSherlockActivity(),
						NewPollActivity.class);
				startActivity(i);
				break;
			default:
				// Any other item, such as the home button, closes the hosting activity.
				getSherlockActivity().finish();
				break;

			}
		} else {
			return false;
		}

		return super.onOptionsItemSelected(item);
	}

	class ProfilePicJson extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String url = BooleamUtils.domain + "downloadUserImage.php";
			// When this check fails, the task returns null and onPostExecute leaves the header
			// image untouched.
			boolean con = BooleamUtils.isConnected(getSherlockActivity(), url);

			try {
				if (con) {
					SharedPreferences settings = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);

					// If no user is stored, a single space is sent as the user and also used to
					// build the key.
					String user = settings.getString("User", " ");
					String k = BooleamUtils.createKey(user);

					DefaultHttpClient httpclient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", k));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));
					HttpResponse res = httpclient.execute(method);
					InputStream data = res.getEntity().getContent();
					// The body is decoded as ISO-8859-1 and rejoined line by line with "\n" before
					// Gson parses it as one JSON object.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(data, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}

					String json = sb.toString();
					reader.close();
					httpclient.getConnectionManager().shutdown();
					Gson gson = new Gson();
					final JsonObject jobj = gson.fromJson(json,
							JsonObject.class);

					// The image path is kept in a field because onPostExecute receives only the
					// result code. AsyncTask runs onPostExecute after this method returns, so the
					// value is already set when it is read.
					urlString = jobj.get("user_image").getAsString();
					return jobj.get("result").getAsString();
				} else {

					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();

				return null;

			}

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			// Result "1" means an image path came back. For example, a urlString of "a.jpg" loads
			// imagesDomain + "a.jpg". Result "2" selects the bundled default picture.
			if (result != null) {
				if (result.equals("1")) {

					iv.setImageUrl(BooleamUtils.imagesDomain + urlString,
							imageLoader);

				} else if (result.equals("2")) {
					// NetworkImageView puts back its default image (none) on every layout
					iv.setDefaultImageResId(R.drawable.profiledefault);
					// The view's own resources: the user may have left the screen meanwhile
					iv.setImageResource(R.drawable.profiledefault);
				} else {
					// Any other result code, such as the server rejecting the key, is only logged,
					// and the header keeps whatever image it had.
					Log.e("Error", "Bad Key");
				}
			}

		}

	}

}
