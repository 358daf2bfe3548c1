package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J23-J27: vote on a poll, see its results and comments, comment, report a poll and a comment. */
public class VoteAndResultsTest extends AppTestBase {

	/** A poll "Drinks" (Tea / Coffee) published by a new user, as pollFromId.php shows it to viewer. */
	private static JSONObject pollByOther(String viewer) throws Exception {
		return drinksPoll(registeredUser("owner"), viewer);
	}

	/** A Yes / No poll with that question by a new user in Colombia, the country the viewer's trending tab shows. */
	private static JSONObject trendingPoll(String question) throws Exception {
		prefs().edit().putString("idCountry", "CO").commit();
		return publish(draftPoll(registeredUser("owner"), question, "code_country", "CO"));
	}

	/** The vote screen the trending row with that question opens. */
	private static PollActivity voteScreen(String question) throws Exception {
		return Robolectric.buildActivity(PollActivity.class, tapRow(HomeActivity.TAB_TRENDING, R.id.listViewPopulars, question))
				.setup().get();
	}

	/** The results screen the row of My responses opens. */
	private static ResultActivity myResponse() throws Exception {
		return openResults(tapRow(HomeActivity.TAB_RESPONSES, R.id.listViewMyResponses, "Tea or coffee?"));
	}

	@Test
	public void votingShowsResultsAndStoresVoteWithComment() throws Exception {
		String me = signedInUser("voter");
		String question = "Vote " + newName("q") + "?";
		JSONObject poll = trendingPoll(question);
		PollActivity screen = voteScreen(question);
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
		JSONObject results = call("resultsPoll.php", "id_poll", poll.getString("id"), "user", me, "page", "1");
		assertEquals("[\"0\",\"1\"]", results.getJSONArray("values").toString());
		assertEquals("Coffee every day", results.getJSONArray("comments").getJSONObject(0).getString("comment"));
	}

	/** The comment of the results screen's comment row i. */
	private static String comment(ViewGroup comments, int i) {
		return text(comments.getChildAt(i), R.id.commentRowComment);
	}

