package net.galnora.app.p2p;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.chain.EcoServerLedgerClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private final NodeIdentityStore identity;
    private final EcoChainStore chain;
    private final ExecutorService exec = Executors.newCachedThreadPool();
    private final Map<Socket, DataOutputStream> outs = new ConcurrentHashMap<>();
    private final Map<Socket, JSONArray> peerCaps = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final Map<String, Socket> nodeSockets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> knownWork = new ConcurrentHashMap<>();
    private final Set<String> relayPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> txConfirmationSeen = new ConcurrentHashMap<>();
    private volatile boolean running = false;
    private volatile String lastError = "";
    private volatile String txRelayStatus = "idle";
    private volatile long lastTxMaintenance = 0L;
    private volatile long lastRewardReconcile = 0L;
    private final AtomicBoolean rewardReconcileBusy = new AtomicBoolean(false);

    /**
     * Accepts a confirmation in one of two wire forms: a signed legacy "proof" object, or a
     * canonical message whose "proof" is a hash string. Both forms end in the same self-check,
     * known-tx check, counting and relay.
     */
    private void acceptTxConfirmation(JSONObject message, String via) {
        try {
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
                JSONObject auth = proof.optJSONObject("auth");
                validator = auth == null ? "" : auth.optString("node_id", "");
                // The key that signed the proof must belong to the peer the proof names as
                // confirmer. An empty signer id is rejected even if the declared id is also empty.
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
                String proofHash = message.optString("proof", "");
                // The hash covers txid, owner and validator with a fixed "valid" suffix, so
                // changing any of them breaks the match.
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
                // The signed statement is rebuilt from the message fields rather than taken from
                // the wire. The supplied auth is then attached, so the signature only verifies
                // over these exact values.
                JSONObject attestation = txValidatorStatement(txid, owner, validator, "valid", proofHash,
                        message.optLong("timestamp", 0L));
                attestation.put("auth", auth);
                if (!NodeIdentityStore.verify(attestation)) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " bad_validator_signature");
                    return;
                }
                // This runs after the signature check, so a valid signature from a different node
                // is still refused.
                if (!validator.equals(auth.optString("node_id", ""))) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " validator_auth_node_mismatch");
                    return;
                }
                String declaredKey = message.optString("validator_public_key", "");
                // The public key is compared only when the sender declares one; an absent key
                // skips this check.
                if (!declaredKey.isEmpty() && !declaredKey.equals(auth.optString("public_key", ""))) {
                    wanLog("TX_CONFIRM_REJECT", "peer=" + via + " validator_key_mismatch");
                    return;
                }
            }
            // A validator may not confirm its own transaction. The empty-txid test also covers the
            // legacy path, which never checked it.
            if (txid.isEmpty() || validator.equals(owner)) {
                wanLog("TX_CONFIRM_REJECT", "peer=" + via + " invalid_self");
                return;
            }
            // An unknown transaction is neither counted, marked seen nor relayed, so a later copy
            // can still be accepted once the transaction arrives.
            if (chain.transactionById(txid) == null) {
                wanLog("TX_CONFIRM_DEFER", "txid=" + txid + " from=" + validator + " reason=tx_unknown");
                return;
            }
            // Only the first sighting of a txid/validator pair is relayed further.
            String signatureKey = txid + "|" + validator;
            // The seen-map value is the first-sighting time in seconds. Relaying only on first
            // sighting stops the same confirmation echoing between peers. Counting still runs on
            // every copy.
            boolean first = txConfirmationSeen.putIfAbsent(signatureKey,
                    System.currentTimeMillis() / 1000L) == null;
            int total = chain.recordPeerConfirmation(txid, validator);
            wanLog("TX_CONFIRM_RX",
                    "txid=" + txid + " from=" + validator + " confirmations=" + total + "/2 via=" + via
                            + " wire=" + (proof == null ? "canonical-v1" : "legacy-android"));
            if (first) broadcast(message);
            // Two distinct peer confirmations are the finalization threshold, matching the "/2" in
            // the log.
            if (total >= 2) finalizeReadyP2pTransactions("confirmation:" + validator);
        } catch (Exception exception) {
            wanLog("TX_CONFIRM_REJECT", "peer=" + via + " error=" + exception.getMessage());
        }
    }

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
        // Runs at most once every 4 seconds. The timestamp is stored before any work, so a failing
        // run is still throttled.
        if (now - lastTxMaintenance < 4L) return;
        lastTxMaintenance = now;
        JSONObject inventory = mempoolInventoryMessage();
        JSONArray items = inventory.optJSONArray("items");
        int inventoryCount = items == null ? 0 : items.length();
        // An empty inventory is not broadcast, which keeps idle nodes quiet.
        if (inventoryCount > 0) broadcast(inventory);
        int finalized = finalizeReadyP2pTransactions("maintenance");
        txRelayStatus = "p2p pending " + inventoryCount + " · finalized " + finalized + " · server not required";
        if (inventoryCount > 0 || finalized > 0) {
            wanLog("TX_P2P_RECONCILE", txRelayStatus);
        }
    }

    public void announceWork(JSONObject work) {
        if (work == null) return;
        String id = work.optString("work_id", work.optString("block_hash", ""));
        if (id.isEmpty()) return;
        try {
            // The JSON round-trip stores a separate copy, so later changes to the caller's object
            // do not alter the stored work.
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
            // Zeroing the last reconcile time lets the next reconcile pass follow a new local
            // block without waiting out the previous interval.
            lastRewardReconcile = 0L;
        } catch (Exception exception) {
            wanLog("REWARD_BLOCK_ANNOUNCE_ERROR", exception.getMessage());
        }
    }

    private void rewardReconcileTick() {
        try {
            if (!running) return;
            // Ask peers again for native reward blocks that are still pending.
            JSONArray nativePendingRewards = chain.pendingNativeRewardBlocks(2);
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
            // The ledger server is only contacted when reward blocks are pending; up to 50 are
            // checked.
            if (chain.pendingRewardBlocks(50).length() == 0) return;
            int updated = EcoServerLedgerClient.reconcilePendingRewards(chain, identity.nodeId, message -> wanLog("REWARD_RECONCILE", message));
            if (updated > 0) {
                wanLog("REWARD_CONFIRMED", "updated=" + updated + " height=" + chain.tipHeight());
                JSONArray recent = chain.recentConfirmedRewardBlocks(4);
                // Newly confirmed reward blocks are re-announced so peers pick up the confirmed
                // state.
                for (int i=0; i<recent.length(); i++) {
                    JSONObject block = recent.optJSONObject(i);
                    if (block != null) broadcast(new JSONObjectSafe().put("type", "BLOCK").put("block", block));
                }
            }
        } catch (Exception exception) {
            wanLog("REWARD_RECONCILE_ERROR", exception.getMessage());
        } finally {
            // The busy flag is cleared on every exit, including early returns and errors, so the
            // next tick is never blocked.
            rewardReconcileBusy.set(false);
        }
    }

    private void broadcast(JSONObject message) {
        // The values are copied so sockets can connect or drop while sending. Each send runs on
        // its own pool thread, so one slow peer does not hold up the rest.
        for (DataOutputStream out : new ArrayList<>(outs.values())) {
            exec.submit(() -> {
                try {
                    send(out, message);
                } catch (Exception ignored) {
                }
            });
        }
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
        // At most 64 entries are read from one gossip list. Missing ports default to 6088.
        for (int i = 0; i < peers.length() && i < 64; i++) {
            JSONObject item = peers.optJSONObject(i);
            if (item == null) continue;
            String host = item.optString("host", item.optString("listen_host", ""));
            int port = item.optInt("port", item.optInt("listen_port", 6088));
            rememberPeer(item.optString("node_id", ""), host, port, "gossip");
        }
    }

    public boolean hasMiningRelayPeer() {
        // This checks advertised capabilities only. miningRelayOut also needs an open output
        // stream for the same socket.
        for (JSONArray capabilities : peerCaps.values()) {
            for (int i = 0; i < capabilities.length(); i++) {
                if ("mining-relay-v1".equals(capabilities.optString(i))) return true;
            }
        }
        return false;
    }

    private DataOutputStream walletStateOut() {
        // Returns the first matching peer in map iteration order, which is not fixed.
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
        // Only addresses with the "ECO_" prefix are sent; anything else fails before any network
        // use.
        if (ecoAddress == null || !ecoAddress.startsWith("ECO_")) throw new IllegalArgumentException("valid ECO address required");
        DataOutputStream out = walletStateOut();
        if (out == null) throw new IOException("no authenticated wallet-state-v1 peer");
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject request = new JSONObject();
        request.put("type", "GET_WALLET_STATE");
        request.put("request_id", id);
        request.put("eco_address", ecoAddress);
        CompletableFuture<JSONObject> response = new CompletableFuture<>();
        // The future is registered before sending, so it is in place however quickly the reply
        // comes.
        pending.put(id, response);
        try {
            send(out, request);
            // Timeouts under one second are raised to 1000 ms.
            JSONObject reply = response.get(Math.max(1000L, timeoutMs), TimeUnit.MILLISECONDS);
            if (!"WALLET_STATE".equals(reply.optString("type"))) throw new IOException("unexpected wallet state response");
            if (!reply.optBoolean("ok", false)) throw new IOException(reply.optString("error", "wallet state unavailable"));
            JSONObject result = reply.optJSONObject("result");
            if (result == null) throw new IOException("missing wallet state result");
            return result;
        } finally {
            // Always removed, so a timed-out or failed request leaves no entry behind.
            pending.remove(id);
        }
    }

    public void requestChainSyncNow() {
        // Only peers with a known node id and an open stream are asked to sync.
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

    private JSONObject requestResponse(JSONObject request, String expectedType, long timeoutMs) throws Exception {
        DataOutputStream out = miningRelayOut();
        if (out == null) throw new IOException("no authenticated mining-relay-v1 peer");
        // A request_id already set by the caller is kept; otherwise a 32-hex-character id is
        // generated. The request object is modified either way.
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
        // "x" is sent when no password is given.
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
        // Locale.US keeps the decimal point a dot whatever the device locale, e.g. 1234.5 becomes
        // "1234.50". The same value is sent under both keys.
        request.put("hps", String.format(java.util.Locale.US, "%.2f", hashrateHps));
        request.put("hashrate_hps", String.format(java.util.Locale.US, "%.2f", hashrateHps));
        request.put("threads", String.valueOf(threads));
        return requestResponse(request, "MINING_RESULT", timeoutMs);
    }

    /**
     * Swallows put errors so calls can be chained without try blocks. A value that fails to store
     * is silently left out of the object.
     */
    private static final class JSONObjectSafe extends JSONObject {
        @Override public JSONObjectSafe put(String key, Object value) {
            try {
                super.put(key, value);
            } catch (Exception ignored) {
            }
            return this;
        }
    }
}
