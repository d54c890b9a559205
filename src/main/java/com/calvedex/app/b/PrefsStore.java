/*
 * Wraps one named private SharedPreferences file: getters return false, 0 or an empty string for
 * missing keys, and each put writes through the single editor and commits right away.
 */
package com.calvedex.app.b;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each PrefsStore reads and writes its own file.
 */
public class PrefsStore {
    // 설정저장
    public SharedPreferences pref;
    /**
     * Created once and reused by every put, so all edits go through one editor.
     */
    public SharedPreferences.Editor editor;
    Context context;
    String PREFS_NAME;

    public PrefsStore(Context context, String prefsName) {
        this.context = context;
        this.PREFS_NAME = prefsName;
        pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public boolean getBoolean(String key) {
        return pref.getBoolean(key, false);
    }

    public int getInt(String key) {
        return pref.getInt(key, 0);
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        // commit() writes to disk synchronously, blocking the calling thread until done.
        editor.commit();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }
}
