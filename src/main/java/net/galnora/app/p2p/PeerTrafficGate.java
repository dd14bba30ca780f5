/*
 * Tracks, per peer, at most one outstanding request and when the next one may be sent. begin hands
 * out a random request id, or null when the peer is busy, paused, rate-limited or the table is
 * full. complete clears the id only when both the id and the type match, and pause blocks the peer
 * for a minute. retryDue and paused poll the same per-peer state, and every method is synchronized
 * on the instance, which guards the shared map.
 */
package net.galnora.app.p2p;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class PeerTrafficGate {
    private final Map<String, State> peers = new HashMap<>();
    /**
     * A retryAt of Long.MAX_VALUE means no pause is set, and an empty id means no request is in
     * flight.
     */
    private static final class State { String id = ""; String type = ""; long deadline = 0, retryAt = Long.MAX_VALUE, nextHeaders = 0, touched = 0; }

    /**
     * Null or empty local values never match, so an unset identity is never treated as self.
     */
    static boolean isOwnIdentity(String nodeId, String authenticationKey, String remoteNodeId, String remoteKey) {
        return (nodeId != null && !nodeId.isEmpty() && nodeId.equals(remoteNodeId))
                || (authenticationKey != null && !authenticationKey.isEmpty()
                    && authenticationKey.equals(remoteKey));
    }

    synchronized String begin(String peer, String type, long now) {
        if (peer == null || peer.isEmpty()) return null;
        // Drops peers untouched for over ten minutes before the size check, so stale entries free
        // room under the 256-peer cap.
        peers.entrySet().removeIf(e -> now - e.getValue().touched > 600_000);
        State state = peers.get(peer);
        if (state == null) {
            if (peers.size() >= 256) return null;
            peers.put(peer, state = new State());
        }
        state.touched = now;
        if (!state.id.isEmpty() && now < state.deadline) return null;
        if (state.retryAt != Long.MAX_VALUE && now < state.retryAt) return null;
        // HEADERS requests are spaced at least one second apart. For example, if a call at 1_000
        // was completed, a call at 1_500 records retryAt 2_000 and returns null.
        if ("HEADERS".equals(type) && now < state.nextHeaders) { state.retryAt = state.nextHeaders; return null; }
        state.id = UUID.randomUUID().toString().replace("-", "");
        state.type = type;
        state.deadline = now + 30_000;
        // Reaching this point means any earlier pause has elapsed, so it is cleared.
        state.retryAt = Long.MAX_VALUE;
        if ("HEADERS".equals(type)) state.nextHeaders = now + 1_000;
        return state.id;
    }

    synchronized boolean complete(String peer, String type, String id) {
        State state = peers.get(peer);
        if (state == null || state.id.isEmpty() || !state.id.equals(id) || !state.type.equals(type)) return false;
        state.id = "";
        return true;
    }

    synchronized void pause(String peer, long now) {
        State state = peers.get(peer);
        if (state == null) return;
        state.id = "";
        state.retryAt = now + 60_000;
        state.touched = now;
    }
    synchronized boolean retryDue(String peer, long now) {
        State state = peers.get(peer);
        return state != null && ((!state.id.isEmpty() && now >= state.deadline) || now >= state.retryAt);
    }
    synchronized boolean paused(String peer, long now) {
        State state = peers.get(peer);
        return state != null && state.retryAt != Long.MAX_VALUE && now < state.retryAt;
    }
}
