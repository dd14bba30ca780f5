/*
 * Checks SessionPolicy's two pure rules: which side of a node pair prefers inbound, and when a
 * route key counts as changed.
 */
package net.galnora.app.p2p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionPolicyTest {
    @Test public void preferInboundOppositeOnTwoSides() {
        // For two distinct ids the answers are opposite, so exactly one side prefers inbound; for
        // equal ids the answer is false.
        assertNotEquals(SessionPolicy.preferInbound("node-a", "node-b"), SessionPolicy.preferInbound("node-b", "node-a"));
        assertFalse(SessionPolicy.preferInbound("node-a", "node-a"));
    }

    @Test public void routeChangedComparesFirstTwoFields() {
        // transport|local address|public host|validated|metered, as AndroidP2pNode builds it
        String wifi = "wifi|192.168.1.5||true|false";
        // Only transport and local address count. Changes to public host, validated or metered are
        // ignored.
        assertFalse(SessionPolicy.routeChanged(wifi, "wifi|192.168.1.5|203.0.113.9|false|true"));
        assertTrue(SessionPolicy.routeChanged(wifi, "mobile|192.168.1.5||true|false"));
        assertTrue(SessionPolicy.routeChanged(wifi, "wifi|192.168.1.6||true|false"));
        // Keys whose second field is empty still compare as equal, while a key with no separator
        // counts as changed even against itself.
        assertFalse(SessionPolicy.routeChanged("wifi|", "wifi|"));
        assertTrue(SessionPolicy.routeChanged("wifi", "wifi"));
    }
}
