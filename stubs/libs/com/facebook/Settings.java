// Stand-in for the Facebook SDK 3.x Settings.
package com.facebook;

import android.content.Context;

public class Settings {

	/** The stand-in has no signing certificate to hash, so there is no signature. */
	public static String getApplicationSignature(Context context) {
		return null;
	}
}
