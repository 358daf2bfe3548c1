package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.activities.SearchPollActivity;
import com.lorravio.booleam.fragments.YouTubeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** J21: the poll search screen, its paging and a video in its rows. */
public class SearchPollTest extends AppTestBase {

	// J21
	@Test
	public void searchShowsMatchingPollsAndOpensOne() throws Exception {
		signedInUser("sea");
		String word = newName("word");
		String question = "Is " + word + " right?";
		publish(draftPoll(registeredUser("own"), question));
		SearchPollActivity activity = Robolectric.buildActivity(SearchPollActivity.class).setup().get();

		ListView list = search(activity, word);

		waitForRows(list, 1);
		shadowOf(Looper.getMainLooper()).idle();
		row(list, question).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());

		// vote, no comment, no follow: Back from the results goes back to the search
		PollActivity screen = Robolectric.buildActivity(PollActivity.class, next).setup().get();
		RadioGroup answers = (RadioGroup) ((ViewGroup) screen.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0);
		answers.getChildAt(0).performClick();
		screen.findViewById(R.id.BtnPollVote).performClick();
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		comment.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForDialog(comment).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ResultActivity results = openResults(shadowOf(screen).getNextStartedActivity());
		results.onBackPressed();
		assertEquals(SearchPollActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
	}

	// Paging goes on after the second page: 10 + 10 + 5 rows
	@Test
	public void scrollingToTheEndLoadsEachNextPage() throws Exception {
		signedInUser("pag");
		String owner = registeredUser("own");
		String word = newName("word");
		for (int i = 0; i < 25; i++) {
			publish(draftPoll(owner, "Poll " + i + " about " + word + "?"));
		}
		SearchPollActivity activity = Robolectric.buildActivity(SearchPollActivity.class).setup().get();

		ListView list = search(activity, word);

		waitForRows(list, 10);
		list.setSelection(list.getCount() - 1);
		waitForRows(list, 20);
		list.setSelection(list.getCount() - 1);
		waitForRows(list, 25);
	}

	// A new search while the next page still loads shows the new search's polls
	@Test
	public void newSearchWhileNextPageLoadsShowsItsPolls() throws Exception {
		signedInUser("pag");
		String owner = registeredUser("own");
		String word = newName("word");
		for (int i = 0; i < 11; i++) {
			publish(draftPoll(owner, "Poll " + i + " about " + word + "?"));
		}
		String other = newName("other");
		publish(draftPoll(owner, "Is " + other + " new?"));
		SearchPollActivity activity = Robolectric.buildActivity(SearchPollActivity.class).setup().get();
		ListView list = search(activity, word);
		waitForRows(list, 10);

		// the requests wait until the new search has started, then run in order
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable request) {
				held.add(request);
			}
		});
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getFooterViewsCount()); // the next page is loading
		search(activity, other);
		ShadowPausedAsyncTask.overrideExecutor(null);
		Thread requests = new Thread() {
			public void run() {
				for (Runnable request : held) {
					request.run();
				}
			}
		};
		requests.start();
		requests.join();
		waitForRows(list, 1);
		assertEquals("Is " + other + " new?", text(row(list, 0), R.id.textViewRowQuestion));
	}

	// J22 in the search list: the play button puts the player, with the row's own video, in the row
	@Test
	public void playButtonShowsTheRowsVideo() throws Exception {
		signedInUser("vid");
		String owner = registeredUser("own");
		String word = newName("word");
		for (int i = 0; i < 4; i++) {
			publish(draftPoll(owner, "Film " + i + " " + word + "?", "url_youtube", "https://youtu.be/abcdefghij" + i));
		}
		SearchPollActivity activity = Robolectric.buildActivity(SearchPollActivity.class).setup().get();
		ListView list = search(activity, word);
		waitForRows(list, 4);
		// down to the last poll, then back to the one before: its row is one the list used for another poll
		list.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();

		View row = row(list, "Film 1 " + word + "?");
		row.findViewById(R.id.btnYoutube_player).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup area = (ViewGroup) row.findViewById(R.id.videoViewRowPoll);
		View frame = area.getChildAt(area.getChildCount() - 1);
		YouTubeFragment player = (YouTubeFragment) activity.getFragmentManager().findFragmentById(frame.getId());
		assertEquals("abcdefghij1", ((TextView) player.getView()).getText().toString());
	}

	/** Types the text and presses the keyboard's search key. */
	private static ListView search(SearchPollActivity activity, String text) {
		EditText input = (EditText) activity.findViewById(R.id.editTextSearchPoll);
		input.setText(text);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return activity.getListView();
	}

	private static void waitForRows(final ListView list, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == n;
			}
		});
	}

	/** How many poll rows the list holds. */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
