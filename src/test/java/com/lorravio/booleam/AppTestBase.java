package com.lorravio.booleam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the replacement backend, started once in-process on a
 * free port. Each test makes its own users, so tests do not see each other's data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static BackendServer backend;
	private static int counter;

	@Before
	public void pointAppAtBackend() {
		if (backend == null) {
			backend = BackendServer.start(0);
			// the app's setting for its server, read when BooleamUtils first loads
			System.setProperty("booleam.domain", backend.domain());
			System.setProperty("booleam.imagesDomain", backend.imagesDomain());
		}
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user name no other test uses. */
	protected static synchronized String newName(String prefix) {
		return prefix + (++counter) + System.nanoTime() % 100000;
	}

	/**
	 * Runs the main looper, its clock going on 100 ms a turn, until the condition holds, while
	 * background tasks talk to the backend.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Calls an endpoint of the backend directly, to set up what a test starts from. */
	protected static JSONObject call(String endpoint, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.domain() + endpoint).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/** The app's preferences, where the screens keep the signed-in user and the settings. */
	protected static SharedPreferences prefs() {
		return context().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
	}

	/** Stores the user as the signed-in user, as the login screens do. */
	protected static void signIn(String user) {
		prefs().edit().putString("User", user).commit();
	}

	/** A user on the backend with password "secret1", not signed in on the device. */
	protected static String registeredUser(String prefix) throws Exception {
		String user = newName(prefix);
		call("newUser.php", "name", user + " Name", "user", user, "email", user + "@example.com",
				"password", BooleamUtils.md5("secret1"), "key", BooleamUtils.createKey(user));
		return user;
	}

	/** Registers a user on the backend and stores it as the signed-in user, as the login screens do. */
	protected static String signedInUser(String prefix) throws Exception {
		String user = registeredUser(prefix);
		signIn(user);
		return user;
	}

	/** Makes follower follow followed on the backend; returns the relation's id_friend. */
	protected static String follow(String follower, String followed) throws Exception {
		return call("followContact.php", "user", follower, "key", BooleamUtils.createKey(follower),
				"user_friend", followed).getString("id_friend");
	}

	/** A draft by owner with that question (Yes / No, no expiry); more are further savePoll.php parameters. */
	protected static JSONObject draftPoll(String owner, String question, String... more) throws Exception {
		List<String> params = new ArrayList<String>(Arrays.asList("user", owner, "key", BooleamUtils.createKey(owner),
				"id_poll", "0", "poll", "Poll " + question, "question", question, "answer[]", "Yes", "answer[]", "No",
				"expired", "1"));
		params.addAll(Arrays.asList(more));
		return call("savePoll.php", params.toArray(new String[params.size()])).put("owner", owner);
	}

	/** Publishes a draft made by draftPoll; returns it. */
	protected static JSONObject publish(JSONObject poll) throws Exception {
		String owner = poll.getString("owner");
		call("publishPoll.php", "user", owner, "key", BooleamUtils.createKey(owner), "id_poll", poll.getString("id"));
		return poll;
	}

	/** Publishes a two-answer poll (Yes / No) of the owner in one step, as the new poll screen does. */
	protected static JSONObject publishPoll(String owner, String name) throws Exception {
		return call("publishPoll.php", "user", owner, "key", BooleamUtils.createKey(owner), "poll_id", "0", "poll", name,
				"question", name + "?", "id_category", "1", "expired", "1", "answer[]", "Yes", "answer[]", "No");
	}

	/** Publishes a poll "Drinks" (Tea / Coffee) for owner; returns it as pollFromId.php shows it to viewer. */
	protected static JSONObject drinksPoll(String owner, String viewer) throws Exception {
		JSONObject published = call("publishPoll.php", "poll_id", "0", "poll", "Drinks", "question", "Tea or coffee?",
				"id_category", "1", "expired", "1", "user", owner, "answer[]", "Tea", "answer[]", "Coffee",
				"key", BooleamUtils.createKey(owner));
		return call("pollFromId.php", "id_poll", published.getString("id"), "user", viewer);
	}

	/** The owner sends the published question to all its followers. */
	protected static void sendToFollowers(String owner, String idQuestion) throws Exception {
		call("addressedPoll.php", "user", owner, "key", BooleamUtils.createKey(owner), "id_question", idQuestion);
	}

	/** The user votes for the answer with that text on the published poll. */
	protected static void vote(String user, JSONObject poll, String answer) throws Exception {
		call("vote.php", "user", user, "key", BooleamUtils.createKey(user), "id_question", poll.getString("id_question"),
				"answer", answer);
	}

	/** Opens Home on the tab, taps the poll row with that question once the list shows it, and returns the intent the tap started. */
	protected static Intent tapRow(int tab, int list, final String question) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getSupportActionBar().getTabAt(tab).select();
		final ListView rows = (ListView) pagerTab(home, tab).getView().findViewById(list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < rows.getChildCount(); i++) {
					if (question.equals(text(rows.getChildAt(i), R.id.textViewRowQuestion))) {
						return true;
					}
				}
				return false;
			}
		});
		row(rows, question).performClick();
		return nextScreen(home);
	}

	/** The results screen, once it has loaded the results. */
	protected static ResultActivity openResults(Intent intent) throws Exception {
		ResultActivity results = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		waitUntil(visible(results.findViewById(R.id.ButtonResultLoad)));
		return results;
	}

	/** Waits for the screen to start the next one, and returns its intent. */
	protected static Intent nextScreen(final Activity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits until the latest toast shows that text. */
	protected static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The message of the latest alert dialog, or null if none was shown. */
	protected static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits until the latest alert dialog shows that message. */
	protected static void waitForDialogMessage(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(latestDialogMessage());
			}
		});
	}

	/** Waits for a shown alert dialog other than after (null for any), not a progress dialog, and returns it. */
	protected static AlertDialog waitForDialog(final AlertDialog after) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != after && d.isShowing() && !(d instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the dialog's list item with that label. */
	protected static void pick(AlertDialog dialog, String label) {
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			if (label.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	/** A dialog button; the dialog hands the click to its listener through the main looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a menu item of the screen, found by its title as the screens dispatch them. */
	protected static void clickMenuItem(Activity screen, int id, int title) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setTitle(screen.getString(title));
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** The screen's button showing that text (the layouts give these buttons no id, only an onClick). */
	protected static Button button(Activity activity, int text) {
		String label = activity.getString(text);
		Button button = findButton(activity.getWindow().getDecorView(), label);
		if (button == null) {
			throw new AssertionError("no button " + label);
		}
		return button;
	}

	private static Button findButton(View view, String label) {
		if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) view).getChildAt(i), label);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Clicks the visible view showing the given text (or its clickable parent): a tab, a button, an action-bar item. */
	protected static void clickView(final Activity activity, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownView(activity.getWindow().getDecorView(), text) != null;
			}
		});
		View view = shownView(activity.getWindow().getDecorView(), text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The first shown view whose text or content description is that text. */
	private static View shownView(View view, String text) {
		if (view.isShown() && (view instanceof TextView && text.equals(((TextView) view).getText().toString())
				|| view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shownView(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of the TextView with that id under root, or null if there is none. */
	protected static String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/** The fragment of the pager's tab, once the pager made its view. */
	protected static Fragment pagerTab(final FragmentActivity activity, int tab) throws Exception {
		final String tag = "android:switcher:" + R.id.pager + ":" + tab;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
				return fragment != null && fragment.getView() != null;
			}
		});
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Opens the tab's search panel, types the text and presses the keyboard's search key. */
	protected static void search(HomeActivity home, int tab, String text) throws Exception {
		View page = pagerTab(home, tab).getView();
		shadowOf(home).clickMenuItem(R.drawable.search);
		final Spinner categories = (Spinner) page.findViewById(R.id.spinnerSearchCategory);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return categories.getAdapter() != null;
			}
		});
		EditText input = (EditText) page.findViewById(R.id.editTextSearchInput);
		input.setText(text);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The list of a pager's tab that is a list (FollowersActivity: 0 followers, 1 groups). */
	protected static ListView tabList(FragmentActivity activity, int tab) throws Exception {
		return ((ListFragment) pagerTab(activity, tab)).getListView();
	}

	/** The view the list shows for data row i (after its header rows). */
	protected static View row(ListView list, int i) {
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	/** The poll row the list shows with that question. */
	protected static View row(ListView list, String question) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (question.equals(text(list.getChildAt(i), R.id.textViewRowQuestion))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + question);
	}

	/** Holds once the list shows all its rows and holds that many data rows. */
	protected static Callable<Boolean> countIs(final ListView list, final int rows) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getChildCount() >= list.getCount()
						&& list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		};
	}

	/** Holds once the view is visible. */
	protected static Callable<Boolean> visible(final View view) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		};
	}

	/** Holds once the list shows rows and holds that many data rows. */
	protected static Callable<Boolean> rowsAre(final ListView list, final int rows) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getChildCount() > 0
						&& list.getCount() - list.getFooterViewsCount() == rows;
			}
		};
	}

	/** Presses the device's back key on the screen. */
	protected static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Waits until the background tasks started so far have run and handed over their results (they run one at a time). */
	protected static void tasksDone() throws Exception {
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			protected void onPostExecute(Void none) {
				done[0] = true;
			}
		}.execute();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	/** Stops the backend, as when the server can't be reached; returns its port for serverBack. */
	protected static int serverGone() {
		int port = backend.getPort();
		backend.stop();
		return port;
	}

	/** Starts the backend again on its port, with no data: each test makes its own. */
	protected static void serverBack(int port) {
		backend = BackendServer.start(port);
	}
}
