/*
 * Drives the followers, group-picker, new-group and group-members screens under Robolectric and
 * checks each outcome both on screen and, through direct backend calls, in the stored data. Each
 * test first builds its users, follow relations and groups on the backend, then signs in one user
 * and opens the screens in order, building each next screen by hand from the intent the previous
 * one started. The private helpers at the end read group lists and members straight from the
 * backend. The row counts assume a fresh user already has two groups, the first labelled with the
 * Friends string, so the user's own groups begin at row 2.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lorravio.booleam.activities.FollowersActivity;
import com.lorravio.booleam.activities.FollowersByGroupActivity;
import com.lorravio.booleam.activities.NewGroupActivity;
import com.lorravio.booleam.activities.SelectGroupActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J46-J51: followers in groups, my groups, new and deleted groups, a group's followers. */
public class GroupsTest extends AppTestBase {

	/**
	 * The follower follows me, so it appears in my followers tab; the long click selects that row,
	 * and Add to group must pass exactly that relation's id_friend to the picker and close the
	 * followers screen.
	 */
	@Test
	public void addSelectedFollowersToAGroup() throws Exception {
		String me = registeredUser("am");
		String follower = registeredUser("af");
		String idFriend = follow(follower, me);
		String group = newGroup(me, "Family");
		signIn(me);
		FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		ListView list = tabList(followers, 0);
		waitUntil(countIs(list, 1));
		row(list, 0).performLongClick();
		clickView(followers, followers.getString(R.string.AddToGroup));
		Intent next = shadowOf(followers).getNextStartedActivity();
		assertEquals(SelectGroupActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList(idFriend), next.getStringArrayListExtra("ids_to_add"));
		assertTrue(followers.isFinishing());

		SelectGroupActivity select = Robolectric.buildActivity(SelectGroupActivity.class, next).setup().get();
		ListView groups = select.getListView();
		// The picker lists the two default groups plus Family, so Family sits at row 2; tapping it
		// stores the follower in that group, which the backend read at the end confirms.
		waitUntil(countIs(groups, 3));
		assertEquals("Family", text(row(groups, 2), R.id.textFollowingMemberUsername));
		groups.performItemClick(row(groups, 2), 2, groups.getItemIdAtPosition(2));
		waitForToast(select.getString(R.string.Added));
		assertEquals(FollowersActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		assertEquals(follower, members(group, me).getJSONObject(0).getString("user"));
	}

	/**
	 * With two groups of the user's own the tab shows four rows, and the lower-case query "neigh"
	 * is expected to match Neighbours.
	 */
	@Test
	public void groupsTabListsAndSearchesMyGroups() throws Exception {
		String me = registeredUser("lm");
		newGroup(me, "Climbing club");
		newGroup(me, "Neighbours");
		signIn(me);
		FollowersActivity followers = groupsTab(4);
		ListView list = tabList(followers, 1);
		assertEquals(followers.getString(R.string.Friends), text(row(list, 0), R.id.textFollowingMemberUsername));
		assertEquals("Neighbours", text(row(list, 3), R.id.textFollowingMemberUsername));
		shadowOf(followers).clickMenuItem(R.drawable.search);
		// The search field belongs to the tab's page, two levels above the list view, not to the
		// list itself.
		EditText search = (EditText) ((View) list.getParent().getParent()).findViewById(R.id.editTextSearchInput);
		search.setText("neigh");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(countIs(list, 1));
		assertEquals("Neighbours", text(row(list, 0), R.id.textFollowingMemberUsername));
	}

	@Test
	public void newGroupComesBackToTheGroupsTab() throws Exception {
		String me = registeredUser("nm");
		signIn(me);
		FollowersActivity followers = groupsTab(2);
		ListView list = tabList(followers, 1);
		// The newpoll drawable id serves as the id of the New group menu item; the form is started
		// for a result so the tab can reload after it.
		shadowOf(followers).clickMenuItem(R.drawable.newpoll);
		ShadowActivity.IntentForResult request = shadowOf(followers).getNextStartedActivityForResult();
		assertEquals(NewGroupActivity.class.getName(), request.intent.getComponent().getClassName());

		NewGroupActivity form = Robolectric.buildActivity(NewGroupActivity.class, request.intent).setup().get();
		((EditText) form.findViewById(R.id.textGroupName)).setText("Book club");
		clickView(form, form.getString(R.string.Create));
		waitForToast(form.getString(R.string.GroupCreated));
		assertTrue(form.isFinishing());
		// The form reports a created group with result code 1, not with RESULT_OK (-1).
		assertEquals(1, shadowOf(form).getResultCode());

		// Handing the form's result back to the followers screen is what makes the tab reload,
		// going from two groups to three with Book club last.
		shadowOf(followers).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		waitUntil(countIs(list, 3));
		assertEquals("Book club", text(row(list, 2), R.id.textFollowingMemberUsername));
	}

	/**
	 * A name of only spaces counts as empty: the form closes cancelled and the backend still holds
	 * just the two default groups.
	 */
	@Test
	public void newGroupWithAnEmptyNameClosesWithoutCreatingOne() throws Exception {
		String me = registeredUser("em");
		signIn(me);
		NewGroupActivity form = newGroupForm(2);
		((EditText) form.findViewById(R.id.textGroupName)).setText("   ");
		clickView(form, form.getString(R.string.Create));
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertEquals(2, groups(me).getJSONArray("groups").length());
	}

	@Test
	public void newGroupWithATakenNameShowsTheError() throws Exception {
		String me = registeredUser("dm");
		newGroup(me, "Work");
		signIn(me);
		// Three groups exist beforehand; reusing the name Work makes the save fail, so the form
		// stays open with the error toast and the count stays at three.
		NewGroupActivity form = newGroupForm(3);
		((EditText) form.findViewById(R.id.textGroupName)).setText("Work");
		clickView(form, form.getString(R.string.Create));
		waitForToast(form.getString(R.string.ErrorRetrieving));
		assertTrue(!form.isFinishing());
		assertEquals(3, groups(me).getJSONArray("groups").length());
	}

	@Test
	public void deleteSelectedGroups() throws Exception {
		String me = registeredUser("xm");
		newGroup(me, "Old friends");
		signIn(me);
		FollowersActivity followers = groupsTab(3);
		ListView list = tabList(followers, 1);
		// Row 2 is Old friends, the user's only own group; after the delete both the list and the
		// backend are back to the two default groups.
		row(list, 2).performLongClick();
		clickView(followers, followers.getString(R.string.Delete));
		waitForToast(followers.getString(R.string.GroupDeleted));
		waitUntil(countIs(list, 2));
		assertEquals(2, groups(me).getJSONArray("groups").length());
	}

	@Test
	public void groupRowOpensItsFollowersWithSearch() throws Exception {
		String me = registeredUser("om");
		String anna = registeredUser("oa");
		String bert = registeredUser("ob");
		String group = newGroup(me, "Team");
		// The follow calls run while the argument list is built, so both relations exist before
		// they are added; here the key is derived from the group id, not from a user.
		call("addFollowersByGroups.php", "id_group", group, "key", BooleamUtils.createKey(group),
				"id_friends[]", follow(anna, me), "id_friends[]", follow(bert, me));
		signIn(me);
		FollowersByGroupActivity members = groupScreen();
		assertEquals("Team", members.getSupportActionBar().getTitle().toString());
		ListView list = members.getListView();
		waitUntil(countIs(list, 2));
		shadowOf(members).clickMenuItem(R.drawable.search);
		EditText search = (EditText) members.findViewById(R.id.editTextSearchInput);
		// Searching by bert's user name must leave bert's row alone in the list.
		search.setText(bert);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(countIs(list, 1));
		assertEquals(bert, text(row(list, 0), R.id.textFollowingMemberUsername));

		// left by the up button after a search, the screen opened again closes on the first back
		shadowOf(members).clickMenuItem(android.R.id.home);
		// The reopened screen lists both members again, so the earlier search filter does not
		// carry over to it.
		FollowersByGroupActivity again = Robolectric.buildActivity(FollowersByGroupActivity.class, members.getIntent()).setup().get();
		waitUntil(countIs(again.getListView(), 2));
		back(again);
		assertTrue(again.isFinishing());
	}

	// J50, J51 with two pages: a search in another script shows only its result; a remove after paging shows the first page
	@Test
	public void groupOfTwoPagesSearchesAndRemoves() throws Exception {
		String me = registeredUser("tm");
		String group = newGroup(me, "Choir");
		String omega = newName("to");
		// The user is made by hand to give it a display name in Greek script, which the later
		// search looks for.
		call("newUser.php", "name", "Ωμέγα Person", "user", omega, "email", omega + "@example.com",
				"password", BooleamUtils.md5("secret1"), "key", BooleamUtils.createKey(omega));
		List<String> add = new ArrayList<String>(Arrays.asList("id_group", group, "key", BooleamUtils.createKey(group),
				"id_friends[]", follow(omega, me)));
		// With omega and ten more followers the group has eleven members, one more than the first
		// page shows.
		for (int i = 0; i < 10; i++) {
			add.addAll(Arrays.asList("id_friends[]", follow(registeredUser("tf"), me)));
		}
		call("addFollowersByGroups.php", add.toArray(new String[add.size()]));
		signIn(me);
		FollowersByGroupActivity members = groupScreen();
		ListView list = members.getListView();
		// rowsAre subtracts only the footer, so 10 here is a full first page.
		waitUntil(rowsAre(list, 10));
		shadowOf(members).clickMenuItem(R.drawable.search);
		EditText search = (EditText) members.findViewById(R.id.editTextSearchInput);
		search.setText("Ωμέγα");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(rowsAre(list, 1));
		// tasksDone lets any page load still queued finish first, so the count checked after it
		// shows no late page result replaced the search result.
		tasksDone();
		assertEquals(1, list.getCount() - list.getFooterViewsCount());
		assertEquals(omega, text(row(list, 0), R.id.textFollowingMemberUsername));

		// The back key leaves the search and brings the full first page back.
		back(members);
		waitUntil(rowsAre(list, 10));
		// down to the end: the second page
		list.setSelection(9);
		waitUntil(rowsAre(list, 11));
		// Child 0 is whichever row is topmost after scrolling; removing one of eleven members and
		// reloading from page one should give ten rows.
		list.getChildAt(0).performLongClick();
		clickView(members, members.getString(R.string.Delete));
		waitForToast(members.getString(R.string.FollowersRemovedFromGroup));
		waitUntil(rowsAre(list, 10));
	}

	@Test
	public void removeSelectedFollowersFromAGroup() throws Exception {
		String me = registeredUser("rm");
		String kept = registeredUser("rk");
		String removed = registeredUser("rr");
		String group = newGroup(me, "Gym");
		call("addFollowersByGroups.php", "id_group", group, "key", BooleamUtils.createKey(group),
				"id_friends[]", follow(kept, me), "id_friends[]", follow(removed, me));
		signIn(me);
		FollowersByGroupActivity members = groupScreen();
		ListView list = members.getListView();
		waitUntil(countIs(list, 2));
		// The two members come back in no fixed order, so the row to remove is found by its user
		// name.
		int index = removed.equals(text(row(list, 0), R.id.textFollowingMemberUsername)) ? 0 : 1;
		row(list, index).performLongClick();
		clickView(members, members.getString(R.string.Delete));
		waitForToast(members.getString(R.string.FollowersRemovedFromGroup));
		waitUntil(countIs(list, 1));
		assertEquals(kept, text(row(list, 0), R.id.textFollowingMemberUsername));
		assertEquals(kept, members(group, me).getJSONObject(0).getString("user"));
	}

	/** The Groups tab of the followers screen, once it lists that many groups. */
	private static FollowersActivity groupsTab(int rows) throws Exception {
		FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class).setup().get();
		// The Groups tab is reached by clicking its label, as a user would; pager tab 1 holds the
		// groups list that the count waits on.
		clickView(followers, followers.getString(R.string.Groups));
		waitUntil(countIs(tabList(followers, 1), rows));
		return followers;
	}

