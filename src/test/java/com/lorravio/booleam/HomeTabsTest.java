/*
 * Robolectric tests that drive HomeActivity's tabs against a live backend. Each test first creates
 * users and polls through the AppTestBase helpers (signedInUser, registeredUser, draftPoll,
 * publish, vote, follow, sendToFollowers), then builds the activity, acts on its views and uses
 * waitUntil until the list settles. Rows are matched by question text, read from each laid-out
 * child's textViewRowQuestion. newName makes each question unique, so rows left by other tests in
 * the shared backend never match. The backend data and the stored idCountry are written before
 * setup(), because the tabs load when the activity is created.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorravio.booleam.activities.FilterTrendingActivity;
import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.ResultActivity;
import com.lorravio.booleam.activities.SaveActivity;
import com.lorravio.booleam.fragments.YouTubeFragment;
import com.lorravio.booleam.util.BooleamUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * J10-J20, J22: the Home tabs (trending, pendings, responses, my polls), their search panel,
 * removing rows, and a poll's picture and video in a row. Polls come from other users through the
 * backend; trending reads the whole backend, so those tests pick a country first.
 */
public class HomeTabsTest extends AppTestBase {

	/** A 1x1 PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	// J10
	@Test
	public void trendingShowsOtherUsersPolls() throws Exception {
		// The signed-in user differs from the poll's owner, so the row can only come from another
		// user's poll.
		signedInUser("tre");
		String question = "Trending " + newName("q") + "?";
		// Arguments after the question are savePoll field and value pairs; here the poll is tied
		// to the country that is stored next.
		publish(draftPoll(registeredUser("own"), question, "code_country", "PE"));
		// the country chosen earlier in the filter
		prefs().edit().putString("idCountry", "PE").commit();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// With null as the hidden question, only the shown check counts, because questions() never
		// adds null.
		waitUntilShown(list(home, R.id.listViewPopulars), question, null);
	}

	// J11
	@Test
	public void filterByCategoryReloadsTrending() throws Exception {
		signedInUser("fil");
		String owner = registeredUser("own");
		String travel = "Travel " + newName("q") + "?";
		String general = "General " + newName("q") + "?";
		// The two polls differ only in id_category, so only the category filter can separate them.
		publish(draftPoll(owner, travel, "id_category", "8", "code_country", "CL"));
		publish(draftPoll(owner, general, "id_category", "1", "code_country", "CL"));
		prefs().edit().putString("idCountry", "CL").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = list(home, R.id.listViewPopulars);
		// The unfiltered list must load first; otherwise the later check could pass before any
		// reload happens.
		waitUntilShown(list, general, null);

		// The filter menu item is found by its drawable id.
		shadowOf(home).clickMenuItem(R.drawable.filter);
		ShadowActivity.IntentForResult toFilter = shadowOf(home).getNextStartedActivityForResult();
		// The filter screen is built from the intent that home started, as the framework would do.
		Activity filter = Robolectric.buildActivity(FilterTrendingActivity.class, toFilter.intent).setup().get();
		filter.findViewById(R.id.EditTextFilterCategory).performClick();
		pick(waitForDialog(null), "Travel");
		filter.findViewById(R.id.actionBarOkButton).performClick();
		// The filter's result code and intent are handed back to home by hand; without this, home
		// never learns of the choice and never reloads.
		shadowOf(home).receiveResult(toFilter.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

		// Travel shown and general hidden proves that the reload used the picked category.
		waitUntilShown(list, travel, general);
	}

	// J12
	@Test
	public void searchTrendingShowsMatchingPolls() throws Exception {
		signedInUser("set");
		String word = newName("word");
		String question = "Is " + word + " liked?";
		publish(draftPoll(registeredUser("own"), question));
		prefs().edit().putString("idCountry", "VE").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waiting for the adapter keeps the search from being issued before the list is set up.
		ListView list = waitForList(home, R.id.listViewPopulars);

		search(home, HomeActivity.TAB_TRENDING, word);

		// waitForRows needs the exact set of rows, so a list still showing other polls keeps
		// waiting.
		waitForRows(list, question);
	}

	// Empty search: the empty view names the word
	@Test
	public void searchWithoutMatchesShowsNoResultsForWord() throws Exception {
		signedInUser("non");
		String word = newName("nothing");
		// The fresh word appears in no question, so the search has no match.
		prefs().edit().putString("idCountry", "VE").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitForList(home, R.id.listViewPopulars);

		search(home, HomeActivity.TAB_TRENDING, word);

		final TextView empty = (TextView) page(home, HomeActivity.TAB_TRENDING).findViewById(R.id.emptyPopulars);
		// The expected text joins the NoResultsForWord string, " : " and the word, e.g.
		// "<NoResultsForWord> : nothing123".
		final String expected = home.getString(R.string.NoResultsForWord) + " : " + word;
		// The search runs asynchronously, so the text is polled; visibility is checked only once
		// the text is in place.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return empty.getText().toString().equals(expected);
			}
		});
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	// J13
	@Test
	public void pendingsShowPollsSentToMe() throws Exception {
		// signedInUser returns the user name, which becomes the recipient of the sent polls.
		String me = signedInUser("pen");
		String question = "Pending " + newName("q") + "?";
		// publish returns the poll's JSON carrying owner and id_question, which sendTo reads.
		sendTo(me, publish(draftPoll(registeredUser("own"), question)));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		showTab(home, HomeActivity.TAB_PENDINGS);

		waitForRows(list(home, R.id.listViewMyPendings), question);
	}

	// J14
	@Test
	public void searchPendingsShowsMatchingPolls() throws Exception {
		String me = signedInUser("sep");
		String owner = registeredUser("own");
		String word = newName("word");
		String match = "Do you like " + word + "?";
		String other = "Other " + newName("q") + "?";
		sendTo(me, publish(draftPoll(owner, match)));
		sendTo(me, publish(draftPoll(owner, other)));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		showTab(home, HomeActivity.TAB_PENDINGS);
		ListView list = list(home, R.id.listViewMyPendings);
		// Both rows must be loaded before the search, so that the later single row shows
		// narrowing.
		waitForRows(list, match, other);

		search(home, HomeActivity.TAB_PENDINGS, word);

		waitForRows(list, match);
	}

	// J15
	@Test
	public void removeFromPendingsUpdatesListAndCount() throws Exception {
		String me = signedInUser("rep");
		String owner = registeredUser("own");
		String kept = "Kept " + newName("q") + "?";
		String removed = "Removed " + newName("q") + "?";
		sendTo(me, publish(draftPoll(owner, kept)));
		sendTo(me, publish(draftPoll(owner, removed)));
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		showTab(home, HomeActivity.TAB_PENDINGS);
		ListView list = list(home, R.id.listViewMyPendings);
		waitForRows(list, kept, removed);

		// Long-presses the removed row and picks Delete; a confirmation dialog follows.
		contextMenu(list, removed, home.getString(R.string.Delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitForRows(list, kept);
		assertEquals(home.getString(R.string.PollDeleted), ShadowToast.getTextOfLatestToast());
		// Two polls were pending and one is removed, so the tab title should end in " (1)".
		final String count = home.getString(R.string.PendingsPolls) + " (1)";
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count.equals(home.getSupportActionBar().getTabAt(HomeActivity.TAB_PENDINGS).getText());
			}
		});
	}

	// J16
	@Test
	public void responsesShowPollsIAnswered() throws Exception {
		String me = signedInUser("res");
		String owner = registeredUser("own");
		String first = "Answered " + newName("q") + "?";
		String second = "Answered " + newName("q") + "?";
		// Voting "Yes" makes the poll one of my responses.
		vote(me, publish(draftPoll(owner, first)), "Yes");
		vote(me, publish(draftPoll(owner, second)), "Yes");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		showTab(home, HomeActivity.TAB_RESPONSES);

		final ListView list = list(home, R.id.listViewMyResponses);
		waitForRows(list, first, second);
		// and no loading row stays under them
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFooterViewsCount() == 0;
			}
		});
	}

	// J17: after the search is cancelled the rows still open as my responses
	@Test
	public void searchResponsesThenCancelRestoresList() throws Exception {
		String me = signedInUser("ser");
		String owner = registeredUser("own");
		String word = newName("word");
		String match = "Was " + word + " good?";
		String other = "Other " + newName("q") + "?";
		vote(me, publish(draftPoll(owner, match)), "Yes");
		vote(me, publish(draftPoll(owner, other)), "Yes");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		showTab(home, HomeActivity.TAB_RESPONSES);
		ListView list = list(home, R.id.listViewMyResponses);
		waitForRows(list, match, other);

		search(home, HomeActivity.TAB_RESPONSES, word);
		waitForRows(list, match);
		// The cancel button sits in the tab's own page view, not in the activity's layout.
		page(home, HomeActivity.TAB_RESPONSES).findViewById(R.id.cancelSearch).performClick();
		waitForRows(list, match, other);
		// The tapped row was hidden by the search, so this proves that restored rows still open.
		row(list, other).performClick();

		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("myresponses", next.getStringExtra("from"));
	}

	// J18
	@Test
	public void removeFromResponses() throws Exception {
		String me = signedInUser("rer");
		String owner = registeredUser("own");
		String kept = "Kept " + newName("q") + "?";
		String removed = "Removed " + newName("q") + "?";
		vote(me, publish(draftPoll(owner, kept)), "Yes");
		vote(me, publish(draftPoll(owner, removed)), "Yes");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		showTab(home, HomeActivity.TAB_RESPONSES);
		ListView list = list(home, R.id.listViewMyResponses);
		waitForRows(list, kept, removed);

		contextMenu(list, removed, home.getString(R.string.Delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitForRows(list, kept);
		assertEquals(home.getString(R.string.PollDeleted), ShadowToast.getTextOfLatestToast());
	}

	// J19
	@Test
	public void myPollsShowPublishedAndDrafts() throws Exception {
		String me = signedInUser("myp");
		String posted = "Posted " + newName("q") + "?";
		String draft = "Draft " + newName("q") + "?";
		publish(draftPoll(me, posted));
		// This one is never published, so it stays a draft.
		draftPoll(me, draft);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		showTab(home, HomeActivity.TAB_MYPOLLS);

		ListView list = list(home, R.id.listViewMyPolls);
		waitForRows(list, posted, draft);
		// Both status texts start with the Status string followed by ": ".
		String status = home.getString(R.string.Status) + ": ";
		assertEquals(status + home.getString(R.string.Posted), text(row(list, posted), R.id.textViewRowStatus));
		assertEquals(status + home.getString(R.string.NoPosted), text(row(list, draft), R.id.textViewRowStatus));
		// A draft opens the edit screen rather than the results.
		row(list, draft).performClick();
		assertEquals(SaveActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	// J20: after the search is cancelled a published poll still opens its results
	@Test
	public void searchMyPollsThenCancelRestoresList() throws Exception {
		String me = signedInUser("sem");
		String word = newName("word");
		String match = "Which " + word + "?";
		String other = "Other " + newName("q") + "?";
		publish(draftPoll(me, match));
		publish(draftPoll(me, other));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		showTab(home, HomeActivity.TAB_MYPOLLS);
		ListView list = list(home, R.id.listViewMyPolls);
		waitForRows(list, match, other);

		search(home, HomeActivity.TAB_MYPOLLS, word);
		waitForRows(list, match);
		page(home, HomeActivity.TAB_MYPOLLS).findViewById(R.id.cancelSearch).performClick();
		waitForRows(list, match, other);
		row(list, other).performClick();

		assertEquals(ResultActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	// J22
	@Test
	public void pollPictureAndVideoShowInRows() throws Exception {
		String me = signedInUser("med");
		String owner = registeredUser("own");
		String filmed = "Filmed " + newName("q") + "?";
		String pictured = "Pictured " + newName("q") + "?";
		// The video id "abcdefghijk" is the v parameter of this link and is expected later in the
		// player.
		sendTo(me, publish(draftPoll(owner, filmed, "url_youtube", "https://www.youtube.com/watch?v=abcdefghijk")));
		// The picture poll is uploaded as multipart, so it is not made through draftPoll.
		sendTo(me, publish(pollWithPicture(owner, pictured)));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		showTab(home, HomeActivity.TAB_PENDINGS);
		final ListView list = list(home, R.id.listViewMyPendings);

		// the newest pending, the picture, comes first
		waitUntilShown(list, pictured, null);
		final ImageView picture = (ImageView) row(list, pictured).findViewById(R.id.imageViewRowPoll);
		// The picture loads asynchronously, so the test waits for a drawable before checking
		// visibility and size.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable() != null;
			}
		});
		assertEquals(View.VISIBLE, picture.getVisibility());
		// the uploaded 1x1 picture
		assertEquals(1, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// Selecting position 1 brings the second row into layout; questions() reads laid-out
		// children only.
		list.setSelection(1);
		waitUntilShown(list, filmed, null);
		View video = row(list, filmed);
		video.findViewById(R.id.btnYoutube_player).performClick();
		// Running the main looper lets the player fragment be added before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup area = (ViewGroup) video.findViewById(R.id.videoViewRowPoll);
		// The last child of the video area is taken as the frame that holds the player, and its id
		// finds the fragment.
		View frame = area.getChildAt(area.getChildCount() - 1);
		YouTubeFragment player = (YouTubeFragment) home.getFragmentManager().findFragmentById(frame.getId());
		// The test expects the player's view to be a TextView showing the video id.
		assertEquals("abcdefghijk", ((TextView) player.getView()).getText().toString());
	}

	// End of paging: the page after the last one shows AllPollsLoaded
	@Test
	public void scrollingPastLastPageShowsAllPollsLoaded() throws Exception {
		String me = signedInUser("end");
		String owner = registeredUser("own");
		// Ten pending polls, each sent after the owner is followed.
		for (int i = 0; i < 10; i++) {
			sendTo(me, publish(draftPoll(owner, "Page " + i + " " + newName("q") + "?")));
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		showTab(home, HomeActivity.TAB_PENDINGS);
		final ListView list = list(home, R.id.listViewMyPendings);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 10;
			}
		});

		// Selecting the tenth row scrolls to the end of the list, which should make the next page
		// load.
		list.setSelection(9);

		final String allLoaded = home.getString(R.string.AllPollsLoaded);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return allLoaded.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The count stays at ten, so the extra page added no rows.
		assertEquals(10, list.getCount());
	}

	/** The user taps the tab. */
	private static void showTab(HomeActivity home, int tab) {
		home.getSupportActionBar().getTabAt(tab).select();
	}

