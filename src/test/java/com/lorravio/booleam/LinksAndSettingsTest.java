/*
 * Robolectric tests for ways into the app outside Home's tabs, and for settings: a shared poll
 * link or a notification tap entering through SplashScreenActivity, push broadcasts that become a
 * notification or a banner, the language and vibration preferences, the menu's profile header, the
 * pending count and device registration. Each test sets up backend state with the AppTestBase
 * helpers, signs a user in, then builds a screen and checks the intent it starts next, the
 * shadowed notification or the stored preferences. The default locale is saved before each test
 * and put back after it.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.SplashScreenActivity;
import com.lorravio.booleam.activities.UserProfileActivity;
import com.lorravio.booleam.activities.UserSettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.Callable;

/** J52-J58: shared links, push notifications, the new-pending banner, language, notification settings, own profile, pending count. */
public class LinksAndSettingsTest extends AppTestBase {

	/**
	 * Holds the default locale that keepLocale saved for restoreLocale.
	 */
	private Locale locale;

	@Before
	public void keepLocale() {
		locale = Locale.getDefault();
	}

	/** The language screens change the process locale; the next test starts from the usual one. */
	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void sharedLinkOpensThePollToVote() throws Exception {
		String owner = registeredUser("lo");
		JSONObject published = publishPoll(owner, "Best pizza");
		String url = published.getString("url");
		signIn(registeredUser("lm"));
		// Takes what follows the last '/', e.g. ".../poll/abc" gives "abc".
		String publishId = url.substring(url.lastIndexOf('/') + 1);
		// Only the id part of the returned url is reused; the link is rebuilt with the localhost
		// host.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/poll/" + publishId));
		Intent next = nextScreen(Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get());
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(published.getString("id"), next.getStringExtra("idPoll"));
		assertEquals("Best pizza?", next.getStringExtra("question"));
		assertEquals(owner, next.getStringExtra("posted"));
		assertEquals("splash", next.getStringExtra("from"));
	}

	@Test
	public void sharedLinkWithoutAPollGoesHomeWithTheError() throws Exception {
		signIn(registeredUser("ln"));
		// Nothing follows "/poll/", so the link carries no poll id.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/poll/"));
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get();
		Intent next = nextScreen(splash);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(splash.getString(R.string.ErrorRetrieving), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushNotificationOpensThePendingsTab() throws Exception {
		signIn(registeredUser("nm"));
		context().sendBroadcast(push("A new poll for you"));
		// Idling the main looper lets the receiver run and post the notification.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("A new poll for you", notification.tickerText.toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("pendings", tap.getStringExtra("fromTo"));
		// a later push: its notification's tap carries the later message
		context().sendBroadcast(push("Another poll for you"));
		shadowOf(Looper.getMainLooper()).idle();
		// The later push is read again from id 0, so it replaces the first notification.
		notification = shadowOf(manager).getNotification(0);
		tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("Another poll for you", tap.getStringExtra("message"));

		Intent next = nextScreen(Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get());
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("pendings", next.getStringExtra("tab"));
		// Opening the app through the tap is expected to clear notification 0.
		assertNull(shadowOf(manager).getNotification(0));
		// Home is built from the splash's intent, so its "tab" extra decides which tab is selected
		// first.
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return home.getSupportActionBar().getSelectedNavigationIndex() == HomeActivity.TAB_PENDINGS;
			}
		});
	}

	@Test
	public void pushWhileHomeIsShownShowsTheNewPendingBanner() throws Exception {
		signIn(registeredUser("bm"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View banner = pagerTab(home, HomeActivity.TAB_TRENDING).getView().findViewById(R.id.floating_text);
		// Before any push, the banner must not be visible.
		assertTrue(banner.getVisibility() != View.VISIBLE);
		context().sendBroadcast(push("A new poll for you"));
		waitUntil(visible(banner));
		banner.performClick();
		assertEquals(HomeActivity.TAB_PENDINGS, home.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void settingsLanguagePreferenceStoresTheLocale() throws Exception {
		signIn(registeredUser("sm"));
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		clickPreference(settings, "locale");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Index 2 is the third entry of the language dialog, which should store locale "fr" and
		// idLang "3".
		shadowOf(dialog).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fr", prefs().getString("locale", ""));
		assertEquals("3", prefs().getString("idLang", ""));
	}

	@Test
	public void vibrationTurnedOffInSettingsLeavesItOutOfTheNotification() throws Exception {
		signIn(registeredUser("vm"));
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		clickPreference(settings, "prefNotificationVibration");
		// The preference defaults to true, so one tap turning it off leaves false even with true
		// as the fallback.
		assertEquals(false, prefs().getBoolean("prefNotificationVibration", true));
		context().sendBroadcast(push("A new poll for you"));
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// Vibration is left out while sound is kept, so only that one setting changed.
		assertNull(notification.vibrate);
		assertTrue(notification.sound != null);
	}

	@Test
	public void menuHeaderShowsMyPictureAndOpensMyProfile() throws Exception {
		String me = registeredUser("pm");
		signIn(me);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		clickView(home, home.getString(R.string.TabMenu));
		final ListView menu = (ListView) pagerTab(home, HomeActivity.TAB_MENU).getView().findViewById(R.id.listViewMenu);
		final ImageView picture = (ImageView) menu.findViewById(R.id.imageProfileMenu);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Drawable drawable = picture.getDrawable();
				// The header counts as loaded only once its bitmap comes from the profiledefault
				// resource.
				return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
						&& shadowOf(drawable).getCreatedFromResId() == R.drawable.profiledefault;
			}
		});
		// Position 0 of the menu list is the header row.
		menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(me, next.getStringExtra("contact"));
	}

	@Test
	public void homeShowsThePendingCountOnItsTab() throws Exception {
		String owner = registeredUser("co");
		String me = registeredUser("cm");
		follow(me, owner);
		// pollFromId.php turns the published poll's id into the id_question that sendToFollowers
		// needs.
		String idQuestion = call("pollFromId.php", "id_poll", publishPoll(owner, "Holidays").getString("id"), "user", owner)
				.getString("id_question");
		sendToFollowers(owner, idQuestion);
		signIn(me);
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final String expected = home.getString(R.string.PendingsPolls) + " (1)";
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The tab text is converted to a String so that String.equals can compare it.
				return expected.equals(home.getSupportActionBar().getTabAt(HomeActivity.TAB_PENDINGS).getText().toString());
			}
		});
	}

	@Test
	public void homeRegistersTheDeviceWithItsPushToken() throws Exception {
		final String me = signedInUser("dm");
		Robolectric.buildActivity(HomeActivity.class).setup();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Home registers the device asynchronously, so the test waits until the backend
				// holds a token for the user.
				return backend.token(me) != null;
			}
		});
		// saveDevice.php took the signed-in user with its key, and the token the push service gave this install
		String token = prefs().getString("regId", "");
		assertTrue(token.length() > 0);
		assertEquals(token, backend.token(me));
	}

	/** A push message as the push service broadcasts it to the app. */
	private static Intent push(String message) {
		// Built like a push service delivery: the RECEIVE action, the app's package as category
		// and the text as the "message" extra.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName())
				.putExtra("message", message);
	}

	/** Taps the row of the settings screen that shows the preference. */
	private static void clickPreference(UserSettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				// getChildAt takes an index among laid-out children, so the first visible position
				// is subtracted, e.g. position 5 with first visible 2 gives child 3.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Reached only when no row carries that key.
		throw new AssertionError("no preference " + key);
	}
}
