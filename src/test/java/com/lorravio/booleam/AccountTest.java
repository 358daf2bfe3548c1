package com.lorravio.booleam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
		Session.setActiveSession(null);
	}

	@Test
	public void registerGoesHome() throws Exception {
		String user = newName("reg");
		RegisterActivity register = open(RegisterActivity.class, new Bundle());
		fillRegister(register, user);
		button(register, R.string.Register).performClick();
		Intent next = nextScreen(register);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user, prefs().getString("User", null));
		assertEquals("1", call("loginApp.php", "user", user, "password", BooleamUtils.md5("secret1")).getString("result"));
	}

	@Test
	public void registerFromSharedPollOpensItForVoting() throws Exception {
		String owner = registeredUser("log");
		String publishId = publishedPoll(owner, "0", "");
		String user = newName("reg");
		Bundle extras = new Bundle();
		extras.putString("publishId", publishId);
		RegisterActivity register = open(RegisterActivity.class, extras);
		fillRegister(register, user);
		button(register, R.string.Register).performClick();
		Intent next = nextScreen(register);
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(owner, next.getStringExtra("posted"));
		assertEquals(owner + " Name", next.getStringExtra("postedName"));
	}

	@Test
	public void registerShortUserNameIsRefused() throws Exception {
		RegisterActivity register = open(RegisterActivity.class, new Bundle());
		fillRegister(register, "abc");
		button(register, R.string.Register).performClick();
		assertEquals(register.getString(R.string.UserAtLeast4), latestDialogMessage());
	}

	@Test
	public void registerTakenUserNameIsRefused() throws Exception {
		String taken = registeredUser("log");
		RegisterActivity register = open(RegisterActivity.class, new Bundle());
		fillRegister(register, taken);
		((EditText) register.findViewById(R.id.editTextEmail)).setText(newName("other") + "@example.com");
		button(register, R.string.Register).performClick();
		waitForDialogMessage(register.getString(R.string.UserRegistered));
	}

	@Test
	public void logInGoesHome() throws Exception {
		String user = registeredUser("log");
		LoginActivity login = open(LoginActivity.class, new Bundle());
		fillLogin(login, user, "secret1");
		button(login, R.string.Login).performClick();
		Intent next = nextScreen(login);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user, prefs().getString("User", null));
	}

	@Test
	public void logInShortPasswordIsRefused() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Bundle());
		fillLogin(login, newName("log"), "12345");
		button(login, R.string.Login).performClick();
		assertEquals(login.getString(R.string.PassAtLeast6), latestDialogMessage());
	}

	@Test
	public void logInWrongPasswordIsRefused() throws Exception {
		String user = registeredUser("log");
		LoginActivity login = open(LoginActivity.class, new Bundle());
		fillLogin(login, user, "wrong12");
		button(login, R.string.Login).performClick();
		waitForDialogMessage(login.getString(R.string.UserPassNotMatch));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void facebookSignInGoesHome() throws Exception {
		Session.setActiveSession(null);
		Bundle extras = new Bundle();
		extras.putString("from", "splash");
		MainActivity main = open(MainActivity.class, extras);
		main.findViewById(R.id.login_button).performClick();
		Intent next = nextScreen(main);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// the stand-in's account: first name + last name
		assertEquals("TestPerson", prefs().getString("User", null));
	}

	@Test
	public void facebookNewcomerChoosesUserName() throws Exception {
		String email = newName("fb") + "@example.com";
		String user = newName("fb");
		UserExistedActivity chooser = open(UserExistedActivity.class, facebookProfile(email));
		((EditText) chooser.findViewById(R.id.userExistedText)).setText(user);
		button(chooser, R.string.Send).performClick();
		Intent next = nextScreen(chooser);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user, prefs().getString("User", null));
		assertEquals(user, call("loginSocial.php", "email", email).getString("username"));
	}

	@Test
	public void facebookNewcomerFromSharedPollOpensItWithAllDetails() throws Exception {
		String owner = registeredUser("log");
		String video = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
		Bundle extras = facebookProfile(newName("fb") + "@example.com");
		extras.putString("publishId", publishedPoll(owner, "1", video));
		UserExistedActivity chooser = open(UserExistedActivity.class, extras);
		((EditText) chooser.findViewById(R.id.userExistedText)).setText(newName("fb"));
		button(chooser, R.string.Send).performClick();
		Intent next = nextScreen(chooser);
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(owner, next.getStringExtra("posted"));
		assertEquals("1", next.getStringExtra("privateResults"));
		assertEquals(video, next.getStringExtra("video"));
	}

	@Test
	public void termsShowTheirText() throws Exception {
		RegisterActivity register = open(RegisterActivity.class, new Bundle());
		button(register, R.string.TermsOfUse).performClick();
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
		assertEquals(terms.getString(R.string.terms_text),
				((TextView) terms.findViewById(R.id.textTermsBody)).getText().toString());
	}

	@Test
	public void forgotPasswordOpensItsScreen() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Bundle());
		long now = SystemClock.uptimeMillis();
		login.findViewById(R.id.textForgot).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotActivity.class.getName(), next.getComponent().getClassName());
		ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class, next).setup().get();
		assertEquals(forgot.getString(R.string.forgot_text),
				((TextView) forgot.findViewById(R.id.textForgotBody)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	private static <T extends Activity> T open(Class<T> screen, Bundle extras) {
		return Robolectric.buildActivity(screen, new Intent(context(), screen).putExtras(extras)).setup().get();
	}

	/** Publishes a poll by owner through the backend; returns its publish id. */
	private static String publishedPoll(String owner, String privateResults, String video) throws Exception {
		String id = call("savePoll.php", "user", owner, "key", BooleamUtils.createKey("1"), "id_poll", "0",
				"poll", "Lunch", "question", "Pizza or pasta?", "answer", "Pizza", "answer", "Pasta",
				"private_results", privateResults, "url_youtube", video).getString("id");
		String url = call("publishPoll.php", "user", owner, "key", BooleamUtils.createKey(owner), "id_poll", id).getString("url");
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** The extras MainActivity puts when Facebook sign-in answers "2". */
	private static Bundle facebookProfile(String email) {
		Bundle extras = new Bundle();
		extras.putString("email", email);
		extras.putString("profilePic", "https://graph.facebook.com/1/picture?type=large");
		extras.putString("name", "Face Newcomer");
		extras.putString("lastName", "Newcomer");
		return extras;
	}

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
