package com.lorravio.booleam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the replacement backend, started once in-process on a
 * free port. Each test makes its own users, so tests do not see each other's data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private static BackendServer backend;
	private static int counter;

	@Before
	public void pointAppAtBackend() {
		if (backend == null) {
			backend = BackendServer.start(0);
		}
		BooleamUtils.domain = backend.domain();
		BooleamUtils.imagesDomain = backend.imagesDomain();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user name no other test uses. */
	protected static synchronized String newName(String prefix) {
		return prefix + (++counter) + System.nanoTime() % 100000;
	}

	/**
	 * Runs the main looper, its clock going on 100 ms a turn, until the condition holds, while
	 * background tasks talk to the backend.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Calls an endpoint of the backend directly, to set up what a test starts from. */
	protected static JSONObject call(String endpoint, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.domain() + endpoint).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(bytes.toString("UTF-8"));
	}

	/** Registers a user on the backend and stores it as the signed-in user, as the login screens do. */
	protected static String signedInUser(String prefix) throws Exception {
		String user = newName(prefix);
		call("newUser.php", "name", user + " Name", "user", user, "email", user + "@example.com",
				"password", BooleamUtils.md5("secret1"), "key", BooleamUtils.createKey(user));
		SharedPreferences.Editor editor = context().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit();
		editor.putString("User", user);
		editor.commit();
		return user;
	}
}
