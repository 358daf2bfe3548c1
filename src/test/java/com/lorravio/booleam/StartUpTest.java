/*
 * Checks where the splash screen sends the app, going by the stored login and the backend's
 * minimum app version. Each test builds the splash and reads the next started screen through
 * nextScreen, or asserts that none was started.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.LoginActivity;
import com.lorravio.booleam.activities.MainActivity;
import com.lorravio.booleam.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1-J3: the splash checks the login and routes to the next screen. */
public class StartUpTest extends AppTestBase {

	@Test
	public void nobodySignedInGoesToWelcomeScreen() throws Exception {
		Intent next = nextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The from extra tells the welcome screen it was opened by the splash.
		assertEquals("splash", next.getStringExtra("from"));
	}

	@Test
	public void signedInUserGoesHome() throws Exception {
		signedInUser("start");
		Intent next = nextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void appBelowMinimumVersionMustUpdate() throws Exception {
		signedInUser("old");
		// an older build of the app than the backend still serves
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionCode = 0;
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitForDialogMessage(splash.getString(R.string.MandatoryUpdate));
		// The update dialog cannot be cancelled and no next screen starts, so the app cannot get
		// past the splash.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void accountGoneFromServerLogsOutAndLoginStillOpens() throws Exception {
		// signed in as an account the server no longer has
		signIn(newName("gone"));
		Intent next = nextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Logging out clears the stored User preference.
		assertNull(prefs().getString("User", null));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// After that logout the welcome screen's Login button must still start LoginActivity.
		button(main, R.string.Login).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
