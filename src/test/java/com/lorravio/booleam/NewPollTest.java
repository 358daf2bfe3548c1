/*
 * Exercises the new-poll form with Robolectric. openForm waits until the start-up request has
 * filled in the default country, fill types the four basic fields, and each test then drives
 * buttons, pickers and dialogs before Save or Post. After that, nextScreen is awaited and onlyPoll
 * reads the single stored poll back, to compare it with the form and with the extras handed to the
 * next screen. takePhoto answers the camera intent with a bitmap. PhoneGallery, registered under
 * the media authority, serves the media store calls, so the app can write the photo to a file and
 * read its path back.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorravio.booleam.activities.NewPollActivity;
import com.lorravio.booleam.activities.SaveActivity;
import com.lorravio.booleam.activities.ShareActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/** J30-J33, J38: the new-poll form, its image, saving a draft, publishing, clearing. */
public class NewPollTest extends AppTestBase {

	@Test
	public void formWithAddedAnswerAndCategoryIsSaved() throws Exception {
		String user = signedInUser("np");
		NewPollActivity form = openForm();
		button(form, R.string.AddAnswer).performClick();
		button(form, R.string.AddAnswer).performClick();
		// The delete-answer button is visible once there are extra answers, after two added fields
		// here.
		assertEquals(View.VISIBLE, form.findViewById(R.id.BtnDelAnswer).getVisibility());
		button(form, R.string.RemoveAnswer).performClick();
		// Answer fields added at run time get plain numeric ids: two adds create 3 and 4, and one
		// removal takes away 4, the last one.
		assertNull(form.findViewById(4));
		fill(form, "Lunch", "Where do we eat?", "Pizza", "Sushi");
		((EditText) form.findViewById(3)).setText("Tacos");
		form.findViewById(R.id.editTextCategory).performClick();
		AlertDialog categories = waitForDialog(null);
		// Item 1 of the category dialog is Sports, which is checked right after.
		shadowOf(categories).clickOnItem(1);
		assertEquals("Sports", ((TextView) form.findViewById(R.id.editTextCategory)).getText().toString());

		button(form, R.string.Save).performClick();
		nextScreen(form);
		JSONObject poll = onlyPoll(user);
		// The answers are stored in form order, with the added field last.
		assertEquals("[\"Pizza\",\"Sushi\",\"Tacos\"]", poll.getJSONArray("answers").toString());
		assertEquals("Sports", poll.getJSONObject("category").getString("name"));
		// The country was never touched, so it keeps the US default filled in at start-up.
		assertEquals("US", poll.getJSONObject("country").getString("id"));
	}

	@Test
	public void photoCanBeRemovedAndAttachedAgainAndIsUploaded() throws Exception {
		// The provider has to be registered before the photo is taken, since the app stores the
		// image through it.
		Robolectric.setupContentProvider(PhoneGallery.class, "media");
		String user = signedInUser("np");
		NewPollActivity form = openForm();
		fill(form, "Pets", "Cat or dog?", "Cat", "Dog");
		takePhoto(form);
		assertEquals(form.getString(R.string.ImageAttached), ShadowToast.getTextOfLatestToast());
		// An attached image disables the video link, and deleting the image enables it again, so a
		// poll carries only one of the two.
		assertFalse(form.findViewById(R.id.new_poll_video_url_edit_text).isEnabled());
		form.findViewById(R.id.newPollDeleteIcon).performClick();
		assertEquals(form.getString(R.string.ImageDeleted), ShadowToast.getTextOfLatestToast());
		assertTrue(form.findViewById(R.id.new_poll_video_url_edit_text).isEnabled());
		takePhoto(form);

		button(form, R.string.Save).performClick();
		Intent next = nextScreen(form);
		String image = onlyPoll(user).getString("image");
		// The next screen gets the same image name the backend stored.
		assertEquals(image, next.getStringExtra("image"));
		InputStream served = new URL(BooleamUtils.imagesDomain + image).openStream();
		// Reading at least one byte from the images domain shows the file was really uploaded, not
		// just named.
		assertTrue(served.read() >= 0);
		served.close();
	}