	/** The form that the Groups tab's New group item opens. */
	private static NewGroupActivity newGroupForm(int rows) throws Exception {
		FollowersActivity followers = groupsTab(rows);
		shadowOf(followers).clickMenuItem(R.drawable.newpoll);
		// nextScreen waits for the started intent, and the form is then built from it.
		return Robolectric.buildActivity(NewGroupActivity.class, nextScreen(followers)).setup().get();
	}

	/** The members screen that a tap on the Groups tab's third row (the user's own group) opens. */
	private static FollowersByGroupActivity groupScreen() throws Exception {
		FollowersActivity followers = groupsTab(3);
		ListView groups = tabList(followers, 1);
		// The item click goes through the list's listener with the row's position and id, as a
		// real tap does.
		groups.performItemClick(row(groups, 2), 2, groups.getItemIdAtPosition(2));
		return Robolectric.buildActivity(FollowersByGroupActivity.class, nextScreen(followers)).setup().get();
	}

	/**
	 * Reads page 1 of the user's groups; the answer also carries the user's id_user and id_owner,
	 * which newGroup and members need.
	 */
	private static JSONObject groups(String user) throws Exception {
		return call("userGroups.php", "user", user, "key", BooleamUtils.createKey(user), "page", "1");
	}

	/** Makes a group of the user on the backend; returns its id. */
	private static String newGroup(String user, String name) throws Exception {
		// The key for saving is made from the group name, and id_group 0 is sent for a group that
		// does not exist yet.
		call("userSaveGroup.php", "id_user", groups(user).getString("id_user"), "name", name, "id_group", "0",
				"key", BooleamUtils.createKey(name));
		JSONArray all = groups(user).getJSONArray("groups");
		// The new group's id is taken from the last entry of page 1, so this relies on the backend
		// listing the newest group last there.
		return all.getJSONObject(all.length() - 1).getString("id_group");
	}

	private static JSONArray members(String group, String owner) throws Exception {
		// The members request is keyed by the group id followed by the owner id, and only the
		// first page of users is returned.
		String idOwner = groups(owner).getString("id_owner");
		return call("userFollowersByGroup.php", "id_group", group, "id_owner", idOwner,
				"key", BooleamUtils.createKey(group + idOwner), "page", "1").getJSONArray("users");
	}
}
