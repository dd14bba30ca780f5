package net.galnora.app.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private volatile DatagramSocket lanDiscoverySocket;
    private volatile ServerSocket server;
    private final Map<String, List<String>> directRoutes = new ConcurrentHashMap<>();
    private final ExecutorService exec = Executors.newCachedThreadPool();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, PeerInfo> peerTable = new ConcurrentHashMap<>();
    private final Map<String, Socket> nodeSockets = new ConcurrentHashMap<>();
    private final Set<String> connecting = ConcurrentHashMap.newKeySet();
    private final AtomicInteger inbound = new AtomicInteger(), outbound = new AtomicInteger();
    private volatile boolean running = false;
    private volatile int listenPort = 6088;
    private volatile String lastError = "";
    private volatile String wanMode = "UNKNOWN";

    private final NodeIdentityStore identity;

    /**
     * Listens for signed LAN beacons on UDP 6089 and dials each new peer found. The loop ends when
     * running is cleared or the socket is closed.
     */
    private void lanDiscoveryListenLoop() {
        try {
            // The socket is created unbound so that address reuse can be set before bind, where it
            // takes effect.
            DatagramSocket sock = new DatagramSocket(null);
            lanDiscoverySocket = sock;
            sock.setReuseAddress(true);
            sock.setBroadcast(true);
            sock.bind(new InetSocketAddress("0.0.0.0", 6089));
            // The 5 s receive timeout makes the loop recheck running even when no datagrams
            // arrive.
            sock.setSoTimeout(5000);
            // One buffer is reused for every packet. A datagram over 8192 bytes is truncated and
            // then fails to parse.
            byte[] buf = new byte[8192];
            wanLog("LAN_DISCOVERY_LISTEN", "udp=6089");
            while (running && !sock.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                try {
                    String text = new String(p.getData(), p.getOffset(), p.getLength(), "UTF-8");
                    JSONObject b = new JSONObject(text);
                    if (!"LAN_BEACON".equals(b.optString("type"))) continue;
                    if (!"eco-main-easy-v1".equals(b.optString("network_id"))) continue;
                    if (!NodeIdentityStore.verify(b)) {
                        wanLog("LAN_BEACON_REJECT", "bad_signature from=" + p.getAddress().getHostAddress());
                        continue;
                    }
                    String nodeId = b.optString("node_id", "");
                    // Drops our own beacons, which come back through the broadcast.
                    if (nodeId.isEmpty() || nodeId.equals(identity.nodeId)) continue;
                    int port = b.optInt("listen_port", 0);
                    if (port <= 0 || port > 65535) continue;

                    // The peer host comes from the packet source, not from the beacon body. Only
                    // the port is taken from the beacon.
                    String host = p.getAddress().getHostAddress();
                    if (!privateV4(host)) {
                        wanLog("LAN_BEACON_REJECT", "non_private_source=" + host);
                        continue;
                    }
                    rememberPeer(nodeId, host, port, "lan-broadcast");
                    PeerInfo pi = peerTable.get(nodeId);
                    if (pi != null) {
                        // A fresh beacon clears any backoff or DEAD state, so a LAN peer can be
                        // dialled at once.
                        pi.state = "CANDIDATE";
                        pi.nextRetry = 0L;
                        pi.failCount = 0;
                        pi.tipHeight = b.optInt("tip_height", pi.tipHeight);
                        pi.chainWork = b.optString("chain_work", pi.chainWork);
                    }
                    wanLog("LAN_BEACON_RX", "peer=" + nodeId + " endpoint=" + endpointFor(host, port) + " tip=" + b.optInt("tip_height", 0));
                    if (running && !nodeSockets.containsKey(nodeId)) {
                        // Dialling runs on the pool so a slow connect never stalls receiving.
                        exec.submit(() -> connectEndpoint(endpointFor(host, port)));
                    }
                } catch (Exception e) {
                    wanLog("LAN_BEACON_PARSE_ERROR", e.toString());
                }
            }
        } catch (Exception e) {
            if (running) wanLog("LAN_DISCOVERY_LISTEN_ERROR", e.toString());
        } finally {
            try { if (lanDiscoverySocket != null) lanDiscoverySocket.close(); } catch (Exception ignored) {}
            lanDiscoverySocket = null;
        }
    }

    private void addSeeds(String spec) {
        for (String x : (spec == null ? "" : spec).split(",")) {
            x = x.trim();
            if (!x.isEmpty()) addPeer(x);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                // Inbound sockets get the same 45 s read timeout as outbound ones.
                s.setSoTimeout(45000);
                sockets.add(s);
                inbound.incrementAndGet();
                exec.submit(() -> session(s, true));
            } catch (Exception e) { if (running) lastError = e.toString(); }
        }
    }

    private void connectEndpoint(String spec) {
        if (!running || spec == null || spec.isEmpty()) return;
        // Only one dial per spec string at a time. The spec stays claimed until the session ends,
        // because session() runs on this thread.
        if (!connecting.add(spec)) return;
        PeerInfo peer = null;
        try {
            String[] p = parseEndpoint(spec);
            if (p == null) return;
            String h = p[0].trim();
            int port = Integer.parseInt(p[1].trim());
            if (isSelf(h, port)) return;
            for (PeerInfo pi : peerTable.values()) {
                if (pi.host.equals(h) && pi.port == port) { peer = pi; break; }
            }
            if (peer != null && !peer.nodeId.isEmpty() && nodeSockets.containsKey(peer.nodeId)) return;
            // Relay peers are reachable only through the relay, so they are never dialled
            // directly.
            if (isRelayPseudoHost(h) || (peer != null && "relay".equals(peer.source))) {
                wanLog("DIRECT_SKIP_RELAY", "endpoint=" + spec + " node=" + (peer == null ? "" : peer.nodeId) + " reason=relay_transport_only");
                return;
            }
            // nextRetry is in epoch seconds.
            long now = System.currentTimeMillis() / 1000;
            if (peer != null && peer.nextRetry > now) return;
            wanLog("CONNECT_ATTEMPT", "endpoint=" + spec + " source=" + (peer == null ? "unknown" : peer.source)
                    + " state=" + (peer == null ? "unknown" : peer.state) + " mode=" + wanMode);
            List<String> candidates = new ArrayList<>();
            candidates.add(endpointFor(h, port));
            if (peer != null) {
                for (String route : directRoutes.getOrDefault(peer.nodeId, Collections.emptyList())) {
                    if (!candidates.contains(route)) candidates.add(route);
                }
            }
            Socket s = null;
            // At most four endpoints are tried: the given endpoint first, then known direct routes
            // without duplicates. Each try has a 4 s connect timeout.
            for (String candidate : candidates.subList(0, Math.min(4, candidates.size()))) {
                String[] cp = parseEndpoint(candidate);
                if (cp == null) continue;
                Socket c = new Socket();
                try {
                    c.setKeepAlive(true);
                    c.connect(new InetSocketAddress(cp[0], Integer.parseInt(cp[1])), 4000);
                    s = c;
                    break;
                } catch (IOException e) {
                    c.close();
                    wanLog("ENDPOINT_FAIL", candidate + " " + e.getMessage());
                }
            }
            if (s == null) throw new IOException("all_direct_endpoints_failed");
            s.setSoTimeout(45000);
            sockets.add(s);
            outbound.incrementAndGet();
            wanLog("TCP_CONNECTED", "endpoint=" + spec + " local=" + s.getLocalSocketAddress() + " remote=" + s.getRemoteSocketAddress());
            // Blocks for the whole session, so the finally block runs only after it closes.
            session(s, false);
        } catch (Exception e) {
            lastError = e.toString();
            wanLog("CONNECT_FAIL", "endpoint=" + spec + " error=" + e.getClass().getSimpleName() + ":" + e.getMessage());
            if (peer != null) markPeerFailure(peer, e.toString());
        } finally {
            connecting.remove(spec);
        }
    }

    private void markPeerFailure(PeerInfo pi, String err) {
        // Relay peers never back off or go DEAD.
        if (pi == null || "relay".equals(pi.source) || isRelayPseudoHost(pi.host)) return;
        long now = System.currentTimeMillis() / 1000;
        pi.failCount++;
        pi.lastError = err == null ? "" : err;
        // retry delays in seconds, growing with consecutive failures
        long[] backoff = new long[]{120, 900, 7200, 21600};
        // For example, failCount 1 waits 120 s, 2 waits 900 s and 3 waits 7200 s and marks the
        // peer DEAD. Four or more failures wait 21600 s.
        long wait = backoff[Math.min(pi.failCount - 1, backoff.length - 1)];
        pi.nextRetry = now + wait;
        pi.state = pi.failCount >= 3 ? "DEAD" : "BACKOFF";
        wanLog("PEER_BACKOFF", "peer=" + endpointFor(pi.host, pi.port) + " failures=" + pi.failCount + " state=" + pi.state + " retry_in=" + wait + "s error=" + pi.lastError);
    }

    private void markPeerActive(PeerInfo pi) {
        if (pi == null) return;
        long now = System.currentTimeMillis() / 1000;
        boolean changed = !"ACTIVE".equals(pi.state);
        pi.failCount = 0; pi.nextRetry = 0L; pi.lastError = ""; pi.lastSuccess = now; pi.lastSeen = now; pi.lastPong = now; pi.state = "ACTIVE";
        if (changed) wanLog("PEER_ACTIVE", "peer=" + endpointFor(pi.host, pi.port) + " node=" + pi.nodeId + " direction=" + pi.direction);
    }

    private boolean isSelf(String h, int port) {
        // Only an address on our own listen port can be ourselves.
        if (port != listenPort || h == null) return false;
        String x = h.trim();
        if (x.startsWith("[") && x.endsWith("]")) x = x.substring(1, x.length() - 1);
        if ("localhost".equalsIgnoreCase(x)) return true;
        // Only literal IPs are resolved, so a hostname other than localhost never triggers a DNS
        // lookup here. A non-null interface means the address belongs to this machine.
        if (x.contains(":") || x.matches("[0-9.]+")) {
            try {
                InetAddress a = InetAddress.getByName(x);
                return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
            } catch (Exception ignored) {}
        }
        return false;
    }

    private void rejectSelfIdentity(JSONObject hello) throws IOException {
        JSONObject auth = hello.optJSONObject("auth");
        // Checks both the top-level identity and the auth block. Either match rejects the
        // connection.
        boolean sameNode = PeerTrafficGate.isOwnIdentity(identity.nodeId, identity.publicKeyB64, hello.optString("node_id", ""), hello.optString("public_key", ""))
                || (auth != null && PeerTrafficGate.isOwnIdentity(identity.nodeId, identity.publicKeyB64, auth.optString("node_id", ""), auth.optString("public_key", "")));
        if (sameNode) {
            wanLog("SELF_CONNECTION_REJECTED", "node=" + hello.optString("node_id", "") + " authenticated_identity_matches_local");
            throw new IOException("self_connection");
        }
    }

    /**
     * Returns the first IPv4 address of an up, non-loopback interface, or "" if there is none.
     */
    private String localAddress() {
        try {
            for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
                NetworkInterface ni = nis.nextElement(); if (!ni.isUp() || ni.isLoopback()) continue;
                for (Enumeration<InetAddress> ads = ni.getInetAddresses(); ads.hasMoreElements();) {
                    InetAddress a = ads.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    private void rememberPeer(String nodeId, String host, int port, String source) {
        if (identity.nodeId.equals(nodeId) || host == null || host.trim().isEmpty() || port <= 0 || port > 65535 || isSelf(host, port)) return;
        String localIp = localAddress();
        // Private addresses heard by gossip from another private LAN are unreachable from here, so
        // they are dropped.
        if ("gossip".equals(source) && privateV4(host) && privateV4(localIp) && !samePrivateLan(localIp, host)) {
            wanLog("PEER_DROP_STALE", "foreign_private_gossip=" + host + ":" + port + " local=" + localIp);
            return;
        }
        // Peers without a node id are keyed by host:port. This can leave two entries for one node
        // once its id becomes known.
        String key = nodeId == null || nodeId.isEmpty() ? host + ":" + port : nodeId;
        PeerInfo existing = peerTable.get(key);
        // Gossip cannot revive a DEAD peer. Only the listed direct sources can.
        if (existing != null && "DEAD".equals(existing.state) && "gossip".equals(source)) return;
        PeerInfo pi = peerTable.computeIfAbsent(key, k -> new PeerInfo());
        if (nodeId != null && !nodeId.isEmpty()) pi.nodeId = nodeId;
        pi.host = host; pi.port = port; pi.lastSeen = System.currentTimeMillis() / 1000;
        if (source != null && !source.isEmpty()) pi.direction = source;
        // Gossip never overwrites source, while direction takes any non-empty source.
        if ("manual".equals(source) || "registry".equals(source) || "lan-broadcast".equals(source) || "relay".equals(source)) pi.source = source;
        // Above 256 entries, the entry with the oldest lastSeen is evicted.
        if (peerTable.size() > 256) {
            String evict = null; long oldest = Long.MAX_VALUE;
            for (Map.Entry<String, PeerInfo> e : peerTable.entrySet()) {
                if (e.getValue().lastSeen < oldest) { oldest = e.getValue().lastSeen; evict = e.getKey(); }
            }
            if (evict != null) peerTable.remove(evict);
        }
    }

    private JSONArray peerSample() {
        JSONArray peers = new JSONArray();
        String localIp = localAddress();
        int added = 0;
        List<PeerInfo> candidates = new ArrayList<>(peerTable.values());
        // Sorted so that lower peerPriority values are sampled first.
        candidates.sort((a,b) -> Integer.compare(peerPriority(a), peerPriority(b)));
        for (PeerInfo pi : candidates) {
            if (pi.host.isEmpty() || pi.port <= 0 || "DEAD".equals(pi.state) || "BACKOFF".equals(pi.state)) continue;
            if ("gossip".equals(pi.source) && privateV4(pi.host) && privateV4(localIp) && !samePrivateLan(localIp, pi.host)) continue;
            peers.put(pi.json());
            // At most 16 peers, plus the self entry below, so up to 17 entries.
            if (++added >= 16) break;
        }
        // With no local IPv4 address, no self entry is advertised.
        if (!localIp.isEmpty()) {
            JSONObject self = new JSONObject();
            try {
                self.put("node_id", identity.nodeId); self.put("host", localIp); self.put("port", listenPort); self.put("last_seen", System.currentTimeMillis() / 1000);
            } catch (Exception ignored) {}
            peers.put(self);
        }
        return peers;
    }
}
