/*
 * Gives SDK code one private preferences file, "rtvsdk", separate from the game's own settings.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences, kept apart from the game's.
 */
public final class RTVPrefs {
	private static final String PREFS_NAME = "rtvsdk";

	private final Context context;

	private RTVPrefs(Context context) {
		// Holding the application context keeps an activity passed in from being retained.
		this.context = context.getApplicationContext();
	}

	public static RTVPrefs getInstance(Context context) {
		return new RTVPrefs(context);
	}

	public SharedPreferences getPreference() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
