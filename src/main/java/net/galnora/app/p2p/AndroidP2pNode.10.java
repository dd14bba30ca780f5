package net.galnora.app.p2p;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private final ExecutorService exec = Executors.newCachedThreadPool();
    private final Map<Socket, DataOutputStream> outs = new ConcurrentHashMap<>();
    private final Map<String, PeerInfo> peerTable = new ConcurrentHashMap<>();
    private final Map<String, Socket> nodeSockets = new ConcurrentHashMap<>();
    private final Set<String> connecting = ConcurrentHashMap.newKeySet();
    private final AtomicInteger outbound = new AtomicInteger();
    private final Map<String, Long> pingSent = new ConcurrentHashMap<>();
    private final Set<String> relayPeers = ConcurrentHashMap.newKeySet();
    private final EcoChainStore chain;
    private final AppStateStore state;
    private volatile boolean running = false;
    private volatile String lastError = "";
    private volatile long lastRegistryTick = 0L;
    private volatile boolean opSyncing = false;
    private volatile String syncSource = "idle";
    private volatile String httpBootstrapStatus = "not needed";
    private volatile long lastHttpBootstrap = 0L;
    private volatile boolean httpBootstrapComplete = false;
    private volatile long lastRewardReconcile = 0L;
    private final AtomicBoolean rewardReconcileBusy = new AtomicBoolean(false);
    private volatile long nextHttpChainRetry = 0L;

    private static final class PeerInfo {
        String nodeId = "";
        String host = "";
        String walletAddress = "";
        double reportedBalance = -1;
        int port = 6088;
        long lastSeen = 0L;
        long nextRetry = 0L;
        long lastSuccess = 0L;
        long lastPong = 0L;
        long rttMs = -1;
        int failCount = 0;
        int statusCode = 3;
        int tipHeight = 0;
        String chainWork = "0";
        String tipHash = "";
        String direction = "known";
        String source = "gossip";
        String state = "CANDIDATE";
        String lastError = "";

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

    private static final class ForkDownload {
        final String ancestorHash;
        String lastHash;
        int lastHeight;
        String remoteTipHash;
        int remoteTipHeight;
        final JSONArray blocks = new JSONArray();
        final List<String> expected = new ArrayList<>();

        ForkDownload(String ancestor, int height) {
            this.ancestorHash = ancestor;
            this.lastHash = ancestor;
            this.lastHeight = height;
        }
    }

    private static final class JSONObjectSafe extends JSONObject {
        @Override
        public JSONObjectSafe put(String k, Object v) {
            try { super.put(k, v); } catch (Exception ignored) {}
            return this;
        }
    }

    /**
     * HTTP API fallback: while no peer with a chain is connected, fetches blocks above the
     * local tip from {@code eco_get_blocks_since} and imports them into the local
     * {@link EcoChainStore}. Failed or empty imports are retried after a minute.
     */
    private void httpBootstrapTick() {
        if (!running || httpBootstrapComplete || hasPeerWithChain()) return;
        long nowS = System.currentTimeMillis() / 1000L;
        if (nowS < nextHttpChainRetry || nowS - lastHttpBootstrap < 3L) return;
        lastHttpBootstrap = nowS;
        HttpURLConnection conn = null;
        try {
            int tip = chain.tipHeight();
            conn = (HttpURLConnection) new URL("http://chain.example/server/api.php?action=eco_get_blocks_since&since_height="
                    + tip + "&limit=250").openConnection();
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
            if (code < 200 || code >= 300 || !resp.optBoolean("ok", false)) {
                throw new IOException("chain bootstrap response unavailable");
            }
            JSONArray blocks = resp.optJSONArray("blocks");
            if (blocks == null) {
                JSONObject data = resp.optJSONObject("data");
                if (data != null) blocks = data.optJSONArray("blocks");
            }
            if (blocks == null) blocks = resp.optJSONArray("items");
            if (blocks == null) throw new IOException("chain bootstrap missing block list");
            int imported = chain.importBlocks(blocks);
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
        if (info == null) return 100;
        if ("ACTIVE".equals(info.state)) return 0;
        if ("registry".equals(info.source) && (info.statusCode == 4 || info.statusCode == 7)) return 10;
        if ("registry".equals(info.source) && (info.statusCode == 3 || info.statusCode == 6)) return 20;
        if ("lan-broadcast".equals(info.source)) return 15;
        if ("relay".equals(info.source)) return 25;
        if ("manual".equals(info.source)) return 30;
        if ("CANDIDATE".equals(info.state)) return 40;
        if ("BACKOFF".equals(info.state)) return 70;
        if ("DEAD".equals(info.state)) return 100;
        return 60;
    }

    private void maintenance() {
        if (!running) return;
        try {
            long nowS = System.currentTimeMillis() / 1000L;
            refreshNetworkState(true);
            if (nowS - lastRegistryTick >= 20L) exec.submit(this::registryTick);
            if (nowS - lastRewardReconcile >= 60L && rewardReconcileBusy.compareAndSet(false, true)) {
                lastRewardReconcile = nowS;
                exec.submit(AndroidP2pNode.this::rewardReconcileTick);
            }
            if (!httpBootstrapComplete && !hasPeerWithChain()) exec.submit(this::httpBootstrapTick);
            for (Map.Entry<String, Socket> e : new ArrayList<>(nodeSockets.entrySet())) {
                DataOutputStream out = outs.get(e.getValue());
                if (out == null) continue;
                String nonce = UUID.randomUUID().toString().replace("-", "");
                pingSent.put(e.getKey() + "|" + nonce, System.currentTimeMillis());
                try { send(out, new JSONObjectSafe().put("type", "PING").put("nonce", nonce).put("timestamp", nowS).put("wallet_address", state.get("tx_from", "")).put("wallet_address", state.get("tx_from", ""))
                        .put("wallet_address", state.get("tx_from", ""))); } catch (Exception ignored) {}
            }
            broadcast(new JSONObjectSafe().put("type", "GET_ADDR"));

            for (Map.Entry<String, PeerInfo> e : new ArrayList<>(peerTable.entrySet())) {
                PeerInfo pi = e.getValue();
                long age = nowS - Math.max(pi.lastSeen, pi.lastSuccess);
                if ("ACTIVE".equals(pi.state) && pi.lastSeen > 0 && nowS - pi.lastSeen > 45L) {
                    pi.state = "BACKOFF"; pi.nextRetry = nowS + 120; wanLog("KEEPALIVE_TIMEOUT", "peer=" + endpointFor(pi.host, pi.port) + " last_receive_age=" + (nowS - pi.lastSeen) + "s");
                }
                if (!"ACTIVE".equals(pi.state) && nowS - pi.lastSeen > 1800L && pi.failCount >= 3) pi.state = "DEAD";
                boolean dead = "DEAD".equals(pi.state) && age > 600L;
                // Gossip-learned private endpoints outside this phone's own LAN are retired
                // after a grace period.
                String lp = localAddress();
                boolean staleLan = "gossip".equals(pi.source) && privateV4(pi.host) && privateV4(lp) && !samePrivateLan(lp, pi.host) && age > 60L;
                boolean staleUnknown = "CANDIDATE".equals(pi.state) && pi.lastSuccess == 0L && age > 1800L;
                boolean staleBackoff = "BACKOFF".equals(pi.state) && pi.failCount >= 2 && age > 21600L;
                if (dead | staleLan | staleUnknown | staleBackoff) {
                    if (!nodeSockets.containsKey(pi.nodeId) && !relayPeers.contains(pi.nodeId)) {
                        peerTable.remove(e.getKey());
                        wanLog("PEER_EVICT", "peer=" + endpointFor(pi.host, pi.port) + " state=" + pi.state + " source=" + pi.source + " age=" + age + "s failures=" + pi.failCount
                        );
                    }
                }
            }
            int need = Math.max(0, 4 - outbound.get());
            if (need > 0) {
                List<PeerInfo> candidates = new ArrayList<>(peerTable.values());
                candidates.sort((a, b) -> {
                    int pa = peerPriority(a), pb = peerPriority(b);
                    if (pa != pb) return Integer.compare(pa, pb);
                    // Within the same priority, the most recently seen peer wins.
                    return Long.compare(b.lastSeen, a.lastSeen);
                });
                boolean hasPreferred = false;
                for (PeerInfo pc : candidates) if (peerPriority(pc) < 90) { hasPreferred = true; break; }
                for (PeerInfo pi : candidates) {
                    if (need <= 0) break;
                    if (!("relay".equals(pi.source)) && !pi.host.isEmpty() && pi.port > 0) {
                        if (isSelf(pi.host, pi.port)) continue;
                        if (!pi.nodeId.isEmpty() && nodeSockets.containsKey(pi.nodeId)) continue;
                        if (pi.nextRetry > nowS) continue;
                        // Dead peers are only retried when nothing better is known.
                        if ("DEAD".equals(pi.state) && hasPreferred) continue;
                        String endpoint = endpointFor(pi.host, pi.port);
                        if (connecting.contains(endpoint)) continue;
                        need--;
                        exec.submit(() -> connectEndpoint(endpoint));
                    }
                }
            }
        } catch (Exception ex) { lastError = ex.toString(); }
    }
}
