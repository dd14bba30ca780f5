/*
 * Persists the latest sync progress in private SharedPreferences. Each value reads back with a
 * default when nothing is stored yet: idle state, empty source, zero counts and work of "0".
 */
package net.galnora.app.p2p;

import android.content.Context;
import android.content.SharedPreferences;

public final class SyncStateStore {
    private final SharedPreferences prefs;
    public SyncStateStore(Context ctx){ prefs=ctx.getSharedPreferences("galnora_p2p_sync",Context.MODE_PRIVATE); }
    public void progress(String state,String source,long tip,String work,long batches,long imported){
        // One editor writes every field plus a timestamp in seconds, and apply commits them to
        // disk asynchronously.
        prefs.edit().putString("state",state).putString("source",source).putLong("tip",tip).putString("work",work).putLong("batches",batches).putLong("imported",imported).putLong("updated",System.currentTimeMillis()/1000).apply();
    }
    public String state(){ return prefs.getString("state","idle"); }
    public String source(){ return prefs.getString("source",""); }
    public long tip(){ return prefs.getLong("tip",0); }
    public String work(){ return prefs.getString("work","0"); }
    public long batches(){ return prefs.getLong("batches",0); }
    public long imported(){ return prefs.getLong("imported",0); }
}
