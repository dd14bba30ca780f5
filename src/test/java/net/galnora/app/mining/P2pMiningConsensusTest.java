package net.galnora.app.mining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import net.galnora.app.chain.CanonicalGenesis;
import net.galnora.app.chain.ChainRecordPolicy;
import net.galnora.app.p2p.JsonCanonical;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class P2pMiningConsensusTest {
    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    private static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }

    private static JSONObject withHash(JSONObject block) throws Exception {
        return block.put("block_hash", "eco_" + hex(sha256(sha256(JsonCanonical.bytes(ChainRecordPolicy.header(block))))));
    }

    /** A native reward block on the genesis block, mined against the "test" target (nonce 0x84a). */
    static JSONObject nativeBlock(String genesisHash) throws Exception {
        JSONObject tx = new JSONObject().put("version", 1).put("type", "coinbase-reward").put("from_address", "ECO_COINBASE")
                .put("to_address", "ECO_test_miner").put("amount_eco", 1.5).put("height", 1).put("confirmation_id", "native-1")
                .put("timestamp", 1780340100L).put("inputs", new JSONArray())
                .put("outputs", new JSONArray().put(new JSONObject().put("address", "ECO_test_miner").put("amount_eco", 1.5).put("vout", 0)));
        tx.put("txid", "eco_tx_" + hex(sha256(JsonCanonical.bytes(tx))));
        JSONObject block = new JSONObject().put("type", "reward").put("network_id", "eco-main-easy-v1").put("version", 1)
                .put("height", 1).put("previous_hash", genesisHash).put("timestamp", 1780340100L).put("miner_address", "ECO_test_miner")
                .put("reward_eco", 1.5).put("difficulty", "easy-permanent").put("algorithm", "scrypt").put("job_id", "job-1")
                .put("confirmation_id", "native-1").put("mining_consensus", "p2p-quorum-v1").put("difficulty_preset", "test")
                .put("nonce", "0000084a").put("transactions", new JSONArray().put(tx)).put("merkle_root", hex(sha256(JsonCanonical.bytes(tx))));
        return withHash(block);
    }

    @Test
    public void aNativeBlockMustExtendTheTipAndMeetItsTarget() throws Exception {
        String genesis = CanonicalGenesis.block().getString("block_hash");
        JSONObject block = nativeBlock(genesis);
        assertTrue(P2pMiningConsensus.validateNativeBlock(block, 0, genesis).ok);

        assertEquals("native_not_next_tip", P2pMiningConsensus.validateNativeBlock(block, 1, genesis).reason);
        assertEquals("native_not_next_tip", P2pMiningConsensus.validateNativeBlock(block, 0, "eco_other").reason);
        assertEquals("pow_above_target", P2pMiningConsensus.validateNativeBlock(new JSONObject(block.toString()).put("difficulty_preset", "veryhard"), 0, genesis).reason);
        // The proof commits to the header: the same nonce on a changed block fails.
        assertEquals("pow_above_target", P2pMiningConsensus.validateNativeBlock(withHash(new JSONObject(block.toString()).put("timestamp", 1780340101L)), 0, genesis).reason);
        assertEquals("block_hash_mismatch", P2pMiningConsensus.validateNativeBlock(new JSONObject(block.toString()).put("reward_eco", 2.0), 0, genesis).reason);
    }
}
