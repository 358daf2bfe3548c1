/*
 * Drives the My polls tab of the home screen and the draft screen with Robolectric, against the
 * backend scripts reached through call. Each test seeds polls on the backend with draft or
 * published, then opens the screens with openMyPolls, saveScreen and chooseFromContextMenu and
 * acts as the user would. It then reads the stored poll back with polls or poll to check the
 * effect. Seeding has to come first, because openMyPolls waits for an exact row count and the row
 * clicks need those rows laid out. Most tests wait for a toast, a tab switch or a new screen
 * before reading the backend, so the app's own request has come back.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.NewPollActivity;
import com.lorravio.booleam.activities.SaveActivity;
import com.lorravio.booleam.activities.ShareActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J34-J37 and the draft screen (SaveActivity): edit, post, pause and delete my polls. */
public class MyPollsTest extends AppTestBase {

	/**
	 * One link is used both to seed drafts and to compare with the stored urlvideo field, so the
	 * two comparisons only hold while they share this exact text.
	 */
	private static final String VIDEO = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";

	@Test
	public void editedDraftKeepsItsCountryAndVideo() throws Exception {
		String user = signedInUser("mp");
		// The extra pairs are appended to the default savePoll fields, giving the draft a country
		// code and a video that the edit form must carry through untouched.
		String id = draft(user, "Trip", "code_country", "FR", "url_youtube", VIDEO);
		HomeActivity home = openMyPolls(1);
		// Row 0 is the only row, since openMyPolls waited for exactly one.
		chooseFromContextMenu(home, 0, R.string.Edit);
		Intent edit = shadowOf(home).getNextStartedActivity();
		// Edit mode is passed as the string "1", not as a boolean extra.
		assertEquals("1", edit.getStringExtra("editing"));

		NewPollActivity form = Robolectric.buildActivity(NewPollActivity.class, edit).setup().get();
		// Waiting for the results-check view gives the form time to load the edited poll before
		// its country field is read.
		waitUntil(visible(form.findViewById(R.id.newPollCheckResults)));
		// The stored code FR must come back as the country's display name.
		assertEquals("France", ((TextView) form.findViewById(R.id.editTextCountry)).getText().toString());
		((EditText) form.findViewById(R.id.editTextQuestion)).setText("Paris or Lyon, really?");
		button(form, R.string.Save).performClick();
		// The next screen is taken as the sign that the save request finished, so the backend is
		// read only after it.
		nextScreen(form);
		JSONObject poll = poll(user, id);
		assertEquals("Paris or Lyon, really?", poll.getString("question"));
		// Only the question was edited, so these two checks catch an edit that drops fields the
		// form did not show as changed.
		assertEquals("FR", poll.getJSONObject("country").getString("id"));
		assertEquals(VIDEO, poll.getString("urlvideo"));
	}

