package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.activities.SearchPollActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J23-J27: vote on a poll, see its results and comments, comment, report a poll and a comment. */
public class VoteAndResultsTest extends AppTestBase {

	/** A poll "Drinks" (Tea / Coffee) published by a new user, as pollFromId.php shows it to viewer. */
	private static JSONObject pollByOther(String viewer) throws Exception {
		String owner = otherUser("owner");
		JSONObject published = call("publishPoll.php", "poll_id", "0", "poll", "Drinks", "question", "Tea or coffee?",
				"id_category", "1", "expired", "1", "user", owner, "answer[]", "Tea", "answer[]", "Coffee",
				"key", BooleamUtils.createKey(owner));
		return call("pollFromId.php", "id_poll", published.getString("id"), "user", viewer);
	}

	/** Registers a user on the backend without signing in as it. */
	private static String otherUser(String prefix) throws Exception {
		String user = newName(prefix);
		call("newUser.php", "name", user + " Name", "user", user, "email", user + "@example.com",
				"password", BooleamUtils.md5("secret1"), "key", BooleamUtils.createKey(user));
		return user;
	}

	/** The extras a poll row puts when tapped (PB-row), with idAnswers for PollActivity. */
	private static Intent rowTap(Class<? extends Activity> screen, JSONObject poll, String from) throws Exception {
		Intent i = new Intent(context(), screen);
		i.putExtra("answers", strings(poll.getJSONArray("answers")));
		i.putExtra("url", poll.getString("url"));
		i.putExtra("idPoll", poll.getString("id_poll"));
		i.putExtra("namePoll", poll.getString("poll"));
		i.putExtra("question", poll.getString("question"));
		i.putExtra("posted", poll.getString("posted"));
		i.putExtra("postedName", poll.getString("postedName"));
		i.putExtra("stop", poll.getString("stop"));
		i.putExtra("expired_date", "");
		i.putExtra("categoryId", "1");
		i.putExtra("categoryDesc", poll.getString("category"));
		i.putExtra("privateResults", poll.getString("private_results"));
		i.putExtra("expiredText", poll.getString("expiredText"));
		i.putExtra("idQuestion", poll.getString("id_question"));
		i.putExtra("totalVotes", poll.getString("totalVotes"));
		i.putExtra("reported", poll.getString("reported"));
		i.putExtra("expired", poll.getString("expired"));
		i.putExtra("from", from);
		if (screen == PollActivity.class) {
			i.putExtra("idAnswers", strings(poll.getJSONArray("answersids")));
		}
		return i;
	}

	private static String[] strings(JSONArray a) throws Exception {
		String[] s = new String[a.length()];
		for (int i = 0; i < s.length; i++) {
			s[i] = a.getString(i);
		}
		return s;
	}

	private static void vote(String user, JSONObject poll, int answer) throws Exception {
		call("vote.php", "id_question", poll.getString("id_question"), "id_answer",
				poll.getJSONArray("answersids").getString(answer), "answer", "", "comment", "", "user", user,
				"key", BooleamUtils.createKey(user));
	}

