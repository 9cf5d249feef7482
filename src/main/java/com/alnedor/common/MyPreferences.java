/*
 * Wraps one app-private SharedPreferences file so callers can read and write settings by the key
 * constants declared here. Every instance opens the same file name, so values written through one
 * instance or Context are seen by all the others. Each put method commits its own single-key edit.
 */
package com.alnedor.common;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {
	private SharedPreferences prefsSettings;
	public static final String  PREFERENCES = "com.alnedor.visittag";
	public static final String  PREF_USER_ID = "PREF_USER_ID";
	public static final String  PREF_PASSWORD = "PREF_PASSWORD";
	public static final String  PREF_AUTO_LOGIN = "PREF_AUTO_LOGIN";
	public static final String  PREF_USER_NAME = "PREF_USER_NAME";
	public static final String  PREF_GUEST = "PREF_GUEST";
	public static final String  PREF_USER_KIND = "PREF_USER_KIND";
	public static final String  PREF_USER_CATEGORY = "PREF_USER_CATEGORY";
	
	/**
	 * Values for the "whereFrom" extra that tells the chat and main screens how they were opened.
	 */
	public static final int WHERE_FROM_MEMBER = 1;
	public static final int WHERE_FROM_GCM = 2;
	public static final int WHERE_FROM_CHAT = 3;
	public static final int WHERE_FROM_LOGIN = 4;
	
	public static final String ADMIN = "ADMIN";
	public static final String SUPERVISOR = "SUPERVISOR";
	public static final String MEMBER = "MEMBER";
	public static final String VISITOR = "VISITOR";
	
	public MyPreferences(Context context){
		// MODE_PRIVATE limits the file to this app's user id, and the same name always yields the
		// same file.
		this.prefsSettings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getPrefsSettings() {
		return prefsSettings;
	}
	
	/**
	 * The getters return the default when the key is absent; if the key holds a value of another
	 * type, the platform throws ClassCastException.
	 */
	public String getString(String key, String defaultValue) {
		return prefsSettings.getString(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		return prefsSettings.getInt(key, defaultValue);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefsSettings.getBoolean(key, defaultValue);
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor edit = this.prefsSettings.edit();
		edit.putInt(key, value);
		// commit writes to storage synchronously, so the new value is visible and persisted by the
		// time this method returns.
		edit.commit();
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor edit = this.prefsSettings.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = this.prefsSettings.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}
}
