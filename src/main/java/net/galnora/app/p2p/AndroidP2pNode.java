package net.galnora.app.p2p;

import android.content.Context;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private static final int MAX_PEERS = 256;
    private static final int TARGET_OUTBOUND = 4;
    private static final int SYNC_BATCH = 250;
    /**
     * All *_SEC values are seconds; for example 30L * 60L is 1800 s and BACKOFF_EVICT_SEC is 21600
     * s.
     */
    private static final long PEER_STALE_SEC = 30L * 60L;
    private static final long ACTIVE_STALE_SEC = 45L;
    private static final long BACKOFF_EVICT_SEC = 6L * 60L * 60L;
    private static final long DEAD_EVICT_SEC = 10L * 60L;
    private static final int DEAD_AFTER_FAILS = 3;
    private static final long LAN_BEACON_INTERVAL_SEC = 5L;
    private static final int LAN_DISCOVERY_PORT = 6089;

    private static final long CANDIDATE_EVICT_SEC = 30L * 60L;
    private static final long RELAY_POLL_INTERVAL_SEC = 3L;
    private static final long RELAY_PEER_STALE_SEC = 45L;

    private final Context appContext;
    private final NodeIdentityStore identity;
    private final UpnpIgd upnp;
    private final AtomicBoolean upnpBusy = new AtomicBoolean();
    private final TcpPunch tcpPunch;
    private final Map<String, List<String>> directRoutes = new ConcurrentHashMap<>();
    private final Set<String> punchCapable = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> relayPingAt = new ConcurrentHashMap<>();
    private final Map<String, Long> wanNonces = new ConcurrentHashMap<>();
    private static final long FOREIGN_PRIVATE_GOSSIP_EVICT_SEC = 60L;
    private final Map<String, String> relayKeys = new ConcurrentHashMap<>();
    private final Map<Socket, String> punchExpected = new ConcurrentHashMap<>();
    private final EcoChainStore chain;
    private final AppStateStore state;
    private volatile ServerSocket server;
    private volatile DatagramSocket lanDiscoverySocket;
    private final ExecutorService exec = Executors.newCachedThreadPool();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<Socket, Boolean> sessionInbound = new ConcurrentHashMap<>();
    private final Map<DataOutputStream, PeerWriter> writers = new ConcurrentHashMap<>();
    private final Map<Socket, DataOutputStream> outs = new ConcurrentHashMap<>();
    private final Map<Socket, JSONArray> peerCaps = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final Map<String, PeerInfo> peerTable = new ConcurrentHashMap<>();
    private final Map<String, Socket> nodeSockets = new ConcurrentHashMap<>();
    private final Set<String> connecting = ConcurrentHashMap.newKeySet();
    private final AtomicInteger inbound = new AtomicInteger();
    private final AtomicInteger outbound = new AtomicInteger();
    private final Map<String, Long> workRequests = new ConcurrentHashMap<>();
    private final PeerTrafficGate trafficGate = new PeerTrafficGate();
    private final Map<String, ForkDownload> forkDownloads = new ConcurrentHashMap<>();

    private final Map<String, JSONObject> knownWork = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> pendingRemoteWork = new ConcurrentHashMap<>();
    private final Map<String, Long> pendingRemoteWorkSince = new ConcurrentHashMap<>();
    private final Set<String> confirmations = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> pingSent = new ConcurrentHashMap<>();
    private final Set<String> relayPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> relayLastSeen = new ConcurrentHashMap<>();
    private final Map<String, String> relayChallenges = new ConcurrentHashMap<>();
    private final Map<String, Long> relayChallengeIssued = new ConcurrentHashMap<>();
    private final Map<String, Long> txConfirmationSeen = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> pendingInputTransactions = new ConcurrentHashMap<>();
    private final Map<String, Long> pendingInputSince = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSourceRepair = new ConcurrentHashMap<>();
    private volatile boolean running = false;
    private volatile long lastLanBeaconLog = 0L;
    private volatile int listenPort = 6088;
    private volatile String lastError = "";
    private volatile String lastPeer = "";

    private volatile String registryUrl = "http://registry.example/server/api.php";
    private volatile String registryStatus = "not contacted";
    private volatile long lastRegistryTick = 0L;
    private volatile boolean opSyncing = false;
    private volatile boolean opMining = false;
    /**
     * Precedence is fixed: stopped (5) beats everything, mining (7) beats syncing (6), and either
     * beats plain connectivity (4 with any direct or relay peer, else 3).
     */
    private int statusCode() {
        if (!running) return 5;
        if (opMining) return 7;
        if (opSyncing) return 6;
        if (connected() > 0) return 4;
        return 3;
    }

    private volatile int registryPeers = 0;
    private volatile int networkNodes = -1;
    private volatile int registeredNodes = -1;
    private volatile String balanceReportAddress = "";
    private volatile double balanceReportValue = -1;
    private volatile long balanceReportExpires = 0L;

    /**
     * Balance is cached per address for 20 seconds so frequent status reports do not rescan the
     * chain. An address not starting with "ECO_" returns -1 without touching the cache. The method
     * is synchronized so address, value and expiry are always updated together.
     */
    private synchronized double ownReportedBalance() {
        String address = state.get("tx_from", "");
        if (!address.startsWith("ECO_")) return -1;
        long now = System.currentTimeMillis() / 1000L;
        if (address.equals(balanceReportAddress) && now < balanceReportExpires) {
            return balanceReportValue;
        }
        balanceReportValue = chain.chainBalance(address);
        balanceReportAddress = address;
        // Example: computed at now=1000, the value is reused through now=1019 and recomputed at
        // 1020, or sooner if tx_from changes.
        balanceReportExpires = now + 20L;
        return balanceReportValue;
    }
    private volatile String syncSource = "idle";
    private volatile String syncProgress = "Waiting for peer chain status";
    private volatile String httpBootstrapStatus = "not needed";
    private volatile long lastHttpBootstrap = 0L;
    private volatile boolean httpBootstrapComplete = false;
    private volatile int syncRemoteTip = 0;
    private volatile String syncRemoteNode = "";

    private volatile String networkTransport = "unknown";
    private volatile String wanMode = "UNKNOWN";
    private volatile String networkFingerprint = "";
    private volatile String publicDirectHost = "";
    private volatile String wanLastEvent = "";
    private volatile boolean networkMetered = false;
    private volatile boolean networkValidated = false;
    private volatile boolean inboundObserved = false;
    private volatile long lastWanRegistryLog = 0L;
    private volatile long lastRelayPoll = 0L;
    private volatile String relayStatus = "idle";
    private volatile String txRelayStatus = "idle";
    private volatile long lastTxMaintenance = 0L;
    private volatile long lastRewardReconcile = 0L;
    private final AtomicBoolean rewardReconcileBusy = new AtomicBoolean(false);
    private final ConcurrentLinkedDeque<String> wanEvents = new ConcurrentLinkedDeque<>();
    private volatile long nextHttpChainRetry = 0L;

    public AndroidP2pNode(Context context) throws Exception {
        // The application context is held so the node does not keep the caller's Activity alive.
        appContext = context.getApplicationContext();
        identity = new NodeIdentityStore(appContext);
        upnp = new UpnpIgd(identity.fingerprint);
        tcpPunch = new TcpPunch(new TcpPunch.Host() {
            @Override
            public String nodeId() {
                return AndroidP2pNode.this.identity.nodeId;
            }

            @Override
            public String registryUrl() {
                return AndroidP2pNode.this.registryUrl;
            }

            @Override
            public JSONObject sign(JSONObject message) throws Exception {
                return AndroidP2pNode.this.identity.sign(message);
            }

            @Override
            public void send(String peerId, JSONObject message) throws Exception {
                // only peers that passed the relay handshake may carry punch traffic
                if (!AndroidP2pNode.this.relayPeers.contains(peerId)) {
                    throw new IOException("relay_not_authenticated");
                }
                AndroidP2pNode.this.relaySend(peerId, message);
            }

            @Override
            public void connected(String peerId, Socket socket, boolean isInbound) {
                // A punch that completes after stop is closed instead of starting a session.
                if (!AndroidP2pNode.this.running) {
                    try { socket.close(); } catch (Exception ignored) {}
                    return;
                }
                // The expected peer id is recorded and the socket is registered and counted before
                // session starts, so the session and stop both see it.
                AndroidP2pNode.this.punchExpected.put(socket, peerId);
                AndroidP2pNode.this.sockets.add(socket);
                (isInbound ? AndroidP2pNode.this.inbound : AndroidP2pNode.this.outbound).incrementAndGet();
                AndroidP2pNode.this.session(socket, isInbound);
            }

            @Override
            public void log(String event, String detail) {
                AndroidP2pNode.this.wanLog(event, detail);
            }

            @Override
            public boolean running() {
                return AndroidP2pNode.this.running;
            }
        }, exec);
        chain = new EcoChainStore(appContext);
        state = new AppStateStore(appContext);
        try {
            // A corrupt or missing stored key map leaves relayKeys empty. A bad entry ends the
            // restore but keeps the entries read before it.
            JSONObject stored = new JSONObject(state.get("p2p_peer_keys_v1", "{}"));
            Iterator<String> keys = stored.keys();
            // restore at most 512 remembered relay keys
            while (keys.hasNext() && relayKeys.size() < 512) {
                String key = keys.next();
                relayKeys.put(key, stored.getString(key));
            }
        } catch (Exception ignored) {}
        refreshNetworkState(false);
    }

    /**
     * Calling start while running does nothing. A port of zero or less falls back to 6088. Bind
     * happens before running is set, so a bind failure throws and leaves running false.
     */
    public synchronized void start(int port, String knownPeers) throws Exception {
        if (running) return;
        listenPort = port > 0 ? port : 6088;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(listenPort));
        running = true;
        refreshNetworkState(false);
        wanLog("NODE_START", "port=" + listenPort + " transport=" + networkTransport + " mode=" + wanMode);
        exec.submit(this::acceptLoop);
        exec.submit(this::lanDiscoveryListenLoop);
        // Initial delays are staggered (1, 2, 3 s) so the periodic tasks do not all fire on the
        // single scheduler thread at once. With scheduleWithFixedDelay, a run that throws cancels
        // all later runs of that task.
        scheduler.scheduleWithFixedDelay(this::lanDiscoveryBeacon, 1, LAN_BEACON_INTERVAL_SEC, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(this::relayTickSafe, 2, RELAY_POLL_INTERVAL_SEC, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(this::txMaintenanceSafe, 3, 5, TimeUnit.SECONDS);
        addSeeds(knownPeers);
        scheduler.scheduleWithFixedDelay(this::maintenance, 2, 10, TimeUnit.SECONDS);
        // UPnP work is handed to the cached pool so a slow gateway does not hold up the single
        // scheduler thread.
        scheduler.scheduleWithFixedDelay(() -> exec.submit(this::upnpTick), 1, 15, TimeUnit.SECONDS);
    }

    /**
     * running is cleared first so accept loops and the punch callback see the stop before sockets
     * close. The peer table and relay keys are kept across a stop.
     */
    public synchronized void stop() {
        wanLog("NODE_STOP", "connected=" + connected() + " inbound=" + inbound() + " outbound=" + outbound());
        running = false;
        exec.submit(upnp::close);
        tcpPunch.close();
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        try { if (lanDiscoverySocket != null) lanDiscoverySocket.close(); } catch (Exception ignored) {}
        for (Socket s : sockets) {
            try { s.close(); } catch (Exception ignored) {}
        }
        sockets.clear();
        outs.clear();
        peerCaps.clear();
        nodeSockets.clear();
        connecting.clear();
        relayPeers.clear();
        relayLastSeen.clear();
        relayChallenges.clear();
        relayChallengeIssued.clear();
        txConfirmationSeen.clear();
        pendingInputTransactions.clear();
        pendingInputSince.clear();
        lastSourceRepair.clear();
        // Pending requests are failed before the map is cleared so no caller waits forever on a
        // reply that cannot arrive.
        for (CompletableFuture<JSONObject> f : pending.values()) f.completeExceptionally(new IOException("P2P stopped"));
        pending.clear();
        inbound.set(0);
        outbound.set(0);
    }

    public boolean isRunning() { return running; }
    public int inbound() { return inbound.get(); }
    public int outbound() { return outbound.get(); }
    /**
     * A peer connected both directly and through the relay counts once. Example: direct {A,B} and
     * relay {B,C} gives 3.
     */
    public int connected() {
        Set<String> ids = new HashSet<>(nodeSockets.keySet());
        ids.addAll(relayPeers);
        return ids.size();
    }

    public int directConnected() {
        return nodeSockets.size();
    }

    public int relayConnected() {
        return relayPeers.size();
    }

    public String relayStatus() {
        return relayStatus;
    }

    public String txRelayStatus() {
        return txRelayStatus;
    }

    /**
     * DEAD peers are excluded here but counted in backupPeers together with BACKOFF.
     */
    public int known() {
        int count = 0;
        for (PeerInfo peer : peerTable.values()) {
            if (!"DEAD".equals(peer.state)) count++;
        }
        return count;
    }

    public int backupPeers() {
        int count = 0;
        for (PeerInfo peer : peerTable.values()) {
            if ("BACKOFF".equals(peer.state) || "DEAD".equals(peer.state)) count++;
        }
        return count;
    }

    public String nodeId() { return identity.nodeId; }
    public String lastError() { return lastError; }
    public String lastPeer() { return lastPeer; }
    public EcoChainStore chain() { return chain; }
    public int knownWorkCount() { return knownWork.size(); }
    public int confirmationCount() { return confirmations.size(); }
    public long txAcceptedCount() { return chain.txAcceptedCount(); }
    public long txRejectedCount() { return chain.txRejectedCount(); }
    public String lastTxValidation() { return chain.lastTxValidation(); }

    /**
     * A null or blank URL is ignored and the previous registry URL stays.
     */
    public void setRegistryUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            registryUrl = url.trim();
        }
    }

    public String registryStatus() {
        return registryStatus;
    }

    public int registryPeers() {
        return registryPeers;
    }

    /**
     * Returns -1 unless the registry status starts with "online", so stale counts are not reported
     * after the registry goes unreachable.
     */
    public int networkNodes() {
        return registryStatus.startsWith("online") ? networkNodes : -1;
    }

    public int registeredNodes() {
        return registryStatus.startsWith("online") ? registeredNodes : -1;
    }

    public String networkTransport() {
        return networkTransport;
    }

    public String wanMode() {
        return wanMode;
    }

    public String publicDirectHost() {
        return publicDirectHost;
    }

    public boolean networkMetered() {
        return networkMetered;
    }

    public boolean networkValidated() {
        return networkValidated;
    }

    public boolean inboundObserved() {
        return inboundObserved;
    }

    public String wanLastEvent() {
        return wanLastEvent;
    }

    public void runWanProbeNow() {
        exec.submit(() -> {
            try {
                wanLog("WAN_PROBE_START", "manual");
                refreshNetworkState(true);
                registryTick();
                wanLog("WAN_PROBE_DONE", "mode=" + wanMode + " connected=" + connected() + " registry_peers=" + registryPeers);
            } catch (Exception e) {
                wanLog("WAN_PROBE_ERROR", e.toString());
            }
        });
    }

    /**
     * Returns at most the first 40 events in deque order.
     */
    public JSONArray wanEventSummaries() {
        JSONArray a = new JSONArray();
        int count = 0;
        for (String evt : wanEvents) {
            a.put(evt);
            count++;
            if (count >= 40) break;
        }
        return a;
    }

    public String syncSource() {
        return syncSource;
    }

    public String syncProgress() {
        return syncProgress;
    }

    public String httpBootstrapStatus() {
        return httpBootstrapStatus;
    }

    public boolean httpBootstrapComplete() {
        return httpBootstrapComplete;
    }

    public void setOperationalState(boolean syncing, boolean mining) {
        opSyncing = syncing;
        opMining = mining;
    }

    /**
     * Rows are ordered by peerPriority ascending, then by most recent lastSeen, and capped at 60.
     */
    public JSONArray peerSummaries() {
        JSONArray a = new JSONArray();
        long now = System.currentTimeMillis() / 1000L;
        List<PeerInfo> peers = new ArrayList<>();
        for (PeerInfo peer : peerTable.values()) {
            if (peer == null) continue;
            // Idle time counts from the later of lastSeen and lastSuccess.
            long idle = now - Math.max(peer.lastSeen, peer.lastSuccess);
            // dead peers stay listed for one minute only
            if ("DEAD".equals(peer.state) && idle > 60L) continue;
            peers.add(peer);
        }
        peers.sort((p1, p2) -> {
            int rank1 = peerPriority(p1);
            int rank2 = peerPriority(p2);
            if (rank1 != rank2) return Integer.compare(rank1, rank2);
            return Long.compare(p2.lastSeen, p1.lastSeen);
        });
        // The local tip is read once so every row is compared against the same height and hash.
        int localHeight = chain.tipHeight();
        String localHash = chain.tipHash();
        for (int i = 0; i < peers.size() && i < 60; i++) {
            PeerInfo peer = peers.get(i);
            JSONObject o = peer.json();
            try {
                // The status order matters. A non-ACTIVE peer is OFFLINE whatever its tip. A
                // matching height and hash is SYNCED. Otherwise height decides. Equal height with
                // a different non-empty hash is FORK. Equal height with no hash stays UNKNOWN.
                String status = "UNKNOWN";
                if (!"ACTIVE".equals(peer.state)) {
                    status = "OFFLINE";
                } else if (!peer.tipHash.isEmpty() && peer.tipHeight == localHeight && peer.tipHash.equals(localHash)) {
                    status = "SYNCED";
                } else if (peer.tipHeight > localHeight) {
                    status = "LOCAL_BEHIND";
                } else if (peer.tipHeight < localHeight) {
                    status = "PEER_BEHIND";
                } else if (!peer.tipHash.isEmpty()) {
                    status = "FORK";
                }
                o.put("sync_status", status);
            } catch (Exception ignored) {}
            a.put(o);
        }
        return a;
    }

    /**
     * Lists only peers with an open direct socket or a relay session, never this node itself.
     * Wallet addresses are deduplicated, so the first peer met in map order represents each
     * address.
     */
    public JSONArray connectedWalletPeers() {
        JSONArray groups = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Map.Entry<String, PeerInfo> entry : peerTable.entrySet()) {
            PeerInfo peer = entry.getValue();
            if (peer == null || identity.nodeId.equals(peer.nodeId)) continue;

            Socket sock = nodeSockets.get(peer.nodeId);
            boolean isConnected = sock != null && !sock.isClosed();
            boolean isRelay = !peer.nodeId.isEmpty() && relayPeers.contains(peer.nodeId);
            if (!isConnected && !isRelay) {
                continue;
            }

            String address = peer.walletAddress == null ? "" : peer.walletAddress.trim();
            if (!address.startsWith("ECO_") || !seen.add(address)) continue;

            JSONObject group = peer.json();
            try {
                group.put("connected", true);
                // A peer reachable both ways reports "direct"; "relay" only when no open socket
                // exists.
                group.put("transport", isRelay && !isConnected ? "relay" : "direct");
            } catch (Exception ignored) {}
            groups.put(group);
        }
        return groups;
    }

    /**
     * A missing or unparsable store yields an empty array rather than an error.
     */
    public synchronized JSONArray chatMessages() {
        try {
            return new JSONArray(state.get("p2p_chat_messages_v1", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * A message whose message_id matches a stored one is dropped, so a resent message is stored
     * once. An incoming message without an id reads as "" and is dropped whenever any stored
     * message also lacks one.
     */
    private synchronized void recordChat(JSONObject incoming) {
        try {
            JSONArray messages = chatMessages();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject existing = messages.optJSONObject(i);
                if (existing != null && incoming.optString("message_id").equals(existing.optString("message_id"))) {
                    return;
                }
            }
            JSONArray recent = new JSONArray();
            // Keeps the newest 99 stored messages plus the new one, capping the store at 100.
            // Example: 150 stored keeps indices 51..149, then appends.
            for (int i = Math.max(0, messages.length() - 99); i < messages.length(); i++) {
                recent.put(messages.get(i));
            }
            recent.put(incoming);
            state.put("p2p_chat_messages_v1", recent.toString());
        } catch (Exception e) {
            wanLog("CHAT_STORE_ERROR", e.getMessage());
        }
    }

    /**
     * A download starts at the common ancestor: lastHash and lastHeight point at it until blocks
     * are appended.
     */
    private static final class ForkDownload {
        final String ancestorHash;
        String lastHash;
        int lastHeight;
        String remoteTipHash;
        int remoteTipHeight;
        final JSONArray blocks = new JSONArray();
        final List<String> expected = new ArrayList<>();
        ForkDownload(String ancestor, int height) {
            ancestorHash = ancestor;
            lastHash = ancestor;
            lastHeight = height;
        }
    }
}
