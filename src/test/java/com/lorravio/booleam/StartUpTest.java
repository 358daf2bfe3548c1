package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.LoginActivity;
import com.lorravio.booleam.activities.MainActivity;
import com.lorravio.booleam.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** J1-J3: the splash checks the login and routes to the next screen. */
public class StartUpTest extends AppTestBase {

	@Test
	public void nobodySignedInGoesToWelcomeScreen() throws Exception {
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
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
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		final String mandatory = splash.getString(R.string.MandatoryUpdate);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && mandatory.equals(shadowOf(dialog).getMessage().toString());
			}
		});
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void accountGoneFromServerLogsOutAndLoginStillOpens() throws Exception {
		// signed in as an account the server no longer has
		context().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit()
				.putString("User", newName("gone")).commit();
		Intent next = nextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNull(context().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("User", null));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		button(main, R.string.Login).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static Intent nextScreen(final SplashScreenActivity splash) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The layout's button with exactly this text (the layouts give these buttons no id). */
	private static Button button(Activity activity, int text) {
		ArrayList<View> views = new ArrayList<View>();
		String label = activity.getString(text);
		activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
				return (Button) view;
			}
		}
		throw new AssertionError("no button " + label);
	}
}