	@Test
	public void draftWithVideoOpensSaveScreen() throws Exception {
		String user = signedInUser("np");
		NewPollActivity form = openForm();
		fill(form, "Songs", "Best video?", "This one", "Another");
		String video = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
		((EditText) form.findViewById(R.id.new_poll_video_url_edit_text)).setText(video);

		button(form, R.string.Save).performClick();
		Intent next = nextScreen(form);
		assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
		JSONObject poll = onlyPoll(user);
		// The save screen receives the new poll's id, its name and the video link as extras.
		assertEquals(poll.getString("id_poll"), next.getStringExtra("idPoll"));
		assertEquals("Songs", next.getStringExtra("namePoll"));
		assertEquals(video, next.getStringExtra("video"));
		assertEquals("0", poll.getString("published"));
		assertEquals(video, poll.getString("urlvideo"));
	}

	@Test
	public void publishWithoutExpiryOpensShareScreen() throws Exception {
		String user = signedInUser("np");
		NewPollActivity form = openForm();
		fill(form, "Weekend", "Beach or hills?", "Beach", "Hills");

		button(form, R.string.Post).performClick();
		Intent next = nextScreen(form);
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("newPoll", next.getStringExtra("from"));
		// Without an expiry the time-left text is "NO".
		assertEquals("NO", next.getStringExtra("expiredText"));
		JSONObject poll = onlyPoll(user);
		assertEquals(poll.getString("url"), next.getStringExtra("url"));
		assertEquals("1", poll.getString("published"));
	}

	@Test
	public void publishedExpiryCountsFromTheClientsTimeOfDay() throws Exception {
		// the expiry is set three hours ahead; the time left comes from the clientDate/clientTime sent
		signedInUser("np");
		// The clock is read before the form opens, so minutes that pass before the post can only
		// make the time left shorter.
		Calendar expiry = Calendar.getInstance();
		NewPollActivity form = openForm();
		fill(form, "Soon", "Closing in three hours?", "Yes", "No");
		expiry.add(Calendar.HOUR_OF_DAY, 3);
		form.findViewById(R.id.toggleButtonDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based, the same as DatePickerDialog.updateDate expects, so no
		// shift is needed.
		date.updateDate(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DAY_OF_MONTH));
		press(date, DialogInterface.BUTTON_POSITIVE);
		form.findViewById(R.id.toggleButtonTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(expiry.get(Calendar.HOUR_OF_DAY), expiry.get(Calendar.MINUTE));
		press(time, DialogInterface.BUTTON_POSITIVE);

		button(form, R.string.Post).performClick();
		String left = nextScreen(form).getStringExtra("expiredText");
		// The pattern allows for a minute or two passing: an expiry set at 15:40 and posted at
		// 12:41 leaves 02:59-T.
		assertTrue(left, left.matches("02:5[89]-T|03:00-T"));
	}

	// the date on and the time field emptied by a tap (time toggle off): the poll ends at 23:59 of that day
	@Test
	public void expiryDateWithEmptiedTimeIsSavedAndPublished() throws Exception {
		String user = signedInUser("np");
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DAY_OF_MONTH, 3);
		// %tF gives the day as year-month-day, and the time part is fixed at 23:59:00, the end of
		// day expected when no time is set.
		String ends = String.format("%tF 23:59:00", expiry);

		NewPollActivity form = formWithExpiryDay(expiry);
		button(form, R.string.Save).performClick();
		assertEquals(SaveActivity.class.getName(), nextScreen(form).getComponent().getClassName());
		// onlyPoll runs before the second form is saved, since the post below adds a second poll.
		assertEquals(ends, onlyPoll(user).getString("expired_date"));

		form = formWithExpiryDay(expiry);
		button(form, R.string.Post).performClick();
		Intent next = nextScreen(form);
		assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
		// On Post the end of day is handed to the share screen as the expired_date extra, in the
		// same format as the stored field.
		assertEquals(ends, next.getStringExtra("expired_date"));
	}

	@Test
	public void clearEmptiesTheForm() throws Exception {
		signedInUser("np");
		NewPollActivity form = openForm();
		fill(form, "Colours", "Red or blue?", "Red", "Blue");
		button(form, R.string.AddAnswer).performClick();
		((EditText) form.findViewById(3)).setText("Green");

		button(form, R.string.Clear).performClick();
		// The added answer, id 3, must be emptied too, not only the four fixed fields.
		int[] fields = {R.id.editTextNamePoll, R.id.editTextQuestion, R.id.editTextAns1, R.id.editTextAns2, 3};
		for (int id : fields) {
			assertEquals("", ((EditText) form.findViewById(id)).getText().toString());
		}
	}

