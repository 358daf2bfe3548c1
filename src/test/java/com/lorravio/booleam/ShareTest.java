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
import android.widget.RadioGroup;
import android.widget.TextView;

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
		return new String[] {user, follow(user, owner)};
	}

	/** A follower of owner put in one of the fixed groups (5 Friends, 6 Acquaintances). */
	private static String followerInGroup(String owner, String group) throws Exception {
		String[] fan = follower(owner);
		call("addFollowersByGroups.php", "id_group", group, "id_friends[]", fan[1], "key", BooleamUtils.createKey(group));
		return fan[0];
	}

	private static boolean pending(String user, String idPoll) throws Exception {
		JSONArray polls = call("userPendings.php", "user", user, "key", BooleamUtils.createKey(user), "page", "1")
				.getJSONArray("polls");
		for (int i = 0; i < polls.length(); i++) {
			if (polls.getJSONObject(i).getString("id_poll").equals(idPoll)) {
				return true;
			}
		}
		return false;
	}

	/** The extras NewPollActivity puts when a publish succeeds (PB-publish, with idQuestion). */
	private static Intent afterPublish(JSONObject poll) throws Exception {
		Intent i = new Intent(context(), ShareActivity.class);
		i.putExtra("answers", new String[] {"Tea", "Coffee"});
		i.putExtra("url", poll.getString("url"));
		i.putExtra("idPoll", poll.getString("id_poll"));
		i.putExtra("idQuestion", poll.getString("id_question"));
		i.putExtra("namePoll", "Drinks");
		i.putExtra("question", "Tea or coffee?");
		i.putExtra("expired", "1");
		i.putExtra("expiredText", poll.getString("expiredText"));
		i.putExtra("from", "newPoll");
		return i;
	}

	private static void storeLanguage() {
		prefs().edit().putString("locale", "en").commit();
	}

	/** Menu Share, Groups: ticks the named group in the dialog and presses Ok. */
	private static void sendToGroup(Activity screen, String group) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ShadowToast.reset();
		clickMenuItem(screen, R.string.Groups, R.string.Groups);
		AlertDialog groups = waitForDialog(before);
		pick(groups, group);
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(context().getString(R.string.PollSent));
	}

	@Test
	public void shareToOtherAppsOpensChooserWithPollLink() throws Exception {
		String me = signedInUser("sharer");
		JSONObject poll = drinksPoll(me, me);
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, afterPublish(poll)).setup().get();
		clickMenuItem(screen, R.string.SocialMedia, R.string.SocialMedia);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(": " + poll.getString("url") + " "));
	}

	@Test
	public void sendToAllFollowersAfterPublishing() throws Exception {
		String me = signedInUser("author");
		String[] fan = follower(me);
		NewPollActivity form = Robolectric.buildActivity(NewPollActivity.class).setup().get();
		((EditText) form.findViewById(R.id.editTextNamePoll)).setText("Holidays");
		((EditText) form.findViewById(R.id.editTextQuestion)).setText("Sea or mountains?");
		((EditText) form.findViewById(R.id.editTextAns1)).setText("Sea");
		((EditText) form.findViewById(R.id.editTextAns2)).setText("Mountains");
		button(form, R.string.Post).performClick();
		Intent next = nextScreen(form);

		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
		clickMenuItem(screen, R.string.All, R.string.All);
		waitForToast(context().getString(R.string.PollSent));
		assertTrue(pending(fan[0], next.getStringExtra("idPoll")));
	}

	@Test
	public void secondSendToGroupsFromShareScreenGoesOnlyToNewGroup() throws Exception {
		String me = signedInUser("author");
		String friend = followerInGroup(me, "5");
		String acquaintance = followerInGroup(me, "6");
		JSONObject poll = drinksPoll(me, me);
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, afterPublish(poll)).setup().get();
		sendToGroup(screen, "Friends");
		assertTrue(pending(friend, poll.getString("id_poll")));
		call("deletePollFromPendings.php", "id_poll", poll.getString("id_poll"), "id_question", poll.getString("id_question"),
				"user", friend, "key", BooleamUtils.createKey(friend));

		sendToGroup(screen, "Acquaintances");
		assertTrue(pending(acquaintance, poll.getString("id_poll")));
		assertFalse(pending(friend, poll.getString("id_poll")));
	}

	@Test
	public void secondSendToGroupsFromResultsGoesOnlyToNewGroup() throws Exception {
		String me = signedInUser("author");
		String friend = followerInGroup(me, "5");
		String acquaintance = followerInGroup(me, "6");
		JSONObject poll = drinksPoll(me, me);
		vote(me, poll, "Tea");
		ResultActivity results = openResults(rowTap(ResultActivity.class, poll, "mypolls"));
		sendToGroup(results, "Friends");
		assertTrue(pending(friend, poll.getString("id_poll")));
		call("deletePollFromPendings.php", "id_poll", poll.getString("id_poll"), "id_question", poll.getString("id_question"),
				"user", friend, "key", BooleamUtils.createKey(friend));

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
		for (int i = 1; i <= 11; i++) {
			call("pollComments.php", "id_poll", poll.getString("id_poll"), "comment", "Comment " + i, "user", me,
					"key", BooleamUtils.createKey(me), "page", "1");
		}
		final ResultActivity results = openResults(rowTap(ResultActivity.class, poll, "mypolls"));
		final Button loadMore = (Button) results.findViewById(R.id.ButtonResultLoad);
		assertTrue(loadMore.isEnabled());
		loadMore.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !loadMore.isEnabled();
			}
		});
		assertEquals(11, ((ViewGroup) results.findViewById(R.id.linearLayoutResultComments)).getChildCount());

		sendToGroup(results, "Friends");
		assertTrue(pending(friend, poll.getString("id_poll")));
	}

	@Test
	public void voteFromShareScreenOpensPollWithItsVotes() throws Exception {
		String me = signedInUser("author");
		storeLanguage();
		JSONObject poll = drinksPoll(me, me);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, afterPublish(poll)).setup().get();
		button(share, R.string.Vote).performClick();
		Intent next = nextScreen(share);
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());

		PollActivity screen = Robolectric.buildActivity(PollActivity.class, next).setup().get();
		assertEquals(screen.getString(R.string.TotalVotes) + ": 0",
				((TextView) screen.findViewById(R.id.textPollTotalVotes)).getText().toString());
		RadioGroup answers = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0);
		answers.getChildAt(0).performClick();
		screen.findViewById(R.id.BtnPollVote).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(ResultActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
	}

	@Test
	public void voteFromShareScreenOnVotedPollOpensResults() throws Exception {
		String me = signedInUser("author");
		storeLanguage();
		JSONObject poll = drinksPoll(me, me);
		vote(me, poll, "Tea");
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, afterPublish(poll)).setup().get();
		button(share, R.string.Vote).performClick();
		Intent next = nextScreen(share);
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(poll.getString("id_question"), next.getStringExtra("idQuestion"));
	}
}
