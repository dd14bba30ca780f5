/*
 * Checks that a new SyncStateStore reports state idle and work "0", and that progress values
 * written through one instance are read back by a second instance on the same Context. The raw
 * galnora_p2p_sync preferences must hold the tip and an updated stamp in epoch seconds.
 */
package net.galnora.app.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncStateStoreTest {
    @Test public void progressKeptAndReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        SyncStateStore fresh = new SyncStateStore(ctx);
        assertEquals("idle", fresh.state());
        assertEquals("0", fresh.work());

        // The stamp is taken in whole seconds before the write, so updated must fall between this
        // value and a second reading taken after it.
        long before = System.currentTimeMillis() / 1000;
        fresh.progress("importing", "peer-7", 120, "9f3a", 4, 96);
        // A fresh instance can see only what was persisted, so these checks would fail if progress
        // kept its values in memory alone.
        SyncStateStore again = new SyncStateStore(ctx);
        assertEquals("importing", again.state());
        assertEquals("peer-7", again.source());
        assertEquals(120, again.tip());
        assertEquals("9f3a", again.work());
        assertEquals(4, again.batches());
        assertEquals(96, again.imported());
        SharedPreferences prefs = ctx.getSharedPreferences("galnora_p2p_sync", Context.MODE_PRIVATE);
        assertEquals(120, prefs.getLong("tip", 0));
        long updated = prefs.getLong("updated", 0);
        assertTrue(updated >= before && updated <= System.currentTimeMillis() / 1000);
    }
}
