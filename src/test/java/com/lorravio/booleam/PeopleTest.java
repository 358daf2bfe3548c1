/*
 * Covers finding users, viewing profiles, following, followers and blocking, through Robolectric
 * screens and backend calls. Each test creates users, signs one in and seeds follow or block
 * relations on the backend. It then drives a screen and waits for its list or a button's text to
 * settle before reading the backend through following or followers. search builds the user search
 * screen and submits the typed text, profile reaches a profile through a search row, and
 * searchFollowing submits a search on the following screen. textIs builds a condition on a view's
 * text for waitUntil.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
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
		String other = registeredUser("sf");
		signedInUser("sm");
		SearchUserActivity search = search(other);
		ListView list = search.getListView();
		waitUntil(countIs(list, 1));
		// Child 0 of the list is a header with the count, two spaces and the Results label; the
		// user rows follow it.
		assertEquals("1  " + search.getString(R.string.Results), ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(other, text(row(list, 0), R.id.textFollowingMemberUsername));
		// A user not yet followed shows the Follow label followed by " + ".
		assertEquals(search.getString(R.string.Follow) + " + ", text(row(list, 0), R.id.buttonContactFollow));
	}

	@Test
	public void searchWithNoUsersShowsTheEmptyText() throws Exception {
		signedInUser("sn");
		SearchUserActivity search = search("nobody-like-this");
		final ListView list = search.getListView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// An adapter being set means the search answered, even with no rows, so the empty
				// text is read only after it.
				return list.getAdapter() != null;
			}
		});
		TextView empty = (TextView) search.findViewById(R.id.emptySearchUser);
		// The empty text repeats the searched word after a colon.
		assertEquals(search.getString(R.string.NoResultsForWord) + ": nobody-like-this", empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void profileShowsTheUserAndTheirPolls() throws Exception {
		String other = registeredUser("pf");
		publishPoll(other, "Weekend plans");
		signedInUser("pm");
		UserProfileActivity profile = profile(other);
		ListView polls = (ListView) profile.findViewById(R.id.listViewUserProfilePolls);
		waitUntil(countIs(polls, 1));
		assertEquals(other, text(profile.getWindow().getDecorView(), R.id.textUserProfileUserName));
		// The full name is read as the user name plus " Name", the form the registered users have.
		assertEquals(other + " Name", text(profile.getWindow().getDecorView(), R.id.textUserProfileName));
		// Poll rows prefix the poll name with the NamePoll label.
		assertEquals(profile.getString(R.string.NamePoll) + ": Weekend plans", text(row(polls, 0), R.id.textViewRowPollName));
	}

	@Test
	public void followAndUnfollowFromTheProfile() throws Exception {
		String other = registeredUser("ff");
		String me = signedInUser("fm");
		UserProfileActivity profile = profile(other);
		final Button button = (Button) profile.findViewById(R.id.buttonUserProfileButton);
		final String follow = profile.getString(R.string.Follow) + " + ";
		final String following = profile.getString(R.string.FollowingWithCheck);
		waitUntil(textIs(button, follow));
		button.performClick();
		waitUntil(textIs(button, following));
		assertEquals(other, following(me).getJSONObject(0).getString("user"));
		button.performClick();
		// Unfollowing asks for confirmation, and the button goes back to Follow only after the
		// positive answer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(textIs(button, follow));
		assertEquals(0, following(me).length());
	}

	@Test
	public void followFromASearchRow() throws Exception {
		String other = registeredUser("rf");
		String me = signedInUser("rm");
		SearchUserActivity search = search(other);
		ListView list = search.getListView();
		waitUntil(countIs(list, 1));
		Button button = (Button) row(list, 0).findViewById(R.id.buttonContactFollow);
		button.performClick();
		waitUntil(textIs(button, search.getString(R.string.FollowingWithCheck)));
		assertEquals(other, following(me).getJSONObject(0).getString("user"));
	}

	@Test
	public void followingListSearchesAndUnfollowsFromTheRow() throws Exception {
		String kept = registeredUser("gk");
		String dropped = registeredUser("gd");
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
		// The search narrows the list to the one matching user.
		waitUntil(countIs(list, 1));
		assertEquals(dropped, text(row(list, 0), R.id.textFollowingMemberUsername));
		row(list, 0).findViewById(R.id.buttonContactFollow).performClick();
		// An unfollow from a row also needs confirming, and the row then leaves the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(countIs(list, 0));
		assertEquals(1, following(me).length());
		assertEquals(kept, following(me).getJSONObject(0).getString("user"));

		// left by the up button after a search, the screen opened again closes on the first back
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// The up button finishes the screen instead of only closing the search.
		assertTrue(activity.isFinishing());
		FollowingActivity again = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		waitUntil(countIs(again.getListView(), 1));
		back(again);
		// A single back closes the reopened screen, so no search state was left over from before.
		assertTrue(again.isFinishing());
	}

	// J42 with two pages: a search result stays alone, and back from a search shows the first page again
	@Test
	public void followingSearchShowsOnlyItsResultAndBackTheFirstPage() throws Exception {
		String me = signedInUser("qm");
		String first = null;
		// Eleven followed users fill a first page of ten and start a second; first keeps the first
		// one registered.
		for (int i = 0; i < 11; i++) {
			String other = registeredUser("qf");
			follow(me, other);
			first = first == null ? other : first;
		}
		FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		ListView list = activity.getListView();
		waitUntil(rowsAre(list, 10));
		searchFollowing(activity, first);
		waitUntil(rowsAre(list, 1));
		tasksDone();
		// After background tasks finish, the list still holds exactly one row besides footers, so
		// no page load added rows back behind the search result.
		assertEquals(1, list.getCount() - list.getFooterViewsCount());
		assertEquals(first, text(row(list, 0), R.id.textFollowingMemberUsername));

		back(activity);
		waitUntil(rowsAre(list, 10));
		// down to the end: the second page
		list.setSelection(9);
		waitUntil(rowsAre(list, 11));
		searchFollowing(activity, first);
		waitUntil(rowsAre(list, 1));
		back(activity);
		// Back from a search made after two pages shows only the first page, 10 rows, not the 11
		// seen before.
		waitUntil(rowsAre(list, 10));
	}

	@Test
	public void followingListUnfollowsTwoRowsTappedOneAfterTheOther() throws Exception {
		String me = signedInUser("tm");
		follow(me, registeredUser("ta"));
		follow(me, registeredUser("tb"));
		follow(me, registeredUser("tc"));
		FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
		ListView list = activity.getListView();
		waitUntil(countIs(list, 3));
		String kept = text(row(list, 2), R.id.textFollowingMemberUsername);
		// both confirmed before the first unfollow comes back
		row(list, 0).findViewById(R.id.buttonContactFollow).performClick();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		row(list, 1).findViewById(R.id.buttonContactFollow).performClick();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// Both dialogs are confirmed, and both rows go, leaving only the third user.
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(countIs(list, 1));
		assertEquals(kept, text(row(list, 0), R.id.textFollowingMemberUsername));
		assertEquals(1, following(me).length());
		assertEquals(kept, following(me).getJSONObject(0).getString("user"));
	}

	@Test
	public void followersTabListsAndSearchesMyFollowers() throws Exception {
		String me = registeredUser("hm");
		String first = registeredUser("ha");
		String second = registeredUser("hb");
		follow(first, me);
		follow(second, me);
		signIn(me);
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		// Tab 0 of the followers screen holds the followers list.
		final ListView list = tabList(activity, 0);
		waitUntil(countIs(list, 2));
		shadowOf(activity).clickMenuItem(R.drawable.search);
		// The search input is found in the tab page holding the list, two parents up, rather than
		// in the whole activity.
		EditText search = (EditText) ((View) list.getParent().getParent()).findViewById(R.id.editTextSearchInput);
		search.setText(first);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(countIs(list, 1));
		assertEquals(first, text(row(list, 0), R.id.textFollowingMemberUsername));
	}

	@Test
	public void blockSelectedFollowers() throws Exception {
		String me = registeredUser("bm");
		String blocked = registeredUser("bb");
		follow(blocked, me);
		signIn(me);
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		ListView list = tabList(activity, 0);
		waitUntil(countIs(list, 1));
		row(list, 0).performLongClick();
		// The long press selects the row, and the Block action then opens a dialog titled with the
		// selected user's name.
		clickView(activity, activity.getString(R.string.Block));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Block) + " " + blocked, shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(visible(row(list, 0).findViewById(R.id.blockedContact)));
		// Blocking shows the icon on the row and stores block as "1".
		assertEquals("1", followers(me).getJSONObject(0).getString("block"));
	}

	// J44: a block dialog closed with the Back key forgets that selection
	@Test
	public void blockAfterABlockClosedWithBackBlocksOnlyTheNewSelection() throws Exception {
		String me = registeredUser("km");
		follow(registeredUser("kf"), me);
		follow(registeredUser("ks"), me);
		signIn(me);
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		ListView list = tabList(activity, 0);
		waitUntil(countIs(list, 2));
		row(list, 1).performLongClick();
		clickView(activity, activity.getString(R.string.Block));
		// Closing with Back must drop the selection of row 1.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		row(list, 0).performLongClick();
		clickView(activity, activity.getString(R.string.Block));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitUntil(visible(row(list, 0).findViewById(R.id.blockedContact)));
		assertEquals("1", followers(me).getJSONObject(0).getString("block"));
		// Only the second selection, row 0, was blocked; entry 1 in the backend list stays "0", so
		// the earlier selection was forgotten.
		assertEquals("0", followers(me).getJSONObject(1).getString("block"));
	}

	@Test
	public void unblockAFollowerFromItsIcon() throws Exception {
		String me = registeredUser("um");
		String blocked = registeredUser("ub");
		String idFriend = follow(blocked, me);
		// The id follow returned identifies the relation that blockFollowers blocks.
		call("blockFollowers.php", "user", me, "key", BooleamUtils.createKey(me), "id_friends[]", idFriend);
		signIn(me);
		FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		ListView list = tabList(activity, 0);
		waitUntil(countIs(list, 1));
		final View icon = row(list, 0).findViewById(R.id.blockedContact);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// After the unblock the icon becomes INVISIBLE, not GONE, so the row keeps its
				// layout.
				return icon.getVisibility() == View.INVISIBLE;
			}
		});
		assertEquals("0", followers(me).getJSONObject(0).getString("block"));
	}

	/** Opens the search panel of the following screen, types the text and presses the keyboard's search key. */
	private static void searchFollowing(Activity activity, String text) {
		// The search panel opens from the menu item whose id is the search drawable.
		shadowOf(activity).clickMenuItem(R.drawable.search);
		EditText search = (EditText) activity.findViewById(R.id.editTextSearchInput);
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The user search screen once the user typed the text and pressed the keyboard's search key. */
	private static SearchUserActivity search(String text) {
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
		EditText input = (EditText) search.findViewById(R.id.editTextSearchUser);
		input.setText(text);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return search;
	}

	/** The profile that a tap on the user name in the user's search row opens. */
	private static UserProfileActivity profile(String user) throws Exception {
		SearchUserActivity search = search(user);
		waitUntil(countIs(search.getListView(), 1));
		row(search.getListView(), 0).findViewById(R.id.textFollowingMemberUsername).performClick();
		return Robolectric.buildActivity(UserProfileActivity.class, nextScreen(search)).setup().get();
	}

	private static JSONArray following(String user) throws Exception {
		// Only page 1 is read, enough for the few users these tests follow before checking.
		return call("userFollowing.php", "user", user, "key", BooleamUtils.createKey(user), "page", "1").getJSONArray("users");
	}

	private static JSONArray followers(String user) throws Exception {
		return call("userFollowers.php", "user", user, "key", BooleamUtils.createKey(user), "page", "1").getJSONArray("users");
	}

	private static Callable<Boolean> textIs(final TextView view, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		};
	}
}
