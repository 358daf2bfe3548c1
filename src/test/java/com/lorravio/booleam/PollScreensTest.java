/*
 * Drives one poll through every screen it passes, from the new poll form to the comments under its
 * results. Each screen is built from the intent the screen before it started, taken with
 * nextScreen, so the steps only work in this order. The form is used only after loaded has seen
 * its start-up request finish. Steps whose effect arrives later, like the second comment, are
 * polled with waitUntil rather than checked at once.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorravio.booleam.activities.NewPollActivity;
import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.activities.SaveActivity;
import com.lorravio.booleam.activities.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** A new poll from the form to its comments: save, edit, post, Vote on the share screen, comment under the results. */
public class PollScreensTest extends AppTestBase {

	@Test
	public void privateDraftIsEditedPostedVotedAndCommented() throws Exception {
		signedInUser("ps");
		// loaded blocks until the private-results box is visible, so the click on it below reaches
		// a box that is shown.
		NewPollActivity form = loaded(Robolectric.buildActivity(NewPollActivity.class).setup().get());
		((EditText) form.findViewById(R.id.editTextNamePoll)).setText("Lunch");
		((EditText) form.findViewById(R.id.editTextQuestion)).setText("Where do we eat?");
		((EditText) form.findViewById(R.id.editTextAns1)).setText("Pizza");
		((EditText) form.findViewById(R.id.editTextAns2)).setText("Sushi");
		// Ticking private results here is what the edit screen must still show ticked once the
		// draft is saved and reopened.
		form.findViewById(R.id.newPollCheckResults).performClick();
		button(form, R.string.Save).performClick();

		SaveActivity save = Robolectric.buildActivity(SaveActivity.class, nextScreen(form)).setup().get();
		// Edit on the save screen reopens the form with the saved draft, and loaded again waits
		// for its start-up request.
		clickMenuItem(save, R.drawable.edit, R.string.Edit);
		NewPollActivity edit = loaded(Robolectric.buildActivity(NewPollActivity.class, nextScreen(save)).setup().get());
		assertTrue(((CheckBox) edit.findViewById(R.id.newPollCheckResults)).isChecked());
		// The country field was never typed in, so this checks a value the form fills in by
		// itself.
		assertEquals("United States", ((TextView) edit.findViewById(R.id.editTextCountry)).getText().toString());
		button(edit, R.string.Save).performClick();

		save = Robolectric.buildActivity(SaveActivity.class, nextScreen(edit)).setup().get();
		clickMenuItem(save, R.drawable.post, R.string.Post);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, nextScreen(save)).setup().get();
		button(share, R.string.Vote).performClick();
		Intent vote = nextScreen(share);
		assertEquals(PollActivity.class.getName(), vote.getComponent().getClassName());
		PollActivity poll = Robolectric.buildActivity(PollActivity.class, vote).setup().get();
		// The test never picks a category, so the poll is expected to show General next to the
		// Category label.
		assertEquals(poll.getString(R.string.Category) + ": General",
				((TextView) poll.findViewById(R.id.textPollCategory)).getText().toString());
		((RadioGroup) ((ViewGroup) poll.findViewById(R.id.linearLayoutPollAnswers)).getChildAt(0)).getChildAt(0).performClick();
		poll.findViewById(R.id.BtnPollVote).performClick();
		// Pressing Vote brings up a comment dialog whose content view is the EditText the comment
		// is typed into.
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(comment).getView()).setText("Pizza again");
		comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The comment sent with the vote is the one row expected under the results.
		ResultActivity results = openResults(nextScreen(poll));
		final ViewGroup comments = (ViewGroup) results.findViewById(R.id.linearLayoutResultComments);
		assertEquals(1, comments.getChildCount());
		((EditText) results.findViewById(R.id.editTextComment)).setText("Sushi next time");
		// The comment text view acts as the send button for the typed comment.
		results.findViewById(R.id.textViewComment).performClick();
		// The new comment row arrives after its request returns, so the count is polled until it
		// passes one; the check after it also rules out a duplicate row.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getChildCount() > 1;
			}
		});
		assertEquals(2, comments.getChildCount());
	}

	/** The form once its start-up request has shown the private-results box. */
	private static NewPollActivity loaded(NewPollActivity form) throws Exception {
		waitUntil(visible(form.findViewById(R.id.newPollCheckResults)));
		return form;
	}
}
