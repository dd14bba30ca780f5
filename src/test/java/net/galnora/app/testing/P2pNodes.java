package net.galnora.app.testing;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.galnora.app.p2p.AndroidP2pNode;

/** Starts P2P nodes, each its own phone on its own loopback port, and stops them all. */
public final class P2pNodes {
    private final List<AndroidP2pNode> started = new ArrayList<>();
    private final Map<AndroidP2pNode, Integer> ports = new IdentityHashMap<>();

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** A node on phone {@code name}, started on a free port with the given seeds. */
    public AndroidP2pNode start(String name, String seeds) throws Exception {
        AndroidP2pNode node = new AndroidP2pNode(new PhoneContext(name));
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
}