	private static ResultActivity openResults(Intent intent) throws Exception {
		final ResultActivity results = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return results.findViewById(R.id.ButtonResultLoad).getVisibility() == View.VISIBLE;
			}
		});
		return results;
	}

	private static void waitForToast(final int text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return context().getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static AlertDialog waitForDialog(final AlertDialog after) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != after && d.isShowing() && !(d instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a menu item of the screen, found by its title as the screens dispatch them. */
	private static void clickMenuItem(Activity screen, int id, int title) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setTitle(screen.getString(title));
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	@Test
	public void votingShowsResultsAndStoresVoteWithComment() throws Exception {
		String me = signedInUser("voter");
		JSONObject poll = pollByOther(me);
		final PollActivity screen = Robolectric.buildActivity(PollActivity.class, rowTap(PollActivity.class, poll, "trending")).setup().get();
		RadioGroup answers = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0);
		answers.getChildAt(1).performClick();
		screen.findViewById(R.id.BtnPollVote).performClick();
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(comment).getView()).setText("Coffee every day");
		comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog follow = waitForDialog(comment);
		assertEquals(context().getString(R.string.VoteRegistered), ShadowToast.getTextOfLatestToast());
		follow.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("trending", next.getStringExtra("from"));
		JSONObject results = call("resultsPoll.php", "id_poll", poll.getString("id_poll"), "user", me, "page", "1");
		assertEquals("[\"0\",\"1\"]", results.getJSONArray("values").toString());
		assertEquals("Coffee every day", results.getJSONArray("comments").getJSONObject(0).getString("comment"));
	}

	@Test
	public void votingOnPausedPollShowsError() throws Exception {
		String me = signedInUser("voter");
		JSONObject poll = pollByOther(me);
		call("stopPoll.php", "id_poll", poll.getString("id_poll"), "stop", "1");
		final PollActivity screen = Robolectric.buildActivity(PollActivity.class, rowTap(PollActivity.class, poll, "trending")).setup().get();
		RadioGroup answers = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0);
		answers.getChildAt(0).performClick();
		screen.findViewById(R.id.BtnPollVote).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForToast(R.string.ErrorVoting);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void resultsShowVotesPerAnswerAndComments() throws Exception {
		String me = signedInUser("viewer");
		JSONObject poll = pollByOther(me);
		vote(me, poll, 0);
		String other = otherUser("other");
		vote(other, poll, 1);
		call("pollComments.php", "id_poll", poll.getString("id_poll"), "comment", "Tea is better", "user", other,
				"key", BooleamUtils.createKey(other), "page", "1");

		ResultActivity results = openResults(rowTap(ResultActivity.class, poll, "myresponses"));
		assertEquals("Tea ( 1 - 50% )", ((TextView) results.findViewById(40)).getText().toString());
		assertEquals("Coffee ( 1 - 50% )", ((TextView) results.findViewById(41)).getText().toString());
		ViewGroup comments = (ViewGroup) results.findViewById(R.id.linearLayoutResultComments);
		assertEquals(1, comments.getChildCount());
		assertEquals("Tea is better", ((TextView) comments.getChildAt(0).findViewById(R.id.commentRowComment)).getText().toString());
	}

	@Test
	public void commentFromResultsMenuIsPostedAndShown() throws Exception {
		String me = signedInUser("commenter");
		JSONObject poll = pollByOther(me);
		vote(me, poll, 0);
		ResultActivity results = openResults(rowTap(ResultActivity.class, poll, "myresponses"));
		clickMenuItem(results, R.drawable.comment, R.string.Comment);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Tea all day");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.CommentPosted);
		final ViewGroup comments = (ViewGroup) results.findViewById(R.id.linearLayoutResultComments);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getChildCount() == 1;
			}
		});
		assertEquals("Tea all day", ((TextView) comments.getChildAt(0).findViewById(R.id.commentRowComment)).getText().toString());
		JSONObject stored = call("resultsPoll.php", "id_poll", poll.getString("id_poll"), "user", me, "page", "1");
		assertEquals("Tea all day", stored.getJSONArray("comments").getJSONObject(0).getString("comment"));
	}

	@Test
	public void reportingPollFromResultsIsStored() throws Exception {
		String me = signedInUser("reporter");
		JSONObject poll = pollByOther(me);
		vote(me, poll, 0);
		ResultActivity results = openResults(rowTap(ResultActivity.class, poll, "myresponses"));
		results.findViewById(R.id.LinearResultReport).performClick();
		AlertDialog options = waitForDialog(null);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.PollReported);
		assertEquals("1", call("pollFromId.php", "id_poll", poll.getString("id_poll"), "user", me).getString("reported"));
	}

	@Test
	public void reportingCommentOfOtherUserIsStored() throws Exception {
		String me = signedInUser("reporter");
		JSONObject poll = pollByOther(me);
		vote(me, poll, 0);
		String other = otherUser("rude");
		call("pollComments.php", "id_poll", poll.getString("id_poll"), "comment", "Rude words", "user", other,
				"key", BooleamUtils.createKey(other), "page", "1");
		ResultActivity results = openResults(rowTap(ResultActivity.class, poll, "myresponses"));
		ViewGroup comments = (ViewGroup) results.findViewById(R.id.linearLayoutResultComments);
		comments.getChildAt(0).findViewById(R.id.RelCommentReport).performClick();
		AlertDialog options = waitForDialog(null);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.CommentReported);
		JSONObject stored = call("resultsPoll.php", "id_poll", poll.getString("id_poll"), "user", me, "page", "1");
		assertEquals("1", stored.getJSONArray("comments").getJSONObject(0).getString("reported"));
	}

	@Test
	public void backFromResultsOfSearchedPollReturnsToSearch() throws Exception {
		String me = signedInUser("searcher");
		JSONObject poll = pollByOther(me);
		PollActivity screen = Robolectric.buildActivity(PollActivity.class, rowTap(PollActivity.class, poll, "search")).setup().get();
		RadioGroup answers = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0);
		answers.getChildAt(0).performClick();
		screen.findViewById(R.id.BtnPollVote).performClick();
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		comment.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForDialog(comment).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ResultActivity results = openResults(shadowOf(screen).getNextStartedActivity());
		results.onBackPressed();
		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(SearchPollActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(poll.getString("id_poll"), next.getStringExtra("idPoll"));
		assertTrue(results.isFinishing());
	}
}
