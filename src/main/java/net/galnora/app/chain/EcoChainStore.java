/*
 * Keeps a local chain of reward and transfer-settlement blocks, with a mempool, per-transaction
 * metadata and server-reported ledger data, in one in-memory JSON object that is written
 * atomically to a file under the app's files directory. Public methods run under the instance lock
 * and change that object. Changes become durable through save, which puts the object back to the
 * last committed text if the write fails; importBlocks and adoptRewardFork also snapshot and
 * restore the whole object around their multi-step changes. Blocks enter through importBlocks,
 * which checks completeness, header hash, reward body and sequential lineage before re-sorting the
 * list and picking the tip. Reward blocks then gather peer confirmations, mempool transactions
 * with enough confirmations are wrapped into settlement blocks by finalizeReadyTransactions, and
 * balances and spendable outputs are rebuilt on each call from confirmed blocks, server credits
 * and a bootstrap credit.
 */
package net.galnora.app.chain;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.galnora.app.mining.P2pMiningConsensus;
import net.galnora.app.p2p.JsonCanonical;
import net.galnora.app.storage.PersistentGalnoRaStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EcoChainStore {
    /**
     * The application context, not the caller's, is held, so the store does not keep a
     * shorter-lived context alive; it supplies the files directory and the backup scheduling call
     * in save.
     */
    private final Context context;
    private final File file;
    /**
     * Serialized text of db as last read from disk or last written by save; save and
     * migrateHistoryRows rebuild db from it when a write fails, which discards every unsaved
     * in-memory change.
     */
    private String committedState;
    /**
     * The whole database: blocks, tip_height, tip_hash, mempool keyed by txid, tx_meta keyed by
     * txid, the three server ledger maps and recovery markers. Restore paths replace it with a
     * freshly parsed object, so arrays taken from an older db are then detached.
     */
    private JSONObject db;

    /**
     * chainWork cache, keyed by the identity and length of the blocks array it summed; -1 means
     * nothing is cached yet. Any code that installs a new blocks array, or a restore that parses
     * db again, makes the identity check miss.
     */
    private int workCacheLength = -1;
    private String workCacheValue = "0";
    private JSONArray workCacheBlocks;
    /**
     * In-memory counters changed only by importTransaction; they start at zero in each process and
     * are not stored in the file.
     */
    private long txAccepted = 0;
    private long txRejected = 0;
    /**
     * Holds only the latest reason or outcome text from block import, transaction import or
     * finalization; each new event overwrites the previous one.
     */
    private String lastTxValidation = "";

    /**
     * Construction fails with IllegalStateException when the stored file is unreadable or has the
     * wrong schema, instead of starting over with an empty chain on top of it.
     */
    public EcoChainStore(Context ctx) {
        context = ctx.getApplicationContext();
        file = new File(context.getFilesDir(), "eco/chain_state.json");
        // Creates the eco directory so later atomic writes have a parent; the boolean result is
        // ignored, and the call is harmless when the directory already exists.
        file.getParentFile().mkdirs();
        load();
    }

    /**
     * A missing file yields the fresh skeleton; a read or JSON parse failure is rethrown without
     * touching the file, so the stored bytes stay available for recovery.
     */
    private synchronized void load() {
        JSONObject loaded;
        try {
            loaded = Files.exists(file.toPath())
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : fresh();
            db = loaded;
        } catch (Exception e) {
            throw new IllegalStateException("Stored blockchain cannot be read; preserving files for recovery", e);
        }
        // Both checks look at the same parsed object. The fresh skeleton passes because it already
        // carries an empty blocks array and the expected network id.
        if (loaded.optJSONArray("blocks") == null
                || !"eco-main-easy-v1".equals(db.optString("network_id", ""))) {
            throw new IllegalStateException("Invalid stored chain schema; preserving files for recovery");
        }
        // The committed text is captured before migration, so a failed migration can go back to
        // exactly what was on disk.
        committedState = db.toString();
        migrateHistoryRows();
    }

    /**
     * Runs once per load. Unless canonical_schema is at least 1, a chain that is empty or holds
     * any block that ChainRecordPolicy does not treat as complete is moved into legacy fields and
     * replaced by the canonical genesis block alone.
     */
    private void migrateHistoryRows() {
        if (db.optInt("canonical_schema", 0) >= 1) return;
        JSONArray blocks = db.optJSONArray("blocks");
        boolean incomplete = false;
        for (int i = 0; i < blocks.length(); i++) {
            if (!ChainRecordPolicy.complete(blocks.optJSONObject(i))) {
                incomplete = true;
                break;
            }
        }
        // A chain is left alone only when it is non-empty and every block is complete. The schema
        // marker is not written in that case, so the scan runs again on the next load; an empty
        // fresh store always goes through the reset and receives genesis.
        if (!incomplete && blocks.length() > 0) return;
        try {
            // The pre-migration file is copied only when no backup already exists, so a second
            // attempt never overwrites the first saved original.
            File backup = new File(file.getParentFile(), "chain_state.before-canonical-v1.json");
            if (file.isFile() && !backup.exists()) {
                AtomicChainFile.write(backup, Files.readAllBytes(file.toPath()));
            }
            // Copied through its text so the legacy list is independent of the blocks array that
            // is replaced next.
            db.put("legacy_chain_records", new JSONArray(blocks.toString()));
            db.put("legacy_tip_height", db.optInt("tip_height", 0));
            db.put("legacy_tip_hash", db.optString("tip_hash", ""));
            // Genesis becomes the only block and the tip, at height 0, with the tip hash taken
            // from the genesis block_hash.
            JSONObject genesis = CanonicalGenesis.block();
            db.put("blocks", new JSONArray().put(genesis));
            db.put("tip_height", 0);
            db.put("tip_hash", genesis.getString("block_hash"));
            db.put("canonical_schema", 1);
            // Marks the chain as waiting for complete blocks; importBlocksTransaction later
            // replaces this with receiving_complete_blocks once anything is accepted.
            db.put("chain_recovery_state", "awaiting_complete_blocks");
            save();
        } catch (Exception e) {
            // save already restores on a failed write, but the backup copy and the puts can throw
            // before save is reached, so the restore is repeated here.
            try {
                db = new JSONObject(committedState);
            } catch (Exception ignored) {
                // committed state was created by this process and is not expected to fail
            }
            throw new IllegalStateException("Chain recovery could not be saved; original state preserved", e);
        }
    }

    /**
     * Empty database skeleton with every top-level map present, an empty block list, tip height 0
     * and an empty tip hash. migrateHistoryRows then replaces the empty block list with genesis.
     */
    private static JSONObject fresh() {
        JSONObject o = new JSONObject();
        try { o.put("network_id", "eco-main-easy-v1"); o.put("blocks", new JSONArray()); o.put("mempool", new JSONObject()); o.put("tx_meta", new JSONObject()); o.put("server_credits", new JSONObject()); o.put("server_balances", new JSONObject()); o.put("server_bootstrap_credits", new JSONObject()); o.put("tip_height", 0); o.put("tip_hash", ""); o.put("updated_ts", 0); } catch (Exception ignored) {}
        return o;
    }

    /**
     * Stamps updated_ts in seconds, serializes once, and writes that exact text atomically. On
     * success the text becomes the committed state and a backup is scheduled; on failure db is
     * rebuilt from the old committed text and the exception reaches the caller.
     */
    private synchronized void save() throws Exception {
        db.put("updated_ts", System.currentTimeMillis() / 1000L);
        String nextState = db.toString();
        try {
            AtomicChainFile.write(file, nextState.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every change made since the last successful save is lost here, including edits the
            // caller made before calling save, and db becomes a new object.
            db = new JSONObject(committedState);
            throw e;
        }
        committedState = nextState;
        PersistentGalnoRaStore.scheduleBackup(context);
    }

    /**
     * Genesis at height 0 always counts as confirmed. Any other block needs the fully_confirmed
     * flag or status confirmed or fully_confirmed; for example, status confirmed with
     * fully_confirmed false still counts.
     */
    private static boolean isConfirmed(JSONObject b) {
        return b.optInt("height", 0) == 0 || b.optBoolean("fully_confirmed", false)
                || "confirmed".equals(b.optString("status", ""))
                || "fully_confirmed".equals(b.optString("status", ""));
    }

    /**
     * Reads the stored tip fields as they are; importBlocksTransaction and adoptRewardFork rewrite
     * them whenever the block list changes.
     */
    public synchronized String tipHash() { return db.optString("tip_hash", ""); }
    public synchronized int tipHeight() { return db.optInt("tip_height", 0); }

    /** The target a block's work is credited against: its difficulty_preset, or a known block_target. */
    public static String blockTargetHex(JSONObject block) {
        // A recognized preset wins, after trimming and lower-casing, so a preset of "Hard "
        // selects the same target as "hard". An unknown or empty preset falls through to the
        // explicit target fields.
        String preset = block.optString("difficulty_preset", "").trim().toLowerCase(Locale.ROOT);
        String hex = "0003ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
        if ("test".equals(preset)) hex = "000fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
        else if ("hard".equals(preset)) hex = "0000ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
        else if ("veryhard".equals(preset)) hex = "00003fffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
        else {
            // optString returns the fallback only when a key is absent, so the first of
            // block_target, block_target_hex and target_hex that is present decides, even if its
            // value is then rejected below.
            String value = block.optString("block_target", block.optString("block_target_hex", block.optString("target_hex", ""))).trim().toLowerCase(Locale.ROOT);
            // Only the four listed targets are accepted; any other value leaves the default, so a
            // block cannot choose its own target to gain credited work.
            if (value.equals("000fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff")
                    || value.equals("0003ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff")
                    || value.equals("0000ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff")
                    || value.equals("00003fffffffffffffffffffffffffffffffffffffffffffffffffffffffffff")) {
                hex = value;
            }
        }
        return hex;
    }

    /**
     * Sums the work of every block above height 0 as 2^256 divided by (target + 1), using the
     * target from blockTargetHex, and returns the total as a decimal string. Genesis and rows that
     * are not JSON objects add nothing.
     */
    public synchronized String chainWork() {
        try {
            JSONArray blocks = db.optJSONArray("blocks");
            if (blocks == null || blocks.length() == 0) return "0";
            // A cache hit needs the same array instance and the same length. Appending in place
            // changes the length, and importBlocks or a restore installs a different array, so
            // both miss.
            if (blocks == workCacheBlocks && blocks.length() == workCacheLength) return workCacheValue;
            BigInteger total = BigInteger.ZERO;
            BigInteger max = BigInteger.ONE.shiftLeft(256);
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null || block.optInt("height", 0) <= 0) continue;
                BigInteger target = new BigInteger(blockTargetHex(block), 16);
                // Integer division. For example, a target of 2^240 − 1 gives 2^256 / 2^240 =
                // 65536; a smaller target gives more work per block.
                BigInteger work = max.divide(target.add(BigInteger.ONE));
                // Keeps each counted block contributing at least 1, so a chain with more counted
                // blocks never sums lower on account of a zero quotient.
                if (work.signum() <= 0) work = BigInteger.ONE;
                total = total.add(work);
            }
            workCacheBlocks = blocks;
            workCacheLength = blocks.length();
            workCacheValue = total.toString();
            return workCacheValue;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Double SHA-256 as lowercase hex. The same MessageDigest is reused, since digest() resets it
     * after each call. If the algorithm is unavailable the result is an empty string.
     */
    private static String sha256d(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] first = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            byte[] second = digest.digest(first);
            StringBuilder out = new StringBuilder();
            for (byte b : second) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Derives a settlement block's hash from its network id, height, previous hash, timestamp,
     * settlement owner and sorted txids. Confirmation counts and status are not part of the seed,
     * so they can change without changing the hash.
     */
    static String settlementHash(JSONObject block) {
        try {
            JSONArray txs = block.optJSONArray("transactions");
            List<String> ids = new ArrayList<>();
            if (txs != null) for (int i = 0; i < txs.length(); i++) {
                JSONObject tx = txs.optJSONObject(i);
                if (tx != null && !tx.optString("txid", "").isEmpty()) ids.add(tx.optString("txid", ""));
            }
            // Sorting makes the hash independent of transaction order; blank txids are left out
            // before sorting.
            Collections.sort(ids);
            // A missing network_id is hashed as the expected network id, so a block without the
            // field hashes the same as one that carries it explicitly.
            String seed = "eco-p2p-transfer-settlement-v1|" + block.optString("network_id", "eco-main-easy-v1")
                    + "|" + block.optInt("height", 0) + "|" + block.optString("previous_hash", "") + "|"
                    + block.optLong("timestamp", 0) + "|" + block.optString("settlement_owner_peer_id", "") + "|"
                    + TextUtils.join(",", ids);
            return "eco_" + sha256d(seed);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The merkle root of a single-transaction block is just the single SHA-256 of the
     * transaction's canonical JSON bytes; an empty string is returned if serialization fails.
     */
    private static String txMerkleOne(JSONObject tx) {
        try { return sha256Hex(JsonCanonical.bytes(tx)); } catch (Exception e) { return ""; }
    }

    /**
     * Single SHA-256 as lowercase hex, used for transaction ids and merkle roots; block hashes use
     * sha256d instead.
     */
    private static String sha256Hex(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input);
            StringBuilder out = new StringBuilder();
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Linear scan that matches block_hash or, when that key is absent, the older hash key; null or
     * empty input never matches.
     */
    public boolean hasBlock(String hash) {
        synchronized (this) {
            if (hash == null || hash.isEmpty()) return false;
            JSONArray blocks = db.optJSONArray("blocks");
            if (blocks == null) return false;
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block != null && hash.equals(block.optString("block_hash", block.optString("hash", "")))) return true;
            }
            return false;
        }
    }

    /**
     * Returns a deep copy, so callers cannot change the stored chain through it; only if copying
     * fails is the live stored object returned.
     */
    public synchronized JSONObject blockByHash(String hash) {
        if (hash == null || hash.isEmpty()) return null;
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return null;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block != null && hash.equals(block.optString("block_hash", block.optString("hash", "")))) {
                try { return new JSONObject(block.toString()); } catch (Exception e) { return block; }
            }
        }
        return null;
    }

    /**
     * Returns a full copy of the block list through its JSON text, and an empty array when there
     * is no list or copying fails.
     */
    public synchronized JSONArray blocks() {
        try { return new JSONArray(db.optJSONArray("blocks") == null ? "[]" : db.optJSONArray("blocks").toString()); } catch (Exception e) { return new JSONArray(); }
    }

    /** Builds a pending reward block from an accepted block candidate and imports it into the local chain. */
    public synchronized JSONObject recordAcceptedServerReward(String minerAddress, JSONObject share, String headerHex, String ownerPeerId) throws Exception {
        // Requires an address with the ECO_ prefix and a share that was accepted, has result_type
        // block and has block_candidate exactly 1; anything else throws before the chain is
        // touched.
        if (minerAddress == null || !minerAddress.startsWith("ECO_") || share == null || !share.optBoolean("accepted", false)
                || !"block".equals(share.optString("result_type", "")) || share.optInt("block_candidate", 0) != 1) {
            throw new IllegalArgumentException("accepted block candidate required");
        }
        String confirmationId = share.optString("confirmation_id", "").trim();
        String jobId = share.optString("job_id", "").trim();
        double reward = share.optDouble("reward_eco", 0.0);
        // The reward must be positive and finite. NaN passes the <= 0 test but fails isFinite, and
        // infinity fails isFinite too.
        if (confirmationId.isEmpty() || jobId.isEmpty() || headerHex == null || headerHex.isEmpty() || reward <= 0.0 || !Double.isFinite(reward)) {
            throw new IllegalArgumentException("incomplete accepted block candidate");
        }
        // Idempotent per confirmation_id: repeating a candidate that is already on the chain
        // returns a copy of the stored block and adds nothing.
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject existing = blocks.optJSONObject(i);
                if (existing != null && confirmationId.equals(existing.optString("confirmation_id", ""))) return new JSONObject(existing.toString());
            }
        }
        // Height and previous hash come from the current tip. Under the same lock, importBlocks
        // sees the same tip, so the block passes the lineage check that requires it to extend the
        // tip.
        int height = tipHeight() + 1;
        long time = System.currentTimeMillis() / 1000L;
        JSONObject txOutput = new JSONObject().put("address", minerAddress).put("amount_eco", reward).put("vout", 0);
        JSONObject rewardTx = new JSONObject().put("version", 1).put("type", "coinbase-reward")
            .put("from_address", "ECO_COINBASE").put("to_address", minerAddress).put("amount_eco", reward)
                .put("height", height).put("confirmation_id", confirmationId).put("timestamp", time).put("inputs", new JSONArray()).put("outputs", new JSONArray().put(txOutput));
        // The txid hashes the transaction before the txid key is added, so checking it again means
        // hashing the transaction without that key.
        rewardTx.put("txid", "eco_tx_" + sha256Hex(JsonCanonical.bytes(rewardTx)));
        JSONObject block = new JSONObject().put("type", "reward").put("network_id", "eco-main-easy-v1")
            .put("realchain", true).put("version", 1).put("height", height).put("previous_hash", tipHash())
            .put("timestamp", time).put("miner_address", minerAddress).put("reward_eco", reward)
                .put("difficulty", "easy-permanent").put("algorithm", "scrypt").put("job_id", jobId)
                .put("nonce", headerHex).put("confirmation_id", confirmationId).put("network_confirmations", 1)
            .put("server_confirmed", true).put("peer_confirmations_count", 0).put("required_peer_confirmations", 2).put("fully_confirmed", false).put("status", "pending_peer_confirmation").put("source", "android-miner-http").put("owner_peer_id", ownerPeerId == null ? "" : ownerPeerId)
                .put("transactions", new JSONArray().put(rewardTx)).put("tx_count", 1)
                .put("merkle_root", sha256Hex(JsonCanonical.bytes(rewardTx)))
                .put("hash_algorithm", "sha256d-canonical-header-v1");
        // The block hash is computed last, as a double SHA-256 over the canonical JSON of the
        // header fields that ChainRecordPolicy.header selects.
        block.put("block_hash", "eco_" + sha256d(JsonCanonical.value(ChainRecordPolicy.header(block))));
        // Checks the new block against the same policy that importBlocks applies, so a mismatch is
        // reported here rather than as a silent rejection inside the import.
        if (!ChainRecordPolicy.validHeader(block) || !ChainRecordPolicy.validRewardBody(block)) {
            throw new IllegalStateException("accepted reward block could not enter local chain");
        }
        // Exactly one accepted block is required. importBlocks saves the chain, and on any
        // exception it puts db back before rethrowing.
        if (importBlocks(new JSONArray().put(block)) != 1) throw new IllegalStateException("accepted reward block could not enter local chain");
        return block;
    }

    /**
     * Looks only at the last limit blocks (at least one), oldest first. For example, 10 blocks
     * with limit 3 covers indices 7 to 9 and returns whichever of them are unconfirmed, valid
     * reward blocks.
     */
    public synchronized JSONArray pendingRewardBlocks(int limit) {
        JSONArray out = new JSONArray();
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return out;
        int start = Math.max(0, blocks.length() - Math.max(1, limit));
        for (int i = start; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block != null && "reward".equals(block.optString("type", "")) && !isConfirmed(block)
                    && ChainRecordPolicy.validHeader(block) && ChainRecordPolicy.validRewardBody(block)) out.put(block);
        }
        return out;
    }


    /**
     * Walks from the newest block backwards and stops once limit matches are found, so it can
     * reach older blocks than pendingRewardBlocks, and the result is newest first. Only blocks
     * using p2p-quorum-v1 mining consensus qualify.
     */
    public synchronized JSONArray pendingNativeRewardBlocks(int limit) {
        JSONArray out = new JSONArray();
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return out;
        for (int i = blocks.length() - 1; i >= 0 && out.length() < Math.max(1, limit); i--) {
            JSONObject block = blocks.optJSONObject(i);
            if (block != null && "reward".equals(block.optString("type", "")) && !isConfirmed(block)
                    && "p2p-quorum-v1".equals(block.optString("mining_consensus", ""))
                    && ChainRecordPolicy.validHeader(block) && ChainRecordPolicy.validRewardBody(block)) {
                out.put(block);
            }
        }
        return out;
    }

    /**
     * Uses the same tail window as pendingRewardBlocks, but keeps confirmed reward blocks that
     * also list at least two entries in confirmed_by.
     */
    public synchronized JSONArray recentConfirmedRewardBlocks(int limit) {
        JSONArray out = new JSONArray();
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return out;
        int start = Math.max(0, blocks.length() - Math.max(1, limit));
        for (int i = start; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block != null && "reward".equals(block.optString("type", "")) && isConfirmed(block)
                    && block.optJSONArray("confirmed_by") != null && block.optJSONArray("confirmed_by").length() >= 2
                    && ChainRecordPolicy.validHeader(block) && ChainRecordPolicy.validRewardBody(block)) out.put(block);
        }
        return out;
    }

    /**
     * Adds one peer's confirmation to the reward block with this hash and returns the number of
     * distinct non-owner peers now recorded. Blocks that fail the header or body check are
     * skipped, and 0 is returned when no block matches.
     */
    public synchronized int applyVerifiedRewardConfirmation(String blockHash, String peerId) throws Exception {
        if (blockHash == null || blockHash.isEmpty() || peerId == null || peerId.trim().isEmpty()) return 0;
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return 0;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null || !blockHash.equals(block.optString("block_hash", ""))
                    || !"reward".equals(block.optString("type", ""))
                    || !ChainRecordPolicy.validHeader(block) || !ChainRecordPolicy.validRewardBody(block)) continue;
            String owner = block.optString("owner_peer_id", "");
            // The owner's own confirmation is not counted; the current stored count is returned
            // and nothing is saved.
            if (peerId.equals(owner)) return block.optInt("peer_confirmations_count", 0);
            // The stored list is rebuilt without blanks and without the owner, so a messy stored
            // list is cleaned before the new peer is added.
            Set<String> peers = new LinkedHashSet<>();
            JSONArray existing = block.optJSONArray("confirmed_by");
            if (existing != null) for (int j = 0; j < existing.length(); j++) {
                String value = existing.optString(j, "").trim();
                if (!value.isEmpty() && !value.equals(owner)) peers.add(value);
            }
            // A repeated peer changes nothing and returns the current size without saving; for
            // example, with confirmed_by [A], a second confirmation from A returns 1.
            if (!peers.add(peerId.trim())) return peers.size();
            int confirmations = peers.size();
            block.put("confirmed_by", new JSONArray(peers));
            block.put("peer_confirmations_count", confirmations);
            // network_confirmations counts the owner as well, so it is always one more than the
            // number of peers.
            block.put("network_confirmations", confirmations + 1);
            // The threshold is never below 2. A block requiring 1 still needs 2 peers, while a
            // block requiring 3 needs 3.
            boolean confirmed = confirmations >= Math.max(2, block.optInt("required_peer_confirmations", 2));
            block.put("fully_confirmed", confirmed);
            block.put("status", confirmed ? "fully_confirmed" : "pending_peer_confirmation");
            save();
            return confirmations;
        }
        return 0;
    }

    /**
     * Applies a batch of peer verdicts keyed by block_hash; if the batch names a hash twice, the
     * later item replaces the earlier one. Returns how many blocks changed and saves once at the
     * end.
     */
    public synchronized int applyRewardConfirmations(JSONArray confirmations) throws Exception {
        if (confirmations == null) return 0;
        Map<String, JSONObject> evidence = new HashMap<>();
        for (int i = 0; i < confirmations.length(); i++) {
            JSONObject item = confirmations.optJSONObject(i);
            if (item != null) evidence.put(item.optString("block_hash", ""), item);
        }
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return 0;
        int changed = 0;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            // Blocks that are already confirmed are skipped, so confirmations in this batch never
            // change them.
            if (block == null || !"reward".equals(block.optString("type", "")) || isConfirmed(block)) continue;
            JSONObject verdict = evidence.get(block.optString("block_hash", ""));
            // A missing found flag is treated as true. The defaults -1 and -2 keep a height
            // missing from both the verdict and the block from counting as a match.
            if (verdict == null || !verdict.optBoolean("found", true)
                    || "hash-mismatch".equals(verdict.optString("status", ""))
                    || verdict.optInt("height", -1) != block.optInt("height", -2)
                    || !verdict.optString("previous_hash", "").equals(block.optString("previous_hash", ""))
                    || !ChainRecordPolicy.validHeader(block) || !ChainRecordPolicy.validRewardBody(block)) continue;
            String owner = block.optString("owner_peer_id", "");
            Set<String> local = new LinkedHashSet<>();
            JSONArray existing = block.optJSONArray("confirmed_by");
            if (existing != null) for (int j = 0; j < existing.length(); j++) {
                String peer = existing.optString(j, "").trim();
                if (!peer.isEmpty() && !peer.equals(owner)) local.add(peer);
            }
            JSONArray peers = verdict.optJSONArray("confirming_peers");
            Set<String> external = new LinkedHashSet<>();
            if (peers != null) for (int j = 0; j < peers.length(); j++) {
                JSONObject row = peers.optJSONObject(j);
                // A confirming peer may be a plain string or an object with peer_id; blanks and
                // the owner are dropped.
                String peer = (row == null ? peers.optString(j, "") : row.optString("peer_id", "")).trim();
                if (!peer.isEmpty() && !peer.equals(owner)) external.add(peer);
            }
            // If the verdict lists more peers than its own peer_confirmations claims, the whole
            // verdict is ignored for this block. For example, three names with a claim of 2 change
            // nothing.
            if (external.size() <= Math.max(0, verdict.optInt("peer_confirmations", 0))) {
                local.addAll(external);
                int count = local.size();
                // Counts only ever go up here; a verdict that would leave the peer count the same
                // or lower is not applied.
                if (count > block.optInt("peer_confirmations_count", 0)) {
                    block.put("peer_confirmations_count", count);
                    block.put("network_confirmations", count + 1);
                    block.put("confirmed_by", new JSONArray(local));
                    boolean confirmed = count >= Math.max(2, block.optInt("required_peer_confirmations", 2));
                    block.put("fully_confirmed", confirmed);
                    block.put("status", confirmed ? "fully_confirmed" : "pending_peer_confirmation");
                    changed++;
                }
            }
        }
        if (changed > 0) save();
        return changed;
    }

    /**
     * Creates the tx_meta map on demand and attaches it to db, so even read-only callers can leave
     * it in memory; it reaches the file only on the next save.
     */
    private JSONObject txMetaRoot() {
        JSONObject out = db.optJSONObject("tx_meta");
        if (out == null) { out = new JSONObject(); try { db.put("tx_meta", out); } catch (Exception ignored) {} }
        return out;
    }

    /**
     * Returns the live metadata for a txid, creating and attaching a default pending record on
     * first use, with first_seen set to the creation time in seconds. The new record is saved only
     * when some later save runs.
     */
    private JSONObject txMeta(String txid) {
        JSONObject root = txMetaRoot();
        JSONObject meta = root.optJSONObject(txid);
        if (meta == null) {
            meta = new JSONObject();
            try {
                meta.put("status", "pending_peer_confirmation");
                meta.put("peer_confirmations", 0);
                meta.put("required_peer_confirmations", 2);
                meta.put("confirming_peers", new JSONArray());
                meta.put("transfer_applied", 0);
                meta.put("first_seen", System.currentTimeMillis()/1000L);
                root.put(txid, meta);
            } catch (Exception ignored) {}
        }
        return meta;
    }

    /**
     * Returns a copy of a mempool transaction with its metadata laid over it; without metadata the
     * copy is returned unchanged.
     */
    private JSONObject decoratedTx(String key, JSONObject source) {
        try {
            JSONObject tx = new JSONObject(source.toString());
            JSONObject meta = txMetaRoot().optJSONObject(key);
            if (meta != null) {
                int pc = meta.optInt("peer_confirmations", tx.optInt("peer_confirmations", 0));
                int req = meta.optInt("required_peer_confirmations", tx.optInt("required_peer_confirmations", 2));
                boolean applied = chainHasTransaction(key);
                String modeledStatus = meta.optString("status", tx.optString("status", "pending_peer_confirmation"));
                // A transaction found in any chain block is confirmed_applied. If metadata claims
                // it was applied but no block holds it, the status drops back by count: with 1 of
                // 2 confirmations and transfer_applied 1 but no block, the result is
                // pending_peer_confirmation. Otherwise the metadata status is shown as stored.
                String status = applied ? "confirmed_applied"
                        : ((meta.optInt("transfer_applied", 0) > 0 || "confirmed_applied".equals(modeledStatus))
                        ? (pc >= req ? "confirmed_by_peers" : "pending_peer_confirmation") : modeledStatus);
                tx.put("peer_confirmations", pc);
                tx.put("required_peer_confirmations", req);
                tx.put("confirming_peers", meta.optJSONArray("confirming_peers") == null ? new JSONArray() : new JSONArray(meta.optJSONArray("confirming_peers").toString()));
                tx.put("status", status);
                // transfer_applied and applied_at come from the chain lookup, not from the stored
                // metadata flag.
                tx.put("transfer_applied", applied ? 1 : 0);
                tx.put("applied_at", applied ? meta.optString("applied_at", "") : "");
                // sync_waiting is reported only while the transaction is not on the chain.
                tx.put("sync_waiting", !applied && meta.optBoolean("sync_waiting", false));
                tx.put("sync_delay_reason", meta.optString("sync_delay_reason", ""));
                tx.put("sync_wait_peer", meta.optString("sync_wait_peer", ""));
                tx.put("server_status", meta.optString("server_status", ""));
                tx.put("last_confirmation_ts", meta.optLong("last_confirmation_ts", 0L));
            }
            return tx;
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * Decorated copies of mempool entries that are not yet applied, keyed by txid; entries whose
     * decorated status is confirmed_applied are left out.
     */
    public synchronized JSONObject mempool() {
        JSONObject out = new JSONObject();
        JSONObject pool = db.optJSONObject("mempool");
        if (pool == null) return out;
        for (Iterator<String> it = pool.keys(); it.hasNext();) {
            String key = it.next();
            JSONObject tx = pool.optJSONObject(key);
            if (tx == null) continue;
            JSONObject decorated = decoratedTx(key, tx);
            String status = decorated.optString("status", "pending_peer_confirmation");
            if (decorated.optInt("transfer_applied", 0) > 0 || "confirmed_applied".equals(status)) continue;
            try { out.put(key, decorated); } catch (Exception ignored) {}
        }
        return out;
    }


    /**
     * These statuses are final, so transactions in them no longer reserve their inputs.
     */
    private static boolean terminalMempoolStatus(String status) {
        return "rejected".equals(status) || "expired".equals(status) || "invalid".equals(status)
                || "double_spend_rejected".equals(status) || "insufficient_funds".equals(status);
    }

    /**
     * Collects the txid:vout references spent by mempool transactions that are neither on the
     * chain nor in a final status. The status in metadata takes precedence over the transaction's
     * own field.
     */
    private synchronized Set<String> activeMempoolReservedRefs() {
        Set<String> refs = new HashSet<>();
        JSONObject pool = db.optJSONObject("mempool");
        if (pool == null) return refs;
        JSONObject meta = txMetaRoot();
        for (Iterator<String> it = pool.keys(); it.hasNext();) {
            String key = it.next();
            JSONObject tx = pool.optJSONObject(key);
            if (tx == null) continue;
            JSONObject row = meta.optJSONObject(key);
            String status = row == null ? tx.optString("status", "pending_peer_confirmation")
                    : row.optString("status", tx.optString("status", "pending_peer_confirmation"));
            if (chainHasTransaction(key) || terminalMempoolStatus(status)) continue;
            JSONArray inputs = tx.optJSONArray("inputs");
            if (inputs == null) continue;
            for (int i = 0; i < inputs.length(); i++) {
                JSONObject input = inputs.optJSONObject(i);
                if (input != null) {
                    // A missing vout counts as 0, so an input without vout reserves output 0 of
                    // its source transaction.
                    refs.add(input.optString("txid", "") + ":" + input.optInt("vout", 0));
                }
            }
        }
        return refs;
    }

    /**
     * Returns the UTXOs of the address that are not already reserved as inputs
     * by an active mempool transaction.
     */
    public synchronized JSONArray spendableUtxosForNewTransaction(String address) {
        JSONArray all = utxosFor(address);
        Set<String> reserved = activeMempoolReservedRefs();
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject utxo = all.optJSONObject(i);
            if (utxo == null) continue;
            // The key uses the same txid:vout form as the reserved set, so an output spent by a
            // pending transaction is never offered twice.
            String ref = utxo.optString("txid", "") + ":" + utxo.optInt("vout", 0);
            if (!reserved.contains(ref)) out.put(utxo);
        }
        return out;
    }

    public synchronized double spendableBalanceForNewTransaction(String address) {
        JSONArray utxos = spendableUtxosForNewTransaction(address);
        double amount = 0.0;
        for (int i = 0; i < utxos.length(); i++) {
            JSONObject utxo = utxos.optJSONObject(i);
            if (utxo != null) amount += utxo.optDouble("amount_eco", 0.0);
        }
        // Rounds to 8 decimals to remove floating-point residue; for example, 0.1 + 0.2 sums to
        // 0.30000000000000004 and comes back as 0.3.
        return Math.round(amount * 100000000.0) / 100000000.0;
    }

    /**
     * The opposite filter of mempool(): applied transactions only, newest timestamp first, cut off
     * at limit (at least one).
     */
    public synchronized JSONArray confirmedTransactions(int limit) {
        JSONArray out = new JSONArray();
        JSONObject pool = db.optJSONObject("mempool");
        if (pool == null) return out;
        List<JSONObject> rows = new ArrayList<>();
        for (Iterator<String> it = pool.keys(); it.hasNext();) {
            String key = it.next();
            JSONObject source = pool.optJSONObject(key);
            if (source == null) continue;
            JSONObject tx = decoratedTx(key, source);
            if (tx.optInt("transfer_applied", 0) > 0 || "confirmed_applied".equals(tx.optString("status", ""))) rows.add(tx);
        }
        rows.sort((a,b) -> Long.compare(b.optLong("timestamp",0), a.optLong("timestamp",0)));
        for (JSONObject row : rows) { out.put(row); if (out.length() >= Math.max(1, limit)) break; }
        return out;
    }

    /**
     * Header sync helpers pass the stored block list and the current tip to ChainHeaders; the
     * height given to headersSince is clamped to zero or more.
     */
    public synchronized JSONArray blockLocator() {
        return ChainHeaders.locator(db.optJSONArray("blocks"), tipHash());
    }

    public synchronized JSONObject headersAfterLocator(JSONArray locator, int limit) {
        return ChainHeaders.afterLocator(db.optJSONArray("blocks"), tipHash(), locator, limit);
    }

    public synchronized JSONArray headersSince(int height, int limit) {
        return ChainHeaders.since(db.optJSONArray("blocks"), tipHash(), Math.max(0, height), limit);
    }

    /**
     * Returns the stored block objects themselves rather than copies, matching on block_hash or,
     * when absent, the older hash key.
     */
    public synchronized JSONArray blocksByHashes(JSONArray hashes) {
        Set<String> wanted = new HashSet<>();
        for (int i = 0; i < hashes.length(); i++) wanted.add(hashes.optString(i));
        JSONArray out = new JSONArray();
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return out;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block != null && wanted.contains(block.optString("block_hash", block.optString("hash", "")))) out.put(block);
        }
        return out;
    }

    /** Adopts a stronger fork of reward and settlement blocks built on a known common ancestor. */
    public synchronized JSONObject adoptRewardFork(String commonHash, JSONArray blocks, String forkTip) throws Exception {
        JSONArray current = db.optJSONArray("blocks");
        // A fork must bring between 1 and 1000 blocks; anything else is refused before any work is
        // done.
        if (current == null || blocks == null || blocks.length() == 0 || blocks.length() > 1000) return new JSONObject().put("ok",false).put("reason","invalid_fork_length");
        int ancestor = -1;
        for (int i = 0; i < current.length(); i++) {
            JSONObject b = current.optJSONObject(i);
            // The common ancestor is found by block_hash only; the older hash key is not consulted
            // here.
            if (b != null && commonHash.equals(b.optString("block_hash",""))) { ancestor = i; break; }
        }
        if (ancestor < 0) return new JSONObject().put("ok",false).put("reason","unknown_common_ancestor");
        int previousHeight = current.getJSONObject(ancestor).getInt("height");
        JSONArray candidate = new JSONArray();
        // The candidate chain starts with deep copies of the local chain up to and including the
        // ancestor.
        for (int i = 0; i <= ancestor; i++) candidate.put(new JSONObject(current.getJSONObject(i).toString()));
        String previousHash = commonHash;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            String type = block == null ? "" : block.optString("type", "");
            boolean settlement = "transfer-settlement".equals(type);
            // Each fork block must be a reward or settlement on the expected network, carry the
            // next height, link to the previous hash, be complete and have a valid header; reward
            // blocks must also have a valid body.
            if (block == null || (!"reward".equals(type) && !settlement)
                    || !"eco-main-easy-v1".equals(block.optString("network_id", ""))
                    || block.optInt("height", -1) != previousHeight + 1
                    || !previousHash.equals(block.optString("previous_hash", ""))
                    || !ChainRecordPolicy.complete(block)
                    || !ChainRecordPolicy.validHeader(block)
                    || ("reward".equals(type) && !ChainRecordPolicy.validRewardBody(block))) {
                return new JSONObject().put("ok",false).put("reason","invalid_fork_block").put("index", i);
            }
            if ("reward".equals(type) && "p2p-quorum-v1".equals(block.optString("mining_consensus", ""))) {
                // Native-consensus reward blocks are also checked against the running previous
                // height and hash of the candidate.
                P2pMiningConsensus.Verdict work = P2pMiningConsensus.validateNativeBlock(block, previousHeight, previousHash);
                if (!work.ok) return new JSONObject().put("ok",false).put("reason","invalid_fork_work").put("index", i);
            }
            if (settlement) {
                // Settlement checks mirror those in importBlocksTransaction: recomputed hash,
                // exactly one transaction, at least max(2, required) peer confirmations and a
                // non-empty txid.
                if (!settlementHash(block).equals(block.optString("block_hash", ""))) {
                    return new JSONObject().put("ok",false).put("reason","settlement_hash_mismatch").put("index", i);
                }
                JSONArray settlements = block.optJSONArray("transactions");
                if (settlements == null || settlements.length() != 1) {
                    return new JSONObject().put("ok",false).put("reason","settlement_tx_count").put("index", i);
                }
                if (block.optInt("peer_confirmations_count", 0) < Math.max(2, block.optInt("required_peer_confirmations", 2))) {
                    return new JSONObject().put("ok",false).put("reason","settlement_not_peer_confirmed").put("index", i);
                }
                JSONObject settlementTx = settlements.optJSONObject(0);
                if (settlementTx == null || settlementTx.optString("txid", "").isEmpty()) {
                    return new JSONObject().put("ok",false).put("reason","settlement_missing_tx").put("index", i);
                }
                // The candidate chain is installed into db so the settlement transaction is judged
                // against the fork's own history; the finally block always re-parses the snapshot,
                // so nothing from the candidate remains. current still points to the old array and
                // is only read afterwards.
                String snapshot = db.toString();
                EcoTransactionValidator.Result verdict;
                try {
                    db.put("blocks", candidate);
                    verdict = validateSettlementTransaction(settlementTx);
                } finally {
                    db = new JSONObject(snapshot);
                }
                if (!verdict.ok) {
                    return new JSONObject().put("ok",false).put("reason","settlement_tx_rejected:" + verdict.code).put("index", i);
                }
            }
            // Stores a copy, so the caller's array and the candidate do not share objects.
            candidate.put(new JSONObject(block.toString()));
            previousHash = block.optString("block_hash", "");
            previousHeight++;
        }
        // The fork must end exactly at the tip the caller named; a shorter run of valid blocks is
        // refused.
        if (!previousHash.equals(forkTip)) return new JSONObject().put("ok",false).put("reason","incomplete_fork");
        String snapshot = db.toString();
        BigInteger oldWork, newWork;
        String oldTip = tipHash(); int oldHeight = tipHeight();
        // New work is measured with the candidate installed, then db is restored and old work
        // measured. The restored db holds a freshly parsed array, so the cache misses and old work
        // is computed again.
        try {
            db.put("blocks", candidate); newWork = new BigInteger(chainWork());
        } finally { db = new JSONObject(snapshot); }
        oldWork = new BigInteger(chainWork());
        int cmp = newWork.compareTo(oldWork);
        // More work wins. With equal work, the greater height wins; with equal height, the
        // lexicographically greater tip hash wins, so a fork ending at the same tip is refused.
        // For example, equal work at height 12 with new tip eco_b over old tip eco_a is adopted.
        if (cmp < 0 || (cmp == 0 && (previousHeight < oldHeight || (previousHeight == oldHeight && previousHash.compareTo(oldTip) <= 0)))) {
            return new JSONObject().put("ok",false).put("reason","fork_not_stronger");
        }
        // The pre-fork file is named after the old tip with non-alphanumeric characters removed;
        // an existing file with that name is kept, so the first snapshot for a given tip is
        // preserved.
        File backup = new File(file.getParentFile(), "chain_state.before-fork-" + oldTip.replaceAll("[^a-zA-Z0-9]", "").substring(0, Math.min(24, oldTip.length())) + ".json");
        if (!backup.exists()) AtomicChainFile.write(backup, snapshot.getBytes(StandardCharsets.UTF_8));
        // Copies of every local block above the ancestor are kept for the orphan list and for
        // putting their settlement transactions back into the mempool.
        JSONArray rolledBack = new JSONArray();
        Set<String> oldSettlementTxids = new HashSet<>();
        Set<String> nextSettlementTxids = new HashSet<>();
        for (int i = ancestor + 1; i < current.length(); i++) {
            JSONObject old = current.optJSONObject(i);
            if (old != null) {
                rolledBack.put(new JSONObject(old.toString()));
                if ("transfer-settlement".equals(old.optString("type", ""))) {
                    JSONArray txs = old.optJSONArray("transactions");
                    if (txs != null) for (int j = 0; j < txs.length(); j++) {
                        JSONObject tx = txs.optJSONObject(j);
                        if (tx != null && !tx.optString("txid", "").isEmpty()) {
                            oldSettlementTxids.add(tx.optString("txid"));
                        }
                    }
                }
            }
        }
        // txids settled on the new branch; these are marked applied below instead of being reset.
        for (int i = ancestor + 1; i < candidate.length(); i++) {
            JSONObject next = candidate.optJSONObject(i);
            if (next != null && "transfer-settlement".equals(next.optString("type", ""))) {
                JSONArray txs = next.optJSONArray("transactions");
                if (txs != null) for (int j = 0; j < txs.length(); j++) {
                    JSONObject tx = txs.optJSONObject(j);
                    if (tx != null) nextSettlementTxids.add(tx.optString("txid", ""));
                }
            }
        }
        try {
            db.put("blocks", candidate); db.put("tip_height", previousHeight); db.put("tip_hash", previousHash);
            // Replaced blocks are appended to orphaned_blocks, and the oldest entries are dropped
            // from the front until at most 1000 remain.
            JSONArray orphaned = db.optJSONArray("orphaned_blocks"); if (orphaned == null) orphaned = new JSONArray();
            for (int i = 0; i < rolledBack.length(); i++) orphaned.put(rolledBack.getJSONObject(i));
            while (orphaned.length() > 1000) orphaned.remove(0);
            db.put("orphaned_blocks", orphaned);
            JSONObject pool = db.optJSONObject("mempool"); if (pool == null) { pool = new JSONObject(); db.put("mempool", pool); }
            for (int i = 0; i < rolledBack.length(); i++) {
                JSONObject old = rolledBack.optJSONObject(i);
                if (old == null || !"transfer-settlement".equals(old.optString("type", ""))) continue;
                JSONArray txs = old.optJSONArray("transactions");
                if (txs == null) continue;
                for (int j = 0; j < txs.length(); j++) {
                    JSONObject tx = txs.optJSONObject(j);
                    if (tx == null) continue;
                    String txid = tx.optString("txid", "");
                    if (txid.isEmpty()) continue;
                    // A settlement transaction from a replaced block goes back into the mempool if
                    // it is not already there.
                    if (!pool.has(txid)) {
                        pool.put(txid, new JSONObject(tx.toString()));
                    }
                    // Only transactions that the new branch does not settle again are reset to
                    // pending with zero confirmations, so they must gather confirmations again
                    // before they can be finalized.
                    if (!nextSettlementTxids.contains(txid)) {
                        JSONObject meta = txMeta(txid);
                        meta.put("status", "pending_peer_confirmation");
                        meta.put("transfer_applied", 0);
                        meta.put("p2p_finalized", 0);
                        meta.put("peer_confirmations", 0);
                        meta.put("p2p_confirmations", 0);
                        meta.put("confirming_peers", new JSONArray());
                        meta.put("source", "p2p-reorg-resubmit");
                        meta.remove("applied_at");
                        meta.remove("block_height");
                        meta.remove("block_hash");
                        meta.remove("finalization_source");
                    }
                }
            }
            // Every transaction settled on the new branch is recorded as applied, with at least 2
            // peer confirmations and a required count of at least 1 taken from its block.
            for (int i = ancestor + 1; i < candidate.length(); i++) {
                JSONObject next = candidate.optJSONObject(i);
                if (next == null || !"transfer-settlement".equals(next.optString("type", ""))) continue;
                JSONArray txs = next.optJSONArray("transactions");
                if (txs == null) continue;
                for (int j = 0; j < txs.length(); j++) {
                    JSONObject tx = txs.optJSONObject(j);
                    if (tx == null) continue;
                    String txid = tx.optString("txid", "");
                    if (txid.isEmpty()) continue;
                    if (!pool.has(txid)) {
                        pool.put(txid, new JSONObject(tx.toString()));
                    }
                    JSONObject meta = txMeta(txid);
                    meta.put("status", "confirmed_applied");
                    meta.put("transfer_applied", 1);
                    meta.put("p2p_finalized", 1);
                    meta.put("server_required", 0);
                    meta.put("peer_confirmations", Math.max(2, next.optInt("peer_confirmations_count", 2)));
                    meta.put("required_peer_confirmations", Math.max(1, next.optInt("required_peer_confirmations", 2)));
                    meta.put("block_height", next.optInt("height", 0));
                    meta.put("block_hash", next.optString("block_hash", ""));
                    meta.put("applied_at", next.optLong("timestamp", System.currentTimeMillis()/1000L));
                    meta.put("finalization_source", "p2p-fork-block");
                }
            }
            // Saving ends the adoption; any exception from here back to the first change puts db
            // back to the snapshot and rethrows, so the fork is adopted fully or not at all.
            db.put("chain_recovery_state", "verified_transfer_aware_fork_adopted"); save();
        } catch (Exception e) {
            db = new JSONObject(snapshot);
            throw e;
        }
        return new JSONObject().put("ok",true).put("old_height",oldHeight).put("new_height",previousHeight).put("old_tip",oldTip).put("new_tip",previousHash);
    }

    /**
     * Validates a settlement transaction against the sender's current outputs keyed by txid:vout,
     * the references spent in confirmed blocks, and whether its txid is already on the chain.
     * Exceptions become a rejection with the code settlement_validation_exception.
     */
    private synchronized EcoTransactionValidator.Result validateSettlementTransaction(JSONObject tx) {
        try {
            String address = tx == null ? "" : tx.optString("from_address", "");
            Map<String, JSONObject> available = new LinkedHashMap<>();
            // utxosFor can create and attach a bootstrap credit for the sender as a side effect,
            // which is then saved with the next save.
            JSONArray utxos = utxosFor(address);
            for (int i = 0; i < utxos.length(); i++) {
                JSONObject u = utxos.optJSONObject(i);
                if (u != null) {
                    available.put(u.optString("txid", "") + ":" + u.optInt("vout", 0), u);
                }
            }
            String id = tx == null ? "" : tx.optString("txid", "");
            return EcoTransactionValidator.validate(tx, available, chainSpentRefs(), chainHasTransaction(id));
        } catch (Exception e) {
            return EcoTransactionValidator.Result.no(
                    "settlement_validation_exception",
                    e.getClass().getSimpleName() + ": " + e.getMessage()
            );
        }
    }

    /**
     * Snapshots the whole database as text; if anything in the import throws, db is rebuilt from
     * that text before the exception is rethrown.
     */
    public synchronized int importBlocks(JSONArray incoming) throws Exception {
        String snapshot = db.toString();
        try {
            return importBlocksTransaction(incoming);
        } catch (Exception e) {
            db = new JSONObject(snapshot);
            throw e;
        }
    }

    /**
     * Updates a known, not yet confirmed reward block with the transactions and peer
     * confirmations of an incoming copy of the same block once enough distinct peers
     * confirm it. Returns true when the known block was changed.
     */
    private static boolean refreshKnownReward(JSONObject known, JSONObject incoming) throws Exception {
        // Only a known reward block above genesis, matched by hash, height and previous hash
        // against an incoming copy whose header and body are valid, can be refreshed.
        if (known == null || incoming == null || known.optInt("height", 0) <= 0
                || !"reward".equals(known.optString("type", ""))
                || !known.optString("block_hash", "").equals(incoming.optString("block_hash", ""))
                || known.optInt("height", -1) != incoming.optInt("height", -2)
                || !known.optString("previous_hash", "").equals(incoming.optString("previous_hash", ""))
                || !ChainRecordPolicy.validHeader(incoming) || !ChainRecordPolicy.validRewardBody(incoming)) {
            return false;
        }
        JSONArray confirmedBy = incoming.optJSONArray("confirmed_by");
        if (confirmedBy == null) return false;
        Set<String> unique = new HashSet<>();
        String owner = known.optString("owner_peer_id", "");
        for (int i = 0; i < confirmedBy.length(); i++) {
            String peer = confirmedBy.optString(i, "").trim();
            if (!peer.isEmpty() && !peer.equals(owner)) unique.add(peer);
        }
        int required = Math.max(2, known.optInt("required_peer_confirmations", 2));
        // Both the distinct peer set and the claimed count must reach the threshold. For example,
        // with 2 required, confirmed_by [owner, P1, P1] gives one distinct peer and is refused.
        if (unique.size() < required || incoming.optInt("peer_confirmations_count", 0) < required) return false;
        // A known block that is already confirmed and has a valid body is left unchanged.
        if (isConfirmed(known) && ChainRecordPolicy.validRewardBody(known)) return false;
        // The stored transactions are replaced by the incoming ones, whose body was validated
        // above; confirmed_by is copied as received, while the stored count uses the distinct set.
        known.put("transactions", new JSONArray(incoming.getJSONArray("transactions").toString()));
        known.put("confirmed_by", new JSONArray(confirmedBy.toString()));
        known.put("peer_confirmations_count", unique.size());
        known.put("required_peer_confirmations", required);
        known.put("fully_confirmed", true);
        known.put("status", "fully_confirmed");
        return true;
    }

    /**
     * Indexes the stored blocks by hash and sorts the incoming copies by height, so a batch in any
     * order can still extend the tip one block at a time. Returns the number of new or refreshed
     * blocks.
     */
    private int importBlocksTransaction(JSONArray incoming) throws Exception {
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) blocks = new JSONArray();
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject row = blocks.optJSONObject(i);
            if (row != null) map.put(row.optString("block_hash", row.optString("hash", "")), row);
        }
        int currentTip = db.optInt("tip_height", 0);
        String currentTipHash = db.optString("tip_hash", "");
        List<JSONObject> candidates = new ArrayList<>();
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject block = incoming.optJSONObject(i);
            if (block != null) candidates.add(new JSONObject(block.toString()));
        }
        candidates.sort(Comparator.comparingInt(b -> b.optInt("height", 0)));
        int accepted = 0;
        for (JSONObject block : candidates) {
            // Rejected blocks are skipped with a reason; since the field is overwritten each time,
            // only the last reason of the batch remains.
            if (!ChainRecordPolicy.complete(block)) { lastTxValidation = "history_row_not_complete_block"; continue; }
            if (!ChainRecordPolicy.validHeader(block)) { lastTxValidation = "block_hash_mismatch"; continue; }
            if (block.optInt("height", 0) > 0 && "reward".equals(block.optString("type", "")) && !ChainRecordPolicy.validRewardBody(block)) { lastTxValidation = "reward_body_mismatch"; continue; }
            // A missing network_id is treated as the expected network; a different value is
            // skipped without recording a reason.
            if (!"eco-main-easy-v1".equals(block.optString("network_id", "eco-main-easy-v1"))) continue;
            String hash = block.optString("block_hash", block.optString("hash", ""));
            if (hash.isEmpty()) continue;
            // A block already held is never appended again; at most its confirmation state is
            // refreshed.
            JSONObject known = map.get(hash);
            if (known != null) {
                if (refreshKnownReward(known, block)) accepted++;
                continue;
            }
            // With an empty local chain the first block is accepted at any height; after that,
            // each new block must extend the tip.
            if (!map.isEmpty()) {
                // Catch-up is strictly sequential: a new block must extend the current tip.
                if (block.optInt("height", 0) != currentTip + 1 || !currentTipHash.equals(block.optString("previous_hash", ""))) {
                    lastTxValidation = "chain_lineage_unavailable"; continue;
                }
            }
            if ("p2p-quorum-v1".equals(block.optString("mining_consensus", ""))) {
                // Native-consensus blocks are checked against the tip as it stands after earlier
                // blocks in this batch.
                P2pMiningConsensus.Verdict verdict = P2pMiningConsensus.validateNativeBlock(block, currentTip, currentTipHash);
                if (!verdict.ok) { lastTxValidation = "native_block_rejected:" + verdict.reason; continue; }
            }
            if ("transfer-settlement".equals(block.optString("type", ""))) {
                // Settlements are held to the next-tip rule on their own, so the rule applies even
                // when the local chain is empty.
                if (block.optInt("height", 0) != currentTip + 1 || !currentTipHash.equals(block.optString("previous_hash", ""))) {
                    lastTxValidation = "settlement_not_next_tip"; continue;
                }
                if (!hash.equals(settlementHash(block))) { lastTxValidation = "settlement_hash_mismatch"; continue; }
                if (block.optInt("peer_confirmations_count", 0) < Math.max(2, block.optInt("required_peer_confirmations", 2))) { lastTxValidation = "settlement_not_peer_confirmed"; continue; }
                JSONArray transactions = block.optJSONArray("transactions");
                if (transactions == null || transactions.length() != 1) { lastTxValidation = "settlement_tx_count"; continue; }
                JSONObject tx = transactions.optJSONObject(0);
                if (tx == null) { lastTxValidation = "settlement_missing_tx"; continue; }
                String txid = tx.optString("txid", "");
                if (txid.isEmpty()) { lastTxValidation = "settlement_missing_txid"; continue; }
                // The transaction is judged against the chain before this settlement is added, so
                // its inputs must be unspent at that point.
                EcoTransactionValidator.Result verdict = validateSettlementTransaction(tx);
                if (!verdict.ok) { lastTxValidation = "settlement_tx_rejected:" + verdict.code + ": " + verdict.message; continue; }
                String settlementFrom = tx.optString("from_address", "");
                String settlementTo = tx.optString("to_address", "");
                // Fixes the bootstrap credit of sender and receiver from their outputs before the
                // settlement enters. Once a settlement names an address, utxosFor no longer
                // creates a credit for it, so it must exist beforehand.
                if (!settlementFrom.isEmpty()) ensureServerBootstrapCredit(settlementFrom, utxosFor(settlementFrom));
                if (!settlementTo.isEmpty()) ensureServerBootstrapCredit(settlementTo, utxosFor(settlementTo));
                JSONObject pool = db.optJSONObject("mempool"); if (pool == null) { pool = new JSONObject(); db.put("mempool", pool); }
                // The settled transaction is copied into the mempool if absent, so mempool views
                // and decoratedTx can report it as applied.
                if (!pool.has(txid)) pool.put(txid, new JSONObject(tx.toString()));
                JSONObject meta = txMeta(txid);
                meta.put("status", "confirmed_applied");
                meta.put("transfer_applied", 1);
                meta.put("p2p_finalized", 1);
                meta.put("server_required", 0);
                meta.put("block_height", block.optInt("height", 0));
                meta.put("block_hash", hash);
                meta.put("applied_at", block.optLong("timestamp", System.currentTimeMillis()/1000L));
            }
            // The map and the stored list are rebuilt, sorted by height, after each accepted
            // block, so later candidates in the batch see it.
            map.put(hash, block);
            JSONArray sorted = new JSONArray();
            List<JSONObject> sortedBlocks = new ArrayList<>(map.values());
            sortedBlocks.sort(Comparator.comparingInt(b -> b.optInt("height", 0)));
            for (JSONObject b : sortedBlocks) sorted.put(b);
            db.put("blocks", sorted); accepted++;
            // The working tip moves forward only for blocks at or above its height, so an accepted
            // block below the tip leaves the lineage check unchanged.
            if (block.optInt("height", 0) >= currentTip) {
                currentTip = block.optInt("height", 0);
                currentTipHash = hash;
            }
        }
        // Rebuild the block list ordered by height, then hash; the last block kept becomes the tip.
        List<JSONObject> rows = new ArrayList<>(map.values());
        // After sorting, no row has a lower height than the one before it, so every stored block
        // stays in the list. For example, two blocks at height 4 hashed eco_a and eco_b are both
        // kept, and eco_b becomes the tip.
        rows.sort((a,b) -> { int h = Integer.compare(a.optInt("height",0), b.optInt("height",0)); return h != 0 ? h : a.optString("block_hash","").compareTo(b.optString("block_hash","")); });
        JSONArray canonical = new JSONArray(); int high = -1; String tip = "";
        for (JSONObject row : rows) {
            int h = row.optInt("height", 0);
            if (h < high) continue;
            canonical.put(row); high = h; tip = row.optString("block_hash", row.optString("hash", ""));
        }
        // The tip is rewritten even when nothing was accepted, but then it stays only in memory
        // until the next save.
        db.put("blocks", canonical); db.put("tip_height", Math.max(0, high)); db.put("tip_hash", tip);
        if (accepted > 0) { db.put("chain_recovery_state", "receiving_complete_blocks"); save(); }
        return accepted;
    }

    /**
     * Wraps mempool transactions owned by ownerPeerId into single-transaction settlement blocks,
     * in sorted txid order. Candidates must not already be on the chain, must have at least max(2,
     * required) confirmations and must pass validation.
     */
    public synchronized JSONArray finalizeReadyTransactions(String ownerPeerId, int limit) throws Exception {
        JSONArray out = new JSONArray(); JSONObject pool = db.optJSONObject("mempool"); if (pool == null) return out;
        List<String> ids = new ArrayList<>(); Iterator<String> keys = pool.keys(); while (keys.hasNext()) ids.add(keys.next()); Collections.sort(ids);
        for (String txid : ids) {
            if (out.length() >= Math.max(1, limit)) break;
            JSONObject tx = pool.optJSONObject(txid); if (tx == null) continue;
            if (!ownerPeerId.equals(tx.optString("owner_peer_id", "")) || chainHasTransaction(txid)) continue;
            JSONObject meta = txMeta(txid);
            int required = Math.max(2, meta.optInt("required_peer_confirmations", tx.optInt("required_peer_confirmations", 2)));
            int confirmations = meta.optInt("peer_confirmations", 0);
            if (confirmations < required) continue;
            EcoTransactionValidator.Result verdict = validateSettlementTransaction(tx);
            if (!verdict.ok) { lastTxValidation = "p2p_finalize_rejected:" + verdict.code + ": " + verdict.message; continue; }
            JSONObject settlement = new JSONObject();
            // The settlement timestamp is never earlier than the transaction's own timestamp.
            long ts = Math.max(System.currentTimeMillis()/1000L, tx.optLong("timestamp", 0));
            settlement.put("type", "transfer-settlement");
            settlement.put("network_id", "eco-main-easy-v1");
            settlement.put("realchain", true);
            settlement.put("version", 1);
            // Height and previous hash are read again on each pass; a successful import moves the
            // tip, so the next settlement in this loop builds on it.
            settlement.put("height", tipHeight() + 1);
            settlement.put("previous_hash", tipHash());
            settlement.put("timestamp", ts);
            settlement.put("miner_address", "");
            settlement.put("reward_eco", 0.0);
            settlement.put("difficulty", "p2p-finality");
            settlement.put("algorithm", "tx-settlement-v1");
            settlement.put("confirmation_id", "p2p-tx:" + txid);
            settlement.put("network_confirmations", 0);
            settlement.put("server_confirmed", false);
            // Confirmation counts come from metadata; the threshold applied above matches the one
            // importBlocksTransaction enforces for settlements.
            settlement.put("peer_confirmations_count", confirmations);
            settlement.put("required_peer_confirmations", required);
            settlement.put("fully_confirmed", true);
            settlement.put("status", "fully_confirmed");
            settlement.put("source", "p2p-tx-finalizer");
            settlement.put("settlement_owner_peer_id", ownerPeerId);
            settlement.put("transactions", new JSONArray().put(new JSONObject(tx.toString())));
            settlement.put("tx_count", 1);
            settlement.put("merkle_root", txMerkleOne(tx));
            settlement.put("hash_algorithm", "sha256d-p2p-transfer-settlement-v1");
            // The hash is computed last from the fields settlementHash reads, so the block passes
            // the hash check during import.
            settlement.put("block_hash", settlementHash(settlement));
            // Only settlements that importBlocks actually accepts are returned; a rejected one is
            // left out and the loop continues.
            if (importBlocks(new JSONArray().put(settlement)) > 0) { out.put(new JSONObject(settlement.toString())); lastTxValidation = "p2p_finalized " + txid + " block=" + settlement.optString("block_hash", ""); }
        }
        return out;
    }

    /**
     * Adds a new transaction to the mempool after validating it against the sender's outputs,
     * treating inputs reserved by active mempool entries as spent. Returns false for a missing
     * txid, a duplicate or a rejection, with the reason kept in lastTxValidation.
     */
    public synchronized boolean importTransaction(JSONObject tx) throws Exception {
        String txid = tx == null ? "" : tx.optString("txid", "");
        if (txid.isEmpty()) { lastTxValidation = "missing_txid"; return false; }
        // A fresh pool created here is attached to db only once the transaction is accepted.
        JSONObject pool = db.optJSONObject("mempool"); if (pool == null) pool = new JSONObject();
        if (pool.has(txid)) { lastTxValidation = "duplicate_mempool"; return false; }
        String from = tx.optString("from_address", "");
        Map<String, JSONObject> utxos = new LinkedHashMap<>(); JSONArray all = utxosFor(from);
        for (int i = 0; i < all.length(); i++) { JSONObject u = all.optJSONObject(i); if (u != null) utxos.put(u.optString("txid", "") + ":" + u.optInt("vout", 0), u); }
        augmentServerBackedInputs(tx, from, utxos);
        // Inputs already reserved by active mempool transactions count as spent.
        EcoTransactionValidator.Result verdict = EcoTransactionValidator.validate(tx, utxos, activeMempoolReservedRefs(), chainHasTransaction(txid));
        if (!verdict.ok) { lastTxValidation = verdict.code + ": " + verdict.message; txRejected++; return false; }
        pool.put(txid, new JSONObject(tx.toString())); db.put("mempool", pool);
        // Metadata may already exist, for example after a reorg reset; its counts are set back to
        // zero and required confirmations to at least 1.
        JSONObject meta = txMeta(txid); meta.put("status", tx.optString("status", "pending_peer_confirmation")); meta.put("peer_confirmations", 0); meta.put("required_peer_confirmations", Math.max(1, tx.optInt("required_peer_confirmations", 2))); meta.put("transfer_applied", 0); meta.put("last_seen", System.currentTimeMillis()/1000L);
        // Only the save at the end persists the mempool and metadata; the counters stay in memory.
        lastTxValidation = "accepted " + txid; txAccepted++; save(); return true;
    }

    private void augmentServerBackedInputs(JSONObject tx, String from, Map<String, JSONObject> utxos) {
        return;
    }

    public synchronized long txAcceptedCount() { return txAccepted; }

    public synchronized String lastTxValidation() { return lastTxValidation; }

    public synchronized long txRejectedCount() { return txRejected; }

    /**
     * Scans every block's transactions whatever the block's confirmation state, so a transaction
     * in a pending reward block also counts as on the chain.
     */
    public boolean chainHasTransaction(String txid) {
        synchronized (this) {
            if (txid == null || txid.isEmpty()) return false;
            JSONArray blocks = db.optJSONArray("blocks");
            if (blocks == null) return false;
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null) continue;
                JSONArray txs = block.optJSONArray("transactions");
                if (txs == null) continue;
                for (int j = 0; j < txs.length(); j++) {
                    JSONObject tx = txs.optJSONObject(j);
                    if (tx != null && txid.equals(tx.optString("txid", ""))) return true;
                }
            }
            return false;
        }
    }

    /**
     * Decorated mempool entries not yet on the chain, up to limit; a limit of 0 or less returns an
     * empty array.
     */
    public synchronized JSONArray transactions(int limit) {
        JSONArray out = new JSONArray(); JSONObject pool = db.optJSONObject("mempool"); if (pool == null) return out;
        for (Iterator<String> it = pool.keys(); it.hasNext() && out.length() < limit;) {
            String key = it.next(); JSONObject tx = pool.optJSONObject(key); if (tx == null) continue; if (chainHasTransaction(key)) continue;
            try { out.put(decoratedTx(key, tx)); } catch (Exception e) { out.put(tx); }
        }
        return out;
    }

    /**
     * Flags a mempool transaction as waiting for a missing input from a peer. A null missing txid
     * is stored as unknown_input, and the same reason and peer again return without saving, so
     * sync_wait_since keeps its first time.
     */
    public synchronized void markTransactionWaitingForSync(String txid, String missingTxid, String peerId) throws Exception {
        JSONObject pool = db.optJSONObject("mempool");
        if (txid == null || txid.isEmpty() || pool == null || !pool.has(txid) || chainHasTransaction(txid)) return;
        JSONObject meta = txMeta(txid);
        if (meta.optBoolean("sync_waiting", false)
                && (missingTxid == null ? "unknown_input" : missingTxid).equals(meta.optString("sync_delay_reason", ""))
                && (peerId == null ? "" : peerId).equals(meta.optString("sync_wait_peer", ""))) return;
        meta.put("sync_waiting", true);
        meta.put("sync_delay_reason", missingTxid == null ? "unknown_input" : missingTxid);
        meta.put("sync_wait_peer", peerId == null ? "" : peerId);
        meta.put("sync_wait_since", System.currentTimeMillis() / 1000L);
        save();
    }

    /**
     * Finds fully confirmed reward or settlement blocks holding transactions that created this
     * transaction's inputs, so they can be sent to a peer that lacks them. limit is clamped to 1
     * through 64.
     */
    public synchronized JSONArray sourceBlocksForTransaction(String txid, int limit) {
        JSONArray out = new JSONArray(); JSONObject tx = transactionById(txid); if (tx == null) return out;
        Set<String> inputTxids = new HashSet<>(); JSONArray inputs = tx.optJSONArray("inputs");
        if (inputs != null) for (int i=0;i<inputs.length();i++){JSONObject in=inputs.optJSONObject(i); if(in!=null)inputTxids.add(in.optString("txid",""));}
        if (inputTxids.isEmpty()) return out;
        JSONArray blocks=db.optJSONArray("blocks"); if(blocks==null) return out;
        for (int i=0;i<blocks.length() && out.length()<Math.max(1,Math.min(64,limit));i++) {
            // Requires the fully_confirmed flag itself, not just a status, plus a valid header and
            // at least max(2, required) peer confirmations.
            JSONObject b=blocks.optJSONObject(i); if(b==null||!b.optBoolean("fully_confirmed",false)||!ChainRecordPolicy.validHeader(b)) continue; String ty=b.optString("type",""); if(!"reward".equals(ty)&&!"transfer-settlement".equals(ty)) continue; int req=Math.max(2,b.optInt("required_peer_confirmations",2)); if(b.optInt("peer_confirmations_count",0)<req) continue;
            // Reward bodies and settlement hashes are checked again, so a block is not sent to
            // peers unless it passes those checks here.
            if("reward".equals(ty) && !ChainRecordPolicy.validRewardBody(b)) continue; if("transfer-settlement".equals(ty) && !settlementHash(b).equals(b.optString("block_hash",""))) continue;
            JSONArray txs=b.optJSONArray("transactions"); if(txs==null)continue; boolean match=false; for(int j=0;j<txs.length();j++){JSONObject x=txs.optJSONObject(j); if(x!=null&&inputTxids.contains(x.optString("txid",""))){match=true;break;}} if(match)out.put(b);
        }
        return out;
    }

    /**
     * Looks up the mempool only and returns a copy; a transaction held only in blocks returns
     * null.
     */
    public synchronized JSONObject transactionById(String txid) { JSONObject pool=db.optJSONObject("mempool"); JSONObject tx=pool==null?null:pool.optJSONObject(txid); if(tx==null)return null; try{return new JSONObject(tx.toString());}catch(Exception e){return tx;} }

    /**
     * Accepts plain strings or objects with peer_id, falling back to confirming_peer_id; trims,
     * drops blanks and JSON null, and removes duplicates while keeping order. For example, ["a",
     * {"peer_id":" a "}, null] gives {a}.
     */
    private static LinkedHashSet<String> confirmationPeerIds(JSONArray value) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (value == null) return out;
        for (int i = 0; i < value.length(); i++) {
            Object item = value.opt(i);
            String peer = item instanceof JSONObject
                    ? ((JSONObject) item).optString("peer_id", ((JSONObject) item).optString("confirming_peer_id", ""))
                    : (item == null || item == JSONObject.NULL ? "" : String.valueOf(item));
            peer = peer == null ? "" : peer.trim();
            if (!peer.isEmpty()) out.add(peer);
        }
        return out;
    }

    /**
     * Writes trimmed, non-blank ids in collection order.
     */
    private static JSONArray peerIdsJson(Collection<String> ids) {
        JSONArray out = new JSONArray();
        if (ids == null) return out;
        for (String id : ids) if (id != null && !id.trim().isEmpty()) out.put(id.trim());
        return out;
    }

    /**
     * Records a peer's confirmation of a mempool transaction and returns the resulting
     * confirmation count. A confirmation from the transaction's owner is not counted.
     */
    public synchronized int recordPeerConfirmation(String txid, String peerId) throws Exception {
        if (txid == null || txid.isEmpty() || peerId == null || peerId.isEmpty()) return 0;
        JSONObject tx = transactionById(txid); if (tx == null) return 0;
        String owner = tx.optString("owner_peer_id", "");
        // The owner's own confirmation returns the current count without saving, but txMeta may
        // still add a default record in memory.
        if (peerId.equals(owner)) return txMeta(txid).optInt("peer_confirmations", 0);
        JSONObject meta = txMeta(txid);
        LinkedHashSet<String> confirmations = confirmationPeerIds(meta.optJSONArray("confirming_peers"));
        confirmations.add(peerId);
        // The count never falls below the stored number. For example, a stored count of 3 with
        // only [A] listed stays 3 after B confirms, while the list becomes [A, B].
        int next = Math.max(confirmations.size(), meta.optInt("peer_confirmations", 0));
        // Here the required count can be 1, whereas finalizeReadyTransactions demands at least 2,
        // so confirmed_by_peers with one peer does not yet allow finalization.
        int req = Math.max(1, meta.optInt("required_peer_confirmations", tx.optInt("required_peer_confirmations", 2)));
        meta.put("confirming_peers", peerIdsJson(confirmations));
        meta.put("peer_confirmations", next);
        meta.put("required_peer_confirmations", req);
        // Once a transfer is applied, its status is not moved back to a confirmation status.
        if (meta.optInt("transfer_applied", 0) == 0) meta.put("status", next >= req ? "confirmed_by_peers" : "pending_peer_confirmation");
        if (next >= req) meta.put("sync_waiting", false);
        meta.put("last_confirmation_ts", System.currentTimeMillis()/1000L);
        save();
        return next;
    }

    /** Merges server-reported transaction states into local metadata without lowering local confirmation counts. */
    public synchronized int mergeServerTransactionStates(JSONArray changes) throws Exception {
        if (changes == null) return 0;
        JSONObject pool = db.optJSONObject("mempool");
        int merged = 0;
        for (int i = 0; i < changes.length(); i++) {
            JSONObject row = changes.optJSONObject(i); if (row == null) continue;
            // Either txid or db_txid identifies the row; rows for transactions not in the local
            // mempool are ignored.
            String txid = row.optString("txid", row.optString("db_txid", ""));
            if (txid.isEmpty() || pool == null || !pool.has(txid)) continue;
            JSONObject meta = txMeta(txid);
            int required = Math.max(1, row.optInt("required_peer_confirmations", meta.optInt("required_peer_confirmations", 2)));
            LinkedHashSet<String> peers = confirmationPeerIds(meta.optJSONArray("confirming_peers"));
            peers.addAll(confirmationPeerIds(row.optJSONArray("confirming_peers")));
            // The merged count is the largest of the union of peer ids, the local count and the
            // server count, so it never goes down.
            int confirmations = Math.max(peers.size(), Math.max(meta.optInt("peer_confirmations", 0), row.optInt("peer_confirmations", 0)));
            meta.put("required_peer_confirmations", required);
            meta.put("peer_confirmations", confirmations);
            meta.put("confirming_peers", peerIdsJson(peers));
            // transfer_applied can only rise, while applied_at and server_status take the server's
            // values whenever the row provides them.
            int applied = Math.max(meta.optInt("transfer_applied", 0), row.optInt("transfer_applied", 0));
            meta.put("transfer_applied", applied);
            meta.put("applied_at", row.optString("applied_at", meta.optString("applied_at", "")));
            meta.put("server_status", row.optString("status", meta.optString("server_status", "")));
            String nextStatus = applied > 0 ? "confirmed_applied"
                    : (confirmations >= required ? "confirmed_by_peers" : "pending_peer_confirmation");
            meta.put("status", nextStatus);
            meta.put("last_seen", System.currentTimeMillis() / 1000L);
            merged++;
        }
        if (merged > 0) save();
        return merged;
    }

    /**
     * Decorated copy of one mempool transaction for diagnostics, or null when it is not in the
     * mempool.
     */
    public JSONObject transactionDiagnostic(String txid) {
        synchronized (this) { JSONObject tx=transactionById(txid); return tx==null?null:decoratedTx(txid,tx); } }

    /**
     * Only inputs inside confirmed blocks count as spent; inputs in pending blocks leave their
     * outputs spendable here.
     */
    private synchronized Set<String> chainSpentRefs() {
        Set<String> spent=new HashSet<>(); JSONArray blocks=db.optJSONArray("blocks"); if(blocks==null)return spent;
        for(int i=0;i<blocks.length();i++){JSONObject b=blocks.optJSONObject(i); if(b==null||!isConfirmed(b))continue; JSONArray txs=b.optJSONArray("transactions"); if(txs==null)continue; for(int j=0;j<txs.length();j++){JSONObject tx=txs.optJSONObject(j); if(tx==null)continue; JSONArray in=tx.optJSONArray("inputs"); if(in==null)continue; for(int k=0;k<in.length();k++){JSONObject x=in.optJSONObject(k); if(x!=null)spent.add(x.optString("txid","")+":"+x.optInt("vout",0));}}}
        return spent;
    }

    /**
     * Replays confirmed blocks in list order: inputs remove earlier outputs, and outputs are added
     * under txid:vout, with vout defaulting to the output's position. For example, T1:0 pays A 5;
     * T2 spends it and pays B 3 and A 2, leaving A with T2:1 worth 2. A null or empty address
     * returns every output.
     */
    private synchronized JSONArray chainUtxosFor(String address) {
        Map<String,JSONObject> out=new LinkedHashMap<>(); JSONArray blocks=db.optJSONArray("blocks"); if(blocks==null)return new JSONArray();
        for(int i=0;i<blocks.length();i++){JSONObject b=blocks.optJSONObject(i); if(b==null)continue; int h=b.optInt("height",0); String status=b.optString("status",""); boolean confirmed=h==0||b.optBoolean("fully_confirmed",false)||"confirmed".equals(status)||"fully_confirmed".equals(status); if(!confirmed)continue; JSONArray txs=b.optJSONArray("transactions"); if(txs==null)continue; for(int j=0;j<txs.length();j++){JSONObject tx=txs.optJSONObject(j); if(tx==null)continue; JSONArray in=tx.optJSONArray("inputs"); if(in!=null)for(int k=0;k<in.length();k++){JSONObject x=in.optJSONObject(k);if(x!=null)out.remove(x.optString("txid","")+":"+x.optInt("vout",0));} JSONArray ov=tx.optJSONArray("outputs"); if(ov==null)continue; for(int k=0;k<ov.length();k++){JSONObject o=ov.optJSONObject(k); if(o==null)continue; String key=tx.optString("txid","")+":"+o.optInt("vout",k); JSONObject u=new JSONObject(); try{u.put("txid",tx.optString("txid","")); u.put("vout",o.optInt("vout",k)); u.put("address",o.optString("address","")); u.put("amount_eco",o.optDouble("amount_eco",0)); u.put("block_height",h); u.put("source","chain");}catch(Exception ignored){} out.put(key,u);}}}
        JSONArray arr=new JSONArray(); for(JSONObject u:out.values()){ if(address!=null&&!address.isEmpty()&&!address.equals(u.optString("address","")))continue; arr.put(u);} return arr;
    }

    /**
     * True when any settlement block, confirmed or not, names the address as sender, receiver,
     * input address or output address.
     */
    private synchronized boolean hasSettlementForAddress(String address) {
        if (address == null || address.isEmpty()) return false;
        JSONArray blocks = db.optJSONArray("blocks");
        if (blocks == null) return false;
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);
            if (block == null || !"transfer-settlement".equals(block.optString("type", ""))) continue;
            JSONArray txs = block.optJSONArray("transactions");
            if (txs == null) continue;
            for (int j = 0; j < txs.length(); j++) {
                JSONObject tx = txs.optJSONObject(j);
                if (tx == null) continue;
                if (address.equals(tx.optString("from_address", "")) || address.equals(tx.optString("to_address", ""))) return true;
                JSONArray in = tx.optJSONArray("inputs");
                if (in != null) for (int k = 0; k < in.length(); k++) {
                    JSONObject input = in.optJSONObject(k);
                    if (input != null && address.equals(input.optString("address", ""))) return true;
                }
                JSONArray out = tx.optJSONArray("outputs");
                if (out != null) for (int k = 0; k < out.length(); k++) {
                    JSONObject output = out.optJSONObject(k);
                    if (output != null && address.equals(output.optString("address", ""))) return true;
                }
            }
        }
        return false;
    }

    /**
     * The first call for an address stores a credit for the part of the server balance not covered
     * by distinct existing outputs, floored at 0 and rounded to 8 decimals. For example, balance
     * 10 with outputs 4 and 3.5 gives 2.5. Returns null on error.
     */
    private synchronized JSONObject ensureServerBootstrapCredit(String address, JSONArray existingUtxos) {
        try {
            JSONObject credits = db.optJSONObject("server_bootstrap_credits");
            if (credits == null) { credits = new JSONObject(); db.put("server_bootstrap_credits", credits); }
            JSONObject existing = credits.optJSONObject(address);
            // An existing credit is reused as stored, so its synthetic txid stays stable.
            if (existing != null) return existing;

            // The credit is attached to db in memory only; it becomes durable with the next save.
            double balance = serverBalance(address);
            Set<String> refs = new HashSet<>();
            double represented = 0.0;
            if (existingUtxos != null) {
                for (int i = 0; i < existingUtxos.length(); i++) {
                    JSONObject utxo = existingUtxos.optJSONObject(i);
                    if (utxo == null) continue;
                    String ref = utxo.optString("txid", "") + ":" + utxo.optInt("vout", 0);
                    if (refs.add(ref)) represented += Math.max(0.0, utxo.optDouble("amount_eco", 0));
                }
            }
            double missing = Math.round(Math.max(0.0, balance - represented) * 100000000.0) / 100000000.0;
            // A snapshot that is already fully represented is stored as a zero credit.
            JSONObject credit = new JSONObject();
            credit.put("initialized", 1);
            credit.put("balance_snapshot", balance); credit.put("represented_snapshot", Math.round(represented * 100000000.0) / 100000000.0); credit.put("amount_eco", missing);
            // The synthetic txid hashes the address, the balance and the covered amount, formatted
            // with a US locale so the decimal separator never depends on the device setting.
            credit.put("txid", ledgerTxid("server-bootstrap|" + address + "|" + String.format(Locale.US, "%.8f", balance) + "|" + String.format(Locale.US, "%.8f", represented)));
            credit.put("vout", 0); credit.put("address", address); credit.put("block_height", tipHeight());
            credit.put("source", "server-confirmed-ledger");
            credits.put(address, credit);
            return credit;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the stored server balance, clamped to zero or more, and the credit list for one
     * address. Its bootstrap credit is dropped only when no settlement names the address, so the
     * next utxosFor rebuilds it from the new balance.
     */
    public synchronized void replaceServerLedger(String address, double balance, JSONArray credits) throws Exception {
        if (address == null || address.isEmpty()) return;
        JSONObject balances = db.optJSONObject("server_balances"); if (balances == null) balances = new JSONObject();
        balances.put(address, Math.max(0.0, balance)); db.put("server_balances", balances);
        JSONObject allCredits = db.optJSONObject("server_credits"); if (allCredits == null) allCredits = new JSONObject();
        allCredits.put(address, credits == null ? new JSONArray() : new JSONArray(credits.toString())); db.put("server_credits", allCredits);
        if (!hasSettlementForAddress(address)) {
            JSONObject bootstrap = db.optJSONObject("server_bootstrap_credits");
            if (bootstrap != null) bootstrap.remove(address);
        }
        save();
    }

    /**
     * An address without a stored server balance reads as 0.
     */
    public synchronized double serverBalance(String address) { JSONObject s=db.optJSONObject("server_balances"); return s==null?0.0:s.optDouble(address,0.0); }

    /**
     * Sums only outputs rebuilt from confirmed blocks, excluding server credits and the bootstrap
     * credit, rounded to 8 decimals.
     */
    public synchronized double chainBalance(String address) { JSONArray arr=chainUtxosFor(address); double s=0.0; for(int i=0;i<arr.length();i++)s+=arr.optJSONObject(i).optDouble("amount_eco",0); return Math.round(s*100000000.0)/100000000.0; }

    /**
     * Builds the spendable set in three layers: chain outputs not spent in confirmed blocks, then
     * server credits, then the bootstrap credit, each skipping references already taken or spent.
     */
    public synchronized JSONArray utxosFor(String address) {
        Set<String> spent = chainSpentRefs();
        JSONArray chain = chainUtxosFor(address);
        JSONArray out = new JSONArray(); Set<String> seen = new HashSet<>();
        for (int i=0;i<chain.length();i++) {
            JSONObject u = chain.optJSONObject(i); if (u==null) continue;
            String ref = u.optString("txid","")+":"+u.optInt("vout",0);
            if (!spent.contains(ref)) { out.put(u); seen.add(ref); }
        }
        JSONArray srv = null; JSONObject all = db.optJSONObject("server_credits"); if (all!=null) srv = all.optJSONArray(address);
        Set<String> rewardRefs=new HashSet<>();
        // For each confirmed reward block mined by this address, the server reference derived from
        // its block hash is recorded, so the same reward is not listed once from the chain and
        // once from the server.
        if(srv!=null&&srv.length()>0){ JSONArray blocks=db.optJSONArray("blocks"); if(blocks!=null) for(int i=0;i<blocks.length();i++){JSONObject b=blocks.optJSONObject(i); if(b==null||!"reward".equals(b.optString("type",""))||!isConfirmed(b)||!address.equals(b.optString("miner_address","")))continue; rewardRefs.add(ledgerTxid("server-reward|"+address+"|"+b.optString("block_hash",""))+":0");} }
        if (srv!=null) for (int i=0;i<srv.length();i++) { JSONObject u=srv.optJSONObject(i); if(u==null)continue; String ref=u.optString("txid","")+":"+u.optInt("vout",0); if(rewardRefs.contains(ref)||spent.contains(ref))continue; if(seen.add(ref))out.put(u); }
        // The bootstrap credit covers the part of the server balance not already
        // represented by the UTXOs collected above.
        JSONObject bootstraps = db.optJSONObject("server_bootstrap_credits"); JSONObject existingBootstrap = bootstraps == null ? null : bootstraps.optJSONObject(address);
        // A bootstrap credit is created on demand only when none is stored and no settlement names
        // the address, using the outputs gathered so far as the covered amount.
        if (existingBootstrap == null && !hasSettlementForAddress(address)) {
            existingBootstrap = ensureServerBootstrapCredit(address, out);
        }
        // A zero bootstrap credit stays stored but is not listed as an output.
        if (existingBootstrap != null && existingBootstrap.optDouble("amount_eco",0.0)>0.0) { String ref=existingBootstrap.optString("txid","")+":"+existingBootstrap.optInt("vout",0); if(!spent.contains(ref)&&seen.add(ref)) out.put(existingBootstrap); }
        return out;
    }

    /**
     * Single SHA-256 hex of the text; if SHA-256 is unavailable, the absolute string hash code is
     * zero-padded to 64 hex digits instead.
     */
    private static String ledgerTxid(String value) { try { byte[] h=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder s=new StringBuilder(); for(byte b:h)s.append(String.format(Locale.ROOT,"%02x",b&255)); return s.toString(); } catch(Exception e){ return String.format(Locale.ROOT,"%064x",Math.abs(value.hashCode())); } }

    /**
     * Total of everything utxosFor lists, server and bootstrap credits included, rounded to 8
     * decimals; unlike spendableBalanceForNewTransaction, it does not subtract mempool
     * reservations.
     */
    public synchronized double balance(String address) {
        JSONArray u=utxosFor(address); double s=0; for(int i=0;i<u.length();i++)s+=u.optJSONObject(i).optDouble("amount_eco",0); return Math.round(s*100000000.0)/100000000.0;
    }
}
