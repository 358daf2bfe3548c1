/*
 * Tests sharing a posted poll: the chooser to other apps, sending to all followers or to chosen
 * groups, and the Vote button of the share screen. The helpers set up state straight on the
 * backend: follower registers a user who follows the author, followerInGroup also puts that follow
 * in a group, and pending reads a user's first page of pending polls. Each backend call carries a
 * key made by BooleamUtils.createKey from the user or group it concerns. postNewPoll posts through
 * the real form and returns the share screen it starts, while drinksPoll, vote and myPoll reach
 * the same poll through the results screen of My polls.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.NewPollActivity;
import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.activities.ShareActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J28-J29: share a poll to other apps, send it to followers or groups; Vote from the share screen. */
public class ShareTest extends AppTestBase {

	/** Registers a user who follows owner, without signing in as it; returns its name and the follow's id_friend. */
	private static String[] follower(String owner) throws Exception {
		String user = registeredUser("fan");
		// follow returns the follow's id_friend, which addFollowersByGroups needs to put the
		// follower in a group.
		return new String[] {user, follow(user, owner)};
	}

	/** A follower of owner put in one of the fixed groups (5 Friends, 6 Acquaintances). */
	private static String followerInGroup(String owner, String group) throws Exception {
		String[] fan = follower(owner);
		// The key for this call is built from the group id, not from a user name.
		call("addFollowersByGroups.php", "id_group", group, "id_friends[]", fan[1], "key", BooleamUtils.createKey(group));
		return fan[0];
	}

