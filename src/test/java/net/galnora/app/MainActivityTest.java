package net.galnora.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheNodeOnItsPortAndStopsItOnDestroy() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try (Socket peer = new Socket("127.0.0.1", 6088)) {
            assertTrue(peer.isConnected());
        }
        app.pause().stop().destroy();
        // The test passes only if this connection is refused; an accepted socket fails it.
        try (Socket late = new Socket("127.0.0.1", 6088)) {
            fail("the node still listens after onDestroy");
        } catch (ConnectException expected) {
        }
    }
}