	@Test
	public void postFromMyPollsPublishesTheDraft() throws Exception {
		String user = signedInUser("mp");
		String id = draft(user, "Dinner");
		final HomeActivity home = openMyPolls(1);

		chooseFromContextMenu(home, 0, R.string.Post);
		final ListView list = myPollsList(home);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Posting from My polls switches the home screen to the pendings tab, and that
				// switch is the signal that the publish request has come back.
				return home.getSupportActionBar().getSelectedNavigationIndex() == HomeActivity.TAB_PENDINGS;
			}
		});
		// The backend reports published as the string "1", not as a JSON boolean.
		assertEquals("1", poll(user, id).getString("published"));
	}

	@Test
	public void savedDraftIsPostedSharedAndBackOpensNoNewPollForm() throws Exception {
		String user = signedInUser("mp");
		String id = draft(user, "Movie");
		// saveScreen opens the only row, so exactly one draft must exist at this point.
		SaveActivity save = saveScreen();
		// The menu item is addressed by a drawable id, which the save screen uses as the item's
		// id.
		shadowOf(save).clickMenuItem(R.drawable.post);
		Intent share = nextScreen(save);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The from extra records where the share screen was opened from, and its back handling
		// checked below depends on the value mypolls.
		assertEquals("mypolls", share.getStringExtra("from"));
		JSONObject poll = poll(user, id);
		assertEquals("1", poll.getString("published"));
		// The share link handed on must be the url the backend stored for this poll.
		assertEquals(poll.getString("url"), share.getStringExtra("url"));

		ShareActivity shared = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		shared.onBackPressed();
		// When the share screen came from My polls, back must start no screen at all, in
		// particular no new-poll form.
		assertNull(shadowOf(shared).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "h1500dp")
	public void rowMovedUpByAPostShowsItsOwnExpiryAndOneVideo() throws Exception {
		String user = signedInUser("mp");
		// This draft carries an expiry date and time and a video; its row must show that expiry
		// once it moves up.
		draft(user, "Later", "expired", "0", "date", "2099-01-01", "time", "10:00", "url_youtube", VIDEO);
		String id = draft(user, "Running", "url_youtube", VIDEO);
		call("publishPoll.php", "id_poll", id, "user", user, "key", BooleamUtils.createKey(user));
		draft(user, "Newest");
		// Three rows: two drafts and the poll published just above.
		HomeActivity home = openMyPolls(3);

		// the draft with no publish date now shows in the row that held the published poll
		chooseFromContextMenu(home, 0, R.string.Post);
		final ListView list = myPollsList(home);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait needs all three conditions: the posted row has left the list (2 rows),
				// both rows have views, and row 1 holds "Later?", the question draft builds from
				// the name plus a question mark.
				return list.getAdapter().getCount() == 2 && list.getChildCount() >= 2 && "Later?".equals(text(row(list, 1), R.id.textViewRowQuestion));
			}
		});
		String date = text(row(list, 1), R.id.textViewPollRowPublishDate);
		// The date text starts with a space before the Expires label; the actual text is the
		// assertion message on failure.
		assertTrue(date, date.startsWith(" " + home.getString(R.string.Expires) + ": "));
		// its thumbnail, its play overlay and one player container
		assertEquals(3, ((ViewGroup) row(list, 1).findViewById(R.id.videoViewRowPoll)).getChildCount());
	}

	@Test
	public void pauseFromMyPollsStopsARunningPoll() throws Exception {
		String user = signedInUser("mp");
		String id = published(user, "Running");
		HomeActivity home = openMyPolls(1);

		// The context-menu item is chosen by its title, so the call fails if the menu offers no
		// pause entry for a published poll.
		chooseFromContextMenu(home, 0, R.string.PausePoll);
		waitForToast(home.getString(R.string.PollPaused));
		// stop is "1" while paused and "0" while running, as the share-screen test below shows.
		assertEquals("1", poll(user, id).getString("stop"));
	}

	@Test
	public void stopButtonOnShareScreenPausesThenResumes() throws Exception {
		String user = signedInUser("mp");
		String id = draft(user, "Shared");
		SaveActivity save = saveScreen();
		shadowOf(save).clickMenuItem(R.drawable.post);
		// The share screen is built from the intent the save screen started after posting.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, nextScreen(save)).setup().get();

		// The button is looked up by the same label for both taps; the first tap pauses and the
		// second resumes, each confirmed by its own toast before the backend is read.
		button(share, R.string.PausePoll).performClick();
		waitForToast(share.getString(R.string.PollPaused));
		assertEquals("1", poll(user, id).getString("stop"));
		button(share, R.string.PausePoll).performClick();
		waitForToast(share.getString(R.string.PollResumed));
		assertEquals("0", poll(user, id).getString("stop"));
	}

	@Test
	public void deleteFromMyPollsAfterConfirming() throws Exception {
		String user = signedInUser("mp");
		draft(user, "Old");
		HomeActivity home = openMyPolls(1);

		chooseFromContextMenu(home, 0, R.string.Delete);
		// Deleting needs a confirmation, and only the positive button goes ahead.
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(home.getString(R.string.PollDeleted));
		assertEquals(0, polls(user).length());
	}

	@Test
	public void deleteOnSaveScreen() throws Exception {
		String user = signedInUser("mp");
		draft(user, "Unwanted");
		SaveActivity save = saveScreen();

		shadowOf(save).clickMenuItem(R.drawable.delete);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// A delete from the draft screen returns to the home screen, and the toast is already
		// showing by the time that screen is started.
		Intent home = nextScreen(save);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(save.getString(R.string.PollDeleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, polls(user).length());
	}

	@Test
	public void postingADraftDeletedElsewhereShowsErrorPosting() throws Exception {
		String user = signedInUser("mp");
		String id = draft(user, "Gone");
		SaveActivity save = saveScreen();
		// The poll is removed on the backend behind the open draft screen, so the post that
		// follows refers to a poll that no longer exists.
		call("deletePoll.php", "id_poll", id);

		shadowOf(save).clickMenuItem(R.drawable.post);
		waitForToast(save.getString(R.string.ErrorPosting));
		// On a failed post the draft screen stays put: no share screen is started.
		assertNull(shadowOf(save).getNextStartedActivity());
	}

	/** A draft saved on the backend (answers Yes/No, no expiry); more savePoll fields may be given. */
	private static String draft(String user, String name, String... more) throws Exception {
		// Each key is followed by its value, and a repeated key stays a separate pair, so the two
		// answer[] pairs give the answers Yes and No; the question is the name plus "?", which the
		// row checks rely on.
		String[] fields = {"user", user, "id_poll", "0", "poll", name, "question", name + "?", "expired", "1",
				"id_category", "1", "answer[]", "Yes", "answer[]", "No", "key", BooleamUtils.createKey("1")};
		// The 18 default entries come first and the extras follow, so a call with a country and a
		// video pair gives 18 + 4 = 22 entries.
		String[] all = new String[fields.length + more.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		// The new poll's id is taken from savePoll's JSON answer.
		return call("savePoll.php", all).getString("id");
	}

	private static String published(String user, String name) throws Exception {
		// A published poll is a draft that was then sent to publishPoll with the owner's key.
		String id = draft(user, name);
		call("publishPoll.php", "id_poll", id, "user", user, "key", BooleamUtils.createKey(user));
		return id;
	}

	private static JSONArray polls(String user) throws Exception {
		// Returns every poll the user owns, drafts and published alike, as the JSON array under
		// polls.
		return call("userPolls.php", "user", user).getJSONArray("polls");
	}

	private static JSONObject poll(String user, String id) throws Exception {
		JSONArray polls = polls(user);
		// This is a linear search on id_poll; a missing id raises an AssertionError rather than
		// returning null, so a vanished poll fails the test at once.
		for (int i = 0; i < polls.length(); i++) {
			if (id.equals(polls.getJSONObject(i).getString("id_poll"))) {
				return polls.getJSONObject(i);
			}
		}
		throw new AssertionError("no poll " + id);
	}

	/** The draft screen the only row of My polls opens. */
	private static SaveActivity saveScreen() throws Exception {
		HomeActivity home = openMyPolls(1);
		// A tap on the row starts the draft screen, whose intent nextScreen hands over to build
		// it.
		myPollsList(home).getChildAt(0).performClick();
		return Robolectric.buildActivity(SaveActivity.class, nextScreen(home)).setup().get();
	}

	/** Home on the My polls tab, once its list shows that many rows. */
	private static HomeActivity openMyPolls(final int rows) throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Running the main looper's pending work lets the start-up tasks settle before the tab is
		// switched.
		shadowOf(Looper.getMainLooper()).idle();
		home.getSupportActionBar().setSelectedNavigationItem(HomeActivity.TAB_MYPOLLS);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = myPollsList(home);
				// Both the adapter count and the number of laid-out children are checked, because
				// the count can be right before the row views exist, and callers click those
				// views.
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows
						&& list.getChildCount() >= rows;
			}
		});
		return home;
	}

	private static ListView myPollsList(HomeActivity home) {
		return (ListView) home.findViewById(R.id.listViewMyPolls);
	}

	/** Long-press on a row of My polls, then the context-menu item with that title. */
	private static void chooseFromContextMenu(HomeActivity home, int row, int title) {
		myPollsList(home).getChildAt(row).performLongClick();
		// The long press shows the context menu as an AlertDialog whose list items are MenuItems,
		// matched here by title.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (home.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu.getListView()).performItemClick(i);
				// Idling after the click runs the work the menu handler posted, so the action has
				// started when this returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// An AssertionError is raised if no item has the title, so a missing menu entry fails the
		// test here.
		throw new AssertionError("no context-menu item " + home.getString(title));
	}
}
