/*
 * Lets the user create a group: newGroup reads the typed name and starts a background task that
 * posts the user id, name, group id "0" and a key derived from the name to userSaveGroup.php, then
 * reads the reply's "result" field. groupName and idUser are set on the UI thread before the task
 * starts and are read in doInBackground. A "2" reply shows an error toast. Any other non-null
 * reply shows a success toast, returns result code 1 and finishes. A null outcome (no connection,
 * failed request or unparsable reply) shows a network dialog that ends the process.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class NewGroupActivity extends Activity {
	private Locale myLocale;
	/**
	 * Shared between newGroup and the background task; key is written in doInBackground.
	 */
	private String groupName, idUser, key=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_group);

		setLang();
	}// onCreate

	/**
	 * Applies the "locale" saved in CommonPrefs to the default Locale and the base resources; an
	 * empty value keeps the system language.
	 */
	public void setLang() {
		SharedPreferences mPreferences = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		String mLang = mPreferences.getString("locale", "");

		if (!mLang.equalsIgnoreCase("")) {
			myLocale = new Locale(mLang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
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

	/** escuchador para el banton crear nuevo grupo */
	public void newGroup(View v) {
		// The trimmed name decides the path: "  " becomes "", which closes the screen without a
		// request. A non-empty name reads the "id_user" extra from the launching intent first.
		try {
			EditText editTextGroupName = (EditText) findViewById(R.id.textGroupName);
			groupName = editTextGroupName.getText().toString().trim();

			if (!(groupName.equals(""))) {
				Bundle extras = getIntent().getExtras();
				idUser = extras.getString("id_user");
				new newGroupTask().execute();
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// newGroup

	/**
	 * Each execution keeps its own progress dialog, raw reply text and parsed object.
	 */
	private class newGroupTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog;
		JSONObject jObj = null;
		private String json;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The non-cancellable dialog blocks input until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(NewGroupActivity.this,
					NewGroupActivity.this.getResources().getString(
							R.string.PleaseWait), // "Please Wait"
					NewGroupActivity.this.getResources().getString(
							R.string.Sending), // "Sending
												// information."
					true, // indeterminate duration
					false); // not cancel-able
		}// onPreExecute

		@Override
		protected String doInBackground(Void... params) {

			String result = null;
			String url = BooleamUtils.domain + "userSaveGroup.php";

			// Returns null without a request when not connected, so onPostExecute shows the
			// network dialog.
			if (!BooleamUtils.isConnected(NewGroupActivity.this, url)) {
				return result;
			}

			// The key is derived from the group name by BooleamUtils.createKey and sent with the
			// form.
			key = BooleamUtils.createKey(groupName);

			DefaultHttpClient httpClient = new DefaultHttpClient();

			try {
				URI uri = new URI(url);
				HttpPost method = new HttpPost(uri);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id_user", idUser));
				nameValuePairs.add(new BasicNameValuePair("name", groupName));
				nameValuePairs.add(new BasicNameValuePair("id_group", "0"));
				nameValuePairs.add(new BasicNameValuePair("key", key));

				method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				HttpResponse httpResponse = httpClient.execute(method);

				HttpEntity httpEntity = httpResponse.getEntity();

				InputStream is = httpEntity.getContent();
				// The reply is decoded as ISO-8859-1 and read line by line, with each line
				// re-terminated by a newline before parsing.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				json = sb.toString();
				is.close();
				jObj = new JSONObject(json);
				// getString throws if "result" is absent, which the catch turns into a null
				// result.
				result = jObj.getString("result");

			} catch (Exception e) {
				// This catch covers URI, network and JSON failures alike; result stays null and
				// the logged text is whatever was read.
				Log.e("JSON Parser", "Error parsing data " + json);
				e.printStackTrace();
			} finally {
				// releases the connection and its stream on every outcome
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is dismissed first, on every outcome.
			progressDialog.dismiss();
			if (result != null) {
				if (result.equals("2")) {
					Toast.makeText(
							NewGroupActivity.this,
							NewGroupActivity.this.getResources().getString(
									R.string.ErrorRetrieving), Toast.LENGTH_LONG).show();

				} else {
					Toast.makeText(
							NewGroupActivity.this,
							NewGroupActivity.this.getResources().getString(
									R.string.GroupCreated), Toast.LENGTH_LONG)
							.show();
					Intent resultIntent = new Intent();
					// The caller receives result code 1 with an empty intent.
					NewGroupActivity.this.setResult(1, resultIntent);
					finish();
					finish();
				}

			} else {
				// A null result means no connection or a failed request; the dialog's only button
				// finishes the activity and exits the process.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NewGroupActivity.this);
				builder.setMessage(NewGroupActivity.this
						.getString(R.string.networkError));

				builder.setNeutralButton(
						NewGroupActivity.this.getResources().getString(
								R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}// onPostExecute
	}// newGroupTask
}
