/*
 * Unit checks for three small p2p value types: how ConnectivityProfile derives its mode and relay
 * flag from its constructor arguments, when a PeerEndpoint counts as usable, and how a
 * NetworkGeneration snapshot goes stale once a change is recorded.
 */
package net.galnora.app.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectivityProfileTest {
    /**
     * Both derived outputs are asserted together, so each row below gives its expected mode and
     * relay flag in one call.
     */
    private static void check(ConnectivityProfile p, ConnectivityMode mode, boolean relay) {
        assertEquals(mode, p.getMode());
        assertEquals(relay, p.getRelayRequired());
    }

    @Test public void modeAndRelayForEachMode() {
        // An advertised host wins over observed inbound traffic; relayCapable never sets the mode.
        check(new ConnectivityProfile("203.0.113.5", 7777, true, true, 3), ConnectivityMode.PUBLIC_ADVERTISED, false);
        // A host of only a space is treated like no host, so the inbound flag decides the mode,
        // and no relay is needed.
        check(new ConnectivityProfile(" ", 0, true, false, 3), ConnectivityMode.INBOUND_OBSERVED, false);
        // With no host and no inbound traffic, only the last argument differs between these two
        // rows: 2 gives relay fallback and 0 gives local-only, and both require a relay.
        check(new ConnectivityProfile("", 0, false, true, 2), ConnectivityMode.OUTBOUND_RELAY_FALLBACK, true);
        check(new ConnectivityProfile("", 0, false, true, 0), ConnectivityMode.LOCAL_ONLY, true);
    }

    @Test public void peerEndpointUsable() {
        // Port 65535 is the top of the valid range, and empty key fields still pass. Port 0 (even
        // with every other field set), port 65536, a blank host or an empty node id each make the
        // endpoint unusable.
        assertTrue(new PeerEndpoint("n1", "10.0.0.2", 65535, "", "", "", false).isUsable());
        assertFalse(new PeerEndpoint("n1", "10.0.0.2", 0, "k", "f", "local-only", true).isUsable());
        assertFalse(new PeerEndpoint("n1", "10.0.0.2", 65536, "", "", "", false).isUsable());
        assertFalse(new PeerEndpoint("n1", " ", 7777, "", "", "", false).isUsable());
        assertFalse(new PeerEndpoint("", "10.0.0.2", 7777, "", "", "", false).isUsable());
    }

    @Test public void generationSnapshotStaleAfterChange() {
        NetworkGeneration gen = new NetworkGeneration();
        long snap = gen.current();
        assertTrue(gen.isCurrent(snap));
        gen.changed();
        assertFalse(gen.isCurrent(snap));
        assertTrue(gen.isCurrent(gen.current()));
    }
}
