/*
 * Tests P2pMiningConsensus.validateNativeBlock with a block from Blocks.nativeBlock on the
 * canonical genesis. The block passes as the next block at height 0 on that tip. A wrong height or
 * tip hash gives native_not_next_tip. A harder difficulty preset, or a changed header with a
 * recomputed hash, gives pow_above_target. A changed field that keeps the old block_hash gives
 * block_hash_mismatch.
 */
package net.galnora.app.mining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.galnora.app.testing.Blocks.nativeBlock;
import static net.galnora.app.testing.Blocks.withHash;

import net.galnora.app.chain.CanonicalGenesis;

import org.json.JSONObject;
import org.junit.Test;

public class P2pMiningConsensusTest {
    @Test
    public void aNativeBlockMustExtendTheTipAndMeetItsTarget() throws Exception {
        String genesis = CanonicalGenesis.block().getString("block_hash");
        JSONObject block = nativeBlock(genesis);
        // Height 0 and the genesis hash describe the tip that the block extends.
        assertTrue(P2pMiningConsensus.validateNativeBlock(block, 0, genesis).ok);

        assertEquals("native_not_next_tip", P2pMiningConsensus.validateNativeBlock(block, 1, genesis).reason);
        assertEquals("native_not_next_tip", P2pMiningConsensus.validateNativeBlock(block, 0, "eco_other").reason);
        assertEquals("pow_above_target", P2pMiningConsensus.validateNativeBlock(new JSONObject(block.toString()).put("difficulty_preset", "veryhard"), 0, genesis).reason);
        // The proof commits to the header: the same nonce on a changed block fails.
        assertEquals("pow_above_target", P2pMiningConsensus.validateNativeBlock(withHash(new JSONObject(block.toString()).put("timestamp", 1780340101L)), 0, genesis).reason);
        // reward_eco is changed without withHash, so the stored block_hash no longer fits the
        // block.
        assertEquals("block_hash_mismatch", P2pMiningConsensus.validateNativeBlock(new JSONObject(block.toString()).put("reward_eco", 2.0), 0, genesis).reason);
    }
}
