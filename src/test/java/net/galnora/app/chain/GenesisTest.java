/*
 * Checks that a new EcoChainStore holds, as block 0, a genesis block whose header passes
 * ChainRecordPolicy.validHeader and which is also the tip at height 0.
 */
package net.galnora.app.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenesisTest {
    @Test
    public void aFreshChainStartsFromAValidGenesisBlock() {
        EcoChainStore chain = new EcoChainStore(RuntimeEnvironment.getApplication());
        JSONObject genesis = chain.blocks().optJSONObject(0);
        // The tip hash must equal the genesis block_hash, so a new chain's tip is block 0 itself.
        assertTrue(ChainRecordPolicy.validHeader(genesis));
        assertEquals(0, chain.tipHeight());
        assertEquals(genesis.optString("block_hash"), chain.tipHash());
    }
}
