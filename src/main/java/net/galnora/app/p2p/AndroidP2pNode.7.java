package net.galnora.app.p2p;

import java.io.DataOutputStream;
import java.util.UUID;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.mining.P2pMiningConsensus;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private final java.util.Map<String, String> relayKeys = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.net.Socket, String> punchExpected = new java.util.concurrent.ConcurrentHashMap<>();
    private final NodeIdentityStore identity;
    private final EcoChainStore chain;
    private volatile boolean running = false;
    private volatile String lastError = "";
    private volatile String lastPeer = "";

    private volatile boolean inboundObserved = false;
    private final java.util.Set<java.net.Socket> sockets = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Map<java.net.Socket, Boolean> sessionInbound = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<DataOutputStream, PeerWriter> writers = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.Map<java.net.Socket, DataOutputStream> outs = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<java.net.Socket, JSONArray> peerCaps = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, PeerInfo> peerTable = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, java.net.Socket> nodeSockets = new java.util.concurrent.ConcurrentHashMap<>();

    private final java.util.concurrent.atomic.AtomicInteger inbound = new java.util.concurrent.atomic.AtomicInteger();

    private final java.util.concurrent.atomic.AtomicInteger outbound = new java.util.concurrent.atomic.AtomicInteger();

    private void session(java.net.Socket socket, boolean inbound) {
        DataOutputStream out = null;
        PeerInfo info = null;
        String nodeId = "";
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
             DataOutputStream stream = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()))) {
                out = stream;
                final DataOutputStream writerKey = out;
                final java.net.Socket closeSocket = socket;
                writers.put(writerKey, new PeerWriter(() -> {
                    try { closeSocket.close(); } catch (Exception ignored) {}
                }, 10_000L));
                JSONObject hello;
                String challenge;
                if (inbound) {
                    inboundObserved = true;
                    refreshNetworkState(false);
                    wanLog("INBOUND_ACCEPT", "remote=" + socket.getRemoteSocketAddress());
                    hello = new JSONObject(P2pProtocol.readFrame(in));
                    if (!"HELLO".equals(hello.optString("type")) || !NodeIdentityStore.verify(hello)) throw new java.io.IOException("invalid_hello");
                    rejectSelfIdentity(hello);

                    // The inbound side answers with the peer's own challenge, which the outbound
                    // side checks as ack_for.
                    writeFrame(out, hello("HELLO_ACK", null, hello.optString("challenge")).toString());
                } else {
                    challenge = UUID.randomUUID().toString().replace("-", "");
                    writeFrame(out, hello("HELLO", challenge, null).toString());
                    hello = new JSONObject(P2pProtocol.readFrame(in));
                    // The ack must echo the challenge this side just sent and must verify, so a
                    // replayed HELLO_ACK from another session is rejected.
                    if (!"HELLO_ACK".equals(hello.optString("type")) || !challenge.equals(hello.optString("ack_for")) || !NodeIdentityStore.verify(hello)) throw new java.io.IOException("invalid_hello_ack");
                    rejectSelfIdentity(hello);

                }
                if (!"ECO-P2P/2".equals(hello.optString("protocol")) || !"eco-main-easy-v1".equals(hello.optString("network_id"))) throw new java.io.IOException("network_mismatch");
                peerCaps.put(socket, hello.optJSONArray("capabilities") == null ? new JSONArray() : hello.optJSONArray("capabilities")); wanLog("HELLO_OK", "node=" + hello.optString("node_id","") + " direction=" + (inbound?"inbound":"outbound") + " peer_mode=" + hello.optString("wan_mode","unknown") + " tip=" + hello.optInt("tip_height",0));
                if (!"ECO-P2P/2".equals(hello.optString("protocol")) || !"eco-main-easy-v1".equals(hello.optString("network_id"))) throw new java.io.IOException("hello_network_mismatch");
                String punchExpectedNode = punchExpected.get(socket);
                // A socket opened for a hole punch must reach the node it was opened for.
                if (punchExpectedNode != null && !punchExpectedNode.equals(hello.optString("node_id"))) throw new java.io.IOException("punch_peer_mismatch");
                String verifiedPeerKey = hello.optJSONObject("auth") == null ? "" : hello.optJSONObject("auth").optString("public_key", "");
                verifyBoundFrame(hello, hello.optString("node_id"), verifiedPeerKey);
                String expectedKey = relayKeys.get(hello.optString("node_id"));
                // If a relay already gave a key for this node, the key in the handshake must match
                // it.
                if (expectedKey != null && !expectedKey.equals(verifiedPeerKey)) throw new java.io.IOException("punch_key_mismatch");
                pinPeerKey(hello.optString("node_id"), verifiedPeerKey);
                nodeId = hello.optString("node_id", socket.getRemoteSocketAddress().toString());
                String remoteHost = ((java.net.InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress();
                String advertised = hello.optString("advertised_host", hello.optString("public_direct_host", hello.optString("listen_host", "")));
                // On a shared private LAN the observed address is used instead of whatever the
                // peer advertises, and the port is taken from listen_port.
                if (samePrivateLan(localAddress(), remoteHost)) advertised = remoteHost;
                // An empty or wildcard advertisement is replaced by the observed remote address.
                if (advertised.isEmpty() || "0.0.0.0".equals(advertised)) advertised = remoteHost;
                int advertisedPort = samePrivateLan(localAddress(), remoteHost)
                        ? hello.optInt("listen_port", 6088)
                        : hello.optInt("advertised_port", hello.optInt("listen_port", 6088));
                rememberPeer(nodeId, advertised, advertisedPort, inbound ? "inbound" : "outbound");
                String key = nodeId.isEmpty() ? (advertised + ":" + advertisedPort) : nodeId;
                info = peerTable.get(key);
                if (info != null) {
                    // The default of -1 marks a missing value. Only finite, non-negative balances
                    // replace the stored one.
                    double reported = hello.optDouble("wallet_balance_reported_eco", -1);
                    if (Double.isFinite(reported) && reported >= 0) info.reportedBalance = reported;
                    info.tipHeight = hello.optInt("tip_height", 0);
                    info.tipHash = hello.optString("tip_hash", "");
                    // If chain_work is missing, the tip height is used as a string, so a tip of
                    // 120 gives "120".
                    info.chainWork = hello.optString("chain_work", String.valueOf(info.tipHeight));
                    info.walletAddress = hello.optString("wallet_address", info.walletAddress);
                    markPeerActive(info);
                }
                importPeerArray(hello.optJSONArray("peers"));
                // The direction check and the socket map update share one lock, so two sessions to
                // the same node cannot both be registered at once.
                synchronized (nodeSockets) {
                    java.net.Socket previous = nodeSockets.get(nodeId);
                    if (previous != null && previous != socket) {
                        // Another session to this node exists: keep it unless this direction is the preferred one
                        if (Boolean.TRUE.equals(sessionInbound.get(previous)) == inbound
                                || inbound != SessionPolicy.preferInbound(identity.nodeId, nodeId)) {
                            // Returning here runs the finally block, which closes this socket;
                            // nodeSockets.remove(nodeId, socket) only removes a mapping to this
                            // socket, so the kept session stays registered.
                            return;
                        }
                        // Closing the older socket ends its read loop. Its own cleanup then leaves
                        // the new mapping alone because the mapping no longer points at that
                        // socket.
                        previous.close();
                    }
                    sessionInbound.put(socket, inbound);
                    nodeSockets.put(nodeId, socket);
                    outs.put(socket, out);
                }
                relayPeers.remove(nodeId);
                lastPeer = nodeId;
                wanLog("SYNC_PEER_TIP", "peer=" + nodeId + " height=" + hello.optInt("tip_height",0) + " hash=" + hello.optString("tip_hash","") + " work=" + hello.optString("chain_work","0") + " local=" + chain.tipHeight());
                requestSync(out, nodeId);
                sendMempoolInventory(out);
                send(out, new JSONObjectSafe().put("type", "GET_ADDR"));
                // The loop also ends once another session for the same node replaces this socket
                // in nodeSockets.
                while (running && !socket.isClosed() && nodeSockets.get(nodeId) == socket) {
                    JSONObject frame = new JSONObject(P2pProtocol.readFrame(in));
                    verifyBoundFrame(frame, nodeId, verifiedPeerKey);
                    PeerInfo peerInfo = peerTable.get(nodeId);
                    // lastSeen is kept in seconds, not milliseconds.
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
            if (!nodeId.isEmpty()) nodeSockets.remove(nodeId, socket);
            // Fork download state is dropped only when no other session to the node remains.
            if (!nodeSockets.containsKey(nodeId)) forkDownloads.remove(nodeId);
            try { socket.close(); } catch (Exception ignored) {}
            // A failure is recorded only while the node is running, the peer has no other live
            // session, and the peer is not reachable through a relay.
            if (running && info != null && !nodeSockets.containsKey(nodeId) && !relayPeers.contains(nodeId)) markPeerFailure(info, "connection_closed");
            (inbound ? this.inbound : outbound).updateAndGet(n -> Math.max(0, n - 1));
        }
    }


    /**
     * A null value is encoded as an empty string.
     */
    private static String enc(String value) throws Exception {
        return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String hostFromEndpoint(String endpoint) {
        if (endpoint == null) return "";
        String value = endpoint.trim();
        if (value.isEmpty()) return "";
        try {
            if (!value.contains("://")) value = "tcp://" + value;
            java.net.URI uri = new java.net.URI(value);
            return uri.getHost() == null ? "" : uri.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * This class swallows put failures so calls can be chained. A rejected value is silently left
     * out of the object.
     */
    private static final class JSONObjectSafe extends JSONObject {
        @Override
        public JSONObjectSafe put(String key, Object value) { try { super.put(key, value); } catch (Exception ignored) {} return this; }
    }
    private final java.util.Map<String, JSONObject> knownWork = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, JSONObject> pendingRemoteWork = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, Long> pendingRemoteWorkSince = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<String> confirmations = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Map<String, ForkDownload> forkDownloads = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<String> relayPeers = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private void emitWorkConfirmation(JSONObject work, String workId) {
        try {
            String dedupe = workId + "|" + identity.nodeId;
            // The dedupe key is added before any work is done, so if a later step throws, this
            // work is never confirmed again by this node.
            if (!confirmations.add(dedupe)) return;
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
            // The vote count is applied locally before broadcasting. This local variable shadows
            // the confirmations set field.
            int confirmations = chain.applyVerifiedRewardConfirmation(
                    work.optString("block_hash", workId), identity.nodeId);
            broadcast(confirmation);
            wanLog("WORK_CONFIRM_TX", "work=" + workId + " votes=" + confirmations + " signed=true");
        } catch (Exception e) {
            wanLog("WORK_CONFIRM_ERROR", "work=" + workId + " " + e.getMessage());
        }
    }

    /**
     * This method re-checks deferred remote work, typically after a sync. It iterates over a copy
     * of the keys because entries are removed during the loop.
     */
    private void retryPendingWork(DataOutputStream out, String nodeId) {
        long now = System.currentTimeMillis();
        for (String key : new java.util.ArrayList<>(pendingRemoteWork.keySet())) {
            Long since=pendingRemoteWorkSince.get(key);
            // Entries with no timestamp or older than 600000 ms (10 minutes) are dropped without
            // validation.
            if(since==null||now-since>600_000L){pendingRemoteWork.remove(key);pendingRemoteWorkSince.remove(key);continue;}
            JSONObject w=pendingRemoteWork.get(key);
            // Work that still fails validation stays pending until it passes or expires.
            if(w==null||!P2pMiningConsensus.validateWork(w,chain).ok)continue;
            pendingRemoteWork.remove(key);pendingRemoteWorkSince.remove(key);
            knownWork.put(key,w);emitWorkConfirmation(w,key);
            wanLog("WORK_RETRY_AFTER_SYNC","work="+key+" peer="+nodeId);
        }
    }

}
