package net.galnora.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/** App settings in the "galnora_app" preferences, and the app's log. */
public final class AppStateStore {
    private static final String TAG = "GalnoRa";
    private final SharedPreferences prefs;

    public AppStateStore(Context context) { prefs = context.getSharedPreferences("galnora_app", Context.MODE_PRIVATE); }

    public String get(String key, String def) { return prefs.getString(key, def); }

    public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    /** Levels other than ERROR, WARN and DEBUG are logged as INFO; the level text stays in the line. */
    public void addLog(String level, String message) {
        int priority = "ERROR".equals(level) ? Log.ERROR : "WARN".equals(level) ? Log.WARN : "DEBUG".equals(level) ? Log.DEBUG : Log.INFO;
        Log.println(priority, TAG, "[" + level + "] " + message);
    }
}
