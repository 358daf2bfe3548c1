package com.lorravio.booleam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server addresses and helpers shared by the screens and tasks.
 */
public class BooleamUtils {

	// base URLs of the web services and of the images; both end with "/"
	public static String domain = System.getProperty("booleam.domain", "http://localhost:8080/");
	public static String imagesDomain = System.getProperty("booleam.imagesDomain", "http://localhost:8080/images/");

	// the push service's sender id (the Google API project number)
	private static final String SENDER_ID = "SENDER_ID_PLACEHOLDER";

	private static final Pattern YOUTUBE_ID = Pattern.compile("(?:watch\\?v=|youtu\\.be/|embed/)([\\w-]{11})");

	/**
	 * Request signature the server checks: md5 of the salt and the value.
	 */
	public static String createKey(String value) {
		return md5("KEY_SALT_PLACEHOLDER" + value);
	}

	/**
	 * Lower-case hex md5, as PHP's md5().
	 */
	public static String md5(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(value.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isConnected(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The logged-in user name, "empty" when nobody is logged in.
	 */
	public static String getUser(Context context) {
		return prefs(context).getString("User", "empty");
	}

	public static String getIdLang(Context context) {
		return prefs(context).getString("idLang", "1");
	}

	/**
	 * The push registration id: asked once from the push service, then kept under "regId"; ""
	 * when the service fails. Called from background tasks only (register blocks).
	 */
	public static String getRegId(Context context) {
		String regId = prefs(context).getString("regId", "");
		if (regId.equals("")) {
			try {
				regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
				prefs(context).edit().putString("regId", regId).commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return regId;
	}

	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return Integer.toString(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	/**
	 * Applies the stored "locale" to the resources and returns it, English when none is stored.
	 */
	public static Locale setLang(Activity activity) {
		String lang = prefs(activity).getString("locale", "");
		if (lang.equalsIgnoreCase("")) {
			return new Locale("en");
		}
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config,
				activity.getBaseContext().getResources().getDisplayMetrics());
		return locale;
	}

	public static String generateString(Random random, String characters, int length) {
		char[] text = new char[length];
		for (int i = 0; i < length; i++) {
			text[i] = characters.charAt(random.nextInt(characters.length()));
		}
		return new String(text);
	}

	/**
	 * The video id of a watch?v=, youtu.be/ or embed/ link; the text itself when it is none of those.
	 */
	public static String getYoutubeVideoIdFromUrl(String url) {
		if (url == null) {
			return null;
		}
		Matcher matcher = YOUTUBE_ID.matcher(url);
		return matcher.find() ? matcher.group(1) : url;
	}

	/**
	 * The dialog shown when the server can't be reached; its button closes the app.
	 */
	public static AlertDialog getNetworkErrorDialog(final Activity activity, String button, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setNeutralButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
				System.exit(0);
			}
		});
		return builder.create();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
	}
}
