/*
 * Drives the account screens end to end under Robolectric. Each test starts at the splash screen,
 * with or without a shared-poll link, and follows the started intents to the welcome screen and
 * then to the login or register screen. It fills the fields, clicks, and checks the next screen's
 * intent, the stored "User" preference or the dialog shown. Some tests also check the result on
 * the backend through call. The Facebook session is static, so it is reset after every test.
 */
package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.lorravio.booleam.activities.ForgotActivity;
import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.LoginActivity;
import com.lorravio.booleam.activities.MainActivity;
import com.lorravio.booleam.activities.PollActivity;
import com.lorravio.booleam.activities.RegisterActivity;
import com.lorravio.booleam.activities.SplashScreenActivity;
import com.lorravio.booleam.activities.TermsActivity;
import com.lorravio.booleam.activities.UserExistedActivity;
import com.lorravio.booleam.util.BooleamUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J4-J9: register, log in, Facebook sign-in, choosing a user name, terms and forgotten password. */
public class AccountTest extends AppTestBase {

	@After
	public void signOutOfFacebook() {
		// Without this, a session left by one test could let a later test skip the Facebook
		// sign-in.
		Session.setActiveSession(null);
	}

	@Test
	public void registerGoesHome() throws Exception {
		String user = newName("reg");
		RegisterActivity register = fromWelcome(RegisterActivity.class, R.string.Register, null);
		fillRegister(register, user);
		// a name in another script is kept as typed
		((EditText) register.findViewById(R.id.editTextName)).setText("Ζωή " + user);
		button(register, R.string.Register).performClick();
		Intent next = nextScreen(register);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user, prefs().getString("User", null));
		// The backend is asked with the md5 of "secret1", the password fillRegister typed, so a
		// "1" confirms the account was stored with it.
		assertEquals("1", call("loginApp.php", "user", user, "password", BooleamUtils.md5("secret1")).getString("result"));
		// Reads the name back from the server to show that the non-Latin text came through
		// unchanged.
		assertEquals("Ζωή " + user, call("contactProfile.php", "user", user, "contact", user).getJSONObject("user").getString("name"));
	}

	@Test
	public void registerFromSharedPollOpensItForVoting() throws Exception {
		String owner = registeredUser("log");
		String publishId = publishedPoll(owner, "0", "");
		String user = newName("reg");
		RegisterActivity register = fromWelcome(RegisterActivity.class, R.string.Register, publishId);
		fillRegister(register, user);
		button(register, R.string.Register).performClick();
		Intent next = nextScreen(register);
		// Because the publish id was passed, registering opens the shared poll for voting instead
		// of the home screen. The poster's name is expected to be the owner followed by " Name".
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(owner, next.getStringExtra("posted"));
		assertEquals(owner + " Name", next.getStringExtra("postedName"));
	}

	@Test
	public void registerShortUserNameIsRefused() throws Exception {
		RegisterActivity register = fromWelcome(RegisterActivity.class, R.string.Register, null);
		fillRegister(register, "abc");
		button(register, R.string.Register).performClick();
		// Read right after the click, with no waiting, unlike the server-checked refusals that use
		// waitForDialogMessage. "abc" is three characters.
		assertEquals(register.getString(R.string.UserAtLeast4), latestDialogMessage());
	}

	@Test
	public void registerTakenUserNameIsRefused() throws Exception {
		String taken = registeredUser("log");
		RegisterActivity register = fromWelcome(RegisterActivity.class, R.string.Register, null);
		fillRegister(register, taken);
		((EditText) register.findViewById(R.id.editTextEmail)).setText(newName("other") + "@example.com");
		button(register, R.string.Register).performClick();
		waitForDialogMessage(register.getString(R.string.UserRegistered));
	}

	@Test
	public void logInGoesHome() throws Exception {
		String user = registeredUser("log");
		LoginActivity login = fromWelcome(LoginActivity.class, R.string.Login, null);
		fillLogin(login, user, "secret1");
		button(login, R.string.Login).performClick();
		Intent next = nextScreen(login);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user, prefs().getString("User", null));
	}

	@Test
	public void logInShortPasswordIsRefused() throws Exception {
		LoginActivity login = fromWelcome(LoginActivity.class, R.string.Login, null);
		fillLogin(login, newName("log"), "12345");
		button(login, R.string.Login).performClick();
		// "12345" has five characters.
		assertEquals(login.getString(R.string.PassAtLeast6), latestDialogMessage());
	}

	@Test
	public void logInWrongPasswordIsRefused() throws Exception {
		String user = registeredUser("log");
		LoginActivity login = fromWelcome(LoginActivity.class, R.string.Login, null);
		fillLogin(login, user, "wrong12");
		button(login, R.string.Login).performClick();
		waitForDialogMessage(login.getString(R.string.UserPassNotMatch));
		// A refused login must not move on to any screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// J6, J7. The server keeps the Facebook account from its first sign-in on, so this is the only test that
	// signs in with it: first as a newcomer whose name (first + last) another user took, then as a known account.
	@Test
	public void facebookNewcomerChoosesUserNameThenSignsInAgain() throws Exception {
		// Creates "TestPerson" directly on the backend so the Facebook account's name is already
		// taken and the user-name chooser appears. The result is not checked, so on a rerun where
		// the user already exists the name is still taken.
		call("newUser.php", "name", "Test Person", "user", "TestPerson", "email", newName("tp") + "@example.com",
				"password", BooleamUtils.md5("secret1"), "key", BooleamUtils.createKey("TestPerson"));
		String owner = registeredUser("log");
		String video = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
		// The poll has private results "1" and a full video link, and both are expected to reach
		// PollActivity unchanged after the chooser.
		MainActivity main = welcome(publishedPoll(owner, "1", video));
		main.findViewById(R.id.login_button).performClick();
		UserExistedActivity chooser = Robolectric.buildActivity(UserExistedActivity.class, nextScreen(main)).setup().get();
		String user = newName("fb");
		((EditText) chooser.findViewById(R.id.userExistedText)).setText(user);
		button(chooser, R.string.Send).performClick();
		Intent next = nextScreen(chooser);
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(owner, next.getStringExtra("posted"));
		assertEquals("1", next.getStringExtra("privateResults"));
		assertEquals(video, next.getStringExtra("video"));

		// signed out, the user signs in with Facebook again and goes home as the chosen user
		prefs().edit().remove("User").commit();
		Session.setActiveSession(null);
		main = welcome(null);
		main.findViewById(R.id.login_button).performClick();
		assertEquals(HomeActivity.class.getName(), nextScreen(main).getComponent().getClassName());
		assertEquals(user, prefs().getString("User", null));
	}

	@Test
	public void facebookSignInWithServerGoneShowsTheNetworkError() throws Exception {
		MainActivity main = welcome(null);
		// The port returned here is what serverBack needs. The finally brings the server back even
		// when the wait fails, so later tests can still reach it.
		int port = serverGone();
		try {
			main.findViewById(R.id.login_button).performClick();
			waitForDialogMessage(main.getString(R.string.networkError));
		} finally {
			serverBack(port);
		}
	}

	@Test
	public void termsShowTheirText() throws Exception {
		RegisterActivity register = fromWelcome(RegisterActivity.class, R.string.Register, null);
		button(register, R.string.TermsOfUse).performClick();
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
		// Builds the terms screen from the intent the register screen started; its body must equal
		// the terms_text resource.
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
		assertEquals(terms.getString(R.string.terms_text),
				((TextView) terms.findViewById(R.id.textTermsBody)).getText().toString());
	}

	@Test
	public void forgotPasswordOpensItsScreen() throws Exception {
		LoginActivity login = fromWelcome(LoginActivity.class, R.string.Login, null);
		long now = SystemClock.uptimeMillis();
		// Sends one ACTION_DOWN at (0, 0), stamped with the current uptime and with no ACTION_UP;
		// the test expects that press alone to start ForgotActivity.
		login.findViewById(R.id.textForgot).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotActivity.class.getName(), next.getComponent().getClassName());
		ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class, next).setup().get();
		assertEquals(forgot.getString(R.string.forgot_text),
				((TextView) forgot.findViewById(R.id.textForgotBody)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	/** The welcome screen, as the splash opens it when nobody is signed in (for a shared poll's link when publishId is given). */
	private static MainActivity welcome(String publishId) throws Exception {
		Intent start = publishId == null ? new Intent(context(), SplashScreenActivity.class)
				: new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/poll/" + publishId));
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, start).setup().get();
		// Builds MainActivity from whatever the splash started, without checking the intent's
		// target class.
		return Robolectric.buildActivity(MainActivity.class, nextScreen(splash)).setup().get();
	}

	/** The screen that the welcome screen's button (Login, Register) opens. */
	private static <T extends Activity> T fromWelcome(Class<T> screen, int button, String publishId) throws Exception {
		MainActivity main = welcome(publishId);
		button(main, button).performClick();
		// Builds the requested screen from the welcome screen's next intent, so the caller gets it
		// already set up.
		return Robolectric.buildActivity(screen, nextScreen(main)).setup().get();
	}

	/** Publishes a poll by owner through the backend; returns its publish id. */
	private static String publishedPoll(String owner, String privateResults, String video) throws Exception {
		// An id_poll of "0" saves a new poll, and "answer" is sent twice for the two choices.
		// savePoll is signed with createKey("1"), while publishPoll is signed with the owner's
		// name.
		String id = call("savePoll.php", "user", owner, "key", BooleamUtils.createKey("1"), "id_poll", "0",
				"poll", "Lunch", "question", "Pizza or pasta?", "answer", "Pizza", "answer", "Pasta",
				"private_results", privateResults, "url_youtube", video).getString("id");
		String url = call("publishPoll.php", "user", owner, "key", BooleamUtils.createKey(owner), "id_poll", id).getString("url");
		// Keeps only what follows the last '/': for ".../poll/ab12" this gives "ab12".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * The password and its confirmation are both "secret1", the password the later checks use. The
	 * display name is the user name followed by " Name".
	 */
	private static void fillRegister(Activity register, String user) {
		((EditText) register.findViewById(R.id.editTextName)).setText(user + " Name");
		((EditText) register.findViewById(R.id.editTextUser)).setText(user);
		((EditText) register.findViewById(R.id.editTextEmail)).setText(user + "@example.com");
		((EditText) register.findViewById(R.id.editTextPassword)).setText("secret1");
		((EditText) register.findViewById(R.id.editTextConfirm)).setText("secret1");
	}

	private static void fillLogin(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.editTextUserLogin)).setText(user);
		((EditText) login.findViewById(R.id.editTextPasswordLogin)).setText(password);
	}
}
