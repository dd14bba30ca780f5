/*
 * Builds test fixtures: withHash stamps a block with "eco_" and the double SHA-256 of its
 * canonical header, and nativeBlock builds a one-coinbase reward block on a given parent, then
 * stamps it. sha256Hex gives the plain SHA-256 hex of UTF-8 text, for tests to compare.
 */
package net.galnora.app.testing;

import static net.galnora.app.crypto.EcoWallet.hex;
import static net.galnora.app.crypto.Secp256k1.sha256;

import java.nio.charset.StandardCharsets;

import net.galnora.app.chain.ChainRecordPolicy;
import net.galnora.app.p2p.JsonCanonical;

import org.json.JSONArray;
import org.json.JSONObject;

/** A mined native block, and the SHA-256 hex that tests recompute. */
public final class Blocks {
    private Blocks() {}

    public static String sha256Hex(String text) throws Exception { return hex(sha256(text.getBytes(StandardCharsets.UTF_8))); }

    public static JSONObject withHash(JSONObject block) throws Exception {
        // JSONObject.put returns the same object, so the argument itself gains block_hash and is
        // returned.
        return block.put("block_hash", "eco_" + hex(sha256(sha256(JsonCanonical.bytes(ChainRecordPolicy.header(block))))));
    }

    /** A native reward block on the genesis block, mined against the "test" target (nonce 0x84a). */
    public static JSONObject nativeBlock(String genesisHash) throws Exception {
        JSONObject tx = new JSONObject().put("version", 1).put("type", "coinbase-reward").put("from_address", "ECO_COINBASE")
                .put("to_address", "ECO_test_miner").put("amount_eco", 1.5).put("height", 1).put("confirmation_id", "native-1")
                .put("timestamp", 1780340100L).put("inputs", new JSONArray())
                .put("outputs", new JSONArray().put(new JSONObject().put("address", "ECO_test_miner").put("amount_eco", 1.5).put("vout", 0)));
        // The txid hashes the transaction before it has a txid field, so it covers every other
        // field.
        tx.put("txid", "eco_tx_" + hex(sha256(JsonCanonical.bytes(tx))));
        // merkle_root hashes the transaction after txid was added. The fixed nonce only meets the
        // target for these exact header values, so changing any field here needs a newly mined
        // nonce.
        JSONObject block = new JSONObject().put("type", "reward").put("network_id", "eco-main-easy-v1").put("version", 1)
                .put("height", 1).put("previous_hash", genesisHash).put("timestamp", 1780340100L).put("miner_address", "ECO_test_miner")
                .put("reward_eco", 1.5).put("difficulty", "easy-permanent").put("algorithm", "scrypt").put("job_id", "job-1")
                .put("confirmation_id", "native-1").put("mining_consensus", "p2p-quorum-v1").put("difficulty_preset", "test")
                .put("nonce", "0000084a").put("transactions", new JSONArray().put(tx)).put("merkle_root", hex(sha256(JsonCanonical.bytes(tx))));
        // Hashing comes last, since block_hash must cover the finished header.
        return withHash(block);
    }
}
