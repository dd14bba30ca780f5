package net.galnora.app.p2p;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, PeerInfo> peerTable = new ConcurrentHashMap<>();
    private final Map<String, Socket> nodeSockets = new ConcurrentHashMap<>();
    private final Set<String> relayPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> relayLastSeen = new ConcurrentHashMap<>();
    private final Map<String, String> relayChallenges = new ConcurrentHashMap<>();
    private final Map<String, Long> relayChallengeIssued = new ConcurrentHashMap<>();

    private volatile boolean running = false;
    private volatile String registryUrl = "http://relay-registry.example/server/api.php";
    private volatile String wanMode = "UNKNOWN";
    private volatile long lastRelayPoll = 0L;
    private volatile String relayStatus = "idle";

    private final NodeIdentityStore identity;
    private final TcpPunch tcpPunch;
    private final EcoChainStore chain;
    private final AppStateStore state;

    private final Set<String> punchCapable = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> relayPingAt = new ConcurrentHashMap<>();
    private final Map<String, Long> wanNonces = new ConcurrentHashMap<>();
    private final Map<String, String> relayKeys = new ConcurrentHashMap<>();

    /**
     * put() here never throws, which allows chained puts without handling JSONException.
     */
    private static final class JSONObjectSafe extends JSONObject {
        @Override public JSONObjectSafe put(String k, Object v) {
            try { super.put(k,v); } catch (Exception ignored) {}
            return this;
        }
    }

    /**
     * The first key seen for a node wins, and a different key later is an error. At most 512 keys
     * are kept. The whole map is saved again each time a new key is added.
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
        verifyBoundFrame(frame, nodeId, pub, 300L);
    }

    /**
     * The identity binding and signature are checked before the nonce is recorded, so a frame that
     * fails either check never takes a cache slot.
     */
    private void verifyBoundFrame(JSONObject frame, String nodeId, String pub, long maxAge) throws Exception {
        JSONObject auth = frame.optJSONObject("auth");
        if(auth == null || !nodeId.equals(auth.optString("node_id")) || !pub.equals(auth.optString("public_key")))
            throw new IOException("peer_frame_identity_mismatch type=" + frame.optString("type") + " expected=" + nodeId + " received=" + (auth == null ? "missing" : auth.optString("node_id")));
        if(!NodeIdentityStore.verify(frame, maxAge)) throw new IOException("peer_frame_invalid_signature type=" + frame.optString("type"));
        String nonce = auth.optString("nonce", "");
        long now = System.currentTimeMillis() / 1000L;
        if(nonce.isEmpty() || nonce.length() > 256) throw new IOException("invalid_auth_nonce");
        // The replay cache is pruned only once it passes 8000 entries, and then only of nonces
        // older than 300 seconds. If it still holds over 10000, every new frame is rejected until
        // entries age out.
        if(wanNonces.size() > 8000) wanNonces.entrySet().removeIf(e -> now - e.getValue() > 300L);
        if(wanNonces.size() > 10000) throw new IOException("replay_cache_full");
        // The key joins node id and nonce, so two peers may use the same nonce without a clash.
        if(wanNonces.putIfAbsent(nodeId + "|" + nonce, now) != null) throw new IOException("replayed_frame");
    }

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
            // For non-2xx codes the error body is read, so the relay's JSON error text can be
            // reported. With no body at all, only the HTTP code is reported.
            InputStream stream = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            if(stream == null) throw new IOException("relay HTTP " + code);
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which does not matter for the JSON parse.
            try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream))) { String line; while((line=reader.readLine())!=null) sb.append(line); }
            JSONObject result = new JSONObject(sb.toString());
            // A response without "ok": true is treated as a failure, even when the HTTP status was
            // 2xx.
            if(!result.optBoolean("ok", false)) throw new IOException(result.optString("error", result.optString("message", "relay rejected")));
            return result;
        } finally { if(c != null) c.disconnect(); }
    }

    private void relaySendRaw(String toNodeId, String signedFrame) throws Exception {
        // Null or empty input is dropped with no error.
        if(toNodeId == null || toNodeId.isEmpty() || signedFrame == null || signedFrame.isEmpty()) return;
        JSONObject frameJson = new JSONObject(signedFrame);

        if ("GET_BLOCKS".equals(frameJson.optString("type"))) {

            // Relay frames carry at most 8 block hashes; the trimmed frame is signed again.
            JSONArray hashes = frameJson.optJSONArray("hashes");
            if (hashes != null && hashes.length() > 8) {
                JSONArray trimmed = new JSONArray();
                for (int i = 0; i < 8; i++) trimmed.put(hashes.get(i));
                frameJson.put("hashes", trimmed);

                frameJson = identity.sign(frameJson);
                signedFrame = frameJson.toString();
            }
        }

        // The limit counts UTF-8 bytes, but the log below shows the character count.
        if(signedFrame.getBytes(StandardCharsets.UTF_8).length > 240000) throw new IOException("relay_frame_too_large");
        JSONObject envelope = new JSONObject();
        envelope.put("type", "RELAY_SEND");
        envelope.put("network_id", "eco-main-easy-v1");
        envelope.put("node_id", identity.nodeId);
        envelope.put("to_node", toNodeId);
        envelope.put("frame", signedFrame);
        envelope.put("timestamp", System.currentTimeMillis() / 1000L);
        relayPost(identity.sign(envelope));
        wanLog("RELAY_FRAME_TX", "to=" + toNodeId + " bytes=" + signedFrame.length());
    }

    private void relaySend(String toNodeId, JSONObject message) throws Exception {
        // A copy parsed from the message text is signed, so the caller's object is never passed to
        // sign.
        relaySendRaw(toNodeId, identity.sign(new JSONObject(message.toString())).toString());
    }

    private void relayInitiate(String toNodeId) throws Exception {
        if(toNodeId == null || toNodeId.isEmpty() || toNodeId.equals(identity.nodeId) || relayPeers.contains(toNodeId)) return;

        long now = System.currentTimeMillis() / 1000L;
        String challenge = relayChallenges.get(toNodeId);
        Long issued = relayChallengeIssued.get(toNodeId);
        // A challenge younger than 30 seconds is reused, so a HELLO_ACK answering an earlier HELLO
        // still matches.
        if(challenge == null || issued == null || now - issued > 30L) {
            challenge = UUID.randomUUID().toString().replace("-", "");
            relayChallenges.put(toNodeId, challenge);
            relayChallengeIssued.put(toNodeId, now);
        }
        relaySendRaw(toNodeId, hello("HELLO", challenge, null).toString());
        wanLog("RELAY_HELLO_TX", "to=" + toNodeId + " challenge_age=" + (now - relayChallengeIssued.get(toNodeId)));
    }

    private void relayHandleFrame(String fromNode, String signedFrame) throws Exception {
        if (identity.nodeId.equals(fromNode)) {
            wanLog("SELF_CONNECTION_REJECTED", "relay_source_is_local");
            return;
        }

        JSONObject frame = new JSONObject(signedFrame);
        String typeForAge = frame.optString("type", "");
        // Chat messages and payment requests may wait in the relay queue for up to a week.
        long maxAge = ("CHAT_MESSAGE".equals(typeForAge) || "PAYMENT_REQUEST".equals(typeForAge)) ? 7 * 86400L + 300L : 300L;
        if(!NodeIdentityStore.verify(frame, maxAge)) { wanLog("RELAY_FRAME_REJECT", "from=" + fromNode + " bad_signature"); return; }

        JSONObject auth = frame.optJSONObject("auth");
        String signedFrom = auth == null ? "" : auth.optString("node_id", "");

        if (!fromNode.isEmpty() && !signedFrom.isEmpty() && !fromNode.equals(signedFrom)) {
            wanLog("RELAY_FRAME_REJECT", "source_mismatch expected=" + fromNode + " signed=" + signedFrom);
            return;
        }
        rejectSelfIdentity(frame);
        String pub = auth == null ? "" : auth.optString("public_key", "");

        // A changed key is rejected here for every frame type, not only for ones that reach
        // pinPeerKey.
        verifyBoundFrame(frame, fromNode, pub, maxAge); String old = relayKeys.get(fromNode); if(old != null && !old.equals(pub)) throw new IOException("relay_identity_key_changed");
        String t = frame.optString("type", "");
        if(("HELLO".equals(t) || "HELLO_ACK".equals(t)) && (!"ECO-P2P/2".equals(frame.optString("protocol")) || !"eco-main-easy-v1".equals(frame.optString("network_id")) || !fromNode.equals(frame.optString("node_id")) || !pub.equals(frame.optString("public_key")))) throw new IOException("relay_hello_mismatch");
        // The challenge is needed because the reply carries it back as ack_for.
        if("HELLO".equals(t) && frame.optString("challenge").isEmpty()) throw new IOException("relay_missing_challenge");

        if("HELLO".equals(t)) {
            if(!"eco-main-easy-v1".equals(frame.optString("network_id", ""))) return;
            PeerInfo info = peerTable.get(fromNode);
            if(info == null) { rememberPeer(fromNode, "relay", 1, "relay"); info = peerTable.get(fromNode); }
            if(info != null) {
                info.walletAddress = frame.optString("wallet_address", info.walletAddress);
                // A missing, negative or non-finite balance keeps the earlier value.
                double wb = frame.optDouble("wallet_balance_reported_eco", -1); if(Double.isFinite(wb) && wb >= 0) info.reportedBalance = wb;
                info.tipHeight = frame.optInt("tip_height", 0);
                info.tipHash = frame.optString("tip_hash", "");
                info.chainWork = frame.optString("chain_work", "0");
                info.state = "ACTIVE"; info.source = "relay"; info.lastSeen = System.currentTimeMillis() / 1000L;
            }
            // The key is pinned before the peer joins relayPeers. If pinning throws, no session is
            // created and no HELLO_ACK is sent.
            pinPeerKey(fromNode, pub); relayPeers.add(fromNode); relayLastSeen.put(fromNode, System.currentTimeMillis() / 1000L);
            relaySendRaw(fromNode, hello("HELLO_ACK", null, frame.optString("challenge", "")).toString());
            JSONObject inv = mempoolInventoryMessage(); JSONArray txItems = inv.optJSONArray("items"); if(txItems != null && txItems.length() > 0) relaySend(fromNode, inv);
            // The capability is found by a substring search of the array's JSON text.
            if(frame.optJSONArray("capabilities") != null && frame.optJSONArray("capabilities").toString().contains("tcp-punch-v1")) punchCapable.add(fromNode);
            tcpPunch.maybeStart(fromNode, punchCapable.contains(fromNode));
            wanLog("RELAY_AUTH_OK", "peer=" + fromNode + " inbound_virtual=1 tx_inventory=" + (txItems == null ? 0 : txItems.length()));
            return;
        }

        if("HELLO_ACK".equals(t)) {
            String expected = relayChallenges.get(fromNode); String ack = frame.optString("ack_for", "");
            // Only the first 8 characters of each challenge are logged.
            if(expected == null || !expected.equals(ack)) { wanLog("RELAY_FRAME_REJECT", "bad_hello_ack from=" + fromNode + " expected=" + (expected == null ? "none" : expected.substring(0, Math.min(8, expected.length()))) + " got=" + (ack.isEmpty() ? "none" : ack.substring(0, Math.min(8, ack.length())))); return; }
            // The challenge is removed once matched, so an ack is accepted only once per
            // challenge.
            relayChallenges.remove(fromNode); relayChallengeIssued.remove(fromNode); pinPeerKey(fromNode, pub); }
        else if(!("CHAT_MESSAGE".equals(t) || "PAYMENT_REQUEST".equals(t)) || relayPeers.contains(fromNode)) {
            if(!relayPeers.contains(fromNode)) { wanLog("RELAY_FRAME_REJECT", "unauthenticated_virtual_peer=" + fromNode); return; }
            // Punch frames return before relayLastSeen is updated, so they alone do not keep a
            // relay session from going stale.
            if(t.startsWith("TCP_PUNCH_")) { tcpPunch.receive(fromNode, frame); return; }
            relayLastSeen.put(fromNode, System.currentTimeMillis() / 1000L); PeerInfo info = peerTable.get(fromNode);
            if(info != null) {
                info.lastSeen = System.currentTimeMillis() / 1000L; info.state = "ACTIVE"; info.source = "relay";
            }

            // Replies written by handle() are buffered and forwarded one frame at a time over the relay.
            ByteArrayOutputStream replies = new ByteArrayOutputStream();
            DataOutputStream replyOut = new DataOutputStream(replies);
            handle(frame, replyOut, fromNode);
            replyOut.flush();
            byte[] produced = replies.toByteArray();
            if(produced.length > 0) {
                // ByteArrayInputStream reports exactly the bytes left, so this loop forwards every
                // frame handle() wrote, each as its own relay message.
                DataInputStream replyIn = new DataInputStream(new ByteArrayInputStream(produced));
                while(replyIn.available() > 0) relaySendRaw(fromNode, P2pProtocol.readFrame(replyIn));
            }
            wanLog("RELAY_FRAME_RX", "from=" + fromNode + " type=" + t + " bytes=" + signedFrame.length());
            return;
        }
        else if(old == null) { wanLog("RELAY_FRAME_REJECT", "unknown_offline_sender=" + fromNode); return; } else {
            handle(frame, new DataOutputStream(new ByteArrayOutputStream()), fromNode); return; }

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

        // A sync request goes out only if this peer is the chosen best sync peer, so one session
        // start does not set off a request to every better peer.
        if(info != null && peerHasBetterTip(info) && bestSyncPeer().equals(fromNode)) {
            JSONObject sr = syncRequest(fromNode);
            if(sr != null) {
                wanLog("SYNC_REQUEST", "peer=" + fromNode + " local=" + chain.tipHeight() + " target=" + info.tipHeight + " transport=relay");
                relaySend(fromNode, sr);
            }
        }

        // JSONObjectSafe drops put errors, so a failed put gives a frame without that key instead
        // of an exception.
        relaySend(fromNode, new JSONObjectSafe().put("type", "GET_ADDR"));
        JSONObject inv = mempoolInventoryMessage(); JSONArray items = inv.optJSONArray("items"); if(items != null && items.length() > 0) relaySend(fromNode, inv);
    }

    private void relayTickSafe() { try { relayTick(); } catch(Exception ex) { relayStatus = "error: " + ex.getMessage(); wanLog("RELAY_ERROR", ex.getClass().getSimpleName() + ":" + ex.getMessage()); } }

    private void relayTick() throws Exception {
        if(!running || registryUrl == null || registryUrl.isEmpty()) return;
        long now = System.currentTimeMillis() / 1000L;
        // lastRelayPoll is set before the request, so a failing relay is still polled at most once
        // every 2 seconds.
        if(now - lastRelayPoll < 2L) return; lastRelayPoll = now;
        if(!"MOBILE_CGNAT_LIKELY".equals(wanMode) && !"VPN".equals(wanMode)) sockets.isEmpty();
        JSONObject poll = new JSONObject();
        poll.put("type", "RELAY_POLL"); poll.put("network_id", "eco-main-easy-v1"); poll.put("node_id", identity.nodeId); poll.put("tip_height", chain.tipHeight()); poll.put("wallet_address", state.get("tx_from", "")); poll.put("wan_mode", wanMode); poll.put("timestamp", now);
        JSONObject response = relayPost(identity.sign(poll));
        JSONArray peers = response.optJSONArray("peers");
        if(peers != null) for(int i=0;i<peers.length();i++) {
            JSONObject peer = peers.optJSONObject(i); if(peer == null) continue;
            String peerId = peer.optString("node_id", "");
            // Peers that already have a direct socket are not contacted through the relay.
            if(peerId.isEmpty() || peerId.equals(identity.nodeId) || nodeSockets.containsKey(peerId)) continue;
            rememberPeer(peerId, "relay", 1, "relay");
            Long seen = relayLastSeen.get(peerId);
            // A HELLO is sent only to peers with no session that have sent no frame for over 15
            // seconds.
            if(!relayPeers.contains(peerId) && (seen == null || now - seen > 15L)) relayInitiate(peerId);
        }
        JSONArray messages = response.optJSONArray("messages"); int processed = 0;
        if(messages != null) for(int i=0;i<messages.length();i++) {
            JSONObject item = messages.optJSONObject(i); if(item == null) continue;
            String fromNode = item.optString("from_node", ""); String frame = item.optString("frame", "");
            if(fromNode.isEmpty() || frame.isEmpty()) continue; relayHandleFrame(fromNode, frame); processed++;
        }
        // This loop walks a snapshot, so stale peers can be removed during the loop.
        for(String peerId : new ArrayList<>(relayPeers)) {
            if(now - relayPingAt.getOrDefault(peerId, 0L) >= 15L) {
                relayPingAt.put(peerId, now);
                try {
                    relaySend(peerId, new JSONObject().put("type", "PING").put("nonce", UUID.randomUUID().toString()).put("wallet_address", state.get("tx_from", "")));
                } catch(Exception e) { wanLog("RELAY_PING_ERROR", e.toString()); }
            }
            tcpPunch.maybeStart(peerId, punchCapable.contains(peerId));
            Long seen = relayLastSeen.get(peerId);
            // Pings go out every 15 seconds, so 45 seconds with no frame means about three missed
            // pings. The peer then backs off for 30 seconds.
            if(seen == null || now - seen > 45L) {
                relayPeers.remove(peerId); PeerInfo info = peerTable.get(peerId);
                if(info != null && "relay".equals(info.source)) { info.state = "BACKOFF"; info.nextRetry = now + 30L; }
                wanLog("RELAY_DISCONNECT", "peer=" + peerId + " stale");
            }
        }
        relayStatus = "online · peers " + relayPeers.size() + " · queued_rx " + processed + " · mode " + wanMode;
        // With a poll every 2 seconds or more, at most two polls fall in each 0 to 3 second slot.
        // For example, polls at 30 and 32 both log, and one at 34 does not.
        if(processed > 0 || now % 30 < 4) wanLog("RELAY_POLL", "peers=" + relayPeers.size() + " rx=" + processed + " mode=" + wanMode);
    }

    /**
     * Only ACTIVE peers with a strictly greater height count.
     */
    private boolean hasPeerWithChain() { for(PeerInfo p : peerTable.values()) if("ACTIVE".equals(p.state) && p.tipHeight > chain.tipHeight()) return true; return false; }
}
