package com.lorravio.booleam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lorravio.booleam.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The host's part of a start: runs the replacement backend on localhost, launches the app's
 * launcher, SplashScreenActivity, under Robolectric as a device does from the app's icon, starts
 * each screen the app asks for in turn, and saves the screen the user then sees as a PNG.
 *
 *   mvn -q test -Dtest=AppStart                                    start from the icon
 *   mvn -q test -Dtest=AppStart -Dlink=http://localhost/poll/ID    open a shared poll link
 *   mvn -q test -Dtest=AppStart -Dpush="New poll"                  deliver a push message, then open it
 *
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer backend = BackendServer.start(Integer.getInteger("port", 8080));
		// the app's setting for its server, read when its classes first load
		System.setProperty("booleam.domain", backend.domain());
		System.setProperty("booleam.imagesDomain", backend.imagesDomain());
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = new Intent(Intent.ACTION_MAIN);
			if (System.getProperty("link") != null) {
				launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
			}
			launch.setClass(context, SplashScreenActivity.class);
			Activity shown = follow(launch);
			if (System.getProperty("push") != null) {
				// as the push service delivers a message to the app's receiver
				Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
				push.setPackage(context.getPackageName());
				push.putExtra("message", System.getProperty("push"));
				context.sendBroadcast(push);
				idle(1000);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = shadowOf(manager).getAllNotifications().get(0);
				System.out.println("Notification: " + notification.tickerText);
				// the user taps the notification
				shown = follow(shadowOf(notification.contentIntent).getSavedIntent());
			}
			File png = new File("target/start-screen.png").getAbsoluteFile();
			save(shown, png);
			System.out.println("Screen shown: " + shown.getClass().getSimpleName() + ", saved as " + png);
		} finally {
			backend.stop();
		}
	}

	/** Starts the activity, then each activity it starts, until one stays; returns that one. */
	private static Activity follow(Intent intent) throws Exception {
		Activity activity = null;
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).setup().get();
			intent = null;
			for (int waited = 0; waited < 8000 && intent == null; waited += 100) {
				idle(100);
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		return activity;
	}

	private static void idle(long millis) throws InterruptedException {
		for (long done = 0; done < millis; done += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
