/*
 * Runs a peer-to-peer node on Android. It finds peers through signed LAN UDP beacons, an HTTP
 * registry, peer gossip and manual seeds. It reaches them over signed TCP frames or, when no
 * direct path exists, through an HTTP relay mailbox. Over these links it syncs headers and blocks,
 * relays transactions and work confirmations, and carries chat and payment requests. start binds
 * the listener, launches the accept and LAN-listen loops and schedules beacon, relay, transaction,
 * maintenance and UPnP ticks on one scheduler thread, while blocking work runs on a cached pool.
 * Each TCP session does a HELLO/HELLO_ACK handshake, pins the peer key, registers in nodeSockets
 * and outs, and then passes every verified frame to handle, which also serves relay frames through
 * a byte buffer. stop cancels the ticks, closes sockets and clears session state, but the peer
 * table and pinned keys survive for the next start.
 */
package net.galnora.app.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.chain.EcoServerLedgerClient;
import net.galnora.app.mining.P2pMiningConsensus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidP2pNode {
    /**
     * rememberPeer evicts the entry with the oldest lastSeen as soon as the table grows past this,
     * so after each insert it holds at most 256 peers.
     */
    private static final int MAX_PEERS = 256;
    /**
     * maintenance computes need as 4 minus the current outbound count. For example, with one
     * outbound session it queues up to three connect attempts in a tick.
     */
    private static final int TARGET_OUTBOUND = 4;
    /**
     * Used as the header limit a node asks for and serves, as the block-batch ceiling for plain
     * direct sync, and as the limit for the HTTP bootstrap request.
     */
    private static final int SYNC_BATCH = 250;
    /**
     * In maintenance, a non-ACTIVE peer with at least DEAD_AFTER_FAILS failures that has not been
     * seen for 30 minutes is turned DEAD.
     */
    private static final long PEER_STALE_SEC = 30L * 60L;
    /**
     * Direct peers are pinged every 10 seconds. A peer still ACTIVE with no frame for 45 seconds,
     * roughly four missed pings, is demoted to BACKOFF with a two-minute retry.
     */
    private static final long ACTIVE_STALE_SEC = 45L;
    /**
     * A BACKOFF peer with at least two failures and six idle hours is evicted, unless it still has
     * a live session or relay link.
     */
    private static final long BACKOFF_EVICT_SEC = 6L * 60L * 60L;
    /**
     * Once DEAD, a peer stays in the table for ten idle minutes; peerSummaries only shows it for
     * the first minute of that time.
     */
    private static final long DEAD_EVICT_SEC = 10L * 60L;
    /**
     * The third consecutive failure in markPeerFailure marks the peer DEAD instead of BACKOFF.
     */
    private static final int DEAD_AFTER_FAILS = 3;
    private static final long LAN_BEACON_INTERVAL_SEC = 5L;
    /**
     * The same UDP port is used as the beacon destination and as the listen socket's bind port, so
     * every node on a segment must share it.
     */
    private static final int LAN_DISCOVERY_PORT = 6089;

    /**
     * A CANDIDATE that has never had a successful session is dropped after 30 idle minutes.
     */
    private static final long CANDIDATE_EVICT_SEC = 30L * 60L;
    /**
     * This is only the scheduling delay. relayTick also skips itself when less than 2 seconds have
     * passed since the previous poll.
     */
    private static final long RELAY_POLL_INTERVAL_SEC = 3L;
    /**
     * A relay peer with no relay frame for 45 seconds is removed from relayPeers. If its record
     * came from the relay, that record is put in BACKOFF for 30 seconds.
     */
    private static final long RELAY_PEER_STALE_SEC = 45L;

    private final Context appContext;
    private final NodeIdentityStore identity;
    private final UpnpIgd upnp;
    /**
     * Set by compareAndSet in upnpTick so that only one UPnP maintenance run proceeds at a time.
     */
    private final AtomicBoolean upnpBusy = new AtomicBoolean();
    private final TcpPunch tcpPunch;
    /**
     * Keyed by the same peer key as peerTable (node id, or host:port). Holds the
     * registry-advertised endpoints in order, and connectEndpoint tries up to four of them after
     * the dialled endpoint.
     */
    private final Map<String, List<String>> directRoutes = new ConcurrentHashMap<>();
    /**
     * Node ids whose relay HELLO listed tcp-punch-v1; tcpPunch.maybeStart is told whether the peer
     * is in this set.
     */
    private final Set<String> punchCapable = ConcurrentHashMap.newKeySet();
    /**
     * Epoch second of the last relay PING per peer, which limits relay pings to one per 15
     * seconds.
     */
    private final Map<String, Long> relayPingAt = new ConcurrentHashMap<>();
    /**
     * Replay cache mapping nodeId|nonce to the epoch second it was first accepted.
     * verifyBoundFrame rejects repeats and prunes the cache by age.
     */
    private final Map<String, Long> wanNonces = new ConcurrentHashMap<>();
    private static final long FOREIGN_PRIVATE_GOSSIP_EVICT_SEC = 60L;
    /**
     * Public key pinned per node id, shared by TCP sessions and relay frames. It is loaded at
     * construction from p2p_peer_keys_v1, rewritten there by pinPeerKey, and capped at 512
     * entries.
     */
    private final Map<String, String> relayKeys = new ConcurrentHashMap<>();
    /**
     * Maps a socket opened by TCP punching to the node id it was opened for, so session can reject
     * a HELLO from any other node.
     */
    private final Map<Socket, String> punchExpected = new ConcurrentHashMap<>();
    private final EcoChainStore chain;
    private final AppStateStore state;
    private volatile ServerSocket server;
    /**
     * Kept in a field so stop can close it, which makes the blocked receive in the listen loop
     * throw and the loop exit.
     */
    private volatile DatagramSocket lanDiscoverySocket;
    /**
     * Cached pool, so every blocking session, connect attempt and HTTP tick gets its own thread.
     */
    private final ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * A single thread, so the scheduled ticks never overlap each other. Slow work such as registry
     * and UPnP calls is handed on to exec.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /** The periodic tasks of the running node; stop cancels them. */
    private final List<ScheduledFuture<?>> periodicTasks = new ArrayList<>();
    /**
     * Every open TCP socket, including ones that never finished the handshake, so stop can close
     * them all.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Records whether the socket registered for a node came in or went out. Duplicate-session
     * resolution in session compares against it.
     */
    private final Map<Socket, Boolean> sessionInbound = new ConcurrentHashMap<>();
    /**
     * Per-session PeerWriter that writeFrame routes through. Streams without one, such as the
     * relay reply buffers, fall back to a synchronized write.
     */
    private final Map<DataOutputStream, PeerWriter> writers = new ConcurrentHashMap<>();
    /**
     * Filled only for sessions that passed the handshake and the duplicate check. broadcast and
     * the capability lookups iterate it.
     */
    private final Map<Socket, DataOutputStream> outs = new ConcurrentHashMap<>();
    /**
     * The capabilities array from each socket's HELLO. walletStateOut and miningRelayOut scan it
     * to pick a peer.
     */
    private final Map<Socket, JSONArray> peerCaps = new ConcurrentHashMap<>();
    /**
     * Maps request_id to the caller waiting for the reply. handle completes the future when a
     * WALLET_STATE, MINING_JOB or MINING_RESULT with that id arrives, and stop fails all
     * outstanding ones.
     */
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    /**
     * Keyed by node id when it is known, otherwise by host:port. A node first learned by endpoint
     * and later by id can therefore appear under both keys.
     */
    private final Map<String, PeerInfo> peerTable = new ConcurrentHashMap<>();
    /**
     * At most one registered direct socket per node id. Changes to it go through
     * synchronized(nodeSockets) in session, or the two-argument remove in its finally block.
     */
    private final Map<String, Socket> nodeSockets = new ConcurrentHashMap<>();
    /**
     * Endpoint strings with a connect in flight. The entry is held until the resulting session
     * ends, because connectEndpoint runs session on the same thread.
     */
    private final Set<String> connecting = ConcurrentHashMap.newKeySet();
    /**
     * Counts sessions by direction; session decrements the counter with a floor of zero.
     */
    private final AtomicInteger inbound = new AtomicInteger();
    private final AtomicInteger outbound = new AtomicInteger();
    /**
     * Work id to the millisecond time of the last GET_WORK sent for it, limiting requests to one
     * per work id per minute.
     */
    private final Map<String, Long> workRequests = new ConcurrentHashMap<>();
    private final PeerTrafficGate trafficGate = new PeerTrafficGate();
    /**
     * Per-peer staging of a competing branch while headers and blocks for it are downloaded and
     * checked.
     */
    private final Map<String, ForkDownload> forkDownloads = new ConcurrentHashMap<>();

    /**
     * Work that was validated or announced locally, served in reply to GET_WORK.
     */
    private final Map<String, JSONObject> knownWork = new ConcurrentHashMap<>();
    /**
     * Remote work rejected only because it did not extend the synced tip. It is retried by
     * retryPendingWork after blocks are imported, for at most ten minutes.
     */
    private final Map<String, JSONObject> pendingRemoteWork = new ConcurrentHashMap<>();
    private final Map<String, Long> pendingRemoteWorkSince = new ConcurrentHashMap<>();
    /**
     * txid-free set of workId|validatorId pairs, used both to send our own confirmation once and
     * to relay each foreign confirmation once.
     */
    private final Set<String> confirmations = ConcurrentHashMap.newKeySet();
    /**
     * nodeId|nonce to the send time in milliseconds. A matching PONG removes the entry and turns
     * it into rttMs.
     */
    private final Map<String, Long> pingSent = new ConcurrentHashMap<>();
    /**
     * Node ids with an authenticated relay session. A direct session for the same node removes its
     * id from here.
     */
    private final Set<String> relayPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> relayLastSeen = new ConcurrentHashMap<>();
    /**
     * The outstanding relay HELLO challenge per peer. A HELLO_ACK must echo it before the relay
     * session is trusted.
     */
    private final Map<String, String> relayChallenges = new ConcurrentHashMap<>();
    private final Map<String, Long> relayChallengeIssued = new ConcurrentHashMap<>();
    /**
     * txid|validatorId to the epoch second first seen. Only the first sighting of a pair is
     * relayed.
     */
    private final Map<String, Long> txConfirmationSeen = new ConcurrentHashMap<>();
    /**
     * Transactions rejected for unknown inputs, keyed sourcePeer|txid, held for a retry after that
     * peer's blocks arrive.
     */
    private final Map<String, JSONObject> pendingInputTransactions = new ConcurrentHashMap<>();
    private final Map<String, Long> pendingInputSince = new ConcurrentHashMap<>();
    /**
     * peer|txid to the millisecond time source blocks were last pushed, limiting each pair to one
     * push per five minutes.
     */
    private final Map<String, Long> lastSourceRepair = new ConcurrentHashMap<>();
    private volatile boolean running = false;
    private volatile long lastLanBeaconLog = 0L;
    private volatile int listenPort = 6088;
    private volatile String lastError = "";
    private volatile String lastPeer = "";

    /**
     * Base URL for registry announces and relay posts; each call appends an action query parameter
     * with ? or &.
     */
    private volatile String registryUrl = "https://registry.example/server/api.php";
    private volatile String registryStatus = "not contacted";
    private volatile long lastRegistryTick = 0L;
    private volatile boolean opSyncing = false;
    private volatile boolean opMining = false;
    /**
     * Status code sent to the registry, checked in priority order. For example, a running node
     * that is both mining and syncing reports 7, and a running idle node with no peers reports 3.
     */
    private int statusCode() {
        if (!running) return 5;
        if (opMining) return 7;
        if (opSyncing) return 6;
        if (connected() > 0) return 4;
        return 3;
    }

    private volatile int registryPeers = 0;
    /**
     * -1 means unknown. The public accessors also return -1 unless the last registry call
     * succeeded.
     */
    private volatile int networkNodes = -1;
    private volatile int registeredNodes = -1;
    private volatile String balanceReportAddress = "";
    private volatile double balanceReportValue = -1;
    private volatile long balanceReportExpires = 0L;

    /**
     * Caches the wallet balance for 20 seconds per address, so frequent PING replies do not
     * recompute it. For example, a first call at second 100 serves the cached value until second
     * 120, or until tx_from changes. Returns -1 when no ECO_ wallet is set.
     */
    private synchronized double ownReportedBalance() {
        String address = state.get("tx_from", "");
        if (!address.startsWith("ECO_")) return -1;
        long now = System.currentTimeMillis() / 1000L;
        if (address.equals(balanceReportAddress) && now < balanceReportExpires) {
            return balanceReportValue;
        }
        // The three cache fields are written together under the method's lock, so a concurrent
        // caller cannot see the new address paired with the old value.
        balanceReportValue = chain.chainBalance(address);
        balanceReportAddress = address;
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
    /**
     * Epoch second before which httpBootstrapTick will not fetch again; set one minute ahead after
     * an empty import or an error.
     */
    private volatile long nextHttpChainRetry = 0L;

    /**
     * Builds the identity first, because UpnpIgd and the punch host need its fingerprint and node
     * id. Then it opens the stores and restores pinned peer keys.
     */
    public AndroidP2pNode(Context context) throws Exception {
        appContext = context.getApplicationContext();
        identity = new NodeIdentityStore(appContext);
        upnp = new UpnpIgd(identity.fingerprint);
        // Adapter that lets TcpPunch sign, relay, log and hand over punched sockets without direct
        // access to the node's maps.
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
                    // Punch signalling frames therefore travel only over relay links whose HELLO
                    // handshake completed in relayHandleFrame.
                    throw new IOException("relay_not_authenticated");
                }
                AndroidP2pNode.this.relaySend(peerId, message);
            }

            @Override
            public void connected(String peerId, Socket socket, boolean isInbound) {
                // A socket punched after stop is closed at once instead of starting a session
                // nobody will clean up.
                if (!AndroidP2pNode.this.running) {
                    try { socket.close(); } catch (Exception ignored) {}
                    return;
                }
                // Registered before session starts so the handshake can check that the HELLO comes
                // from the node the punch targeted.
                AndroidP2pNode.this.punchExpected.put(socket, peerId);
                AndroidP2pNode.this.sockets.add(socket);
                (isInbound ? AndroidP2pNode.this.inbound : AndroidP2pNode.this.outbound).incrementAndGet();
                // Runs the whole session on the punch callback's thread and returns only when the
                // connection closes.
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
            // A corrupt or missing stored map leaves relayKeys empty, and keys are pinned again on
            // first contact.
            JSONObject stored = new JSONObject(state.get("p2p_peer_keys_v1", "{}"));
            Iterator<String> keys = stored.keys();
            // restore at most 512 remembered relay keys
            while (keys.hasNext() && relayKeys.size() < 512) {
                // Entries beyond 512 are ignored, matching the cap pinPeerKey enforces on new
                // keys.
                String key = keys.next();
                relayKeys.put(key, stored.getString(key));
            }
        } catch (Exception ignored) {}
        // Takes a first network snapshot so networkFingerprint is set and later calls can detect
        // route changes.
        refreshNetworkState(false);
    }

    /**
     * Does nothing if already running. The socket binds before running is set, so a bind failure
     * leaves the node stopped and throws to the caller.
     */
    public synchronized void start(int port, String knownPeers) throws Exception {
        if (running) return;
        // A port of zero or below falls back to 6088.
        listenPort = port > 0 ? port : 6088;
        server = new ServerSocket();
        // Reuse is enabled before bind so a quick restart can rebind a port still in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(listenPort));
        running = true;
        refreshNetworkState(false);
        wanLog("NODE_START", "port=" + listenPort + " transport=" + networkTransport + " mode=" + wanMode);
        // running is already true here, because both loops exit as soon as they see it false.
        exec.submit(this::acceptLoop);
        exec.submit(this::lanDiscoveryListenLoop);
        // Start delays are staggered: beacon at 1 s, relay at 2 s, transactions at 3 s,
        // maintenance at 2 s and UPnP at 1 s. Repeats are 5, 3, 5, 10 and 15 seconds.
        periodicTasks.add(scheduler.scheduleWithFixedDelay(this::lanDiscoveryBeacon, 1, LAN_BEACON_INTERVAL_SEC, TimeUnit.SECONDS));
        periodicTasks.add(scheduler.scheduleWithFixedDelay(this::relayTickSafe, 2, RELAY_POLL_INTERVAL_SEC, TimeUnit.SECONDS));
        periodicTasks.add(scheduler.scheduleWithFixedDelay(this::txMaintenanceSafe, 3, 5, TimeUnit.SECONDS));
        // Seeds are added after running is set, so addPeer submits a connect for each one
        // immediately.
        addSeeds(knownPeers);
        periodicTasks.add(scheduler.scheduleWithFixedDelay(this::maintenance, 2, 10, TimeUnit.SECONDS));
        // The UPnP tick is handed to exec because maintain does network I/O that would stall the
        // single scheduler thread.
        periodicTasks.add(scheduler.scheduleWithFixedDelay(() -> exec.submit(this::upnpTick), 1, 15, TimeUnit.SECONDS));
    }

    /**
     * Clears running first, so loops exit and closing sessions skip markPeerFailure. peerTable,
     * relayKeys, knownWork and the chat log are kept.
     */
    public synchronized void stop() {
        wanLog("NODE_STOP", "connected=" + connected() + " inbound=" + inbound() + " outbound=" + outbound());
        running = false;
        // cancel(false) lets a tick already running finish; that tick then sees running false.
        for (ScheduledFuture<?> task : periodicTasks) task.cancel(false);
        periodicTasks.clear();
        // UPnP close goes to exec, presumably to keep network calls off the caller's thread.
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
        // Failing the futures wakes callers blocked in requestWalletState or requestResponse,
        // instead of leaving them to their timeouts.
        for (CompletableFuture<JSONObject> f : pending.values()) f.completeExceptionally(new IOException("P2P stopped"));
        pending.clear();
        inbound.set(0);
        outbound.set(0);
    }

    public boolean isRunning() { return running; }
    public int inbound() { return inbound.get(); }
    public int outbound() { return outbound.get(); }
    /**
     * Counts distinct node ids across direct and relay links, so a peer present in both is counted
     * once.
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
     * Counts every table entry except DEAD ones, including candidates never contacted.
     */
    public int known() {
        int count = 0;
        for (PeerInfo peer : peerTable.values()) {
            if (!"DEAD".equals(peer.state)) count++;
        }
        return count;
    }

    /**
     * BACKOFF and DEAD peers together, the ones currently waiting for a retry or eviction.
     */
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

    public void setRegistryUrl(String url) {
        // Blank or null input keeps the current URL.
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

    public int networkNodes() {
        // Returns the cached count only when the last registry call succeeded, since
        // registryStatus starts with online only on success.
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

    /**
     * Runs on exec, so the caller does not block. It allows a route reset, unlike the plain
     * refreshes inside sessions and registry ticks.
     */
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
     * wanLog adds at the front, so the array lists the newest 40 events first.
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

    /**
     * Feeds statusCode. handle and the sync paths also write opSyncing, so the value reflects
     * whichever wrote last.
     */
    public void setOperationalState(boolean syncing, boolean mining) {
        opSyncing = syncing;
        opMining = mining;
    }

    /**
     * Lists up to 60 peers, best priority first and newest lastSeen within a priority. Each entry
     * gets a sync_status compared with the local tip.
     */
    public JSONArray peerSummaries() {
        JSONArray a = new JSONArray();
        long now = System.currentTimeMillis() / 1000L;
        List<PeerInfo> peers = new ArrayList<>();
        for (PeerInfo peer : peerTable.values()) {
            if (peer == null) continue;
            long idle = now - Math.max(peer.lastSeen, peer.lastSuccess);
            // dead peers stay listed for one minute only
            if ("DEAD".equals(peer.state) && idle > 60L) continue;
            // The idle age uses the later of lastSeen and lastSuccess, so a DEAD peer seen 61
            // seconds ago is hidden.
            peers.add(peer);
        }
        peers.sort((p1, p2) -> {
            int rank1 = peerPriority(p1);
            int rank2 = peerPriority(p2);
            if (rank1 != rank2) return Integer.compare(rank1, rank2);
            return Long.compare(p2.lastSeen, p1.lastSeen);
        });
        int localHeight = chain.tipHeight();
        String localHash = chain.tipHash();
        for (int i = 0; i < peers.size() && i < 60; i++) {
            PeerInfo peer = peers.get(i);
            JSONObject o = peer.json();
            try {
                String status = "UNKNOWN";
                // Example: an ACTIVE peer at the local height with a different non-empty hash is
                // FORK. At the same height with an empty hash it stays UNKNOWN.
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
     * Returns one entry per distinct ECO_ wallet address among peers with an open direct socket or
     * an authenticated relay link. A peer on both is labelled direct.
     */
    public JSONArray connectedWalletPeers() {
        JSONArray groups = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, PeerInfo> entry : peerTable.entrySet()) {
            PeerInfo peer = entry.getValue();
            // The node's own record is skipped, as is any null entry.
            if (peer == null || identity.nodeId.equals(peer.nodeId)) continue;

            Socket sock = nodeSockets.get(peer.nodeId);
            boolean isConnected = sock != null && !sock.isClosed();
            boolean isRelay = !peer.nodeId.isEmpty() && relayPeers.contains(peer.nodeId);
            if (!isConnected && !isRelay) {
                continue;
            }

            String address = peer.walletAddress == null ? "" : peer.walletAddress.trim();
            // seen.add fails for a repeat address, so a second peer with the same wallet is left
            // out.
            if (!address.startsWith("ECO_") || !seen.add(address)) continue;

            JSONObject group = peer.json();
            try {
                group.put("connected", true);
                group.put("transport", isRelay && !isConnected ? "relay" : "direct");
            } catch (Exception ignored) {}
            groups.put(group);
        }
        return groups;
    }

    /**
     * Synchronized with recordChat, so a read never sees a half-written log.
     */
    public synchronized JSONArray chatMessages() {
        try {
            return new JSONArray(state.get("p2p_chat_messages_v1", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Ignores a message whose message_id is already stored. Otherwise it keeps the last 99 entries
     * and appends the new one, so the log never exceeds 100. For example, with 100 stored it keeps
     * entries 1 to 99 and appends.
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
     * The cursor (lastHash, lastHeight) starts at the common ancestor and advances block by block
     * as batches pass validation. blocks accumulates the branch, and expected holds the hashes
     * requested in the current batch.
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

  /** Send a P2P chat message or payment request to a node by node_id. */
  public JSONObject sendChat(String toNode,String body,String amountEco)throws Exception{
    // Null recipient and body become empty strings, which the next checks reject.
    String to=toNode==null?"":toNode.trim();
    String text=body==null?"":body.trim();
    // Rejects empty recipients, our own node id and ids over 128 characters.
    if(to.isEmpty()||to.equals(identity.nodeId)||to.length()>128)throw new IOException("invalid_recipient_node");
    if(text.isEmpty()||text.length()>2000)throw new IOException("message_must_be_1_to_2000_characters");
    // A non-null amount turns the message into a PAYMENT_REQUEST.
    boolean payment=amountEco!=null;
    String from=state.get("tx_from","");
    if(payment){
      BigDecimal amount=new BigDecimal(amountEco);
      // new BigDecimal throws for malformed text. Otherwise the amount must be positive with at
      // most 8 decimals, the string at most 40 characters, and the sender must have an ECO_
      // wallet.
      if(amount.signum()<=0||amount.scale()>8||amountEco.length()>40||!from.startsWith("ECO_"))throw new IOException("invalid_payment_request");}
    // The id is a dash-free UUID, 32 lowercase hex characters, which is the exact format handle
    // requires on receipt.
    JSONObject message=new JSONObject().put("type",payment?"PAYMENT_REQUEST":"CHAT_MESSAGE").put("to_node",to)
        .put("message_id",UUID.randomUUID().toString().replace("-","")).put("body",text)
        .put("wallet_address",from).put("timestamp",System.currentTimeMillis()/1000);
    if(payment)message.put("amount_eco",amountEco);
    // Prefers a registered direct session. Otherwise it posts a signed frame to the relay mailbox
    // if the recipient's key was ever pinned, and fails when neither exists.
    Socket socket=nodeSockets.get(to);DataOutputStream out=socket==null?null:outs.get(socket);
    if(out!=null)send(out,message);
    else if(relayKeys.containsKey(to))relaySendRaw(to,identity.sign(message).toString());
    else throw new IOException("unknown_peer_identity_connect_first");
    // Stores our own copy, marked outbound. Any relay delivery is recorded as queued_offline, even
    // when the peer is online through the relay.
    JSONObject local=new JSONObject(message.toString()).put("from_node",identity.nodeId)
        .put("direction","outbound").put("delivery",out!=null?"sent_to_peer":"queued_offline");
    recordChat(local);
    return local;
  }

  /** WAN event log kept in memory and, best-effort, in the local app log. */
  private void wanLog(String event,String detail){
    // Epoch seconds prefix every line, so the summaries sort by time as inserted.
    long ts=System.currentTimeMillis()/1000;
    String line=ts+" · "+event+(detail==null||detail.isEmpty()?"":" · "+detail);
    wanLastEvent=line;
    // Newest first. After adding, the loop trims from the tail so the deque holds at most 120
    // events.
    wanEvents.addFirst(line);
    while(wanEvents.size()>120)wanEvents.pollLast();
    // The persistent log is best-effort; a store failure must not break the network path that
    // logged.
    try{state.addLog("WAN",line);}catch(Exception ignored){}
  }

  private static boolean privateV4(String host){
    if(host==null)return false;
    String[] p=host.split("\\.");
    if(p.length!=4)return false;
    try{
      int a=Integer.parseInt(p[0]),b=Integer.parseInt(p[1]);
      return a==10||a==127||(a==192&&b==168)||(a==172&&b>=16&&b<=31)||(a==169&&b==254);
    }catch(Exception e){return false;}
  }

  private static boolean samePrivateLan(String a,String b){
    if(!privateV4(a)||!privateV4(b))return false;
    String[] x=a.split("\\."),y=b.split("\\.");
    return x[0].equals(y[0])&&x[1].equals(y[1])&&x[2].equals(y[2]);
  }

  /**
   * True for addresses that are not wildcard, loopback, link-local, site-local or multicast.
   */
  private static boolean globalAddress(InetAddress addr){
    return addr!=null&&!addr.isAnyLocalAddress()&&!addr.isLoopbackAddress()&&
        !addr.isLinkLocalAddress()&&!addr.isSiteLocalAddress()&&!addr.isMulticastAddress();
  }

  /**
   * Brackets any host containing a colon, so an IPv6 address yields [fe80::1]:6088 for port 6088.
   * A null host gives an empty string.
   */
  private static String endpointFor(String host,int port){
    if(host==null)return "";
    return host.contains(":")?"["+host+"]:"+port:host+":"+port;
  }

  /**
   * Matches the relay markers that rememberPeer stores for relay-only nodes, so these records are
   * never dialled as sockets.
   */
  private static boolean isRelayPseudoHost(String host){
    if(host==null)return false;
    String h=host.trim().toLowerCase(Locale.ROOT);
    return "relay".equals(h)||"relay://".equals(h)||h.startsWith("relay:");
  }

  /**
   * Splits host and port text without validating the port. For example, [::1]:6088 gives ::1 and
   * 6088, and an unbracketed a:b:c splits at the last colon into a:b and c. Empty input, a leading
   * colon or a bracket form without :port yields null.
   */
  private static String[] parseEndpoint(String raw){
    String endpoint=raw==null?"":raw.trim();
    if(endpoint.isEmpty())return null;
    try{
      if(endpoint.startsWith("[")){
        int end=endpoint.indexOf(']');
        if(end<1||end+1>endpoint.length()||endpoint.charAt(end+1)!=':')return null;
        return new String[]{endpoint.substring(1,end),endpoint.substring(end+2)};
      }
      int colon=endpoint.lastIndexOf(':');
      return colon<=0?null:new String[]{endpoint.substring(0,colon),endpoint.substring(colon+1)};
    }catch(Exception e){return null;}
  }

  /**
   * Returns the first global IPv6 address on an up, non-loopback interface, with any %zone suffix
   * removed, or an empty string.
   */
  private String globalV6(){
    try{
      Enumeration<NetworkInterface> ifaces=NetworkInterface.getNetworkInterfaces();
      while(ifaces.hasMoreElements()){
        NetworkInterface iface=ifaces.nextElement();
        if(!iface.isUp()||iface.isLoopback())continue;
        Enumeration<InetAddress> addrs=iface.getInetAddresses();
        while(addrs.hasMoreElements()){
          InetAddress a=addrs.nextElement();
          if(a instanceof Inet6Address&&globalAddress(a)){
            String v=a.getHostAddress();
            int z=v.indexOf('%');
            return z>0?v.substring(0,z):v;
          }
        }
      }
    }catch(Exception ignored){}
    return "";
  }

  /**
   * Joins transport, local IPv4, public host, validation and metering. Any change in these counts
   * as a network change in refreshNetworkState.
   */
  private String networkFingerprintNow(){
    return networkTransport+"|"+localAddress()+"|"+publicDirectHost+"|"+
        networkValidated+"|"+networkMetered;
  }

  /** Observe the currently active Android network; on a route change, optionally reset sockets and peers. */
  private void refreshNetworkState(boolean allowRouteReset){
    // The previous fingerprint and mode are kept so the change log can show from and to.
    String prevFingerprint=networkFingerprint;
    String prevMode=wanMode;
    String transport="unknown";
    boolean validated=false,metered=false;
    try{
      ConnectivityManager cm=(ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network active=cm==null?null:cm.getActiveNetwork();
      NetworkCapabilities caps=active==null||cm==null?null:cm.getNetworkCapabilities(active);
      if(caps!=null){
        // VPN is tested first, so a VPN running over mobile data reports vpn, not mobile.
        if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))transport="vpn";
        else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))transport="mobile";
        else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))transport="wifi";
        else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))transport="ethernet";
        validated=caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Metered means the active network lacks NOT_METERED.
        metered=!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      }
    }catch(Exception e){wanLog("NETWORK_INSPECT_ERROR",e.toString());}
    String publicV6=globalV6();
    // A UPnP-mapped public host wins over a global IPv6 address; with neither, the host is empty.
    publicDirectHost=upnp!=null&&!upnp.publicHost().isEmpty()?upnp.publicHost():publicV6;
    networkTransport=transport;networkValidated=validated;networkMetered=metered;
    // Mode derivation example: mobile data with a global IPv6 gives MOBILE_IPV6_DIRECT_CANDIDATE,
    // and Wi-Fi after an inbound session gives DIRECT_INBOUND_OBSERVED. Unknown transports give
    // UNKNOWN.
    if("vpn".equals(transport))wanMode="VPN";
    else if("mobile".equals(transport)&&!publicV6.isEmpty())wanMode="MOBILE_IPV6_DIRECT_CANDIDATE";
    else if("mobile".equals(transport))wanMode="MOBILE_CGNAT_LIKELY";
    else if(("wifi".equals(transport)||"ethernet".equals(transport))&&inboundObserved)
      wanMode="DIRECT_INBOUND_OBSERVED";
    else if("wifi".equals(transport)||"ethernet".equals(transport))wanMode="NAT_OR_LAN";
    else wanMode="UNKNOWN";
    String fp=networkFingerprintNow();
    networkFingerprint=fp;
    // An empty previous fingerprint means this is the first snapshot, so it logs readiness instead
    // of a change.
    if(prevFingerprint.isEmpty())
      wanLog("NETWORK_READY","transport="+transport+" mode="+wanMode+
          " local="+localAddress()+" ipv6="+(publicV6.isEmpty()?"none":publicV6)+
          " validated="+validated+" metered="+metered);
    else if(!fp.equals(prevFingerprint)){
      // A changed fingerprint also zeroes lastRegistryTick, so the next maintenance tick
      // re-announces the new addresses.
      wanLog("NETWORK_CHANGE","from="+prevMode+" to="+wanMode+" transport="+transport+
          " local="+localAddress()+" ipv6="+(publicV6.isEmpty()?"none":publicV6));
      lastRegistryTick=0;
      // Only maintenance and the manual probe pass true. Sockets are closed and live peers go back
      // to CANDIDATE with no retry delay. The closing sessions then see CANDIDATE and do not
      // record failures.
      if(allowRouteReset&&running&&SessionPolicy.routeChanged(prevFingerprint,fp)){
        for(Socket sock:new ArrayList<>(sockets)){try{sock.close();}catch(Exception ignored){}}
        for(PeerInfo pi:peerTable.values()){if(!"DEAD".equals(pi.state)){pi.state="CANDIDATE";pi.nextRetry=0;}}
      }
    }
  }

  /** Runs UPnP maintenance at most once at a time; overlapping ticks are skipped. */
  private void upnpTick(){
    // An early return here happens before the try, so the busy flag is only cleared by the
    // call that set it.
    if(!running||!upnpBusy.compareAndSet(false,true))return;
    // Every path below ends in the finally block that releases the busy flag.
    try{
      // The p2p_upnp_enabled setting defaults to on; turning it off closes any UPnP state on the
      // next tick.
      if(!"1".equals(state.get("p2p_upnp_enabled","1"))){upnp.close();return;}
      // UPnP is only kept on Wi-Fi or Ethernet.
      if(!"wifi".equals(networkTransport)&&!"ethernet".equals(networkTransport)){upnp.close();return;}
      String before=upnp.status();
      // Blocks while talking to the gateway, which is why upnpTick runs on exec.
      upnp.maintain(localAddress(),listenPort);
      // stop may have run while maintain was blocked, so the client is closed again here.
      if(!running){upnp.close();return;}
      // A status change may change the public host, so it refreshes the network snapshot and
      // forces a registry re-announce.
      if(!before.equals(upnp.status())){wanLog("UPNP",upnp.status());refreshNetworkState(false);lastRegistryTick=0;}
    }finally{upnpBusy.set(false);}
  }

  /**
   * Port advertised to others: the UPnP mapping's public port for our listen port.
   */
  private int publicPort(){return upnp.publicPort(listenPort);}

  /**
   * An empty host gives an empty URL, which registryTick treats as no public endpoint and replaces
   * with the LAN URL.
   */
  private static String tcpUrl(String host,int port){
    if(host.isEmpty())return "";
    String safe=host.contains(":")?"["+host+"]":host;
    return "tcp://"+safe+":"+port;
  }

  /**
   * Choose a routable host for a registry entry: a private address on the same LAN,
   * otherwise a public one. Unroutable private hosts are logged and omitted.
   */
  private String chooseRegistryHost(JSONObject payload){
    String local=localAddress();
    // The direct host falls back from public_listen_url to listen_url, then to the observed,
    // public or remote IP fields.
    String lan=hostFromEndpoint(payload.optString("lan_listen_url",""));
    String direct=hostFromEndpoint(payload.optString("public_listen_url",""));
    if(direct.isEmpty())direct=hostFromEndpoint(payload.optString("listen_url",""));
    if(direct.isEmpty())direct=payload.optString("observed_ip",payload.optString("public_ip",
        payload.optString("remote_ip",""))).trim();
    if(!lan.isEmpty()&&samePrivateLan(local,lan)){wanLog("REGISTRY_ROUTE","LAN "+lan);return lan;}
    if(!direct.isEmpty()&&!privateV4(direct)){wanLog("REGISTRY_ROUTE","WAN "+direct);return direct;}
    // A non-private LAN address can be used directly.
    if(!lan.isEmpty()&&!privateV4(lan)){wanLog("REGISTRY_ROUTE","DIRECT "+lan);return lan;}
    // A private direct address is used only when it shares our /24.
    if(!direct.isEmpty()&&samePrivateLan(local,direct))return direct;
    // Reaching here with a LAN address means it is private and on another subnet, so it is logged
    // and skipped.
    if(!lan.isEmpty())wanLog("REGISTRY_SKIP_PRIVATE","local="+local+" peer="+lan+
        " (different LAN / WAN-unroutable)");
    return "";
  }

  public void addPeer(String endpointRaw){
    String endpoint=endpointRaw==null?"":endpointRaw.trim();
    // Blank input and unparsable endpoints are dropped without logging.
    if(endpoint.isEmpty())return;
    String[] endpointParts=parseEndpoint(endpoint);
    if(endpointParts==null)return;
    if(isRelayPseudoHost(endpointParts[0])){
      // Relay pseudo-endpoints are not socket targets.
      wanLog("DIRECT_SKIP_RELAY","endpoint="+endpoint+
          " reason=manual_or_gossip_relay_pseudo_endpoint");
      // Relay markers are refused before rememberPeer, so manual or gossip entries never overwrite
      // relay-only records.
      return;
    }
    try{
      // Only endpoints with a numeric port are remembered.
      String host=endpointParts[0].trim();
      // Manual peers have no node id yet, so rememberPeer keys them by host:port.
      int port=Integer.parseInt(endpointParts[1].trim());
      rememberPeer("",host,port,"manual");
    }catch(Exception ignored){}
    // The connect runs on exec, so addPeer returns at once; while stopped, the peer is only
    // remembered.
    if(running)exec.submit(()->connectEndpoint(endpoint));
  }

  /** Directed IPv4 broadcasts for the active LAN; global broadcast remains fallback. */
  private List<InetAddress> lanBroadcastAddresses(){
    // Starts with the limited broadcast address. The LinkedHashSet keeps that first and drops a
    // directed address equal to one already added.
    LinkedHashSet<InetAddress> out=new LinkedHashSet<>();
    try{out.add(InetAddress.getByName("255.255.255.255"));}catch(Exception ignored){}
    try{
      ConnectivityManager cm=(ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network active=cm==null?null:cm.getActiveNetwork();
      LinkProperties lp=active==null||cm==null?null:cm.getLinkProperties(active);
      if(lp!=null)for(LinkAddress link:lp.getLinkAddresses()){
        if(!(link.getAddress() instanceof Inet4Address))continue;
        // Prefix lengths outside 0 to 32 are skipped, because the mask shift below assumes that
        // range.
        int prefix=link.getPrefixLength();if(prefix<0||prefix>32)continue;
        byte[] ip=link.getAddress().getAddress();
        // The shift is done on a long, because shifting an int by 32 is a no-op in Java. A prefix
        // of 0 is special-cased to an empty mask.
        int mask=prefix==0?0:(int)(0xFFFFFFFFL<<(32-prefix));
        int broadcast=(((ip[0]&0xFF)<<24)|((ip[1]&0xFF)<<16)|((ip[2]&0xFF)<<8)|(ip[3]&0xFF))|~mask;
        out.add(InetAddress.getByAddress(new byte[]{
            (byte)(broadcast>>>24),(byte)(broadcast>>>16),(byte)(broadcast>>>8),(byte)broadcast}));
      }
    }catch(Exception e){
      wanLog("LAN_DISCOVERY_BROADCAST_ERROR",e.toString());
    }
    return new ArrayList<>(out);
  }

  /**
   * Signed, so the listener can drop forged or foreign beacons before trusting the node id and
   * port.
   */
  private JSONObject lanBeacon()throws Exception{
    JSONObject o=new JSONObject();
    o.put("type","LAN_BEACON");o.put("protocol","ECO-P2P/2");
    o.put("network_id","eco-main-easy-v1");o.put("node_id",identity.nodeId);
    o.put("listen_port",listenPort);o.put("tip_height",chain.tipHeight());
    o.put("tip_hash",chain.tipHash());o.put("chain_work",chain.chainWork());
    o.put("wallet_address",state.get("tx_from",""));o.put("timestamp",System.currentTimeMillis()/1000);
    return identity.sign(o);
  }

  /** Periodic zero-configuration beacon for the active Wi-Fi/Ethernet segment. */
  private void lanDiscoveryBeacon(){
    // Beacons go out only on Wi-Fi or Ethernet; mobile and VPN links are skipped.
    if(!running||(!"wifi".equals(networkTransport)&&!"ethernet".equals(networkTransport)))return;
    DatagramSocket socket=null;
    try{
      // A new unbound socket is used per round and closed in finally, so no beacon socket outlives
      // the tick.
      byte[] data=lanBeacon().toString().getBytes("UTF-8");
      socket=new DatagramSocket();socket.setBroadcast(true);
      int sent=0;
      for(InetAddress target:lanBroadcastAddresses()){
        // A failure for one target does not stop the others; sent counts only successful sends.
        try{socket.send(new DatagramPacket(data,data.length,target,LAN_DISCOVERY_PORT));sent++;}
        catch(Exception ignored){}
      }
      long now=System.currentTimeMillis()/1000;
      // Logs at most once per 30 seconds, while beacons go out every 5.
      if(now-lastLanBeaconLog>=30){
        lastLanBeaconLog=now;
        wanLog("LAN_BEACON_TX","targets="+sent+" port="+LAN_DISCOVERY_PORT+
            " local="+localAddress());
      }
    }catch(Exception e){wanLog("LAN_BEACON_TX_ERROR",e.toString());}
    finally{if(socket!=null)socket.close();}
  }

    private void lanDiscoveryListenLoop() {
        try {
            // Created unbound so SO_REUSEADDR can be set before bind, letting the port be shared
            // on the host.
            DatagramSocket sock = new DatagramSocket(null);
            lanDiscoverySocket = sock;
            sock.setReuseAddress(true);
            sock.setBroadcast(true);
            sock.bind(new InetSocketAddress("0.0.0.0", LAN_DISCOVERY_PORT));
            // The 5-second timeout lets the loop recheck running even when no beacon arrives.
            sock.setSoTimeout(5000);
            // Datagrams over 8192 bytes are truncated, then fail JSON parsing and are logged.
            byte[] buf = new byte[8192];
            wanLog("LAN_DISCOVERY_LISTEN", "udp=" + LAN_DISCOVERY_PORT);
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
                    // Non-beacons and other networks are dropped silently. A bad signature is
                    // logged with the sender's address.
                    if (!"LAN_BEACON".equals(b.optString("type"))) continue;
                    if (!"eco-main-easy-v1".equals(b.optString("network_id"))) continue;
                    if (!NodeIdentityStore.verify(b)) {
                        wanLog("LAN_BEACON_REJECT", "bad_signature from=" + p.getAddress().getHostAddress());
                        continue;
                    }
                    String nodeId = b.optString("node_id", "");
                    if (nodeId.isEmpty() || nodeId.equals(identity.nodeId)) continue;
                    int port = b.optInt("listen_port", 0);
                    // Ports outside 1 to 65535 are dropped.
                    if (port <= 0 || port > 65535) continue;

                    String host = p.getAddress().getHostAddress();
                    // Beacons from a non-private source address are rejected, so discovery stays
                    // within private LAN ranges.
                    if (!privateV4(host)) {
                        wanLog("LAN_BEACON_REJECT", "non_private_source=" + host);
                        continue;
                    }
                    // After remembering, the record is reset to CANDIDATE with no failures and no
                    // retry delay, so a peer that was backed off becomes dialable again. pi may be
                    // null when rememberPeer filtered the entry.
                    rememberPeer(nodeId, host, port, "lan-broadcast");
                    PeerInfo pi = peerTable.get(nodeId);
                    if (pi != null) {
                        pi.state = "CANDIDATE";
                        pi.nextRetry = 0L;
                        pi.failCount = 0;
                        pi.tipHeight = b.optInt("tip_height", pi.tipHeight);
                        pi.chainWork = b.optString("chain_work", pi.chainWork);
                    }
                    wanLog("LAN_BEACON_RX", "peer=" + nodeId + " endpoint=" + endpointFor(host, port) + " tip=" + b.optInt("tip_height", 0));
                    // Dials only when no direct session to this node exists yet; connectEndpoint's
                    // in-flight set stops repeat dials from later beacons.
                    if (running && !nodeSockets.containsKey(nodeId)) {
                        exec.submit(() -> connectEndpoint(endpointFor(host, port)));
                    }
                } catch (Exception e) {
                    wanLog("LAN_BEACON_PARSE_ERROR", e.toString());
                }
            }
        } catch (Exception e) {
            // Errors after stop come from the socket being closed on purpose, so they are not
            // logged.
            if (running) wanLog("LAN_DISCOVERY_LISTEN_ERROR", e.toString());
        } finally {
            // Clears the field, so stop and later code see no listen socket.
            try { if (lanDiscoverySocket != null) lanDiscoverySocket.close(); } catch (Exception ignored) {}
            lanDiscoverySocket = null;
        }
    }

    private void addSeeds(String spec) {
        // Seeds are a comma-separated list; a null spec adds nothing.
        for (String x : (spec == null ? "" : spec).split(",")) {
            x = x.trim();
            if (!x.isEmpty()) addPeer(x);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                // The 45-second read timeout bounds how long a silent peer can hold a session
                // thread. Pings every 10 seconds keep healthy sessions inside it.
                Socket s = server.accept();
                s.setSoTimeout(45000);
                sockets.add(s);
                inbound.incrementAndGet();
                exec.submit(() -> session(s, true));
            } catch (Exception e) { if (running) lastError = e.toString(); }
        }
    }

    private void connectEndpoint(String spec) {
        // connecting.add rejects a second concurrent attempt for the same endpoint string; finally
        // removes it once this attempt and its session end.
        if (!running || spec == null || spec.isEmpty()) return;
        if (!connecting.add(spec)) return;
        PeerInfo peer = null;
        try {
            String[] p = parseEndpoint(spec);
            if (p == null) return;
            String h = p[0].trim();
            int port = Integer.parseInt(p[1].trim());
            if (isSelf(h, port)) return;
            // Finds the table record for this host and port by linear scan, so retry state and
            // registry routes can be applied.
            for (PeerInfo pi : peerTable.values()) {
                if (pi.host.equals(h) && pi.port == port) { peer = pi; break; }
            }
            // Does nothing if a direct session to that node already exists.
            if (peer != null && !peer.nodeId.isEmpty() && nodeSockets.containsKey(peer.nodeId)) return;
            // Relay markers and relay-sourced records cannot be dialled; returning here records no
            // failure.
            if (isRelayPseudoHost(h) || (peer != null && "relay".equals(peer.source))) {
                wanLog("DIRECT_SKIP_RELAY", "endpoint=" + spec + " node=" + (peer == null ? "" : peer.nodeId) + " reason=relay_transport_only");
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            // Respects backoff. Unknown endpoints (no record) are always tried.
            if (peer != null && peer.nextRetry > now) return;
            wanLog("CONNECT_ATTEMPT", "endpoint=" + spec + " source=" + (peer == null ? "unknown" : peer.source)
                    + " state=" + (peer == null ? "unknown" : peer.state) + " mode=" + wanMode);
            // Candidate order: the dialled endpoint, then registry routes not already listed; at
            // most four are tried.
            List<String> candidates = new ArrayList<>();
            candidates.add(endpointFor(h, port));
            if (peer != null) {
                for (String route : directRoutes.getOrDefault(peer.nodeId, Collections.emptyList())) {
                    if (!candidates.contains(route)) candidates.add(route);
                }
            }
            Socket s = null;
            for (String candidate : candidates.subList(0, Math.min(4, candidates.size()))) {
                String[] cp = parseEndpoint(candidate);
                if (cp == null) continue;
                Socket c = new Socket();
                try {
                    c.setKeepAlive(true);
                    // Each candidate gets 4 seconds to connect; the first success wins and the
                    // failed sockets are closed.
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
            // session blocks until the connection ends, so this endpoint stays in connecting
            // throughout and maintenance will not redial it.
            session(s, false);
        } catch (Exception e) {
            lastError = e.toString();
            wanLog("CONNECT_FAIL", "endpoint=" + spec + " error=" + e.getClass().getSimpleName() + ":" + e.getMessage());
            // Only connection and parse failures reach here, since session handles its own errors.
            // Endpoints without a table record get no backoff.
            if (peer != null) markPeerFailure(peer, e.toString());
        } finally {
            connecting.remove(spec);
        }
    }

    /**
     * Relay-only peers are exempt, since their liveness is tracked through relayLastSeen instead.
     */
    private void markPeerFailure(PeerInfo pi, String err) {
        if (pi == null || "relay".equals(pi.source) || isRelayPseudoHost(pi.host)) return;
        long now = System.currentTimeMillis() / 1000;
        pi.failCount++;
        pi.lastError = err == null ? "" : err;
        // retry delays in seconds, growing with consecutive failures
        long[] backoff = new long[]{120, 900, 7200, 21600};
        // Delay by failure count: 1 gives 120 s (BACKOFF), 2 gives 900 s (BACKOFF), 3 gives 7200 s
        // (DEAD) and 4 or more gives 21600 s.
        long wait = backoff[Math.min(pi.failCount - 1, backoff.length - 1)];
        pi.nextRetry = now + wait;
        pi.state = pi.failCount >= DEAD_AFTER_FAILS ? "DEAD" : "BACKOFF";
        wanLog("PEER_BACKOFF", "peer=" + endpointFor(pi.host, pi.port) + " failures=" + pi.failCount + " state=" + pi.state + " retry_in=" + wait + "s error=" + pi.lastError);
    }

    /**
     * Clears failures and retry time and stamps success, seen and pong times, so the peer is not
     * demoted by maintenance.
     */
    private void markPeerActive(PeerInfo pi) {
        if (pi == null) return;
        long now = System.currentTimeMillis() / 1000;
        boolean changed = !"ACTIVE".equals(pi.state);
        pi.failCount = 0; pi.nextRetry = 0L; pi.lastError = ""; pi.lastSuccess = now; pi.lastSeen = now; pi.lastPong = now; pi.state = "ACTIVE";
        if (changed) wanLog("PEER_ACTIVE", "peer=" + endpointFor(pi.host, pi.port) + " node=" + pi.nodeId + " direction=" + pi.direction);
    }

    private boolean isSelf(String h, int port) {
        // Only an endpoint on our own listen port can be ourselves.
        if (port != listenPort || h == null) return false;
        String x = h.trim();
        if (x.startsWith("[") && x.endsWith("]")) x = x.substring(1, x.length() - 1);
        if ("localhost".equalsIgnoreCase(x)) return true;
        // Only literal IPv4 or IPv6 text is resolved, so no DNS lookup happens. Other hostnames
        // except localhost return false.
        if (x.contains(":") || x.matches("[0-9.]+")) {
            try {
                InetAddress a = InetAddress.getByName(x);
                // True for loopback, wildcard, or any address bound to a local interface.
                return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
            } catch (Exception ignored) {}
        }
        return false;
    }

    private void rejectSelfIdentity(JSONObject hello) throws IOException {
        JSONObject auth = hello.optJSONObject("auth");
        // Checks both the declared top-level identity and the signed auth identity, so a peer
        // cannot pass by disagreeing between the two.
        boolean sameNode = PeerTrafficGate.isOwnIdentity(identity.nodeId, identity.publicKeyB64, hello.optString("node_id", ""), hello.optString("public_key", ""))
                || (auth != null && PeerTrafficGate.isOwnIdentity(identity.nodeId, identity.publicKeyB64, auth.optString("node_id", ""), auth.optString("public_key", "")));
        if (sameNode) {
            wanLog("SELF_CONNECTION_REJECTED", "node=" + hello.optString("node_id", "") + " authenticated_identity_matches_local");
            throw new IOException("self_connection");
        }
    }

    /**
     * Picks the first non-loopback IPv4 in interface enumeration order, or an empty string.
     * Several routing decisions depend on that order.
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
        // Drops our own id, blank hosts, bad ports and endpoints that resolve to ourselves.
        if (identity.nodeId.equals(nodeId) || host == null || host.trim().isEmpty() || port <= 0 || port > 65535 || isSelf(host, port)) return;
        String localIp = localAddress();
        // Gossip about a private address on a different /24 than ours is discarded, since we could
        // not route to it.
        if ("gossip".equals(source) && privateV4(host) && privateV4(localIp) && !samePrivateLan(localIp, host)) {
            wanLog("PEER_DROP_STALE", "foreign_private_gossip=" + host + ":" + port + " local=" + localIp);
            return;
        }
        String key = nodeId == null || nodeId.isEmpty() ? host + ":" + port : nodeId;
        PeerInfo existing = peerTable.get(key);
        // Gossip cannot revive a DEAD record. Manual, registry, beacon and session sources still
        // update it.
        if (existing != null && "DEAD".equals(existing.state) && "gossip".equals(source)) return;
        PeerInfo pi = peerTable.computeIfAbsent(key, k -> new PeerInfo());
        if (nodeId != null && !nodeId.isEmpty()) pi.nodeId = nodeId;
        pi.host = host; pi.port = port; pi.lastSeen = System.currentTimeMillis() / 1000;
        // direction takes any source label, but source changes only for the authoritative ones
        // below, so inbound, outbound and gossip never replace them.
        if (source != null && !source.isEmpty()) pi.direction = source;
        if ("manual".equals(source) || "registry".equals(source) || "lan-broadcast".equals(source) || "relay".equals(source)) pi.source = source;
        // Evicts the entry with the oldest lastSeen, whatever its state, after the new entry is
        // stamped now.
        if (peerTable.size() > MAX_PEERS) {
            String evict = null; long oldest = Long.MAX_VALUE;
            for (Map.Entry<String, PeerInfo> e : peerTable.entrySet()) {
                if (e.getValue().lastSeen < oldest) { oldest = e.getValue().lastSeen; evict = e.getKey(); }
            }
            if (evict != null) peerTable.remove(evict);
        }
    }

    /**
     * Shares up to 16 usable peers by priority, skipping DEAD, BACKOFF and foreign-LAN gossip,
     * plus our own LAN address. That is at most 17 entries.
     */
    private JSONArray peerSample() {
        JSONArray peers = new JSONArray();
        String localIp = localAddress();
        int added = 0;
        List<PeerInfo> candidates = new ArrayList<>(peerTable.values());
        candidates.sort((a,b) -> Integer.compare(peerPriority(a), peerPriority(b)));
        for (PeerInfo pi : candidates) {
            if (pi.host.isEmpty() || pi.port <= 0 || "DEAD".equals(pi.state) || "BACKOFF".equals(pi.state)) continue;
            if ("gossip".equals(pi.source) && privateV4(pi.host) && privateV4(localIp) && !samePrivateLan(localIp, pi.host)) continue;
            peers.put(pi.json());
            if (++added >= 16) break;
        }
        if (!localIp.isEmpty()) {
            JSONObject self = new JSONObject();
            try {
                self.put("node_id", identity.nodeId); self.put("host", localIp); self.put("port", listenPort); self.put("last_seen", System.currentTimeMillis() / 1000);
            } catch (Exception ignored) {}
            peers.put(self);
        }
        return peers;
    }

    // JSONObject whose put never throws, so calls can be chained without try/catch.
    private static final class JSONObjectSafe extends JSONObject {
        /**
         * Returns the subtype, so chained puts stay on the non-throwing version.
         */
        @Override public JSONObjectSafe put(String key, Object value) {
            try { super.put(key, value); } catch (Exception ignored) {}
            return this;
        }
    }

    /**
     * HELLO carries our challenge, and HELLO_ACK echoes the peer's challenge as ack_for. Both are
     * signed, so the receiver can bind the key to the node id.
     */
    private JSONObject hello(String type, String challenge, String ackFor) throws Exception {
        JSONObject m=new JSONObject().put("type",type).put("protocol","ECO-P2P/2")
            .put("network_id","eco-main-easy-v1").put("node_id",identity.nodeId).put("node_name","GalnoRa Android")
            .put("public_key",identity.publicKeyB64).put("key_fingerprint",identity.fingerprint)
            .put("listen_host",localAddress()).put("listen_port",listenPort)
            .put("tip_height",chain.tipHeight()).put("verified_height",chain.tipHeight()).put("tip_hash",chain.tipHash())
            .put("chain_work",chain.chainWork()).put("wallet_address",state.get("tx_from",""));
        // The balance is included only when an ECO_ wallet is set; ownReportedBalance returns -1
        // otherwise.
        if(state.get("tx_from","").startsWith("ECO_"))m.put("wallet_balance_reported_eco",ownReportedBalance());
        // advertised_host prefers the public direct host and falls back to the local IPv4.
        // advertised_port is the UPnP public port.
        m.put("capabilities",new JSONArray().put("android-mesh-v1").put("wallet-address-v1").put("wallet-state-v1").put("tx-validation-v1").put("tx-confirmation-v1").put("tx-settlement-v1").put("addr-gossip-v1").put("chain-sync-v1").put("work-confirm-v1").put("mining-quorum-v1").put("p2p-native-mining-v1").put("work-signed-v1").put("block-validation-v1").put("wan-diagnostics-v1").put("ipv6-direct-v1").put("lan-broadcast-v1").put("http-relay-v1").put("tcp-punch-v1"))
            .put("network_transport",networkTransport).put("wan_mode",wanMode).put("public_direct_host",publicDirectHost).put("advertised_host",publicDirectHost.isEmpty()?localAddress():publicDirectHost).put("advertised_port",publicPort())
            .put("peers",peerSample()).put("timestamp",System.currentTimeMillis()/1000);
        // Only one of the two fields is normally set: an outbound HELLO has a challenge, an ACK
        // has ack_for.
        if(challenge!=null)m.put("challenge",challenge); if(ackFor!=null)m.put("accepted",true).put("ack_for",ackFor);
        return identity.sign(m);
    }

    private void send(DataOutputStream out, JSONObject msg) throws Exception {
        // Every outgoing message is signed here, adding the auth block that the receiver's
        // verifyBoundFrame checks against the pinned key.
        String frame = identity.sign(msg).toString();
        writeFrame(out, frame);
    }

    private void writeFrame(DataOutputStream out, String frame) throws Exception {
        PeerWriter writer = writers.get(out);
        // Session streams go through their PeerWriter. Others are written under the stream's own
        // lock, so concurrent broadcast tasks cannot interleave frames.
        if (writer != null) { writer.write(() -> P2pProtocol.writeFrame(out, frame)); return; }
        synchronized(out){ P2pProtocol.writeFrame(out,frame); }
    }

    /**
     * Unparsable work counts as zero and negative work is clamped to zero.
     */
    private static BigInteger workOf(String value){ try{return new BigInteger(value).max(BigInteger.ZERO);}catch(Exception e){return BigInteger.ZERO;} }

    /**
     * Orders tips by work, then height, then hash text. For example, equal work 500 with heights
     * 10 and 9 gives a positive result for the first tip.
     */
    private static int compareTips(String aWork,int aHeight,String aHash,String bWork,int bHeight,String bHash) {
        int w=workOf(aWork).compareTo(workOf(bWork)); if(w!=0)return w;
        int h=Integer.compare(aHeight,bHeight); if(h!=0)return h;
        return (aHash==null?"":aHash).compareTo(bHash==null?"":bHash);
    }

    private String bestSyncPeer() {
        PeerInfo best=null;
        for(PeerInfo peer:peerTable.values()) {
            // Only ACTIVE peers with a direct or relay link that are not paused by the traffic
            // gate can be chosen.
            if(!"ACTIVE".equals(peer.state)||trafficGate.paused(peer.nodeId,System.currentTimeMillis())||(!nodeSockets.containsKey(peer.nodeId)&&!relayPeers.contains(peer.nodeId)))continue;
            if(best==null||compareTips(peer.chainWork,peer.tipHeight,peer.tipHash,best.chainWork,best.tipHeight,best.tipHash)>0)best=peer;
        }
        // Returns the node id of the highest tip by compareTips, or an empty string when no peer
        // qualifies.
        return best==null?"":best.nodeId;
    }

    /**
     * True when the peer's tip beats the local tip under the same ordering; false for null.
     */
    private boolean peerHasBetterTip(PeerInfo peer){return peer!=null&&compareTips(peer.chainWork,peer.tipHeight,peer.tipHash,chain.chainWork(),chain.tipHeight(),chain.tipHash())>0;}
    public boolean hasBetterConnectedChain(){for(PeerInfo peer:peerTable.values())if("ACTIVE".equals(peer.state)&&(nodeSockets.containsKey(peer.nodeId)||relayPeers.contains(peer.nodeId))&&peerHasBetterTip(peer))return true;return false;}

    public boolean chainReadyForTransfer(){
        if(!running||chain.tipHash().isEmpty()||hasBetterConnectedChain())return false;
        // Requires at least one ACTIVE peer reporting exactly our height and hash, and no
        // connected peer ahead of us.
        for(PeerInfo p:peerTable.values())if("ACTIVE".equals(p.state)&&p.tipHeight==chain.tipHeight()&&p.tipHash.equals(chain.tipHash()))return true;
        return false;
    }
    /**
     * Only frames carrying tip_height update the record; a change is logged with the new work.
     */
    private void updatePeerTip(String peerId,JSONObject m){PeerInfo p=peerTable.get(peerId);if(p==null||!m.has("tip_height"))return;int oldHeight=p.tipHeight;String oldHash=p.tipHash;p.tipHeight=m.optInt("tip_height",p.tipHeight);p.tipHash=m.optString("tip_hash",p.tipHash);p.chainWork=m.optString("chain_work",p.chainWork);if(oldHeight!=p.tipHeight||!oldHash.equals(p.tipHash))wanLog("SYNC_PEER_TIP","peer="+peerId+" height="+p.tipHeight+" hash="+p.tipHash+" work="+p.chainWork+" local="+chain.tipHeight());}

    private JSONObject syncRequest(String peerId) throws JSONException {
        // Returns null when the traffic gate refuses a new HEADERS request for this peer, which
        // callers treat as skip.
        String requestId=trafficGate.begin(peerId,"HEADERS",System.currentTimeMillis());if(requestId==null)return null;
        // During a fork download the staged cursor is put first in the locator, so the peer
        // answers from the end of the staged branch instead of our main chain.
        JSONArray locator=chain.blockLocator();ForkDownload f=forkDownloads.get(peerId);if(f!=null){JSONArray extended=new JSONArray().put(new JSONObjectSafe().put("height",f.lastHeight).put("block_hash",f.lastHash));for(int i=0;i<locator.length();i++)extended.put(locator.opt(i));locator=extended;}return new JSONObjectSafe().put("type","GET_HEADERS").put("request_id",requestId).put("since_height",chain.tipHeight()).put("locator",locator).put("limit",SYNC_BATCH);
    }

    private void requestSync(DataOutputStream out,String remotePeerId) throws Exception {
        // Syncs only from the best connected peer, or from this peer when no best is known.
        PeerInfo remote=peerTable.get(remotePeerId); String best=bestSyncPeer();
        // If the peer is not ahead, it only records caught-up when both tips are identical. If it
        // is ahead, or has no record, it sends GET_HEADERS. For example, local height 100 and a
        // best peer at 120 with more work sends the request.
        if(best.isEmpty()||best.equals(remotePeerId)) { if(remote!=null&&!peerHasBetterTip(remote)){
            if(remote.tipHeight==chain.tipHeight()&&remote.tipHash.equals(chain.tipHash())&&!remote.tipHash.isEmpty()){syncSource="p2p-caught-up:"+remotePeerId;opSyncing=false;return;}
            } else {
            JSONObject request=syncRequest(remotePeerId); if(request==null)return; opSyncing=true; syncSource="p2p:"+remotePeerId;syncProgress="Loading headers from "+remotePeerId+" · height "+chain.tipHeight()+" / "+(remote==null?"?":remote.tipHeight);wanLog("SYNC_REQUEST","peer="+remotePeerId+" local="+chain.tipHeight()+" target="+(remote==null?"unknown":remote.tipHeight)+" request="+request.optString("request_id")); send(out,request); } }
    }

    /**
     * Drops any staged fork and pauses the peer in the traffic gate. The next PING or PONG that
     * finds the retry due calls requestSync again.
     */
    private void pauseSync(String peerId,String reason){forkDownloads.remove(peerId);trafficGate.pause(peerId,System.currentTimeMillis());opSyncing=false;syncSource="p2p-paused:"+peerId;syncProgress="Paused at height "+chain.tipHeight()+" · "+reason;wanLog("SYNC_PAUSED","peer="+peerId+" reason="+reason+" retry_seconds=60");}
    /**
     * Advertises up to 250 transaction ids from chain.transactions(250); entries without a txid
     * are skipped.
     */
    private JSONObject mempoolInventoryMessage(){JSONArray txs=chain.transactions(250),items=new JSONArray();for(int i=0;i<txs.length();i++){JSONObject tx=txs.optJSONObject(i);if(tx==null)continue;String txid=tx.optString("txid","");if(!txid.isEmpty())items.put(new JSONObjectSafe().put("kind","transaction").put("id",txid));}return new JSONObjectSafe().put("type","INV").put("items",items);}
    private void sendMempoolInventory(DataOutputStream out)throws Exception{JSONObject inv=mempoolInventoryMessage();JSONArray items=inv.optJSONArray("items");if(items!=null&&items.length()>0)send(out,inv);}

    // Keeps at most 256 pending transactions, evicting the oldest one.
    private void rememberUnknownInput(JSONObject tx,String sourcePeerId){String txid=tx.optString("txid","");if(txid.isEmpty())return;long now=System.currentTimeMillis();pendingInputTransactions.put(sourcePeerId+"|"+txid,tx);pendingInputSince.put(sourcePeerId+"|"+txid,now);if(pendingInputTransactions.size()>256){String oldest=null;long oldestTime=Long.MAX_VALUE;for(String key:pendingInputTransactions.keySet()){long stamp=pendingInputSince.getOrDefault(key,0L);if(stamp<oldestTime){oldestTime=stamp;oldest=key;}}if(oldest!=null){pendingInputTransactions.remove(oldest);pendingInputSince.remove(oldest);}}}
    /**
     * Handles only this peer's entries. Entries older than ten minutes are dropped. Imported or
     * duplicate transactions are confirmed and announced, other rejections are dropped, and ones
     * still missing inputs stay queued.
     */
    private void retryUnknownInputs(DataOutputStream out,String peerId){long now=System.currentTimeMillis();for(String key:pendingInputTransactions.keySet()){if(!key.startsWith(peerId+"|"))continue;JSONObject tx=pendingInputTransactions.get(key);Long since=pendingInputSince.get(key);if(tx==null||since==null||now-since>10*60*1000L){pendingInputTransactions.remove(key);pendingInputSince.remove(key);continue;}try{boolean imported=chain.importTransaction(tx);boolean duplicate=!imported&&"duplicate_mempool".equals(chain.lastTxValidation());if(imported||duplicate){pendingInputTransactions.remove(key);pendingInputSince.remove(key);confirmLocalTransaction(chain.transactionById(tx.optString("txid","")));broadcast(new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",tx.optString("txid","")))));wanLog("TX_RETRY_AFTER_SYNC","txid="+tx.optString("txid","")+" from="+peerId);}else if(!chain.lastTxValidation().startsWith("unknown_input")){pendingInputTransactions.remove(key);pendingInputSince.remove(key);wanLog("TX_RETRY_REJECTED","txid="+tx.optString("txid","")+" reason="+chain.lastTxValidation());}}catch(Exception e){wanLog("TX_RETRY_ERROR","txid="+tx.optString("txid","")+" "+e.getMessage());}}}
    /**
     * Sends an INV for the txid to direct and relay peers; peers that lack it ask for it with
     * GET_DATA.
     */
    public void announceTransaction(JSONObject tx){if(tx==null)return;String txid=tx.optString("txid","");if(txid.isEmpty())return;broadcast(new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",txid))));wanLog("TX_INV","txid="+txid+" peers="+connected());}

    private static String sha256Hex(String value) throws Exception {
        // Lowercase hex of a SHA-256 digest, 64 characters; used for proof hashes and confirmation
        // ids.
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex=new StringBuilder();
        for(byte b:digest)hex.append(String.format(Locale.ROOT,"%02x",b&0xff));
        return hex.toString();
    }

    /**
     * The exact field set that is signed. acceptTxConfirmation rebuilds this object from the wire
     * message to verify, so both sides must build it the same way.
     */
    private JSONObject txValidatorStatement(String txid,String ownerPeerId,String validatorNodeId,String result,String proof,long timestamp) throws Exception {
        return new JSONObjectSafe().put("type","TX_CONFIRMATION_PROOF").put("txid",txid).put("owner_peer_id",ownerPeerId).put("validator_node_id",validatorNodeId).put("result",result).put("proof",proof).put("timestamp",timestamp);
    }

    private JSONObject canonicalTxConfirmation(JSONObject tx) throws Exception {
        String txid=tx.optString("txid",""); String owner=tx.optString("owner_peer_id","");
        long now=System.currentTimeMillis()/1000L;
        // The proof hash covers txid, owner, validator and the word valid, and a receiver
        // recomputes it from those fields.
        String proof=sha256Hex(txid+"|"+owner+"|"+identity.nodeId+"|valid");
        JSONObject signed=identity.sign(txValidatorStatement(txid,owner,identity.nodeId,"valid",proof,now));
        // Only the auth block of the signed statement is shipped. confirmation_id depends only on
        // txid and validator, so repeats share an id.
        return new JSONObjectSafe().put("type","TX_CONFIRMATION").put("confirmation_id",sha256Hex(txid+"|"+identity.nodeId)).put("txid",txid)
            .put("owner_peer_id",owner).put("validator_node_id",identity.nodeId).put("confirming_peer_id",identity.nodeId).put("result","valid").put("proof",proof)
            .put("timestamp",now).put("validator_auth",signed.optJSONObject("auth")).put("validator_public_key",identity.publicKeyB64)
            .put("validator_key_fingerprint",identity.fingerprint).put("transport","p2p");
    }

    private void confirmLocalTransaction(JSONObject tx){
        if(tx==null)return;String txid=tx.optString("txid","");String owner=tx.optString("owner_peer_id","");
        // Our own transactions are not self-confirmed, and a missing txid is ignored.
        if(txid.isEmpty()||identity.nodeId.equals(owner))return;
        boolean first=txConfirmationSeen.putIfAbsent(txid+"|"+identity.nodeId,System.currentTimeMillis()/1000L)==null;
        // Our confirmation is recorded on every call but broadcast only on the first one for this
        // txid.
        try{int confirmations=chain.recordPeerConfirmation(txid,identity.nodeId);if(first){broadcast(canonicalTxConfirmation(tx));wanLog("TX_CONFIRM_LOCAL","txid="+txid+" confirmations="+confirmations+"/"+tx.optInt("required_peer_confirmations",2)+" wire=canonical-v1");}}
        catch(Exception e){wanLog("TX_CONFIRM_LOCAL_ERROR","txid="+txid+" "+e.getMessage());}
    }

    private int finalizeReadyP2pTransactions(String source){
        // Finalizes up to 25 ready transactions into blocks and broadcasts them as a BLOCKS
        // message; errors return 0.
        try{JSONArray blocks=chain.finalizeReadyTransactions(identity.nodeId,25);int count=blocks==null?0:blocks.length();
            if(count>0){broadcast(new JSONObjectSafe().put("type","BLOCKS").put("request_id","tx-finalize-"+UUID.randomUUID().toString().replace("-","")).put("blocks",blocks));wanLog("TX_P2P_FINALIZED","source="+source+" blocks="+count+" tip="+chain.tipHeight()+" server_required=false");}
            return count;}
        catch(Exception e){wanLog("TX_P2P_FINALIZE_ERROR","source="+source+" "+e.getMessage());return 0;}
    }

    private void acceptTxConfirmation(JSONObject message, String via) {
        try {
            // A nested proof object marks the legacy envelope; without it the message is parsed as
            // the canonical form.
            JSONObject proof = message.optJSONObject("proof");
            String validator;
            String txid;
            String owner;
            if (proof != null) {
                // Legacy Android proof envelope.
                if (!NodeIdentityStore.verify(proof) || !"TX_CONFIRMATION_PROOF".equals(proof.optString("type"))) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " bad_legacy_proof");
                    return;
                }
                // In the legacy form the validator is whoever signed the proof, and it must equal
                // the declared confirming id.
                JSONObject auth = proof.optJSONObject("auth");
                validator = auth == null ? "" : auth.optString("node_id", "");
                String declaredValidator = proof.optString("confirming_peer_id",
                        proof.optString("validator_node_id", ""));
                if (validator.isEmpty() || !validator.equals(declaredValidator)) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " legacy_confirmer_mismatch");
                    return;
                }
                txid = proof.optString("txid", "");
                owner = proof.optString("owner_peer_id", "");
            } else {
                txid = message.optString("txid", "");
                owner = message.optString("owner_peer_id", "");
                validator = message.optString("validator_node_id",
                        message.optString("confirming_peer_id", ""));
                if (!"valid".equals(message.optString("result", "")) || txid.isEmpty() || validator.isEmpty()) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " malformed_canonical");
                    return;
                }
                // The canonical form is checked in order: recomputed proof hash, signature over
                // the rebuilt statement, then signer id and optional key against the validator.
                String proofHash = message.optString("proof", "");
                String digest = sha256Hex(txid + "|" + owner + "|" + validator + "|valid");
                if (!digest.equals(proofHash)) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " proof_hash_mismatch");
                    return;
                }
                JSONObject auth = message.optJSONObject("validator_auth");
                if (auth == null) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " missing_validator_auth");
                    return;
                }
                JSONObject attestation = txValidatorStatement(txid, owner, validator, "valid", proofHash,
                        message.optLong("timestamp", 0L));
                attestation.put("auth", auth);
                if (!NodeIdentityStore.verify(attestation)) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " bad_validator_signature");
                    return;
                }
                if (!validator.equals(auth.optString("node_id", ""))) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " validator_auth_node_mismatch");
                    return;
                }
                String declaredKey = message.optString("validator_public_key", "");
                if (!declaredKey.isEmpty() && !declaredKey.equals(auth.optString("public_key", ""))) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " validator_key_mismatch");
                    return;
                }
            }
            // An owner cannot confirm their own transaction, and a missing txid is rejected.
            if (txid.isEmpty() || validator.equals(owner)) {
                wanLog("TX_CONFIRM_REJECT", "peer=" + via + " invalid_self");
                return;
            }
            // Confirmations for unknown transactions are logged and dropped, not stored; a later
            // rebroadcast has to supply them again.
            if (chain.transactionById(txid) == null) {
                wanLog("TX_CONFIRM_DEFER", "txid=" + txid + " from=" + validator + " reason=tx_unknown");
                return;
            }
            // Only the first sighting of a txid/validator pair is relayed further.
            String signatureKey = txid + "|" + validator;
            // putIfAbsent makes only the first thread to see a txid/validator pair relay it.
            boolean first = txConfirmationSeen.putIfAbsent(signatureKey,
                    System.currentTimeMillis() / 1000L) == null;
            int total = chain.recordPeerConfirmation(txid, validator);
            wanLog("TX_CONFIRM_RX",
                    "txid=" + txid + " from=" + validator + " confirmations=" + total + "/2 via=" + via
                            + " wire=" + (proof == null ? "canonical-v1" : "legacy-android"));
            if (first) broadcast(message);
            // Two or more peer confirmations trigger finalization right away, instead of waiting
            // for the five-second maintenance tick.
            if (total >= 2) finalizeReadyP2pTransactions("confirmation:" + validator);
        } catch (Exception exception) {
            wanLog("TX_CONFIRM_REJECT", "peer=" + via + " error=" + exception.getMessage());
        }
    }

    /**
     * Catches everything because a scheduled task that throws is not run again by
     * ScheduledExecutorService.
     */
    private void txMaintenanceSafe() {
        try {
            txMaintenance();
        } catch (Exception exception) {
            txRelayStatus = "error: " + exception.getMessage();
            wanLog("TX_MAINT_ERROR", exception.toString());
        }
    }

    private void txMaintenance() throws Exception {
        if (!running) return;
        long now = System.currentTimeMillis() / 1000L;
        // A second gate of 4 seconds on top of the 5-second schedule skips extra runs.
        if (now - lastTxMaintenance < 4L) return;
        lastTxMaintenance = now;
        JSONObject inventory = mempoolInventoryMessage();
        JSONArray items = inventory.optJSONArray("items");
        int inventoryCount = items == null ? 0 : items.length();
        // The mempool is re-advertised to all peers every round, so transactions eventually reach
        // peers that missed the first INV.
        if (inventoryCount > 0) broadcast(inventory);
        int finalized = finalizeReadyP2pTransactions("maintenance");
        txRelayStatus = "p2p pending " + inventoryCount + " · finalized " + finalized + " · server not required";
        if (inventoryCount > 0 || finalized > 0) {
            wanLog("TX_P2P_RECONCILE", txRelayStatus);
        }
    }

    public void announceWork(JSONObject work) {
        if (work == null) return;
        // Work is identified by work_id, falling back to block_hash; without either it is ignored.
        String id = work.optString("work_id", work.optString("block_hash", ""));
        if (id.isEmpty()) return;
        try {
            // Stores a deep copy so later changes to the caller's object do not alter what
            // GET_WORK serves.
            knownWork.put(id, new JSONObject(work.toString()));
            JSONArray inv = new JSONArray();
            inv.put(new JSONObjectSafe().put("work_id", id)
                    .put("block_hash", work.optString("block_hash", id))
                    .put("height", work.optInt("height", chain.tipHeight() + 1)));
            broadcast(new JSONObjectSafe().put("type", "WORK_INV").put("items", inv));
        } catch (JSONException exception) {
            lastError = "announceWork JSON: " + exception.getMessage();
        }
    }

    public void announceLocalRewardBlock(JSONObject block) {
        if (block == null || !running) return;
        String hash = block.optString("block_hash", "");
        if (hash.isEmpty()) return;
        try {
            broadcast(new JSONObjectSafe().put("type", "BLOCK").put("block", block));
            wanLog("REWARD_BLOCK_ANNOUNCED", "height=" + block.optInt("height", 0) + " hash=" + hash);
            // Zeroing the timestamp makes the next maintenance tick, within 10 seconds, run reward
            // reconciliation.
            lastRewardReconcile = 0L;
        } catch (Exception exception) {
            wanLog("REWARD_BLOCK_ANNOUNCE_ERROR", exception.getMessage());
        }
    }

    /**
     * maintenance sets rewardReconcileBusy before submitting this, and the finally block clears
     * it, so reconciliations never overlap.
     */
    private void rewardReconcileTick() {
        try {
            if (!running) return;
            // Ask peers again for native reward blocks that are still pending.
            JSONArray nativePendingRewards = chain.pendingNativeRewardBlocks(2);
            // Native reward blocks still pending are requested from all peers by hash through
            // GET_DATA.
            if (nativePendingRewards.length() > 0) {
                JSONArray ids = new JSONArray();
                for (int i = 0; i < nativePendingRewards.length(); i++) {
                    JSONObject block = nativePendingRewards.optJSONObject(i);
                    if (block == null) continue;
                    ids.put(new JSONObjectSafe()
                            .put("kind", "block")
                            .put("id", block.optString("block_hash", "")));
                }
                if (ids.length() > 0) {
                    broadcast(new JSONObjectSafe().put("type", "GET_DATA").put("items", ids));
                    wanLog("REWARD_FINALITY_REFRESH", "requested=" + ids.length());
                }
            }
            // The ledger client is contacted only when pending reward blocks exist; it receives
            // the chain and node id and reports progress through wanLog.
            if (chain.pendingRewardBlocks(50).length() == 0) return;
            int updated = EcoServerLedgerClient.reconcilePendingRewards(chain, identity.nodeId, message -> wanLog("REWARD_RECONCILE", message));
            if (updated > 0) {
                wanLog("REWARD_CONFIRMED", "updated=" + updated + " height=" + chain.tipHeight());
                // After confirmations change, up to four recently confirmed reward blocks are
                // rebroadcast so peers learn the new state.
                JSONArray recent = chain.recentConfirmedRewardBlocks(4);
                for (int i=0; i<recent.length(); i++) {
                    JSONObject block = recent.optJSONObject(i);
                    if (block != null) broadcast(new JSONObjectSafe().put("type", "BLOCK").put("block", block));
                }
            }
        } catch (Exception exception) {
            wanLog("REWARD_RECONCILE_ERROR", exception.getMessage());
        } finally {
            rewardReconcileBusy.set(false);
        }
    }

    private void broadcast(JSONObject message) {
        // Each send is its own exec task on a snapshot of the streams, so a slow peer does not
        // delay the rest. Direct failures are ignored, and the session's read loop sees the broken
        // socket.
        for (DataOutputStream out : new ArrayList<>(outs.values())) {
            exec.submit(() -> {
                try {
                    send(out, message);
                } catch (Exception ignored) {
                }
            });
        }
        // Relay sends are HTTP posts, one task per peer, with failures logged.
        for (String peerId : new ArrayList<>(relayPeers)) {
            exec.submit(() -> {
                try {
                    relaySend(peerId, message);
                } catch (Exception exception) {
                    wanLog("RELAY_BROADCAST_FAIL", "peer=" + peerId + " " + exception.getMessage());
                }
            });
        }
    }

    private void importPeerArray(JSONArray peers) {
        if (peers == null) return;
        // Imports at most 64 entries. Host falls back to listen_host and port to listen_port, then
        // 6088, and all are tagged gossip.
        for (int i = 0; i < peers.length() && i < 64; i++) {
            JSONObject item = peers.optJSONObject(i);
            if (item == null) continue;
            String host = item.optString("host", item.optString("listen_host", ""));
            int port = item.optInt("port", item.optInt("listen_port", 6088));
            rememberPeer(item.optString("node_id", ""), host, port, "gossip");
        }
    }

    public boolean hasMiningRelayPeer() {
        // True when any handshaken socket advertised mining-relay-v1.
        for (JSONArray capabilities : peerCaps.values()) {
            for (int i = 0; i < capabilities.length(); i++) {
                if ("mining-relay-v1".equals(capabilities.optString(i))) return true;
            }
        }
        return false;
    }

    private DataOutputStream walletStateOut() {
        // Returns the first session advertising wallet-state-v1, in map iteration order.
        for (var entry : outs.entrySet()) {
            JSONArray capabilities = peerCaps.get(entry.getKey());
            if (capabilities == null) continue;
            for (int i = 0; i < capabilities.length(); i++) {
                if ("wallet-state-v1".equals(capabilities.optString(i)))
                    return entry.getValue();
            }
        }
        return null;
    }

    public JSONObject requestWalletState(String ecoAddress, long timeoutMs) throws Exception {
        if (ecoAddress == null || !ecoAddress.startsWith("ECO_")) throw new IllegalArgumentException("valid ECO address required");
        DataOutputStream out = walletStateOut();
        if (out == null) throw new IOException("no authenticated wallet-state-v1 peer");
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject request = new JSONObject();
        request.put("type", "GET_WALLET_STATE");
        request.put("request_id", id);
        request.put("eco_address", ecoAddress);
        CompletableFuture<JSONObject> response = new CompletableFuture<>();
        // The future is registered before sending, so a fast reply cannot arrive before anyone is
        // waiting for it.
        pending.put(id, response);
        try {
            send(out, request);
            // The timeout is at least 1000 ms. get throws TimeoutException when the peer does not
            // answer, and finally removes the pending entry in every case.
            JSONObject reply = response.get(Math.max(1000L, timeoutMs), TimeUnit.MILLISECONDS);
            if (!"WALLET_STATE".equals(reply.optString("type"))) throw new IOException("unexpected wallet state response");
            if (!reply.optBoolean("ok", false)) throw new IOException(reply.optString("error", "wallet state unavailable"));
            JSONObject result = reply.optJSONObject("result");
            if (result == null) throw new IOException("missing wallet state result");
            return result;
        } finally {
            pending.remove(id);
        }
    }

    public void requestChainSyncNow() {
        // Asks every direct session; requestSync itself decides whether each peer is worth syncing
        // from.
        for (var entry : nodeSockets.entrySet()) {
            DataOutputStream out = outs.get(entry.getValue());
            String peerId = entry.getKey();
            if (out != null) exec.submit(() -> {
                try { requestSync(out, peerId); } catch (Exception ignored) { }
            });
        }
    }

    private DataOutputStream miningRelayOut() {
        for (var entry : outs.entrySet()) {
            JSONArray capabilities = peerCaps.get(entry.getKey());
            if (capabilities == null) continue;
            for (int i = 0; i < capabilities.length(); i++) {
                if ("mining-relay-v1".equals(capabilities.optString(i)))
                    return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Keeps a caller-supplied request_id, or generates one. The reply must match the expected
     * type, report ok and carry a result.
     */
    private JSONObject requestResponse(JSONObject request, String expectedType, long timeoutMs) throws Exception {
        DataOutputStream out = miningRelayOut();
        if (out == null) throw new IOException("no authenticated mining-relay-v1 peer");
        String id = request.optString("request_id", UUID.randomUUID().toString().replace("-", ""));
        request.put("request_id", id);
        CompletableFuture<JSONObject> response = new CompletableFuture<>();
        pending.put(id, response);
        try {
            send(out, request);
            JSONObject reply = response.get(Math.max(1000L, timeoutMs), TimeUnit.MILLISECONDS);
            if (!expectedType.equals(reply.optString("type")))
                throw new IOException("unexpected P2P mining response");
            if (!reply.optBoolean("ok", false))
                throw new IOException(reply.optString("error", "P2P mining relay failed"));
            JSONObject result = reply.optJSONObject("result");
            if (result == null) throw new IOException("missing P2P mining result");
            return result;
        } finally {
            pending.remove(id);
        }
    }

    public JSONObject requestMiningJob(String userAddr, String password,
                                       String ecoAddress, long timeoutMs) throws Exception {
        JSONObject request = new JSONObject();
        request.put("type", "MINING_GET_JOB");
        request.put("user", userAddr == null ? "" : userAddr);
        // A null password is sent as x.
        request.put("password", password == null ? "x" : password);
        request.put("eco_address", ecoAddress == null ? "" : ecoAddress);
        request.put("miner", "galnora-android/0.17.0");
        return requestResponse(request, "MINING_JOB", timeoutMs);
    }

    public JSONObject submitMiningShare(String userAddr, String password,
                                        String ecoAddress, String jobId, String nonce, String powHex,
                                        double hashrateHps, int threads, long timeoutMs) throws Exception {
        JSONObject request = new JSONObject();
        request.put("type", "MINING_SUBMIT");
        request.put("user", userAddr == null ? "" : userAddr);
        request.put("password", password == null ? "x" : password);
        request.put("eco_address", ecoAddress == null ? "" : ecoAddress);
        request.put("job_id", jobId);
        request.put("nonce", nonce);
        request.put("pow", powHex);
        request.put("miner", "galnora-android/0.17.0");
        // Locale.US forces a dot decimal separator; 1234.5 becomes 1234.50 in both rate fields.
        request.put("hps", String.format(Locale.US, "%.2f", hashrateHps));
        request.put("hashrate_hps", String.format(Locale.US, "%.2f", hashrateHps));
        request.put("threads", String.valueOf(threads));
        return requestResponse(request, "MINING_RESULT", timeoutMs);
    }

    /**
     * Central dispatcher for direct and relay frames. peer is the authenticated node id, and out
     * may be a byte buffer when the frame came through the relay. Most branches return after
     * handling, but PING and PONG pass through two branches.
     */
    private void handle(JSONObject msg, DataOutputStream out, String peer) throws Exception {
        String type=msg.optString("type","");
        String reason="";
        if("CHAT_MESSAGE".equals(type)||"PAYMENT_REQUEST".equals(type)) {
            // Chat is accepted only when addressed to us. from_node comes from the authenticated
            // peer id, not from the message.
            if(!identity.nodeId.equals(msg.optString("to_node",""))) return;
            String body=msg.optString("body",""); String mid=msg.optString("message_id","");
            // The message id must be 32 lowercase hex characters, which is the form sendChat
            // produces.
            if(body.isEmpty()||body.length()>2000||!mid.matches("[a-f0-9]{32}")) return;
            JSONObject c=new JSONObject().put("message_id",mid).put("type",type).put("from_node",peer)
                .put("to_node",identity.nodeId).put("body",body).put("wallet_address",msg.optString("wallet_address","")).put("timestamp",System.currentTimeMillis()/1000).put("direction","inbound");
            if("PAYMENT_REQUEST".equals(type)) c.put("amount_eco",msg.optString("amount_eco",""));
            recordChat(c); wanLog("CHAT_RECEIVED","from="+peer+" type="+type);
            return;
        }
        if("PING".equals(type)||"PONG".equals(type)) {
            PeerInfo info=peerTable.get(peer);
            if(info!=null&&msg.has("wallet_address")) info.walletAddress=msg.optString("wallet_address","");
            // Only finite, non-negative balances are stored.
            if(info!=null&&msg.has("wallet_balance_reported_eco")){ double b=msg.optDouble("wallet_balance_reported_eco",-1); if(Double.isFinite(b)&&b>=0)info.reportedBalance=b; }
            // PING and PONG traffic also resumes a paused sync once the traffic gate's retry time
            // has passed.
            if(trafficGate.retryDue(peer,System.currentTimeMillis())) requestSync(out,peer);
        }
        // A reply with no matching pending request falls through, matches no later branch, and is
        // dropped.
        if("MINING_JOB".equals(type)||"MINING_RESULT".equals(type)||"WALLET_STATE".equals(type)) { CompletableFuture<JSONObject> f=pending.get(msg.optString("request_id","")); if(f!=null){f.complete(msg); return;} }
        if("GET_WALLET_STATE".equals(type)){
            String address=msg.optString("eco_address","").trim();
            JSONObject response=new JSONObject().put("type","WALLET_STATE").put("request_id",msg.optString("request_id",""));
            // Invalid addresses still get a WALLET_STATE reply with ok false, so the requester
            // does not wait for its timeout.
            if(!address.startsWith("ECO_")){ send(out,response.put("ok",false).put("error","invalid_address")); return; }
            JSONObject result=new JSONObject().put("eco_address",address)
                .put("chain_balance",chain.chainBalance(address))
                .put("known_server_balance",chain.serverBalance(address))
                .put("spendable_balance",chain.spendableBalanceForNewTransaction(address))
                .put("tip_height",chain.tipHeight()).put("tip_hash",chain.tipHash()).put("chain_work",chain.chainWork())
                .put("node_id",identity.nodeId).put("timestamp",System.currentTimeMillis()/1000);
            send(out,response.put("ok",true).put("result",result)); return;
        }
        // The reply carries our tip, so the PONG branch on the other side can update our record
        // and start a sync.
        if("PING".equals(type)){ send(out,new JSONObjectSafe().put("type","PONG").put("nonce",msg.optString("nonce","")).put("timestamp",System.currentTimeMillis()/1000).put("wallet_address",state.get("tx_from","")).put("wallet_balance_reported_eco",ownReportedBalance()).put("tip_height",chain.tipHeight()).put("tip_hash",chain.tipHash()).put("chain_work",chain.chainWork())); return; }
        // Sets the peer ACTIVE and measures RTT when the nonce matches a ping we sent. The peer's
        // tip is then updated and a sync is started if the peer is ahead.
        if("PONG".equals(type)){ PeerInfo info=peerTable.get(peer); if(info!=null){info.lastSeen=info.lastPong=System.currentTimeMillis()/1000; info.state="ACTIVE"; String n=msg.optString("nonce",""); Long sentAt=pingSent.remove(peer+"|"+n); if(sentAt!=null)info.rttMs=Math.max(0L,System.currentTimeMillis()-sentAt);} updatePeerTip(peer,msg); if(info!=null&&peerHasBetterTip(info))requestSync(out,peer); return; }
        // ttl is set to 3, but the ADDR branch here only imports peers and does not forward them.
        if("GET_ADDR".equals(type)){ send(out,new JSONObjectSafe().put("type","ADDR").put("message_id",UUID.randomUUID().toString().replace("-","")).put("ttl",3).put("peers",peerSample())); return; }
        if("ADDR".equals(type)){ importPeerArray(msg.optJSONArray("peers")); return; }
        if("GET_HEADERS".equals(type)){
            JSONArray headers; JSONObject ancestor=new JSONObject();
            try {
                // The limit is clamped to 1 through 250. For example, a request for 0 gets 1
                // header.
                int limit=Math.min(SYNC_BATCH,Math.max(1,msg.optInt("limit",SYNC_BATCH)));
                if(msg.optJSONArray("locator")!=null&&msg.optJSONArray("locator").length()>0){
                    JSONObject found=chain.headersAfterLocator(msg.optJSONArray("locator"),limit);
                    headers=found.getJSONArray("headers"); ancestor=found.getJSONObject("common_ancestor");
                } else headers=chain.headersSince(msg.optInt("since_height",0),limit);
            } catch(IllegalStateException e) {
                wanLog("CHAIN_HEADERS_UNAVAILABLE",e.getMessage());
                send(out,new JSONObjectSafe().put("type","HEADERS").put("request_id",msg.optString("request_id")).put("headers",new JSONArray()).put("error","chain_lineage_unavailable"));
                return;
            }
            send(out,new JSONObjectSafe().put("type","HEADERS").put("request_id",msg.optString("request_id"))
                .put("headers",headers).put("common_ancestor",ancestor)
                .put("tip_height",chain.tipHeight()).put("tip_hash",chain.tipHash()).put("chain_work",chain.chainWork())); return;
        }
        if("HEADERS".equals(type)){
            // Drops HEADERS that do not answer the outstanding request for this peer, so stale or
            // unsolicited replies cannot drive sync.
            if(!trafficGate.complete(peer,"HEADERS",msg.optString("request_id","")))return;
            if(!msg.optString("error","").isEmpty()){ pauseSync(peer,msg.optString("error")); return; }
            updatePeerTip(peer,msg); int remote=msg.optInt("tip_height",0); syncRemoteTip=remote; syncRemoteNode=peer;
                JSONObject commonAncestor=msg.optJSONObject("common_ancestor"); String ancestorHash=commonAncestor==null?"":commonAncestor.optString("block_hash",""); int ancestorHeight=commonAncestor==null?-1:commonAncestor.optInt("height",-1);
                wanLog("SYNC_HEADERS","peer="+peer+" local="+chain.tipHeight()+" remote="+remote+" common="+ancestorHeight+" count="+(msg.optJSONArray("headers")==null?0:msg.optJSONArray("headers").length()));
            // A missing common ancestor reads as height -1. A non-empty local chain then has
            // nothing to build on, so sync pauses.
            if(ancestorHeight<0&&chain.tipHeight()>0){ pauseSync(peer,"no_common_ancestor"); return; }
                ForkDownload fd=forkDownloads.get(peer);
                // A running fork download requires the peer to answer from the staged cursor;
                // anything else means the peer's branch changed.
                if(fd!=null&&!fd.lastHash.equals(ancestorHash)){pauseSync(peer,"fork_cursor_changed");return;}
                // Keep the local chain unless the remote has more cumulative work; equal work
                // is decided by tip height, then by tip hash.
                if(fd==null&&ancestorHeight>=0&&ancestorHeight<chain.tipHeight()){
                    try {
                        BigInteger remoteWork=new BigInteger(msg.optString("chain_work","0"));
                        BigInteger localWork=new BigInteger(chain.chainWork());
                        int localTip=chain.tipHeight(); String localTipHash=chain.tipHash();
                        String remoteTipHash=msg.optString("tip_hash","");
                        // Example: equal work of 1000 at equal height 50, with remote hash ab and
                        // local hash cd, keeps the local chain because ab sorts first. Remote work
                        // of 1200 starts a fork download from the ancestor.
                        if(remoteWork.compareTo(localWork)<0 ||
                            remoteWork.equals(localWork) && (remote<localTip ||
                                remote==localTip && remoteTipHash.compareTo(localTipHash)<=0)) {
                            opSyncing=false; syncSource="p2p-local-ahead";
                            wanLog("SYNC_LOCAL_AHEAD","peer="+peer+" local="+localTip+" remote="+remote+" common="+ancestorHeight);
                            return;
                        }
                    } catch(Exception e) { pauseSync(peer,"invalid_remote_work"); return; }
                    // A fork download starts only when the ancestor lies below our tip and the
                    // peer's chain wins.
                    fd=new ForkDownload(ancestorHash,ancestorHeight); forkDownloads.put(peer,fd);
                    wanLog("FORK_DOWNLOAD","peer="+peer+" ancestor="+ancestorHeight+" remote="+remote);
                }
                // Each HEADERS reply replaces the expected list and refreshes the target tip.
                if(fd!=null){fd.remoteTipHeight=remote; fd.remoteTipHash=msg.optString("tip_hash",""); fd.expected.clear();}
            // Batch size is 8 for relay peers, 32 during a fork download, otherwise 250. Outside a
            // fork, blocks we already have are not requested; in a fork every header is requested
            // and recorded in expected.
            JSONArray items=msg.optJSONArray("headers"), hashes=new JSONArray();
                // Batch size: 8 for relay peers, 32 while downloading a fork, otherwise up to 250.
                int maxBlocks=relayPeers.contains(peer)?8:(fd==null?SYNC_BATCH:32); if(items!=null)for(int i=0;i<items.length()&&i<maxBlocks;i++){JSONObject h=items.optJSONObject(i); if(h==null)continue; String hash=h.optString("block_hash",""); if(!hash.isEmpty()&&(fd!=null||!chain.hasBlock(hash)))hashes.put(hash); if(fd!=null&&!hash.isEmpty())fd.expected.add(hash);}
            // With nothing to fetch there are three outcomes: still behind means pause, identical
            // tip means caught up, and same height with a different hash means pause.
            if(hashes.length()<=0) {
                if(chain.tipHeight()<remote) pauseSync(peer,"no_new_headers");
                else if(chain.tipHeight()==remote&&chain.tipHash().equals(msg.optString("tip_hash","")))
                { opSyncing=false; syncSource="p2p-caught-up:"+peer; syncProgress="SYNCED · height "+chain.tipHeight()+" · "+chain.tipHash(); wanLog("SYNC_COMPLETE","peer="+peer+" height="+chain.tipHeight()+" hash="+chain.tipHash()); }
                else pauseSync(peer,"divergent_tip_requires_validation");
            } else {
                // The block request goes out only if the traffic gate allows a BLOCKS request for
                // this peer.
                String rid=trafficGate.begin(peer,"BLOCKS",System.currentTimeMillis());
                if(rid!=null){ opSyncing=true; syncSource="p2p:"+peer; syncProgress="Downloading "+hashes.length()+" blocks from "+peer+" · height "+chain.tipHeight()+" / "+remote; wanLog("SYNC_BLOCKS_REQUEST","peer="+peer+" count="+hashes.length()+" local="+chain.tipHeight()+" target="+remote); send(out,new JSONObjectSafe().put("type","GET_BLOCKS").put("request_id",rid).put("hashes",hashes)); }
            } return;
        }
        // Serves whatever blocks the store returns for the requested hashes; a missing list yields
        // an empty reply.
        if("GET_BLOCKS".equals(type)){ send(out,new JSONObjectSafe().put("type","BLOCKS").put("request_id",msg.optString("request_id")).put("blocks",chain.blocksByHashes(msg.optJSONArray("hashes")==null?new JSONArray():msg.optJSONArray("hashes")))); return; }
        // Rebroadcasts a single BLOCK only when importing it added something, then retries
        // transactions and work that were waiting on new blocks.
        if("BLOCK".equals(type)){ JSONObject block=msg.optJSONObject("block"); if(block!=null&&chain.importBlocks(new JSONArray().put(block))>0){ wanLog("REWARD_BLOCK_IMPORTED","peer="+peer+" height="+block.optInt("height",0)+" hash="+block.optString("block_hash","")+" confirmed="+block.optBoolean("fully_confirmed",false)); broadcast(new JSONObjectSafe().put("type","BLOCK").put("block",block)); retryUnknownInputs(out,peer); retryPendingWork(out,peer); } return; }
        if("BLOCKS".equals(type)){
            // complete is true only for the reply to our outstanding request. Unsolicited batches
            // are still imported below but do not advance sync.
            boolean complete=trafficGate.complete(peer,"BLOCKS",msg.optString("request_id",""));
            JSONArray blocks=msg.optJSONArray("blocks"); if(blocks==null)blocks=new JSONArray();
            ForkDownload fd=forkDownloads.get(peer);
            if(complete&&fd!=null){
                // A fork batch must have exactly the requested count, and the staged total may not
                // exceed 1000 blocks.
                if(blocks.length()!=fd.expected.size()||fd.blocks.length()+blocks.length()>1000){ pauseSync(peer,"incomplete_fork_batch"); return; }
                // Each fork block must be the expected one and extend the previous staged block.
                for(int i=0;i<blocks.length();i++){
                    // Each block must match the requested hash, sit one above the cursor and name
                    // the cursor as parent. For example, from ancestor height 90 the first block
                    // must be height 91.
                    JSONObject b=blocks.optJSONObject(i);
                    if(b==null||!fd.expected.get(i).equals(b.optString("block_hash",""))||b.optInt("height",-1)!=fd.lastHeight+1||!fd.lastHash.equals(b.optString("previous_hash",""))){ pauseSync(peer,"invalid_fork_batch"); return; }
                    fd.blocks.put(new JSONObject(b.toString())); fd.lastHeight++; fd.lastHash=b.optString("block_hash","");
                }
                // Only when the staged branch reaches the peer's advertised tip is it handed to
                // adoptRewardFork; the staging entry is removed whatever the result.
                if(fd.lastHeight==fd.remoteTipHeight){
                    JSONObject adopted=chain.adoptRewardFork(fd.ancestorHash,fd.blocks,fd.remoteTipHash);
                    forkDownloads.remove(peer);
                    if(adopted.optBoolean("ok")){
                        wanLog("FORK_ADOPTED",adopted.toString());
                        opSyncing=false; syncSource="p2p-caught-up:"+peer; syncProgress="SYNCED · height "+chain.tipHeight()+" · "+chain.tipHash();
                        wanLog("SYNC_COMPLETE","peer="+peer+" height="+chain.tipHeight()+" hash="+chain.tipHash());
                        retryUnknownInputs(out,peer); retryPendingWork(out,peer); sendMempoolInventory(out);
                        return;
                    }
                    pauseSync(peer,"fork_not_adopted:"+adopted.optString("reason","unknown"));
                    return;
                }
                syncProgress="Downloaded "+fd.blocks.length()+" fork blocks · target height "+fd.remoteTipHeight;
                wanLog("SYNC_BLOCKS_IMPORTED","peer="+peer+" staged="+fd.blocks.length()+" target="+fd.remoteTipHeight);
                // Short of the tip, the next GET_HEADERS starts from the advanced cursor.
                requestSync(out,peer);
                return;
            }
            // Plain sync path: imports the batch and rebroadcasts it if anything was added, so
            // peers behind us receive it too.
            int imported=chain.importBlocks(blocks);
            if(imported>0){
                syncProgress="Downloaded "+blocks.length()+" blocks · imported "+imported+" · height "+chain.tipHeight()+" / "+syncRemoteTip;
                broadcast(new JSONObjectSafe().put("type","BLOCKS").put("request_id",msg.optString("request_id","")).put("blocks",blocks));
                wanLog("SYNC_BLOCKS_IMPORTED","peer="+peer+" imported="+imported+" height="+chain.tipHeight()+" hash="+chain.tipHash());
                retryUnknownInputs(out,peer); retryPendingWork(out,peer);
            }
            if(complete){
                // After a requested batch, sync either reports caught up, if the peer's tip now
                // equals ours, or asks for the next headers.
                if(imported>0){
                    PeerInfo info=peerTable.get(peer);
                    if(info!=null&&info.tipHeight==chain.tipHeight()&&info.tipHash.equals(chain.tipHash())){ opSyncing=false; syncSource="p2p-caught-up:"+peer; syncProgress="SYNCED · height "+chain.tipHeight()+" · "+chain.tipHash(); wanLog("SYNC_COMPLETE","peer="+peer+" height="+chain.tipHeight()+" hash="+chain.tipHash()); return; }
                    requestSync(out,peer);
                    return;
                }
                // A requested batch that added nothing pauses sync and records the store's last
                // validation message.
                pauseSync(peer,"no_blocks_imported count="+blocks.length()+" validation="+chain.lastTxValidation());
            }
            return;
        }
        // Known transactions are confirmed instead of fetched. Unknown transactions and missing
        // blocks are collected into one GET_DATA, and items of any other kind are ignored.
        if("INV".equals(type)){ JSONArray in=msg.optJSONArray("items"),want=new JSONArray(); if(in!=null)for(int i=0;i<in.length();i++){JSONObject it=in.optJSONObject(i); if(it==null)continue; String k=it.optString("kind"),id=it.optString("id",""); if(id.isEmpty())continue; if("transaction".equals(k)){JSONObject tx=chain.transactionById(id); if(tx!=null){confirmLocalTransaction(tx); continue;}} else if(!"block".equals(k)||chain.hasBlock(id))continue; want.put(it);} if(want.length()>0) send(out,new JSONObjectSafe().put("type","GET_DATA").put("items",want)); return; }
        // Transactions are answered as TRANSACTION and blocks as BLOCK, one message per item;
        // unknown ids get no reply.
        if("GET_DATA".equals(type)){ JSONArray in=msg.optJSONArray("items"); if(in!=null)for(int i=0;i<in.length();i++){JSONObject it=in.optJSONObject(i); if(it==null)continue; String k=it.optString("kind"),id=it.optString("id",""); if("transaction".equals(k)){JSONObject tx=chain.transactionById(id); if(tx!=null){send(out,new JSONObjectSafe().put("type","TRANSACTION").put("transaction",tx)); wanLog("TX_DATA_TX","txid="+tx.optString("txid","")+" to="+peer);}} else if("block".equals(k)){JSONArray bb=chain.blocksByHashes(new JSONArray().put(id)); if(bb.length()>0){send(out,new JSONObjectSafe().put("type","BLOCK").put("block",bb.optJSONObject(0))); wanLog("BLOCK_DATA_TX","block="+id+" to="+peer);}} } return; }
        if("TRANSACTION".equals(type)){
            JSONObject tx=msg.optJSONObject("transaction");
            if(tx==null)return;
            String txid=tx.optString("txid","");
            boolean ok=false, duplicate=false;
            try { ok=chain.importTransaction(tx); } catch(Exception e){ reason="import_exception:"+e.getClass().getSimpleName(); wanLog("TX_IMPORT_ERROR","txid="+txid+" from="+peer+" reason="+reason); }
            // A duplicate mempool entry counts as success, but only when no import exception
            // occurred.
            duplicate=!ok&&reason.isEmpty()&&"duplicate_mempool".equals(chain.lastTxValidation());
            // Success confirms the stored copy when there is one and re-announces the txid to
            // everyone.
            if(ok||duplicate){ confirmLocalTransaction(chain.transactionById(txid)!=null?chain.transactionById(txid):tx); if(!txid.isEmpty()) broadcast(new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",txid)))); wanLog("TX_DATA_RX","txid="+txid+" from="+peer+" imported="+ok+" duplicate="+duplicate); return; }
            if(reason.isEmpty())reason=chain.lastTxValidation();
            send(out,new JSONObjectSafe().put("type","TX_REJECT").put("txid",txid).put("reason",reason).put("timestamp",System.currentTimeMillis()/1000));
            // An unknown-input rejection parks the transaction for this peer and asks that peer
            // for blocks, so the inputs may arrive.
            if(reason.startsWith("unknown_input")){ rememberUnknownInput(tx,peer); requestSync(out,peer); wanLog("TX_WAITING_FOR_SYNC","txid="+txid+" from="+peer+" reason="+reason); }
            state.addLog("WARN","P2P transaction rejected from "+peer+": "+reason);
            wanLog("TX_REJECT","txid="+txid+" from="+peer+" reason="+reason);
            return;
        }
        if("TX_CONFIRMATION".equals(type)){ acceptTxConfirmation(msg,peer); return; }
        if("TX_REJECT".equals(type)){
            String txid=msg.optString("txid",""), rejectReason=msg.optString("reason","");
            state.addLog("WARN","Peer rejected transaction "+txid+": "+rejectReason);
            if(!txid.isEmpty()&&rejectReason.startsWith("unknown_input")){
                // Mark the transaction as waiting for sync; at most every five minutes per
                // peer and transaction, send that peer the blocks its inputs come from.
                try{chain.markTransactionWaitingForSync(txid,rejectReason,peer);}catch(Exception e){wanLog("TX_WAIT_STATUS_ERROR","txid="+txid+" "+e.getMessage());}
                // Per peer and transaction, source blocks are pushed at most once every five
                // minutes, and at most 64 of them.
                String slot=peer+"|"+txid; long now=System.currentTimeMillis(); Long last=lastSourceRepair.get(slot);
                if(last==null||now-last>=5*60_000L){
                    JSONArray sources=chain.sourceBlocksForTransaction(txid,64);
                    // When the map passes 2048 entries, slots older than ten minutes are removed.
                    if(sources.length()>0){lastSourceRepair.put(slot,now); if(lastSourceRepair.size()>2048)lastSourceRepair.entrySet().removeIf(e->now-e.getValue()>10*60_000L);}
                    // Source blocks go out in batches of 8, followed by an INV for the transaction.
                    for(int offset=0; offset<sources.length(); offset+=8){
                        // Sends batches of up to 8 blocks; the request_id uses the last 12
                        // characters of the txid.
                        JSONArray batch=new JSONArray(); for(int i=offset;i<Math.min(offset+8,sources.length());i++)batch.put(sources.opt(i));
                        send(out,new JSONObjectSafe().put("type","BLOCKS").put("request_id","tx-source-"+txid.substring(Math.max(0,txid.length()-12))).put("blocks",batch));
                    }
                    if(sources.length()>0)send(out,new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",txid))));
                    wanLog("TX_SOURCE_REPAIR","txid="+txid+" peer="+peer+" blocks="+sources.length()+" reason="+rejectReason);
                }
            }
            return;
        }
        // Asks for unknown work at most once per minute per id; replace only succeeds for the
        // thread that saw the old time. Entries older than two minutes are pruned once the map
        // passes 2048.
        if("WORK_INV".equals(type)){ JSONArray in=msg.optJSONArray("items"); if(in!=null)for(int i=0;i<in.length();i++){JSONObject w=in.optJSONObject(i); if(w==null)continue; String id=w.optString("work_id",w.optString("block_hash","")); if(id.isEmpty()||knownWork.containsKey(id))continue; long now=System.currentTimeMillis(); Long last=workRequests.putIfAbsent(id,now); if(last==null||(now-last>=60_000&&workRequests.replace(id,last,now)))send(out,new JSONObjectSafe().put("type","GET_WORK").put("work_id",id)); if(workRequests.size()>2048)workRequests.entrySet().removeIf(e->now-e.getValue()>120_000L);} return; }
        if("GET_WORK".equals(type)){ String id=msg.optString("work_id",""); JSONObject w=knownWork.get(id); if(w!=null) send(out,new JSONObjectSafe().put("type","WORK").put("work",w)); return; }
        // Valid work is stored and confirmed. Work that fails only because it does not extend our
        // tip is parked and triggers a sync; other failures are logged.
        if("WORK".equals(type)){ JSONObject w=msg.optJSONObject("work"); if(w==null)return; String id=w.optString("work_id",w.optString("block_hash","")); P2pMiningConsensus.Verdict verdict=P2pMiningConsensus.validateWork(w,chain); if(verdict.ok&&!id.isEmpty()){knownWork.put(id,new JSONObject(w.toString())); emitWorkConfirmation(w,id);} else if(!verdict.ok&&id.length()>0&&("not_next_synced_tip".equals(verdict.reason)||"native_not_next_tip".equals(verdict.reason))){ pendingRemoteWork.put(id,new JSONObject(w.toString())); pendingRemoteWorkSince.put(id,System.currentTimeMillis()); wanLog("WORK_WAITING_FOR_SYNC","work="+id+" reason="+verdict.reason); requestSync(out,peer); } else if(!verdict.ok)wanLog("WORK_REJECT","work="+id+" reason="+verdict.reason); return; }
        // Checks, in order: ids present, block_hash consistent with work_id, validator not us,
        // recomputed proof hash, auth id, then the signature over the rebuilt proof. The vote is
        // applied on every valid copy, but each work/validator pair is relayed once.
        if("WORK_CONFIRMATION".equals(type)){ String cid=msg.optString("confirmation_id",""),bh=msg.optString("work_id",msg.optString("block_hash","")),vid=msg.optString("validator_node_id",""); if(cid.isEmpty()||bh.isEmpty()||!bh.equals(msg.optString("block_hash",bh))||vid.isEmpty()||vid.equals(identity.nodeId))return; String expected=sha256Hex(bh+"|"+vid+"|valid"); if(!expected.equals(msg.optString("proof","")))return; JSONObject auth=msg.optJSONObject("validator_auth"); if(auth==null||!vid.equals(auth.optString("node_id",""))) return; if(!NodeIdentityStore.verify(new JSONObjectSafe().put("type","WORK_CONFIRMATION_PROOF").put("work_id",bh).put("block_hash",msg.optString("block_hash",bh)).put("validator_node_id",vid).put("result","valid").put("proof",msg.optString("proof","")).put("timestamp",msg.optLong("timestamp",0)).put("auth",auth))) { wanLog("WORK_CONFIRM_REJECT","validator="+vid+" bad_signature"); return; } int votes=chain.applyVerifiedRewardConfirmation(msg.optString("block_hash",bh),vid); if(confirmations.add(bh+"|"+vid)){broadcast(msg); wanLog("WORK_CONFIRM_RX","work="+bh+" validator="+vid+" votes="+votes+" signed=true");} return; }
    }

    /**
     * Runs one TCP connection end to end. It does the handshake, checks identity and replay,
     * resolves duplicate sessions, registers the socket, starts sync and then reads frames until
     * closed or replaced. The finally block undoes every registration.
     */
    private void session(Socket socket, boolean inbound) {
        DataOutputStream out = null;
        PeerInfo info = null;
        String nodeId = "";
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
                out = stream;
                // Registers a PeerWriter for this stream with a callback that closes the socket
                // and a 10000 ms value.
                writers.put(out, new PeerWriter(() -> {
                    try { socket.close(); } catch (Exception ignored) {}
                }, 10_000L));
                JSONObject hello;
                String challenge;
                if (inbound) {
                    // Seeing any inbound session marks the node directly reachable, which
                    // refreshNetworkState turns into DIRECT_INBOUND_OBSERVED on Wi-Fi or Ethernet.
                    inboundObserved = true;
                    refreshNetworkState(false);
                    wanLog("INBOUND_ACCEPT", "remote=" + socket.getRemoteSocketAddress());
                    hello = new JSONObject(P2pProtocol.readFrame(in));
                    if (!"HELLO".equals(hello.optString("type")) || !NodeIdentityStore.verify(hello)) throw new IOException("invalid_hello");
                    rejectSelfIdentity(hello);

                    // The ACK echoes the peer's challenge, so the dialler can tell the reply is
                    // fresh and belongs to its own HELLO.
                    writeFrame(out, hello("HELLO_ACK", null, hello.optString("challenge")).toString());
                } else {
                    challenge = UUID.randomUUID().toString().replace("-", "");
                    writeFrame(out, hello("HELLO", challenge, null).toString());
                    hello = new JSONObject(P2pProtocol.readFrame(in));
                    // The dialler requires an ACK that echoes its random challenge and carries a
                    // valid signature.
                    if (!"HELLO_ACK".equals(hello.optString("type")) || !challenge.equals(hello.optString("ack_for")) || !NodeIdentityStore.verify(hello)) throw new IOException("invalid_hello_ack");
                    rejectSelfIdentity(hello);

                }
                if (!"ECO-P2P/2".equals(hello.optString("protocol")) || !"eco-main-easy-v1".equals(hello.optString("network_id"))) throw new IOException("network_mismatch");
                peerCaps.put(socket, hello.optJSONArray("capabilities") == null ? new JSONArray() : hello.optJSONArray("capabilities")); wanLog("HELLO_OK", "node=" + hello.optString("node_id","") + " direction=" + (inbound?"inbound":"outbound") + " peer_mode=" + hello.optString("wan_mode","unknown") + " tip=" + hello.optInt("tip_height",0));
                if (!"ECO-P2P/2".equals(hello.optString("protocol")) || !"eco-main-easy-v1".equals(hello.optString("network_id"))) throw new IOException("hello_network_mismatch");
                String punchExpectedNode = punchExpected.get(socket);
                // Punched sockets must be answered by the node the punch targeted.
                if (punchExpectedNode != null && !punchExpectedNode.equals(hello.optString("node_id"))) throw new IOException("punch_peer_mismatch");
                String verifiedPeerKey = hello.optJSONObject("auth") == null ? "" : hello.optJSONObject("auth").optString("public_key", "");
                // Also records the HELLO's nonce, so a replayed HELLO on another socket fails as a
                // replay.
                verifyBoundFrame(hello, hello.optString("node_id"), verifiedPeerKey);
                String expectedKey = relayKeys.get(hello.optString("node_id"));
                // A key already pinned for this node id must match the one that signed the HELLO.
                if (expectedKey != null && !expectedKey.equals(verifiedPeerKey)) throw new IOException("punch_key_mismatch");
                pinPeerKey(hello.optString("node_id"), verifiedPeerKey);
                nodeId = hello.optString("node_id", socket.getRemoteSocketAddress().toString());
                String remoteHost = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress();
                String advertised = hello.optString("advertised_host", hello.optString("public_direct_host", hello.optString("listen_host", "")));
                if (samePrivateLan(localAddress(), remoteHost)) advertised = remoteHost;
                // An empty or wildcard advertised host falls back to the address the connection
                // actually came from.
                if (advertised.isEmpty() || "0.0.0.0".equals(advertised)) advertised = remoteHost;
                int advertisedPort = samePrivateLan(localAddress(), remoteHost)
                        ? hello.optInt("listen_port", 6088)
                        : hello.optInt("advertised_port", hello.optInt("listen_port", 6088));
                rememberPeer(nodeId, advertised, advertisedPort, inbound ? "inbound" : "outbound");
                // Uses the same key rule as rememberPeer, so info is the record just updated.
                String key = nodeId.isEmpty() ? (advertised + ":" + advertisedPort) : nodeId;
                info = peerTable.get(key);
                if (info != null) {
                    double reported = hello.optDouble("wallet_balance_reported_eco", -1);
                    if (Double.isFinite(reported) && reported >= 0) info.reportedBalance = reported;
                    info.tipHeight = hello.optInt("tip_height", 0);
                    info.tipHash = hello.optString("tip_hash", "");
                    // A missing chain_work falls back to the tip height as text.
                    info.chainWork = hello.optString("chain_work", String.valueOf(info.tipHeight));
                    info.walletAddress = hello.optString("wallet_address", info.walletAddress);
                    markPeerActive(info);
                }
                importPeerArray(hello.optJSONArray("peers"));
                // Synchronized so two sessions to the same node cannot both pass the duplicate
                // check.
                synchronized (nodeSockets) {
                    Socket previous = nodeSockets.get(nodeId);
                    if (previous != null && previous != socket) {
                        // Another session to this node exists: keep it unless this direction is the preferred one
                        if (Boolean.TRUE.equals(sessionInbound.get(previous)) == inbound
                                || inbound != SessionPolicy.preferInbound(identity.nodeId, nodeId)) {
                            // Returning runs finally, which closes this socket. The previous
                            // socket is still registered, so no failure is recorded for the peer.
                            return;
                        }
                        // The winning newer session closes the old socket. The old session's loop
                        // then ends and its two-argument remove leaves the new entry alone.
                        previous.close();
                    }
                    sessionInbound.put(socket, inbound);
                    nodeSockets.put(nodeId, socket);
                    outs.put(socket, out);
                }
                // With a direct session registered, the node leaves the relay set, so broadcast
                // reaches it only over TCP.
                relayPeers.remove(nodeId);
                lastPeer = nodeId;
                wanLog("SYNC_PEER_TIP", "peer=" + nodeId + " height=" + hello.optInt("tip_height",0) + " hash=" + hello.optString("tip_hash","") + " work=" + hello.optString("chain_work","0") + " local=" + chain.tipHeight());
                // Sync, mempool inventory and address exchange start immediately after
                // registration.
                requestSync(out, nodeId);
                sendMempoolInventory(out);
                send(out, new JSONObjectSafe().put("type", "GET_ADDR"));
                // The loop also ends when a preferred newer session replaces this socket in
                // nodeSockets.
                while (running && !socket.isClosed() && nodeSockets.get(nodeId) == socket) {
                    JSONObject frame = new JSONObject(P2pProtocol.readFrame(in));
                    // Every frame must be signed by the key pinned at handshake and carry a fresh
                    // nonce; otherwise the session ends.
                    verifyBoundFrame(frame, nodeId, verifiedPeerKey);
                    PeerInfo peerInfo = peerTable.get(nodeId);
                    // Any verified frame refreshes lastSeen, which is what the 45-second keepalive
                    // check reads.
                    if (peerInfo != null) peerInfo.lastSeen = System.currentTimeMillis() / 1000L;
                    handle(frame, out, nodeId);
                }
        } catch (Exception e) {
            if (running) {
                lastError = e.toString();
                wanLog("SESSION_ERROR", "node=" + nodeId + " direction=" + (inbound?"inbound":"outbound") + " error=" + e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        } finally {
            wanLog("SESSION_CLOSED", "node=" + nodeId + " direction=" + (inbound?"inbound":"outbound"));

            punchExpected.remove(socket);
            if (out != null) writers.remove(out);
            sessionInbound.remove(socket);
            outs.remove(socket);
            peerCaps.remove(socket);
            sockets.remove(socket);
            // The two-argument remove leaves a newer session's socket for the same node in place.
            if (!nodeId.isEmpty()) nodeSockets.remove(nodeId, socket);
            // Fork staging is dropped only when no session to the node remains.
            if (!nodeSockets.containsKey(nodeId)) forkDownloads.remove(nodeId);
            // A failure is recorded only while running, for a peer not reset to CANDIDATE, without
            // another session and not reachable through the relay. The direction counter is then
            // decremented with a floor of zero, since stop has already zeroed it.
            try { socket.close(); } catch (Exception ignored) {}
            // A failure is recorded only while the node is running, the peer has no other live
            // session, is not reachable through a relay and was not just returned to CANDIDATE
            // (a route change closes sessions on purpose).
            if (running && info != null && !"CANDIDATE".equals(info.state) && !nodeSockets.containsKey(nodeId) && !relayPeers.contains(nodeId)) markPeerFailure(info, "connection_closed");
            (inbound ? this.inbound : outbound).updateAndGet(n -> Math.max(0, n - 1));
        }
    }


    private static String enc(String value) throws Exception {
        // A null value is encoded as an empty string.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String hostFromEndpoint(String endpoint) {
        if (endpoint == null) return "";
        String value = endpoint.trim();
        if (value.isEmpty()) return "";
        try {
            if (!value.contains("://")) value = "tcp://" + value;
            URI uri = new URI(value);
            return uri.getHost() == null ? "" : uri.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    private void emitWorkConfirmation(JSONObject work, String workId) {
        try {
            String dedupe = workId + "|" + identity.nodeId;
            // Emits our confirmation once per work id; the same set also dedupes relayed
            // confirmations.
            if (!confirmations.add(dedupe)) return;
            // The proof hash uses the work id, our node id and valid, the same form the
            // WORK_CONFIRMATION branch recomputes.
            String proof = sha256Hex(workId + "|" + identity.nodeId + "|valid");
            long timestamp = System.currentTimeMillis() / 1000L;
            JSONObject unsignedProof = new JSONObjectSafe()
                    .put("type","WORK_CONFIRMATION_PROOF").put("work_id", workId)
                    .put("block_hash", work.optString("block_hash", workId)).put("validator_node_id", identity.nodeId)
                    .put("result","valid").put("proof", proof).put("timestamp", timestamp);
            JSONObject signedProof = identity.sign(unsignedProof);
            JSONObject confirmation = new JSONObjectSafe()
                    .put("type","WORK_CONFIRMATION")
                    .put("confirmation_id", sha256Hex(workId + "|" + identity.nodeId))
                    .put("work_id", workId)
                    .put("block_hash", work.optString("block_hash", workId))
                    .put("validator_node_id", identity.nodeId)
                    .put("result","valid")
                    .put("proof", proof)
                    .put("timestamp", timestamp)
                    .put("validator_auth", signedProof.optJSONObject("auth"))
                    .put("validator_public_key", identity.publicKeyB64)
                    .put("validator_key_fingerprint", identity.fingerprint);
            // The vote count is applied locally before broadcasting.
            int votes = chain.applyVerifiedRewardConfirmation(
                    work.optString("block_hash", workId), identity.nodeId);
            // Confirmations go to direct and relay peers through broadcast.
            broadcast(confirmation);
            wanLog("WORK_CONFIRM_TX", "work=" + workId + " votes=" + votes + " signed=true");
        } catch (Exception e) {
            wanLog("WORK_CONFIRM_ERROR", "work=" + workId + " " + e.getMessage());
        }
    }

    private void retryPendingWork(DataOutputStream out, String nodeId) {
        long now = System.currentTimeMillis();
        for (String key : new ArrayList<>(pendingRemoteWork.keySet())) {
            Long since=pendingRemoteWorkSince.get(key);
            // Parked work expires after ten minutes.
            if(since==null||now-since>600_000L){pendingRemoteWork.remove(key);pendingRemoteWorkSince.remove(key);continue;}
            JSONObject w=pendingRemoteWork.get(key);
            // Work that still fails validation stays parked for the next import.
            if(w==null||!P2pMiningConsensus.validateWork(w,chain).ok)continue;
            pendingRemoteWork.remove(key);pendingRemoteWorkSince.remove(key);
            // Revalidated work becomes servable and gets our confirmation.
            knownWork.put(key,w);emitWorkConfirmation(w,key);
            wanLog("WORK_RETRY_AFTER_SYNC","work="+key+" peer="+nodeId);
        }
    }

    private static int peerStatus(JSONObject peer){
        // Uses status_code, then last_probe_status, if it is in 1 to 7. Otherwise offline or
        // reserved peers give 5, in-use or directly reachable peers give 4, and the rest give 3.
        int code=peer.optInt("status_code",peer.optInt("last_probe_status",0));if(code>=1&&code<=7)return code;
        String peerState=peer.optString("peer_state","").toLowerCase(Locale.ROOT),usage=peer.optString("usage_state","").toLowerCase(Locale.ROOT);
        if("offline".equals(peerState)||"reserved".equals(peerState))return 5;if("inuse".equals(usage)||peer.optInt("direct_reachable",0)==1)return 4;return 3;
    }
    /**
     * Announces this node to the registry with its endpoints, chain tip and reachability, and
     * merges the returned peer list into the table. Each accepted peer gets routes and possibly a
     * reset to CANDIDATE. Failures only update registryStatus and the log.
     */
    private void registryTick(){
        if(!running||registryUrl==null||registryUrl.isEmpty())return;HttpURLConnection connection=null;
        try{
            String sep=registryUrl.contains("?")?"&":"?";connection=(HttpURLConnection)new URL(registryUrl+sep+"action=eco_peer_announce").openConnection();
            connection.setConnectTimeout(6000);connection.setReadTimeout(8000);connection.setRequestMethod("POST");connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            // Refreshes network state first so the announced addresses are current. The public URL
            // is empty without a public host.
            refreshNetworkState(false);String localAddress=localAddress(),listenUrl=localAddress.isEmpty()?"":"tcp://"+localAddress+":"+listenPort,publicListenUrl=tcpUrl(publicDirectHost,publicPort());
            // Counts as directly reachable after any inbound session, or when a public host
            // exists.
            int reportedCode=statusCode();boolean directReachable=inboundObserved||!publicDirectHost.isEmpty();
            JSONObject capabilities=new JSONObjectSafe().put("protocol","ECO-P2P/2").put("platform","android").put("version","0.16.9").put("status_code",reportedCode)
                    .put("connected_peers",connected()).put("syncing",opSyncing).put("mining",opMining)
                    .put("network_transport",networkTransport).put("wan_mode",wanMode).put("metered",networkMetered)
                    .put("validated",networkValidated).put("inbound_observed",inboundObserved).put("public_direct_host",publicDirectHost);
            // listen_url is the public URL when one exists, otherwise the LAN URL; both are also
            // sent separately.
            String body="miner_id="+enc(identity.nodeId)+"&client_id="+enc("galnora-android-0.17.0")+"&node_name="+enc("GalnoRa Android")+"&listen_url="+enc(publicListenUrl.isEmpty()?listenUrl:publicListenUrl)
                    +"&lan_listen_url="+enc(listenUrl)+"&public_listen_url="+enc(publicListenUrl)+"&port="+enc(String.valueOf(listenPort))+"&tip_height="+enc(String.valueOf(chain.tipHeight()))
                    +"&tip_hash="+enc(chain.tipHash())+"&chain_work="+enc(chain.chainWork())+"&network_id="+enc("eco-main-easy-v1")+"&sync_mode=p2p-real&p2p_supported=1"
                    +"&direct_reachable="+(directReachable?"1":"0")+"&native_reachable="+(directReachable?"1":"0")+"&relay_required="+(directReachable?"0":"1")+"&fallback_active="+(directReachable?"0":"1")
                    +"&connectivity_type="+enc(directReachable?"direct-p2p":"mobile".equals(networkTransport)?"mobile-cgnat-server-assisted":"server-assisted-p2p")
                    +"&discovery_methods="+enc("server-assisted,lan-broadcast,static-bootstrap,peer-exchange-dht-lite,ipv6-direct")+"&last_probe_status="+enc(String.valueOf(reportedCode))
                    +"&wallet_address="+enc(state.get("tx_from",""))+"&capabilities_json="+enc(capabilities.toString());
            try(OutputStream os=connection.getOutputStream()){os.write(body.getBytes("UTF-8"));}
            int code=connection.getResponseCode();InputStream stream=code>=200&&code<300?connection.getInputStream():connection.getErrorStream();
            if(stream==null)throw new IOException("bootstrap HTTP "+code);
            // Non-2xx replies are still read from the error stream, and any body without ok true
            // throws with its message.
            StringBuilder sb=new StringBuilder();try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream))){String line;while((line=reader.readLine())!=null)sb.append(line);}JSONObject result=new JSONObject(sb.toString());if(!result.optBoolean("ok",false))throw new IOException(result.optString("message",result.optString("error","eco_peer_announce rejected")));
                // Peers reporting status 2 or 5 are skipped, and the host comes from
                // chooseRegistryHost.
                int count=0;JSONArray peers=result.optJSONArray("peers");if(peers!=null)for(int i=0;i<peers.length();i++){JSONObject peer=peers.optJSONObject(i);if(peer==null)continue;int status=peerStatus(peer);if(status==2||status==5)continue;String peerHost=chooseRegistryHost(peer);int peerPort=peer.optInt("p2p_port",peer.optInt("port",0));
                    // take the port from the first listen URL whose host matches the chosen host
                    for(String field:new String[]{"public_listen_url","lan_listen_url","listen_url"}){String endpoint=peer.optString(field,"");if(!endpoint.isEmpty()&&peerHost.equals(hostFromEndpoint(endpoint))){try{int urlPort=new URI(endpoint).getPort();if(urlPort>0)peerPort=urlPort;}catch(Exception ignored){}break;}}
                    // The port comes from the first listen URL whose host equals the chosen host.
                    // For example, a LAN host takes the port from lan_listen_url. Peers without a
                    // usable host or port, and our own entry, are skipped.
                    String nodeId=peer.optString("miner_id",peer.optString("client_id",""));if(peerHost.isEmpty()||peerPort<=0||nodeId.equals(identity.nodeId))continue;String peerKey=nodeId.isEmpty()?(peerHost+":"+peerPort):nodeId;
                    // A DEAD record is not revived by a registry entry that only says idle (status
                    // 3).
                    PeerInfo existingPeer=peerTable.get(peerKey);if(existingPeer!=null&&"DEAD".equals(existingPeer.state)&&status==3){wanLog("REGISTRY_SKIP_STALE","peer="+endpointFor(peerHost,peerPort)+" node="+nodeId+" status=3");continue;}
                    // extra routes: public tcp endpoints advertised by the peer
                    List<String> routes=new ArrayList<>();routes.add(endpointFor(peerHost,peerPort));
                    // Extra routes are public tcp endpoints only, added in order without
                    // duplicates.
                    for(String routeField:new String[]{"public_listen_url","listen_url"}){try{URI uri=new URI(peer.optString(routeField,""));if("tcp".equals(uri.getScheme())&&UpnpIgd.publicAddress(uri.getHost())&&uri.getPort()>0&&uri.getPort()<=65535){String endpoint=endpointFor(uri.getHost(),uri.getPort());if(!routes.contains(endpoint))routes.add(endpoint);}}catch(Exception ignored){}}
                    // Status 4, 6 or 7 puts the peer back to CANDIDATE with failures capped at 1
                    // and no delay, when its status changed or it never succeeded.
                    directRoutes.put(peerKey,routes);rememberPeer(nodeId,peerHost,peerPort,"registry");PeerInfo registeredPeer=peerTable.get(peerKey);if(registeredPeer!=null){int oldStatus=registeredPeer.statusCode;registeredPeer.statusCode=status;if(status==4||status==6||status==7)if(oldStatus!=status||registeredPeer.lastSuccess==0){registeredPeer.state="CANDIDATE";registeredPeer.failCount=Math.min(registeredPeer.failCount,1);registeredPeer.nextRetry=0;}}count++;
                }
                // Reads network totals from the summary, with -1 when absent. The success log is
                // throttled to once a minute.
                JSONObject summary=result.optJSONObject("summary");networkNodes=summary==null?-1:summary.optInt("online_nodes",-1);registeredNodes=summary==null?-1:summary.optInt("registered_nodes",-1);registryPeers=count;registryStatus="online · eco_peer_announce · code "+reportedCode+" · peers "+count+" · "+wanMode;lastRegistryTick=System.currentTimeMillis()/1000;if(lastRegistryTick-lastWanRegistryLog>=60){lastWanRegistryLog=lastRegistryTick;wanLog("REGISTRY_OK","status="+reportedCode+" peers="+count+" mode="+wanMode+" public="+(publicDirectHost.isEmpty()?"none":publicDirectHost));}
        }catch(Exception e){registryStatus="error: "+e.getMessage();wanLog("REGISTRY_ERROR",e.getClass().getSimpleName()+":"+e.getMessage());}finally{if(connection!=null)connection.disconnect();}
    }

    /**
     * Pins the first key seen for a node id and throws if a later key differs. New keys are
     * refused beyond 512, and the whole map is persisted on each new pin.
     */
    private synchronized void pinPeerKey(String nodeId, String pub) throws Exception {
        String old = relayKeys.get(nodeId);
        if(old != null && !old.equals(pub)) throw new IOException("peer_identity_key_changed");
        if(old == null) {
            if (relayKeys.size() >= 512) throw new IOException("peer_key_limit");
            relayKeys.put(nodeId, pub);
            JSONObject saved = new JSONObject();
            for(Map.Entry<String, String> entry : relayKeys.entrySet()) saved.put(entry.getKey(), entry.getValue());
            state.put("p2p_peer_keys_v1", saved.toString());
        }
    }

    private void verifyBoundFrame(JSONObject frame, String nodeId, String pub) throws Exception {
        // Direct frames default to a maximum age of 300 seconds.
        verifyBoundFrame(frame, nodeId, pub, 300L);
    }

    private void verifyBoundFrame(JSONObject frame, String nodeId, String pub, long maxAge) throws Exception {
        JSONObject auth = frame.optJSONObject("auth");
        // The auth block must name the expected node and carry the pinned key.
        if(auth == null || !nodeId.equals(auth.optString("node_id")) || !pub.equals(auth.optString("public_key")))
            throw new IOException("peer_frame_identity_mismatch type=" + frame.optString("type") + " expected=" + nodeId + " received=" + (auth == null ? "missing" : auth.optString("node_id")));
        if(!NodeIdentityStore.verify(frame, maxAge)) throw new IOException("peer_frame_invalid_signature type=" + frame.optString("type"));
        String nonce = auth.optString("nonce", "");
        long now = System.currentTimeMillis() / 1000L;
        // The nonce must be 1 to 256 characters.
        if(nonce.isEmpty() || nonce.length() > 256) throw new IOException("invalid_auth_nonce");
        // Above 8000 entries, nonces older than 300 seconds are pruned. If more than 10000 remain,
        // frames are refused until entries age out. Example: 9000 fresh entries stay and new
        // frames pass; 10001 fresh entries reject the frame.
        if(wanNonces.size() > 8000) wanNonces.entrySet().removeIf(e -> now - e.getValue() > 300L);
        if(wanNonces.size() > 10000) throw new IOException("replay_cache_full");
        // nodeId|nonce may be accepted only once; a second copy is a replay.
        if(wanNonces.putIfAbsent(nodeId + "|" + nonce, now) != null) throw new IOException("replayed_frame");
    }

    /**
     * Posts one signed message as a form field to the relay action and returns the parsed reply;
     * any reply without ok true throws.
     */
    private JSONObject relayPost(JSONObject message) throws Exception {
        HttpURLConnection c = null;
        try {
            String sep = registryUrl.contains("?") ? "&" : "?";
            URL url = new URL(registryUrl + sep + "action=eco_p2p_relay");
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(9000); c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            byte[] body = ("message=" + enc(message.toString())).getBytes("UTF-8");
            try(OutputStream os=c.getOutputStream()) { os.write(body); }
            int code = c.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            if(stream == null) throw new IOException("relay HTTP " + code);
            StringBuilder sb = new StringBuilder();
            try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream))) { String line; while((line=reader.readLine())!=null) sb.append(line); }
            JSONObject result = new JSONObject(sb.toString());
            if(!result.optBoolean("ok", false)) throw new IOException(result.optString("error", result.optString("message", "relay rejected")));
            return result;
        } finally { if(c != null) c.disconnect(); }
    }

    private void relaySendRaw(String toNodeId, String signedFrame) throws Exception {
        if(toNodeId == null || toNodeId.isEmpty() || signedFrame == null || signedFrame.isEmpty()) return;
        JSONObject frameJson = new JSONObject(signedFrame);

        if ("GET_BLOCKS".equals(frameJson.optString("type"))) {

            // Relay frames carry at most 8 block hashes; the trimmed frame is signed again.
            JSONArray hashes = frameJson.optJSONArray("hashes");
            // A GET_BLOCKS frame through the relay carries at most 8 hashes. Trimming changes the
            // content, so the frame is signed again.
            if (hashes != null && hashes.length() > 8) {
                JSONArray trimmed = new JSONArray();
                for (int i = 0; i < 8; i++) trimmed.put(hashes.get(i));
                frameJson.put("hashes", trimmed);

                frameJson = identity.sign(frameJson);
                signedFrame = frameJson.toString();
            }
        }

        // Frames over 240000 bytes are refused before posting.
        if(signedFrame.getBytes(StandardCharsets.UTF_8).length > 240000) throw new IOException("relay_frame_too_large");
        JSONObject envelope = new JSONObject();
        envelope.put("type", "RELAY_SEND");
        envelope.put("network_id", "eco-main-easy-v1");
        envelope.put("node_id", identity.nodeId);
        envelope.put("to_node", toNodeId);
        envelope.put("frame", signedFrame);
        envelope.put("timestamp", System.currentTimeMillis() / 1000L);
        // The envelope is signed separately from the inner frame, so the relay can check the
        // sender while the recipient checks the frame.
        relayPost(identity.sign(envelope));
        wanLog("RELAY_FRAME_TX", "to=" + toNodeId + " bytes=" + signedFrame.length());
    }

    private void relaySend(String toNodeId, JSONObject message) throws Exception {
        // Signs a fresh copy of the message, not the caller's object.
        relaySendRaw(toNodeId, identity.sign(new JSONObject(message.toString())).toString());
    }

    private void relayInitiate(String toNodeId) throws Exception {
        // Skips empty ids, ourselves and peers already authenticated over the relay.
        if(toNodeId == null || toNodeId.isEmpty() || toNodeId.equals(identity.nodeId) || relayPeers.contains(toNodeId)) return;

        long now = System.currentTimeMillis() / 1000L;
        String challenge = relayChallenges.get(toNodeId);
        Long issued = relayChallengeIssued.get(toNodeId);
        // A challenge is reused for 30 seconds, so an ACK to an earlier HELLO in that window still
        // matches.
        if(challenge == null || issued == null || now - issued > 30L) {
            challenge = UUID.randomUUID().toString().replace("-", "");
            relayChallenges.put(toNodeId, challenge);
            relayChallengeIssued.put(toNodeId, now);
        }
        relaySendRaw(toNodeId, hello("HELLO", challenge, null).toString());
        wanLog("RELAY_HELLO_TX", "to=" + toNodeId + " challenge_age=" + (now - relayChallengeIssued.get(toNodeId)));
    }

    /**
     * Handles one frame from the relay mailbox. It checks the signature, source and pinned key. A
     * HELLO authenticates the sender as a virtual inbound peer, and a valid HELLO_ACK completes
     * our own handshake. Other frames from authenticated senders go through handle with buffered
     * replies.
     */
    private void relayHandleFrame(String fromNode, String signedFrame) throws Exception {
        if (identity.nodeId.equals(fromNode)) {
            wanLog("SELF_CONNECTION_REJECTED", "relay_source_is_local");
            return;
        }

        JSONObject frame = new JSONObject(signedFrame);
        String typeForAge = frame.optString("type", "");
        // Chat messages and payment requests may wait in the relay queue for up to a week.
        long maxAge = ("CHAT_MESSAGE".equals(typeForAge) || "PAYMENT_REQUEST".equals(typeForAge)) ? 7 * 86400L + 300L : 300L;
        // Chat and payment frames may be up to a week plus five minutes old; everything else is
        // limited to 300 seconds.
        if(!NodeIdentityStore.verify(frame, maxAge)) { wanLog("RELAY_FRAME_REJECT", "from=" + fromNode + " bad_signature"); return; }

        JSONObject auth = frame.optJSONObject("auth");
        String signedFrom = auth == null ? "" : auth.optString("node_id", "");

        // The mailbox sender and the signer must agree whenever both are present.
        if (!fromNode.isEmpty() && !signedFrom.isEmpty() && !fromNode.equals(signedFrom)) {
            wanLog("RELAY_FRAME_REJECT", "source_mismatch expected=" + fromNode + " signed=" + signedFrom);
            return;
        }
        rejectSelfIdentity(frame);
        String pub = auth == null ? "" : auth.optString("public_key", "");

        // verifyBoundFrame also stores the nonce against replays. A key pinned earlier for this
        // node must match the signer.
        verifyBoundFrame(frame, fromNode, pub, maxAge); String old = relayKeys.get(fromNode); if(old != null && !old.equals(pub)) throw new IOException("relay_identity_key_changed");
        String t = frame.optString("type", "");
        // Handshake frames must match our protocol and network, and name the same node and key as
        // their signature.
        if(("HELLO".equals(t) || "HELLO_ACK".equals(t)) && (!"ECO-P2P/2".equals(frame.optString("protocol")) || !"eco-main-easy-v1".equals(frame.optString("network_id")) || !fromNode.equals(frame.optString("node_id")) || !pub.equals(frame.optString("public_key")))) throw new IOException("relay_hello_mismatch");
        if("HELLO".equals(t) && frame.optString("challenge").isEmpty()) throw new IOException("relay_missing_challenge");

        if("HELLO".equals(t)) {
            if(!"eco-main-easy-v1".equals(frame.optString("network_id", ""))) return;
            PeerInfo info = peerTable.get(fromNode);
            // A relay-only record is stored with host relay and port 1, which connectEndpoint and
            // maintenance skip as a dial target.
            if(info == null) { rememberPeer(fromNode, "relay", 1, "relay"); info = peerTable.get(fromNode); }
            if(info != null) {
                info.walletAddress = frame.optString("wallet_address", info.walletAddress);
                double wb = frame.optDouble("wallet_balance_reported_eco", -1); if(Double.isFinite(wb) && wb >= 0) info.reportedBalance = wb;
                info.tipHeight = frame.optInt("tip_height", 0);
                info.tipHash = frame.optString("tip_hash", "");
                info.chainWork = frame.optString("chain_work", "0");
                info.state = "ACTIVE"; info.source = "relay"; info.lastSeen = System.currentTimeMillis() / 1000L;
            }
            // The key is pinned and the peer marked authenticated before answering, so its next
            // frames pass the relayPeers check.
            pinPeerKey(fromNode, pub); relayPeers.add(fromNode); relayLastSeen.put(fromNode, System.currentTimeMillis() / 1000L);
            relaySendRaw(fromNode, hello("HELLO_ACK", null, frame.optString("challenge", "")).toString());
            JSONObject inv = mempoolInventoryMessage(); JSONArray txItems = inv.optJSONArray("items"); if(txItems != null && txItems.length() > 0) relaySend(fromNode, inv);
            // Punch capability is found by a text search of the capabilities array.
            if(frame.optJSONArray("capabilities") != null && frame.optJSONArray("capabilities").toString().contains("tcp-punch-v1")) punchCapable.add(fromNode);
            tcpPunch.maybeStart(fromNode, punchCapable.contains(fromNode));
            wanLog("RELAY_AUTH_OK", "peer=" + fromNode + " inbound_virtual=1 tx_inventory=" + (txItems == null ? 0 : txItems.length()));
            return;
        }

        if("HELLO_ACK".equals(t)) {
            String expected = relayChallenges.get(fromNode); String ack = frame.optString("ack_for", "");
            if(expected == null || !expected.equals(ack)) { wanLog("RELAY_FRAME_REJECT", "bad_hello_ack from=" + fromNode + " expected=" + (expected == null ? "none" : expected.substring(0, Math.min(8, expected.length()))) + " got=" + (ack.isEmpty() ? "none" : ack.substring(0, Math.min(8, ack.length())))); return; }
            relayChallenges.remove(fromNode); relayChallengeIssued.remove(fromNode); pinPeerKey(fromNode, pub); }
        else if(!("CHAT_MESSAGE".equals(t) || "PAYMENT_REQUEST".equals(t)) || relayPeers.contains(fromNode)) {
            if(!relayPeers.contains(fromNode)) { wanLog("RELAY_FRAME_REJECT", "unauthenticated_virtual_peer=" + fromNode); return; }
            // Punch signalling goes straight to TcpPunch and does not reach handle.
            if(t.startsWith("TCP_PUNCH_")) { tcpPunch.receive(fromNode, frame); return; }
            relayLastSeen.put(fromNode, System.currentTimeMillis() / 1000L); PeerInfo info = peerTable.get(fromNode);
            if(info != null) {
                info.lastSeen = System.currentTimeMillis() / 1000L; info.state = "ACTIVE"; info.source = "relay";
            }

            // Replies written by handle() are buffered and forwarded one frame at a time over the relay.
            ByteArrayOutputStream replies = new ByteArrayOutputStream();
            // handle writes framed replies into this buffer instead of a socket.
            DataOutputStream replyOut = new DataOutputStream(replies);
            handle(frame, replyOut, fromNode);
            replyOut.flush();
            byte[] produced = replies.toByteArray();
            if(produced.length > 0) {
                // Reads frames back out of the buffer and posts each one separately to the sender.
                DataInputStream replyIn = new DataInputStream(new ByteArrayInputStream(produced));
                while(replyIn.available() > 0) relaySendRaw(fromNode, P2pProtocol.readFrame(replyIn));
            }
            wanLog("RELAY_FRAME_RX", "from=" + fromNode + " type=" + t + " bytes=" + signedFrame.length());
            return;
        }
        else if(old == null) { wanLog("RELAY_FRAME_REJECT", "unknown_offline_sender=" + fromNode); return; } else {
            handle(frame, new DataOutputStream(new ByteArrayOutputStream()), fromNode); return; }

        // Reached only after a HELLO_ACK that echoed our challenge; the peer becomes an
        // authenticated relay peer.
        relayPeers.add(fromNode); relayLastSeen.put(fromNode, System.currentTimeMillis() / 1000L);
        PeerInfo info = peerTable.get(fromNode);
        if(info == null){
            rememberPeer(fromNode, "relay", 1, "relay");
            info = peerTable.get(fromNode);
        }
        if(info != null){
            info.walletAddress = frame.optString("wallet_address", info.walletAddress);
            double wb = frame.optDouble("wallet_balance_reported_eco", -1); if(Double.isFinite(wb) && wb >= 0) info.reportedBalance = wb;
            info.tipHeight = frame.optInt("tip_height", 0);
            info.tipHash = frame.optString("tip_hash", "");
            info.chainWork = frame.optString("chain_work", "0");
            info.state = "ACTIVE";
            info.source = "relay";
            info.lastSeen = System.currentTimeMillis() / 1000L;
        }
        wanLog("RELAY_SESSION_ACTIVE", "peer=" + fromNode);
        if(frame.optJSONArray("capabilities") != null && frame.optJSONArray("capabilities").toString().contains("tcp-punch-v1")) punchCapable.add(fromNode);
        tcpPunch.maybeStart(fromNode, punchCapable.contains(fromNode));

        // Syncs over the relay only when this peer is ahead and is the best connected candidate.
        if(info != null && peerHasBetterTip(info) && bestSyncPeer().equals(fromNode)) {
            JSONObject sr = syncRequest(fromNode);
            if(sr != null) {
                wanLog("SYNC_REQUEST", "peer=" + fromNode + " local=" + chain.tipHeight() + " target=" + info.tipHeight + " transport=relay");
                relaySend(fromNode, sr);
            }
        }

        relaySend(fromNode, new JSONObjectSafe().put("type", "GET_ADDR"));
        JSONObject inv = mempoolInventoryMessage(); JSONArray items = inv.optJSONArray("items"); if(items != null && items.length() > 0) relaySend(fromNode, inv);
    }

    /**
     * Catches everything because a scheduled task that throws is not run again.
     */
    private void relayTickSafe() { try { relayTick(); } catch(Exception ex) { relayStatus = "error: " + ex.getMessage(); wanLog("RELAY_ERROR", ex.getClass().getSimpleName() + ":" + ex.getMessage()); } }

    private void relayTick() throws Exception {
        if(!running || registryUrl == null || registryUrl.isEmpty()) return;
        long now = System.currentTimeMillis() / 1000L;
        // Skips polls less than 2 seconds after the previous one.
        if(now - lastRelayPoll < 2L) return; lastRelayPoll = now;
        JSONObject poll = new JSONObject();
        poll.put("type", "RELAY_POLL"); poll.put("network_id", "eco-main-easy-v1"); poll.put("node_id", identity.nodeId); poll.put("tip_height", chain.tipHeight()); poll.put("wallet_address", state.get("tx_from", "")); poll.put("wan_mode", wanMode); poll.put("timestamp", now);
        JSONObject response = relayPost(identity.sign(poll));
        JSONArray peers = response.optJSONArray("peers");
        if(peers != null) for(int i=0;i<peers.length();i++) {
            JSONObject peer = peers.optJSONObject(i); if(peer == null) continue;
            String peerId = peer.optString("node_id", "");
            // Skips ourselves and nodes with a direct session, since relay is only for peers we
            // cannot reach directly.
            if(peerId.isEmpty() || peerId.equals(identity.nodeId) || nodeSockets.containsKey(peerId)) continue;
            rememberPeer(peerId, "relay", 1, "relay");
            Long seen = relayLastSeen.get(peerId);
            // Starts a handshake with peers that are not authenticated and have sent nothing for
            // 15 seconds.
            if(!relayPeers.contains(peerId) && (seen == null || now - seen > 15L)) relayInitiate(peerId);
        }
        JSONArray messages = response.optJSONArray("messages"); int processed = 0;
        if(messages != null) for(int i=0;i<messages.length();i++) {
            JSONObject item = messages.optJSONObject(i); if(item == null) continue;
            String fromNode = item.optString("from_node", ""); String frame = item.optString("frame", "");
            if(fromNode.isEmpty() || frame.isEmpty()) continue;
            // A rejected frame is logged and does not stop the rest of the batch.
            try { relayHandleFrame(fromNode, frame); processed++; } catch(Exception e) { wanLog("RELAY_FRAME_REJECT", "from=" + fromNode + " " + e.getMessage()); }
        }
        for(String peerId : new ArrayList<>(relayPeers)) {
            // Relay peers are pinged every 15 seconds, and the pong keeps relayLastSeen fresh.
            if(now - relayPingAt.getOrDefault(peerId, 0L) >= 15L) {
                relayPingAt.put(peerId, now);
                try {
                    relaySend(peerId, new JSONObject().put("type", "PING").put("nonce", UUID.randomUUID().toString()).put("wallet_address", state.get("tx_from", "")));
                } catch(Exception e) { wanLog("RELAY_PING_ERROR", e.toString()); }
            }
            tcpPunch.maybeStart(peerId, punchCapable.contains(peerId));
            Long seen = relayLastSeen.get(peerId);
            // After 45 seconds without a frame the relay peer is dropped. A relay-sourced record
            // goes to BACKOFF for 30 seconds.
            if(seen == null || now - seen > RELAY_PEER_STALE_SEC) {
                relayPeers.remove(peerId); PeerInfo info = peerTable.get(peerId);
                if(info != null && "relay".equals(info.source)) { info.state = "BACKOFF"; info.nextRetry = now + 30L; }
                wanLog("RELAY_DISCONNECT", "peer=" + peerId + " stale");
            }
        }
        relayStatus = "online · peers " + relayPeers.size() + " · queued_rx " + processed + " · mode " + wanMode;
        // Logs when frames arrived, or when the epoch second falls in the first four of each 30.
        // With a 3-second poll that is about once or twice per window.
        if(processed > 0 || now % 30 < 4) wanLog("RELAY_POLL", "peers=" + relayPeers.size() + " rx=" + processed + " mode=" + wanMode);
    }

    /**
     * True when any ACTIVE peer reports a greater height than ours; it gates the HTTP bootstrap.
     */
    private boolean hasPeerWithChain() { for(PeerInfo p : peerTable.values()) if("ACTIVE".equals(p.state) && p.tipHeight > chain.tipHeight()) return true; return false; }

    /**
     * Mutable peer record shared across threads. state is CANDIDATE, ACTIVE, BACKOFF or DEAD.
     * source is gossip unless set to manual, registry, lan-broadcast or relay.
     */
    private static final class PeerInfo {
        String nodeId = "";
        String host = "";
        String walletAddress = "";
        /**
         * -1 means no balance was reported; json omits the field then.
         */
        double reportedBalance = -1;
        int port = 6088;
        long lastSeen = 0L;
        long nextRetry = 0L;
        long lastSuccess = 0L;
        long lastPong = 0L;
        /**
         * -1 until a PONG matches a ping we sent.
         */
        long rttMs = -1;
        int failCount = 0;
        /**
         * Registry status code, defaulting to 3; peerPriority reads it for registry-sourced peers.
         */
        int statusCode = 3;
        int tipHeight = 0;
        String chainWork = "0";
        String tipHash = "";
        String direction = "known";
        String source = "gossip";
        String state = "CANDIDATE";
        String lastError = "";

        /**
         * Every field goes into the snapshot except the balance, which is included only when
         * known.
         */
        JSONObject json() {
            JSONObject j = new JSONObject();
            try {
                j.put("node_id", nodeId);
                j.put("host", host);
                j.put("wallet_address", walletAddress);
                if (reportedBalance >= 0) j.put("wallet_balance_reported_eco", reportedBalance);
                j.put("port", port);
                j.put("last_seen", lastSeen);
                j.put("direction", direction);
                j.put("source", source);
                j.put("state", state);
                j.put("fail_count", failCount);
                j.put("next_retry", nextRetry);
                j.put("last_success", lastSuccess);
                j.put("last_pong", lastPong);
                j.put("rtt_ms", rttMs);
                j.put("status_code", statusCode);
                j.put("tip_height", tipHeight);
                j.put("tip_hash", tipHash);
                j.put("chain_work", chainWork);
                j.put("last_error", lastError);
            } catch (Exception ignored) {}
            return j;
        }
    }

    /**
     * HTTP API fallback: while no peer with a chain is connected, fetches blocks above the
     * local tip from {@code eco_get_blocks_since} and imports them into the local
     * {@link EcoChainStore}. Failed or empty imports are retried after a minute.
     */
    private void httpBootstrapTick() {
        // Runs only while bootstrap is unfinished and no ACTIVE peer is ahead of us.
        if (!running || httpBootstrapComplete || hasPeerWithChain()) return;
        long nowS = System.currentTimeMillis() / 1000L;
        // Waits for the retry time and at least 3 seconds between fetches.
        if (nowS < nextHttpChainRetry || nowS - lastHttpBootstrap < 3L) return;
        lastHttpBootstrap = nowS;
        HttpURLConnection conn = null;
        try {
            int tip = chain.tipHeight();
            // Asks for up to 250 blocks above our current tip.
            conn = (HttpURLConnection) new URL("https://chain.example/server/api.php?action=eco_get_blocks_since&since_height="
                    + tip + "&limit=" + SYNC_BATCH).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            int code = conn.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) throw new IOException("chain bootstrap HTTP " + code);
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONObject resp = new JSONObject(body.toString());
            // A non-2xx status or a body without ok true counts as a failure and sets a one-minute
            // retry.
            if (code < 200 || code >= 300 || !resp.optBoolean("ok", false)) {
                throw new IOException("chain bootstrap response unavailable");
            }
            // Accepts the block list as blocks, data.blocks or items, in that order.
            JSONArray blocks = resp.optJSONArray("blocks");
            if (blocks == null) {
                JSONObject data = resp.optJSONObject("data");
                if (data != null) blocks = data.optJSONArray("blocks");
            }
            if (blocks == null) blocks = resp.optJSONArray("items");
            if (blocks == null) throw new IOException("chain bootstrap missing block list");
            int imported = chain.importBlocks(blocks);
            // An import that adds nothing waits a minute; a successful one allows the next fetch
            // after 3 seconds.
            if (imported == 0) {
                nextHttpChainRetry = nowS + 60L;
                httpBootstrapStatus = "waiting for complete blocks; height " + chain.tipHeight();
                syncSource = "http-awaiting-complete-blocks";
            } else {
                nextHttpChainRetry = 0L;
                httpBootstrapStatus = "imported " + imported + "; height " + chain.tipHeight();
                syncSource = "http-bootstrap";
                opSyncing = true;
            }
        } catch (Exception ex) {
            nextHttpChainRetry = nowS + 60L;
            httpBootstrapStatus = "error: " + ex.getMessage();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Orders reconnect candidates. Active peers come first, then registry-backed nodes,
     * LAN broadcasts, relays and manual entries; gossip-only candidates, backed-off and
     * dead peers come last.
     */
    private int peerPriority(PeerInfo info) {
        // Example: a registry peer with status 4 ranks 10. A LAN beacon peer ranks 15, ahead of
        // registry status 3 at 20. Registry peers with other codes fall through to 40 as
        // candidates.
        if (info == null) return 100;
        if ("ACTIVE".equals(info.state)) return 0;
        if ("BACKOFF".equals(info.state)) return 70;
        if ("DEAD".equals(info.state)) return 100;
        if ("registry".equals(info.source) && (info.statusCode == 4 || info.statusCode == 7)) return 10;
        if ("registry".equals(info.source) && (info.statusCode == 3 || info.statusCode == 6)) return 20;
        if ("lan-broadcast".equals(info.source)) return 15;
        if ("relay".equals(info.source)) return 25;
        if ("manual".equals(info.source)) return 30;
        if ("CANDIDATE".equals(info.state)) return 40;
        return 60;
    }

    /**
     * Runs every 10 seconds. In order it refreshes the network, schedules registry, reward and
     * bootstrap work, pings direct peers, requests addresses, ages and evicts peers, and tops up
     * outbound connections.
     */
    private void maintenance() {
        if (!running) return;
        try {
            long nowS = System.currentTimeMillis() / 1000L;
            refreshNetworkState(true);
            // Re-announces every 20 seconds, or sooner after something zeroed lastRegistryTick.
            if (nowS - lastRegistryTick >= 20L) exec.submit(this::registryTick);
            // Reconciles every 60 seconds; compareAndSet keeps a second run from starting while
            // one is in progress.
            if (nowS - lastRewardReconcile >= 60L && rewardReconcileBusy.compareAndSet(false, true)) {
                lastRewardReconcile = nowS;
                exec.submit(this::rewardReconcileTick);
            }
            if (!httpBootstrapComplete && !hasPeerWithChain()) exec.submit(this::httpBootstrapTick);
            for (Map.Entry<String, Socket> e : new ArrayList<>(nodeSockets.entrySet())) {
                DataOutputStream out = outs.get(e.getValue());
                if (out == null) continue;
                String nonce = UUID.randomUUID().toString().replace("-", "");
                // The send time is recorded under nodeId|nonce so the PONG can be turned into an
                // RTT.
                pingSent.put(e.getKey() + "|" + nonce, System.currentTimeMillis());
                try { send(out, new JSONObjectSafe().put("type", "PING").put("nonce", nonce).put("timestamp", nowS).put("wallet_address", state.get("tx_from", ""))); } catch (Exception ignored) {}
            }
            broadcast(new JSONObjectSafe().put("type", "GET_ADDR"));

            for (Map.Entry<String, PeerInfo> e : new ArrayList<>(peerTable.entrySet())) {
                PeerInfo pi = e.getValue();
                long age = nowS - Math.max(pi.lastSeen, pi.lastSuccess);
                // An ACTIVE peer silent for 45 seconds goes to BACKOFF with a two-minute retry.
                if ("ACTIVE".equals(pi.state) && pi.lastSeen > 0 && nowS - pi.lastSeen > ACTIVE_STALE_SEC) {
                    pi.state = "BACKOFF"; pi.nextRetry = nowS + 120; wanLog("KEEPALIVE_TIMEOUT", "peer=" + endpointFor(pi.host, pi.port) + " last_receive_age=" + (nowS - pi.lastSeen) + "s");
                }
                // A non-ACTIVE peer with at least three failures and 30 minutes unseen becomes
                // DEAD.
                if (!"ACTIVE".equals(pi.state) && nowS - pi.lastSeen > PEER_STALE_SEC && pi.failCount >= DEAD_AFTER_FAILS) pi.state = "DEAD";
                boolean dead = "DEAD".equals(pi.state) && age > DEAD_EVICT_SEC;
                // Gossip-learned private endpoints outside this phone's own LAN are retired
                // after a grace period.
                String lp = localAddress();
                // Gossiped private addresses on another /24 are evicted after 60 idle seconds.
                boolean staleLan = "gossip".equals(pi.source) && privateV4(pi.host) && privateV4(lp) && !samePrivateLan(lp, pi.host) && age > FOREIGN_PRIVATE_GOSSIP_EVICT_SEC;
                boolean staleUnknown = "CANDIDATE".equals(pi.state) && pi.lastSuccess == 0L && age > CANDIDATE_EVICT_SEC;
                boolean staleBackoff = "BACKOFF".equals(pi.state) && pi.failCount >= 2 && age > BACKOFF_EVICT_SEC;
                if (dead | staleLan | staleUnknown | staleBackoff) {
                    // Peers with a live direct or relay link are kept, however stale their record
                    // looks.
                    if (!nodeSockets.containsKey(pi.nodeId) && !relayPeers.contains(pi.nodeId)) {
                        peerTable.remove(e.getKey());
                        wanLog("PEER_EVICT", "peer=" + endpointFor(pi.host, pi.port) + " state=" + pi.state + " source=" + pi.source + " age=" + age + "s failures=" + pi.failCount
                        );
                    }
                }
            }
            // Connect attempts are counted as they are queued, not as they succeed, so one tick
            // can queue up to need attempts.
            int need = Math.max(0, TARGET_OUTBOUND - outbound.get());
            if (need > 0) {
                List<PeerInfo> candidates = new ArrayList<>(peerTable.values());
                candidates.sort((a, b) -> {
                    int pa = peerPriority(a), pb = peerPriority(b);
                    if (pa != pb) return Integer.compare(pa, pb);
                    // Within the same priority, the most recently seen peer wins.
                    return Long.compare(b.lastSeen, a.lastSeen);
                });
                boolean hasPreferred = false;
                // Any peer ranking below 90, which is everything not DEAD, counts as a better
                // option.
                for (PeerInfo pc : candidates) if (peerPriority(pc) < 90) { hasPreferred = true; break; }
                for (PeerInfo pi : candidates) {
                    if (need <= 0) break;
                    // Relay-only records and records without host or port are never dialled.
                    if (!("relay".equals(pi.source)) && !pi.host.isEmpty() && pi.port > 0) {
                        if (isSelf(pi.host, pi.port)) continue;
                        if (!pi.nodeId.isEmpty() && nodeSockets.containsKey(pi.nodeId)) continue;
                        if (pi.nextRetry > nowS) continue;
                        // Dead peers are only retried when nothing better is known.
                        if ("DEAD".equals(pi.state) && hasPreferred) continue;
                        String endpoint = endpointFor(pi.host, pi.port);
                        // Endpoints with an attempt or session in progress are skipped without
                        // using up a slot.
                        if (connecting.contains(endpoint)) continue;
                        need--;
                        exec.submit(() -> connectEndpoint(endpoint));
                    }
                }
            }
        } catch (Exception ex) { lastError = ex.toString(); }
    }
}