	@Test
	public void oneAnswerIsRefused() throws Exception {
		String user = signedInUser("np");
		NewPollActivity form = openForm();
		// A second answer of only a space counts as missing.
		fill(form, "Alone", "Only one?", "Yes", " ");

		button(form, R.string.Save).performClick();
		assertEquals(form.getString(R.string.ThereHasToBeAtLeastTwoAnswers), ShadowToast.getTextOfLatestToast());
		// Nothing reached the backend, so the check is made before any request.
		assertEquals(0, call("userPolls.php", "user", user).getJSONArray("polls").length());
	}

	/** The form once the start-up request has filled in the user's default country. */
	private static NewPollActivity openForm() throws Exception {
		final NewPollActivity form = Robolectric.buildActivity(NewPollActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The country field shows this name only once the start-up request has answered,
				// so tests fill the form after it.
				return "United States".equals(((TextView) form.findViewById(R.id.editTextCountry)).getText().toString());
			}
		});
		return form;
	}

	/** A filled form with the expiry date on that day, then a tap on the time field, which empties it. */
	private static NewPollActivity formWithExpiryDay(Calendar day) throws Exception {
		NewPollActivity form = openForm();
		fill(form, "Later", "Open till tonight?", "Yes", "No");
		form.findViewById(R.id.toggleButtonDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		press(date, DialogInterface.BUTTON_POSITIVE);
		form.findViewById(R.id.editTextExpTime).performClick();
		// The tap on the time field empties it, which leaves the expiry as a date with no time.
		assertEquals("", ((TextView) form.findViewById(R.id.editTextExpTime)).getText().toString());
		return form;
	}

	private static void fill(NewPollActivity form, String name, String question, String answer1, String answer2) {
		((EditText) form.findViewById(R.id.editTextNamePoll)).setText(name);
		((EditText) form.findViewById(R.id.editTextQuestion)).setText(question);
		((EditText) form.findViewById(R.id.editTextAns1)).setText(answer1);
		((EditText) form.findViewById(R.id.editTextAns2)).setText(answer2);
	}

	/** Image → Camera, and the camera hands back a small photo. */
	private static void takePhoto(NewPollActivity form) {
		button(form, R.string.Image).performClick();
		// In the image-source dialog the negative button is the camera.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The result carries the picture as a 40×30 bitmap under data, the extra the capture
		// intent answers with.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		// receiveResult delivers the result to the form as an answer to that very capture intent.
		shadowOf(form).receiveResult(camera, android.app.Activity.RESULT_OK, photo);
	}

	private static JSONObject onlyPoll(String user) throws Exception {
		JSONArray polls = call("userPolls.php", "user", user).getJSONArray("polls");
		// Exactly one poll is required, so a test that saved twice fails here rather than checking
		// the wrong poll.
		assertEquals(1, polls.length());
		return polls.getJSONObject(0);
	}

	/** The phone's photo store (MediaStore), which Robolectric does not have: each row is a file. */
	public static class PhoneGallery extends ContentProvider {
		/**
		 * A counter shared by all provider instances, so each insert gets a new id and so a new
		 * file.
		 */
		private static int rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		private File file(Uri uri) {
			// The file is named from the row's last path segment: a row ending in 5 maps to
			// photo5.jpg in the cache directory.
			return new File(getContext().getCacheDir(), "photo" + uri.getLastPathSegment() + ".jpg");
		}

		/** A new row; what the resolver writes to it goes to its file. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Registering an output-stream supplier for the new row makes the resolver write
			// whatever the app streams to that row into the row's file.
			final Uri row = ContentUris.withAppendedId(uri, ++rows);
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, new Supplier<OutputStream>() {
				public OutputStream get() {
					try {
						return new FileOutputStream(file(row));
					} catch (FileNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
			});
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the projection or selection, the answer is a single row whose DATA column
			// holds the file path, which the app reads as the photo's location.
			MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
			row.addRow(new Object[] {file(uri).getPath()});
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates are accepted as one changed row, but nothing is stored.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Returns 1 only if the row's file existed and was removed.
			return file(uri).delete() ? 1 : 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}
}