	private static boolean pending(String user, String idPoll) throws Exception {
		// Only page 1 is read, so a poll placed beyond the first page would count as not pending.
		JSONArray polls = call("userPendings.php", "user", user, "key", BooleamUtils.createKey(user), "page", "1")
				.getJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			if (polls.getJSONObject(i).getString("id_poll").equals(idPoll)) {
				return true;
			}
		}
		return false;
	}

	/** Posts a new poll "Drinks" (Tea / Coffee) from the new poll form and opens the share screen the form starts. */
	private static ShareActivity postNewPoll() throws Exception {
		NewPollActivity form = Robolectric.buildActivity(NewPollActivity.class).setup().get();
		((EditText) form.findViewById(R.id.editTextNamePoll)).setText("Drinks");
		((EditText) form.findViewById(R.id.editTextQuestion)).setText("Tea or coffee?");
		((EditText) form.findViewById(R.id.editTextAns1)).setText("Tea");
		((EditText) form.findViewById(R.id.editTextAns2)).setText("Coffee");
		// Post rather than Save makes the form start the share screen directly, which is built
		// from that intent below.
		button(form, R.string.Post).performClick();
		return Robolectric.buildActivity(ShareActivity.class, nextScreen(form)).setup().get();
	}

	/** The poll the share screen shows, as pollFromId.php shows it to the user. */
	private static JSONObject shown(ShareActivity share, String user) throws Exception {
		// The share screen's idPoll extra names the posted poll, so this gets the server's view of
		// the same poll.
		return call("pollFromId.php", "id_poll", share.getIntent().getStringExtra("idPoll"), "user", user);
	}

	/** The results screen the row of My polls opens. */
	private static ResultActivity myPoll() throws Exception {
		return openResults(tapRow(HomeActivity.TAB_MYPOLLS, R.id.listViewMyPolls, "Tea or coffee?"));
	}

	/** Menu Share, Groups: ticks the named group in the dialog and presses Ok. */
	private static void sendToGroup(Activity screen, String group) throws Exception {
		// The latest dialog is kept so that waitForDialog waits for a dialog newer than it, the
		// groups dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Toasts are cleared so the PollSent toast awaited below must come from this send and not
		// an earlier one.
		ShadowToast.reset();
		clickMenuItem(screen, R.string.Groups, R.string.Groups);
		AlertDialog groups = waitForDialog(before);
		pick(groups, group);
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for the toast lets the send finish before callers check pending lists.
		waitForToast(context().getString(R.string.PollSent));
	}

	@Test
	public void shareToOtherAppsOpensChooserWithPollLink() throws Exception {
		String me = signedInUser("sharer");
		ShareActivity screen = postNewPoll();
		JSONObject poll = shown(screen, me);
		// Social media is expected to start a chooser that wraps a plain-text ACTION_SEND.
		clickMenuItem(screen, R.string.SocialMedia, R.string.SocialMedia);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The poll's url from pollFromId.php must appear in the shared text, between a colon and a
		// space.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(": " + poll.getString("url") + " "));
	}

	@Test
	public void sendToAllFollowersAfterPublishing() throws Exception {
		String me = signedInUser("author");
		// The follow exists before the poll is posted, so All must reach this fan.
		String[] fan = follower(me);
		ShareActivity screen = postNewPoll();
		clickMenuItem(screen, R.string.All, R.string.All);
		waitForToast(context().getString(R.string.PollSent));
		assertTrue(pending(fan[0], screen.getIntent().getStringExtra("idPoll")));
	}

	@Test
	public void secondSendToGroupsFromShareScreenGoesOnlyToNewGroup() throws Exception {
		String me = signedInUser("author");
		String friend = followerInGroup(me, "5");
		String acquaintance = followerInGroup(me, "6");
		ShareActivity screen = postNewPoll();
		JSONObject poll = shown(screen, me);
		sendToGroup(screen, "Friends");
		assertTrue(pending(friend, poll.getString("id_poll")));
		// The friend's pending entry is removed, so the check after the second send shows whether
		// the poll went to Friends again.
		call("deletePollFromPendings.php", "id_poll", poll.getString("id_poll"), "id_question", poll.getString("id_question"),
				"user", friend, "key", BooleamUtils.createKey(friend));

		sendToGroup(screen, "Acquaintances");
		assertTrue(pending(acquaintance, poll.getString("id_poll")));
		// The second send reaches only the newly picked group, even though Friends was sent
		// earlier from the same screen.
		assertFalse(pending(friend, poll.getString("id_poll")));
	}

	@Test
	public void secondSendToGroupsFromResultsGoesOnlyToNewGroup() throws Exception {
		String me = signedInUser("author");
		String friend = followerInGroup(me, "5");
		String acquaintance = followerInGroup(me, "6");
		JSONObject poll = drinksPoll(me, me);
		// The author votes first, so the My polls row opens the results screen that myPoll
		// expects.
		vote(me, poll, "Tea");
		ResultActivity results = myPoll();
		sendToGroup(results, "Friends");
		assertTrue(pending(friend, poll.getString("id_poll")));
		call("deletePollFromPendings.php", "id_poll", poll.getString("id_poll"), "id_question", poll.getString("id_question"),
				"user", friend, "key", BooleamUtils.createKey(friend));

		// The same check as from the share screen, here from the results screen's own Groups menu.
		sendToGroup(results, "Acquaintances");
		assertTrue(pending(acquaintance, poll.getString("id_poll")));
		assertFalse(pending(friend, poll.getString("id_poll")));
	}

	@Test
	public void groupsStillListedAfterLoadingMoreComments() throws Exception {
		String me = signedInUser("author");
		String friend = followerInGroup(me, "5");
		JSONObject poll = drinksPoll(me, me);
		vote(me, poll, "Tea");
		// Eleven comments are more than the results screen shows at first, so Load is enabled when
		// it opens.
		for (int i = 1; i <= 11; i++) {
			call("pollComments.php", "id_poll", poll.getString("id_poll"), "comment", "Comment " + i, "user", me,
					"key", BooleamUtils.createKey(me), "page", "1");
		}
		final ResultActivity results = myPoll();
		final Button loadMore = (Button) results.findViewById(R.id.ButtonResultLoad);
		assertTrue(loadMore.isEnabled());
		loadMore.performClick();
		// Load disables itself once nothing is left to fetch, so after it turns off all 11
		// comments must be shown.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !loadMore.isEnabled();
			}
		});
		assertEquals(11, ((ViewGroup) results.findViewById(R.id.linearLayoutResultComments)).getChildCount());

		// After more comments are loaded, the groups dialog must still list Friends and send to
		// it.
		sendToGroup(results, "Friends");
		assertTrue(pending(friend, poll.getString("id_poll")));
	}

	@Test
	public void voteFromShareScreenOpensPollWithItsVotes() throws Exception {
		String me = signedInUser("author");
		ShareActivity share = postNewPoll();
		button(share, R.string.Vote).performClick();
		Intent next = nextScreen(share);
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());

		PollActivity screen = Robolectric.buildActivity(PollActivity.class, next).setup().get();
		// A new poll has no votes yet, so the label reads 0.
		assertEquals(screen.getString(R.string.TotalVotes) + ": 0",
				((TextView) screen.findViewById(R.id.textPollTotalVotes)).getText().toString());
	}

	@Test
	public void voteFromShareScreenWithServerGoneShowsError() throws Exception {
		signedInUser("author");
		ShareActivity share = postNewPoll();
		// serverGone returns the port that serverBack needs; the finally block brings the server
		// back even if the toast never appears.
		int port = serverGone();
		try {
			button(share, R.string.Vote).performClick();
			waitForToast(context().getString(R.string.ErrorRetrieving));
		} finally {
			serverBack(port);
		}
		// After the failed request no screen is started.
		assertEquals(null, shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void voteFromShareScreenOnVotedPollOpensResults() throws Exception {
		String me = signedInUser("author");
		ShareActivity share = postNewPoll();
		JSONObject poll = shown(share, me);
		// With the author's vote already on the server, Vote must open the results for the poll's
		// question instead of the voting screen.
		vote(me, poll, "Tea");
		button(share, R.string.Vote).performClick();
		Intent next = nextScreen(share);
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(poll.getString("id_question"), next.getStringExtra("idQuestion"));
	}
}
