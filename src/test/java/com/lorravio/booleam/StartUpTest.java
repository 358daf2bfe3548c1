package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorravio.booleam.activities.MainActivity;
import com.lorravio.booleam.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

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
}