	/** Waits for the comment rows a reload adds, after the rows were removed. */
	private static void waitForComments(final ViewGroup comments) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getChildCount() > 0;
			}
		});
	}

	@Test
	public void votingWithServerGoneShowsError() throws Exception {
		signedInUser("voter");
		String question = "Gone " + newName("q") + "?";
		trendingPoll(question);
		PollActivity screen = voteScreen(question);
		RadioGroup answers = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0);
		answers.getChildAt(0).performClick();
		screen.findViewById(R.id.BtnPollVote).performClick();
		int port = serverGone();
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitForToast(context().getString(R.string.ErrorVoting));
		} finally {
			serverBack(port);
		}
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void votingOnPausedPollShowsError() throws Exception {
		signedInUser("voter");
		String question = "Paused " + newName("q") + "?";
		call("stopPoll.php", "id_poll", trendingPoll(question).getString("id"), "stop", "1");
		PollActivity screen = voteScreen(question);
		RadioGroup answers = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0);
		answers.getChildAt(0).performClick();
		screen.findViewById(R.id.BtnPollVote).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForToast(context().getString(R.string.ErrorVoting));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void resultsShowVotesPerAnswerAndComments() throws Exception {
		String me = signedInUser("viewer");
		JSONObject poll = pollByOther(me);
		vote(me, poll, "Tea");
		String other = registeredUser("other");
		vote(other, poll, "Coffee");
		call("pollComments.php", "id_poll", poll.getString("id_poll"), "comment", "Tea is better", "user", other,
				"key", BooleamUtils.createKey(other), "page", "1");

		ResultActivity results = myResponse();
		assertEquals("Tea ( 1 - 50% )", ((TextView) results.findViewById(40)).getText().toString());
		assertEquals("Coffee ( 1 - 50% )", ((TextView) results.findViewById(41)).getText().toString());
		ViewGroup comments = (ViewGroup) results.findViewById(R.id.linearLayoutResultComments);
		assertEquals(1, comments.getChildCount());
		assertEquals("Tea is better", ((TextView) comments.getChildAt(0).findViewById(R.id.commentRowComment)).getText().toString());
	}

	// After Load more, Refresh and the reload after a comment show the first page again
	@Test
	public void refreshAndCommentAfterLoadMoreShowFirstPage() throws Exception {
		String me = signedInUser("reader");
		JSONObject poll = pollByOther(me);
		vote(me, poll, "Tea");
		for (int i = 1; i <= 12; i++) {
			call("pollComments.php", "id_poll", poll.getString("id_poll"), "comment", "Comment " + i, "user", me,
					"key", BooleamUtils.createKey(me), "page", "1");
		}
		ResultActivity results = myResponse();
		ViewGroup comments = (ViewGroup) results.findViewById(R.id.linearLayoutResultComments);
		final Button loadMore = (Button) results.findViewById(R.id.ButtonResultLoad);
		Callable<Boolean> allLoaded = new Callable<Boolean>() {
			public Boolean call() {
				return !loadMore.isEnabled();
			}
		};
		loadMore.performClick();
		waitUntil(allLoaded);
		assertEquals(12, comments.getChildCount());

		clickMenuItem(results, R.drawable.refresh, R.string.Refresh);
		waitForComments(comments);
		assertEquals(10, comments.getChildCount());
		assertEquals("Comment 12", comment(comments, 0));

		loadMore.performClick();
		waitUntil(allLoaded);
		((EditText) results.findViewById(R.id.editTextComment)).setText("Comment 13");
		results.findViewById(R.id.textViewComment).performClick();
		waitForToast(context().getString(R.string.CommentPosted));
		waitForComments(comments);
		assertEquals(10, comments.getChildCount());
		assertEquals("Comment 13", comment(comments, 0));
	}

	// With the server gone, delete, pause and comment say they failed, and the reload shows the network error
	@Test
	public void resultsWithServerGoneShowErrors() throws Exception {
		String me = signedInUser("author");
		JSONObject poll = drinksPoll(me, me);
		vote(me, poll, "Tea");
		ResultActivity results = openResults(tapRow(HomeActivity.TAB_MYPOLLS, R.id.listViewMyPolls, "Tea or coffee?"));
		int port = serverGone();
		try {
			clickMenuItem(results, R.drawable.delete, R.string.Delete);
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			waitForToast(context().getString(R.string.ErrorDeleting));
			clickMenuItem(results, R.drawable.stop, R.string.Stop);
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			waitForToast(context().getString(R.string.ErrorPausing));
			clickMenuItem(results, R.drawable.comment, R.string.Comment);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("Anyone there?");
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			waitForToast(context().getString(R.string.ErrorCommenting));
			waitForDialogMessage(context().getString(R.string.networkError));
		} finally {
			serverBack(port);
		}
	}

	@Test
	public void commentFromResultsMenuIsPostedAndShown() throws Exception {
		String me = signedInUser("commenter");
		JSONObject poll = pollByOther(me);
		vote(me, poll, "Tea");
		ResultActivity results = myResponse();
		clickMenuItem(results, R.drawable.comment, R.string.Comment);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Tea all day");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(context().getString(R.string.CommentPosted));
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
		vote(me, poll, "Tea");
		ResultActivity results = myResponse();
		results.findViewById(R.id.LinearResultReport).performClick();
		AlertDialog options = waitForDialog(null);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(context().getString(R.string.PollReported));
		assertEquals("1", call("pollFromId.php", "id_poll", poll.getString("id_poll"), "user", me).getString("reported"));
	}

	@Test
	public void reportingCommentOfOtherUserIsStored() throws Exception {
		String me = signedInUser("reporter");
		JSONObject poll = pollByOther(me);
		vote(me, poll, "Tea");
		String other = registeredUser("rude");
		call("pollComments.php", "id_poll", poll.getString("id_poll"), "comment", "Rude words", "user", other,
				"key", BooleamUtils.createKey(other), "page", "1");
		ResultActivity results = myResponse();
		ViewGroup comments = (ViewGroup) results.findViewById(R.id.linearLayoutResultComments);
		comments.getChildAt(0).findViewById(R.id.RelCommentReport).performClick();
		AlertDialog options = waitForDialog(null);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(context().getString(R.string.CommentReported));
		JSONObject stored = call("resultsPoll.php", "id_poll", poll.getString("id_poll"), "user", me, "page", "1");
		assertEquals("1", stored.getJSONArray("comments").getJSONObject(0).getString("reported"));
	}
}
