package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorravio.booleam.activities.FollowersActivity;
import com.lorravio.booleam.activities.FollowingActivity;
import com.lorravio.booleam.activities.SearchUserActivity;
import com.lorravio.booleam.activities.UserProfileActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** J39-J45: find people, see a profile, follow and unfollow, followers, block and unblock. */
public class PeopleTest extends AppTestBase {

	@Test
	public void searchUsersListsTheMatchingUser() throws Exception {
		String other = registered("sf");
		signedInUser("sm");
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
		EditText text = (EditText) search.findViewById(R.id.editTextSearchUser);
		text.setText(other);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = search.getListView();
		waitUntil(countIs(list, 1));
		assertEquals("1  " + search.getString(R.string.Results), ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(other, text(row(list, 0), R.id.textFollowingMemberUsername));
		assertEquals(search.getString(R.string.Follow) + " + ", text(row(list, 0), R.id.buttonContactFollow));
	}

	@Test
	public void searchWithNoUsersShowsTheEmptyText() throws Exception {
		signedInUser("sn");
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
		EditText text = (EditText) search.findViewById(R.id.editTextSearchUser);
		text.setText("nobody-like-this");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = search.getListView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		TextView empty = (TextView) search.findViewById(R.id.emptySearchUser);
		assertEquals(search.getString(R.string.NoResultsForWord) + ": nobody-like-this", empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void profileShowsTheUserAndTheirPolls() throws Exception {
		String other = registered("pf");
		publishPoll(other, "Weekend plans");
		signedInUser("pm");
		Intent intent = new Intent(context(), UserProfileActivity.class).putExtra("contact", other);
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		ListView polls = (ListView) profile.findViewById(R.id.listViewUserProfilePolls);
		waitUntil(countIs(polls, 1));
		assertEquals(other, text(profile.getWindow().getDecorView(), R.id.textUserProfileUserName));
		assertEquals(other + " Name", text(profile.getWindow().getDecorView(), R.id.textUserProfileName));
		assertEquals(profile.getString(R.string.NamePoll) + ": Weekend plans", text(row(polls, 0), R.id.textViewRowPollName));
	}

	@Test
	public void followAndUnfollowFromTheProfile() throws Exception {
		String other = registered("ff");
		String me = signedInUser("fm");
		Intent intent = new Intent(context(), UserProfileActivity.class).putExtra("contact", other);
		final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		final Button button = (Button) profile.findViewById(R.id.buttonUserProfileButton);
		final String follow = profile.getString(R.string.Follow) + " + ";
		final String following = profile.getString(R.string.FollowingWithCheck);
		waitUntil(textIs(button, follow));
		button.performClick();
		waitUntil(textIs(button, following));
		assertEquals(other, following(me).getJSONObject(0).getString("user"));
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(textIs(button, follow));
		assertEquals(0, following(me).length());
	}

	@Test
	public void followFromASearchRow() throws Exception {
		String other = registered("rf");
		String me = signedInUser("rm");
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
		EditText text = (EditText) search.findViewById(R.id.editTextSearchUser);
		text.setText(other);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = search.getListView();
		waitUntil(countIs(list, 1));
		Button button = (Button) row(list, 0).findViewById(R.id.buttonContactFollow);
		button.performClick();
		waitUntil(textIs(button, search.getString(R.string.FollowingWithCheck)));
		assertEquals(other, following(me).getJSONObject(0).getString("user"));
	}

	@Test
	public void followingListSearchesAndUnfollowsFromTheRow() throws Exception {
		String kept = registered("gk");
		String dropped = registered("gd");
		String me = signedInUser("gm");
		follow(me, kept);
		follow(me, dropped);
		FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		final ListView list = activity.getListView();
		waitUntil(countIs(list, 2));
		shadowOf(activity).clickMenuItem(R.drawable.search);
		EditText search = (EditText) activity.findViewById(R.id.editTextSearchInput);
		search.setText(dropped);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(countIs(list, 1));
		assertEquals(dropped, text(row(list, 0), R.id.textFollowingMemberUsername));
		row(list, 0).findViewById(R.id.buttonContactFollow).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(countIs(list, 0));
		assertEquals(1, following(me).length());
		assertEquals(kept, following(me).getJSONObject(0).getString("user"));
	}

	@Test
	public void followersTabListsAndSearchesMyFollowers() throws Exception {
		String me = registered("hm");
		String first = registered("ha");
		String second = registered("hb");
		follow(first, me);
		follow(second, me);
		signIn(me);
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		final ListView list = followersList(activity);
		waitUntil(countIs(list, 2));
		shadowOf(activity).clickMenuItem(R.drawable.search);
		EditText search = (EditText) ((View) list.getParent().getParent()).findViewById(R.id.editTextSearchInput);
		search.setText(first);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(countIs(list, 1));
		assertEquals(first, text(row(list, 0), R.id.textFollowingMemberUsername));
	}

	@Test
	public void blockSelectedFollowers() throws Exception {
		String me = registered("bm");
		String blocked = registered("bb");
		follow(blocked, me);
		signIn(me);
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		ListView list = followersList(activity);
		waitUntil(countIs(list, 1));
		row(list, 0).performLongClick();
		clickView(activity, activity.getString(R.string.Block));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Block) + " " + blocked, shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final View icon = row(list, 0).findViewById(R.id.blockedContact);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return icon.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("1", followers(me).getJSONObject(0).getString("block"));
	}

	@Test
	public void unblockAFollowerFromItsIcon() throws Exception {
		String me = registered("um");
		String blocked = registered("ub");
		String idFriend = follow(blocked, me);
		call("blockFollowers.php", "user", me, "key", BooleamUtils.createKey(me), "id_friends[]", idFriend);
		signIn(me);
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		ListView list = followersList(activity);
		waitUntil(countIs(list, 1));
		final View icon = row(list, 0).findViewById(R.id.blockedContact);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return icon.getVisibility() == View.INVISIBLE;
			}
		});
		assertEquals("0", followers(me).getJSONObject(0).getString("block"));
	}

	/** Registers a user on the backend without signing in. */
	private static String registered(String prefix) throws Exception {
		String user = newName(prefix);
		call("newUser.php", "name", user + " Name", "user", user, "email", user + "@example.com",
				"password", BooleamUtils.md5("secret1"), "key", BooleamUtils.createKey(user));
		return user;
	}

	private static void signIn(String user) {
		context().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit().putString("User", user).commit();
	}

	/** Makes follower follow followed on the backend; returns the relation's id_friend. */
	private static String follow(String follower, String followed) throws Exception {
		return call("followContact.php", "user", follower, "key", BooleamUtils.createKey(follower),
				"user_friend", followed).getString("id_friend");
	}

	private static JSONArray following(String user) throws Exception {
		return call("userFollowing.php", "user", user, "key", BooleamUtils.createKey(user), "page", "1").getJSONArray("users");
	}

	private static JSONArray followers(String user) throws Exception {
		return call("userFollowers.php", "user", user, "key", BooleamUtils.createKey(user), "page", "1").getJSONArray("users");
	}

	/** Publishes a two-answer poll of the given owner. */
	private static void publishPoll(String owner, String name) throws Exception {
		call("publishPoll.php", "user", owner, "key", BooleamUtils.createKey(owner), "poll_id", "0", "poll", name,
				"question", name + "?", "id_category", "1", "expired", "1", "answer[]", "Yes", "answer[]", "No");
	}

	/** The followers list of FollowersActivity's first tab, once the pager made it. */
	private static ListView followersList(final FollowersActivity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
				return tab != null && tab.getView() != null;
			}
		});
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getListView();
	}

	/** The view the list shows for data row i (after its header rows). */
	private static View row(ListView list, int i) {
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	private static Callable<Boolean> countIs(final ListView list, final int rows) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getChildCount() >= list.getCount()
						&& list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		};
	}

	private static Callable<Boolean> textIs(final TextView view, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		};
	}

	/** Clicks the visible view showing the given text (or its clickable parent): a tab, an action-bar item. */
	private static void clickView(final Activity activity, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find(activity.getWindow().getDecorView(), text) != null;
			}
		});
		View view = find(activity.getWindow().getDecorView(), text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
