package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lorravio.booleam.activities.FollowersActivity;
import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Search results, paging and reloads in the list screens, with more than one page of polls or groups. */
public class ListScreensTest extends AppTestBase {

	// J14, J15: the search result stays (no next page of the full list), and its menu deletes that poll
	@Test
	public void pendingsSearchResultStaysAndItsDeleteRemovesIt() throws Exception {
		String me = signedInUser("lsr");
		String owner = registeredUser("own");
		follow(me, owner);
		String word = newName("word");
		final String match = "Is " + word + " good?";
		sendPoll(owner, match);
		for (int i = 0; i < 10; i++) {
			sendPoll(owner, "Other " + i + "?");
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getSupportActionBar().getTabAt(HomeActivity.TAB_PENDINGS).select();
		final ListView list = (ListView) home.findViewById(R.id.listViewMyPendings);
		waitUntil(rowsAre(list, 10));

		search(home, HomeActivity.TAB_PENDINGS, word);
		// the result shown, and no next page being loaded under it
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return match.equals(text(list.getChildAt(0), R.id.textViewRowQuestion))
						&& list.getFooterViewsCount() == 0;
			}
		});
		assertEquals(1, list.getCount());

		contextMenu(list, home.getString(R.string.Delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(home.getString(R.string.PollDeleted));
		assertFalse(call("userPendings.php", "user", me).toString().contains(match));
	}

	// J47, J50: a found group opens, named as the group
	@Test
	public void foundGroupOpensWithItsName() throws Exception {
		String me = signedInUser("lsg");
		String idUser = call("userGroups.php", "user", me, "key", BooleamUtils.createKey(me)).getString("id_user");
		call("userSaveGroup.php", "id_user", idUser, "name", "Neighbours", "id_group", "0",
				"key", BooleamUtils.createKey("Neighbours"));
		FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		clickView(followers, followers.getString(R.string.Groups));
		ListView list = tabList(followers, 1);
		waitUntil(countIs(list, 3));

		shadowOf(followers).clickMenuItem(R.drawable.search);
		EditText search = (EditText) ((View) list.getParent().getParent()).findViewById(R.id.editTextSearchInput);
		search.setText("neigh");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(countIs(list, 1));
		list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));

		assertEquals("Neighbours", shadowOf(followers).getNextStartedActivity().getStringExtra("group_name"));
	}

	// J13, J15, J22: after the last page, a delete reloads the first page; play shows the video in its own row
	@Test
	public void pendingsReloadTheFirstPageAndPlayInTheirOwnRow() throws Exception {
		String me = signedInUser("lsp");
		String owner = registeredUser("own");
		follow(me, owner);
		for (int i = 0; i < 10; i++) {
			sendPoll(owner, "Page " + i + "?");
		}
		// the newest, also first in the trending tab of its country
		sendPoll(owner, "Filmed?", "code_country", "PT", "url_youtube", "https://youtu.be/abcdefghijk");
		prefs().edit().putString("idCountry", "PT").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(rowsAre((ListView) home.findViewById(R.id.listViewPopulars), 1));
		home.getSupportActionBar().getTabAt(HomeActivity.TAB_PENDINGS).select();
		ListView list = (ListView) home.findViewById(R.id.listViewMyPendings);
		waitUntil(rowsAre(list, 10));

		View video = row(list, 0);
		video.findViewById(R.id.btnYoutube_player).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup area = (ViewGroup) video.findViewById(R.id.videoViewRowPoll);
		assertEquals(1, ((ViewGroup) area.getChildAt(area.getChildCount() - 1)).getChildCount());

		// down to the end: page 2, then the empty page after it
		list.setSelection(9);
		waitForToast(home.getString(R.string.AllPollsLoaded));
		contextMenu(list, home.getString(R.string.Delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(home.getString(R.string.PollDeleted));
		waitUntil(rowsAre(list, 10));
	}

	// J43: a search result is not paged with the full list; Back after a search shows the first page again
	@Test
	public void followersSearchResultStaysAndBackShowsTheFirstPage() throws Exception {
		String me = registeredUser("lsf");
		String match = registeredUser("lone");
		follow(match, me);
		for (int i = 0; i < 10; i++) {
			follow(registeredUser("lsr"), me);
		}
		signIn(me);
		FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		ListView list = tabList(followers, 0);
		waitUntil(rowsAre(list, 10));

		searchPanel(followers, list, match);
		waitUntil(shownAlone(list, match, R.id.textFollowingMemberUsername));
		((View) list.getParent().getParent()).findViewById(R.id.cancelSearch).performClick();
		waitUntil(rowsAre(list, 10));
		list.setSelection(9);
		waitUntil(rowsAre(list, 11));

		searchPanel(followers, list, match);
		waitUntil(shownAlone(list, match, R.id.textFollowingMemberUsername));
		back(followers);
		waitUntil(rowsAre(list, 10));
	}

	// J47, J49: a found group is not paged with the full list; after the last page a delete shows the first page
	@Test
	public void groupsSearchResultStaysAndDeleteShowsTheFirstPage() throws Exception {
		String me = registeredUser("lsd");
		String idUser = call("userGroups.php", "user", me, "key", BooleamUtils.createKey(me)).getString("id_user");
		for (int i = 0; i < 9; i++) {
			String name = (i == 0 ? "Lone " : "Group ") + i;
			call("userSaveGroup.php", "id_user", idUser, "name", name, "id_group", "0", "key", BooleamUtils.createKey(name));
		}
		signIn(me);
		FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		clickView(followers, followers.getString(R.string.Groups));
		ListView list = tabList(followers, 1);
		waitUntil(rowsAre(list, 10));

		searchPanel(followers, list, "lone");
		waitUntil(shownAlone(list, "Lone 0", R.id.textFollowingMemberUsername));
		((View) list.getParent().getParent()).findViewById(R.id.cancelSearch).performClick();
		waitUntil(rowsAre(list, 10));
		list.setSelection(9);
		waitUntil(rowsAre(list, 11));
		list.setSelection(10);
		waitForToast(followers.getString(R.string.AllLoaded));

		row(list, 10).performLongClick();
		clickView(followers, followers.getString(R.string.Delete));
		waitForToast(followers.getString(R.string.GroupDeleted));
		waitUntil(rowsAre(list, 10));
	}

	// J16, J17: after the last page, Back from a search shows the first page of my responses
	@Test
	public void responsesBackFromSearchShowsTheFirstPage() throws Exception {
		String me = signedInUser("lsb");
		String owner = registeredUser("own");
		String word = newName("word");
		vote(me, publish(draftPoll(owner, "Is " + word + " good?")), "Yes");
		for (int i = 0; i < 10; i++) {
			vote(me, publish(draftPoll(owner, "Other " + i + "?")), "Yes");
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.getSupportActionBar().getTabAt(HomeActivity.TAB_RESPONSES).select();
		ListView list = (ListView) home.findViewById(R.id.listViewMyResponses);
		waitUntil(rowsAre(list, 10));
		list.setSelection(9);
		waitUntil(rowsAre(list, 11));
		list.setSelection(10);
		waitForToast(home.getString(R.string.AllPollsLoaded));

		search(home, HomeActivity.TAB_RESPONSES, word);
		waitUntil(shownAlone(list, "Is " + word + " good?", R.id.textViewRowQuestion));
		back(home);
		waitUntil(rowsAre(list, 10));
	}

	// J10, J12: Back from a search shows the first page of trending, not the page paging reached
	@Test
	public void trendingBackFromSearchShowsTheFirstPage() throws Exception {
		signedInUser("lst");
		String owner = registeredUser("own");
		String word = newName("word");
		publish(draftPoll(owner, "Is " + word + " good?", "code_country", "AR"));
		for (int i = 0; i < 10; i++) {
			publish(draftPoll(owner, "Trend " + i + "?", "code_country", "AR"));
		}
		prefs().edit().putString("idCountry", "AR").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView list = (ListView) home.findViewById(R.id.listViewPopulars);
		waitUntil(rowsAre(list, 10));
		list.setSelection(9);
		// page 2 (other tests may have added polls of that country)
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() - list.getFooterViewsCount() > 10;
			}
		});

		search(home, HomeActivity.TAB_TRENDING, word);
		waitUntil(shownAlone(list, "Is " + word + " good?", R.id.textViewRowQuestion));
		back(home);
		waitUntil(rowsAre(list, 10));
	}

	/** Opens the search panel of the followers screen's tab, types the text and presses the keyboard's search key. */
	private static void searchPanel(FollowersActivity followers, ListView list, String text) {
		shadowOf(followers).clickMenuItem(R.drawable.search);
		EditText search = (EditText) ((View) list.getParent().getParent()).findViewById(R.id.editTextSearchInput);
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Holds once the list shows only the row with that text, and loads no more under it. */
	private static Callable<Boolean> shownAlone(final ListView list, final String text, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return rowsAre(list, 1).call() && list.getFooterViewsCount() == 0
						&& text.equals(text(list.getChildAt(0), id));
			}
		};
	}

	/** The owner publishes a poll with that question (more savePoll fields may follow) and sends it to followers. */
	private static void sendPoll(String owner, String question, String... more) throws Exception {
		sendToFollowers(owner, publish(draftPoll(owner, question, more)).getString("id_question"));
	}

	/** Long-presses the first shown row and picks the item of its context menu. */
	private static void contextMenu(ListView list, String item) {
		list.getChildAt(0).performLongClick();
		pick(ShadowAlertDialog.getLatestAlertDialog(), item);
	}
}