	private static ListView list(HomeActivity home, int id) {
		return (ListView) home.findViewById(id);
	}

	/** The view of a tab's fragment. */
	private static View page(HomeActivity home, int tab) {
		// "android:switcher:<pager id>:<position>" is the tag that FragmentPagerAdapter gives its
		// pages; the lookup returns a view only once that page exists.
		return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
	}

	private static ListView waitForList(HomeActivity home, int id) throws Exception {
		final ListView list = list(home, id);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	/** Waits until the list shows rows with these questions and no others. */
	private static void waitForRows(final ListView list, String... expected) throws Exception {
		// Sets ignore order and duplicates, e.g. questions [b, a] match expected {a, b}.
		final Set<String> rows = new HashSet<String>(Arrays.asList(expected));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new HashSet<String>(questions(list)).equals(rows);
			}
		});
	}

	/** Waits until the list shows a row with that question, and none with the hidden one. */
	private static void waitUntilShown(final ListView list, final String shown, final String hidden) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				List<String> rows = questions(list);
				return rows.contains(shown) && !rows.contains(hidden);
			}
		});
	}

	/** The questions of the rows the list shows. */
	private static List<String> questions(ListView list) {
		// Only children that are laid out are read, so rows scrolled off screen are not counted.
		List<String> questions = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String question = text(list.getChildAt(i), R.id.textViewRowQuestion);
			// Children with no question text, such as a loading footer, are skipped.
			if (question != null) {
				questions.add(question);
			}
		}
		return questions;
	}

	/** Long-presses the row and picks the item of its context menu. */
	private static void contextMenu(ListView list, String question, String item) {
		// Under Robolectric the context menu comes up as the latest alert dialog, which pick then
		// uses.
		list.showContextMenuForChild(row(list, question));
		pick(ShadowAlertDialog.getLatestAlertDialog(), item);
	}

	/** A draft with a picture, uploaded as the new poll screen does (multipart). */
	private static JSONObject pollWithPicture(String owner, String question) throws Exception {
		// Name and value alternate; "answer[]" repeats so that the poll gets two answers.
		String[] fields = {"user", owner, "key", BooleamUtils.createKey(owner), "id_poll", "0", "poll", "Poll " + question,
				"question", question, "answer[]", "Yes", "answer[]", "No", "expired", "1"};
		MultipartEntity entity = new MultipartEntity();
		// Steps by two over the pairs; the array's even length keeps fields[i + 1] in range.
		for (int i = 0; i < fields.length; i += 2) {
			entity.addPart(fields[i], new StringBody(fields[i + 1], Charset.forName("UTF-8")));
		}
		// The file part carries the decoded PNG bytes under the name poll.png.
		entity.addPart("uploaded_file", new ByteArrayBody(Base64.getDecoder().decode(PNG), "poll.png"));
		HttpPost post = new HttpPost(BooleamUtils.domain + "savePoll.php");
		post.setEntity(entity);
		String body = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		// The owner is added so that sendTo can read it; JSONObject.put returns the same object.
		return new JSONObject(body).put("owner", owner);
	}

	/** The user follows the poll's owner, who then sends the poll to all followers. */
	private static JSONObject sendTo(String user, JSONObject poll) throws Exception {
		// Following must come first; otherwise sending to followers would not reach the user.
		follow(user, poll.getString("owner"));
		sendToFollowers(poll.getString("owner"), poll.getString("id_question"));
		return poll;
	}
}
