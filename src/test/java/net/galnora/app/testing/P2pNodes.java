package net.galnora.app.testing;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.galnora.app.p2p.AndroidP2pNode;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts P2P nodes, each its own phone on its own loopback port, and stops them all. */
public final class P2pNodes {
    private final List<AndroidP2pNode> started = new ArrayList<>();
    private final Map<AndroidP2pNode, Integer> ports = new IdentityHashMap<>();

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** A node on phone {@code name}, started on a free port with the given seeds. */
    public AndroidP2pNode start(String name, String seeds) throws Exception {
        return start(new AndroidP2pNode(new PhoneContext(name)), seeds);
    }

    /** Starts node on a free port with the given seeds. */
    public AndroidP2pNode start(AndroidP2pNode node, String seeds) throws Exception {
        int port = freePort();
        started.add(node);
        ports.put(node, port);
        node.start(port, seeds);
        return node;
    }

    public int port(AndroidP2pNode node) { return ports.get(node); }

    public String endpoint(AndroidP2pNode node) { return "127.0.0.1:" + port(node); }

    public void stopAll() {
        for (AndroidP2pNode node : started) node.stop();
        started.clear();
    }

    /** Polls every 25 ms until the condition holds; fails naming {@code what} after {@code ms}. */
    public static void await(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(25);
        }
    }

    /** {@link #await(String, long, Callable)} for up to 30 s. */
    public static void await(Callable<Boolean> condition) throws Exception { await("the condition", 30000, condition); }

    /** The row for nodeId in node's peer table, or an empty object. */
    public static JSONObject peer(AndroidP2pNode node, String nodeId) {
        JSONArray rows = node.peerSummaries();
        for (int i = 0; i < rows.length(); i++) if (nodeId.equals(rows.optJSONObject(i).optString("node_id"))) return rows.optJSONObject(i);
        return new JSONObject();
    }

    /** The node's WAN events, one a line. */
    public static String events(AndroidP2pNode node) {
        JSONArray a = node.wanEventSummaries();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < a.length(); i++) out.append(a.optString(i)).append('\n');
        return out.toString();
    }
}
