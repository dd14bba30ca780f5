package net.galnora.app.testing;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/**
 * One phone in a test that runs several: its own files dir and preferences over the Robolectric
 * application, and itself as its application context, so a node, its chain, identity and settings
 * are this phone's alone.
 */
public final class PhoneContext extends ContextWrapper {
    private final String name;
    private final File files;

    public PhoneContext(String name) {
        super(RuntimeEnvironment.getApplication());
        this.name = name;
        files = new File(getBaseContext().getFilesDir(), "phones/" + name);
        files.mkdirs();
    }

    @Override public Context getApplicationContext() { return this; }
    @Override public File getFilesDir() { return files; }
    @Override public SharedPreferences getSharedPreferences(String prefs, int mode) {
        return getBaseContext().getSharedPreferences(name + "." + prefs, mode);
    }
}
