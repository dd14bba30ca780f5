package net.galnora.app.p2p;

public final class SessionPolicy {
    public static boolean preferInbound(String localNodeId, String remoteNodeId) {
        // Distinct ids give the two sides opposite answers, so exactly one prefers inbound. Equal
        // ids give false on both sides.
        return localNodeId.compareTo(remoteNodeId) > 0;
    }

    /** Compares only the first two '|'-separated fields of the two routes. */
    public static boolean routeChanged(String before, String after) {
        // Limit -1 keeps trailing empty fields, so "a|" still yields two fields.
        String[] old = before.split("\\|", -1), now = after.split("\\|", -1);
        return old.length < 2 || now.length < 2
            || !old[0].equals(now[0]) || !old[1].equals(now[1]);
    }
}
