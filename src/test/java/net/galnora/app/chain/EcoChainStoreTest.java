/*
 * Robolectric tests of EcoChainStore that drive one or more stores, each on a PhoneContext whose
 * name picks its files, so a second context with the same name reopens the same chain. The helpers
 * build an accepted server share, record it as a reward block on a store's tip, optionally confirm
 * it by two peers, and assert that an import is refused with a given reason. The tests cover block
 * import, legacy migration, balances, transfer settlement, source-block sync, mempool rules,
 * reward confirmation, fork adoption and locator sync.
 */
package net.galnora.app.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static net.galnora.app.testing.Blocks.nativeBlock;
import static net.galnora.app.testing.Blocks.sha256Hex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.galnora.app.crypto.EcoTransaction;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.testing.PhoneContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcoChainStoreTest {
    /**
     * A fresh store starts at height 0 with this hash as its tip, as the migration test checks.
     */
    private static final String GENESIS = CanonicalGenesis.block().optString("block_hash");

    /**
     * Each id gives its own confirmation_id and job_id. Recording the same id twice yields the
     * same block, and an empty job_id or accepted set to false is refused.
     */
    private static JSONObject share(String id) throws Exception {
        return new JSONObject().put("accepted", true).put("result_type", "block").put("block_candidate", 1)
                .put("confirmation_id", id).put("job_id", "job-" + id).put("reward_eco", 5.0);
    }

    /** A reward block of 5 ECO on the store's tip, owned by peer "me"; confirmed by p1 and p2 when asked. */
    private static JSONObject reward(EcoChainStore chain, String miner, String id, boolean confirm) throws Exception {
        JSONObject block = chain.recordAcceptedServerReward(miner, share(id), "00c0ffee", "me");
        // A confirmation from the owner "me" counts as none, so two other peers are needed before
        // the reward counts toward chain balances.
        if (confirm) {
            chain.applyVerifiedRewardConfirmation(block.getString("block_hash"), "p1");
            chain.applyVerifiedRewardConfirmation(block.getString("block_hash"), "p2");
        }
        // The block is read back from the store so the returned copy carries the confirmations
        // just applied.
        return chain.blockByHash(block.getString("block_hash"));
    }

    /**
     * Copies through text, so tests can edit blocks without touching the originals.
     */
    private static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }

    private static JSONArray arr(Object... items) { JSONArray a = new JSONArray(); for (Object o : items) a.put(o); return a; }

    /**
     * A refused import adds no block and leaves its reason in lastTxValidation.
     */
    private static void refused(EcoChainStore chain, JSONObject block, String reason) throws Exception {
        assertEquals(0, chain.importBlocks(arr(block)));
        assertEquals(reason, chain.lastTxValidation());
    }

    @Test
    public void importedBlocksExtendTheTipAndSurviveARestart() throws Exception {
        EcoChainStore miner = new EcoChainStore(new PhoneContext("miner"));
        JSONObject r1 = reward(miner, "ECO_m", "c1", false), r2 = reward(miner, "ECO_m", "c2", false);
        EcoChainStore chain = new EcoChainStore(new PhoneContext("peer"));
        // r2 is given before its parent r1, and both still land, at heights 1 and 2.
        assertEquals(2, chain.importBlocks(arr(r2, r1)));
        // A new store on the same phone name reads the saved chain; the rewards stay pending
        // because no peer confirmed them.
        EcoChainStore reopened = new EcoChainStore(new PhoneContext("peer"));
        assertEquals(2, reopened.tipHeight());
        assertEquals(r2.getString("block_hash"), reopened.tipHash());
        assertEquals(2, reopened.pendingRewardBlocks(10).length());
    }

    @Test
    public void importRefusesBrokenOrMisplacedBlocks() throws Exception {
        EcoChainStore miner = new EcoChainStore(new PhoneContext("miner"));
        JSONObject r1 = reward(miner, "ECO_m", "c1", false), r2 = reward(miner, "ECO_m", "c2", false);
        EcoChainStore chain = new EcoChainStore(new PhoneContext("peer"));
        // Without a timestamp the row is not treated as a complete block at all.
        JSONObject incomplete = copy(r1); incomplete.remove("timestamp");
        refused(chain, incomplete, "history_row_not_complete_block");
        // Changing reward_eco without a new block_hash breaks the header hash.
        refused(chain, copy(r1).put("reward_eco", 50.0), "block_hash_mismatch");
        // Editing only the transaction amount is reported as a body mismatch, not a hash mismatch.
        JSONObject body = copy(r1); body.getJSONArray("transactions").getJSONObject(0).put("amount_eco", 50.0);
        refused(chain, body, "reward_body_mismatch");
        // r2 alone has no known parent.
        refused(chain, r2, "chain_lineage_unavailable");
        // The expected reason is the verdict of P2pMiningConsensus.validateNativeBlock behind a
        // native_block_rejected: prefix.
        refused(chain, nativeBlock(GENESIS).put("difficulty_preset", "veryhard"), "native_block_rejected:pow_above_target");
        assertEquals(0, chain.tipHeight());
        // The native block on genesis is accepted and now holds height 1.
        assertEquals(1, chain.importBlocks(arr(nativeBlock(GENESIS))));
        // r1 also builds on genesis, so once height 1 is taken it is refused with the same reason.
        refused(chain, r1, "chain_lineage_unavailable");
        chain.recordAcceptedServerReward("ECO_m", share("c3"), "00c0ffee", "me");
        // The reward recorded here sits on the native block, so two reward blocks are pending, and
        // pendingNativeRewardBlocks lists only the native one.
        assertEquals(2, chain.pendingRewardBlocks(10).length());
        assertEquals(nativeBlock(GENESIS).getString("block_hash"), chain.pendingNativeRewardBlocks(10).getJSONObject(0).getString("block_hash"));
        assertEquals(1, chain.pendingNativeRewardBlocks(10).length());
    }

    @Test
    public void aStoredChainOfIncompleteRowsIsMovedAsideOnLoad() throws Exception {
        PhoneContext phone = new PhoneContext("legacy");
        File state = new File(phone.getFilesDir(), "eco/chain_state.json");
        state.getParentFile().mkdirs();
        // Its block row has only height and hash, so it is not a complete block.
        String legacy = "{\"network_id\":\"eco-main-easy-v1\",\"blocks\":[{\"height\":1,\"hash\":\"old\"}],\"tip_height\":1,\"tip_hash\":\"old\"}";
        Files.write(state.toPath(), legacy.getBytes(StandardCharsets.UTF_8));
        EcoChainStore chain = new EcoChainStore(phone);
        // Loading resets the chain to genesis, keeps the old file's exact bytes in a
        // before-canonical-v1 copy, and keeps the old rows under legacy_chain_records.
        assertEquals(0, chain.tipHeight());
        assertEquals(GENESIS, chain.tipHash());
        assertEquals(legacy, new String(Files.readAllBytes(new File(state.getParentFile(), "chain_state.before-canonical-v1.json").toPath()), StandardCharsets.UTF_8));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
        assertEquals("old", saved.getJSONArray("legacy_chain_records").getJSONObject(0).getString("hash"));
        // A second load stays at genesis, so the rewritten file is not moved aside again.
        assertEquals(GENESIS, new EcoChainStore(phone).tipHash());
    }

    @Test
    public void balancesComeFromConfirmedBlocksAndServerCredits() throws Exception {
        EcoChainStore chain = new EcoChainStore(new PhoneContext("a"));
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        String h1 = reward(chain, a.address, "c1", true).getString("block_hash");
        reward(chain, a.address, "c2", false);
        JSONObject credit = new JSONObject().put("txid", "11".repeat(32)).put("vout", 0).put("address", a.address)
                .put("amount_eco", 2.0).put("source", "server-confirmed-ledger");
        // The server's own record of the chain reward c1 is not counted twice.
        JSONObject mirror = copy(credit).put("txid", sha256Hex("server-reward|" + a.address + "|" + h1)).put("amount_eco", 5.0);
        // The ledger gives 9.0 for a, and balance follows that figure, while chainBalance counts
        // only the confirmed reward c1, not the pending c2.
        chain.replaceServerLedger(a.address, 9.0, arr(credit, mirror));
        assertEquals(5.0, chain.chainBalance(a.address), 0);
        assertEquals(3, chain.utxosFor(a.address).length());
        assertEquals(9.0, chain.balance(a.address), 0);
        JSONObject tx = EcoTransaction.create(a.address, b.address, 1.0, "", "me", chain.spendableUtxosForNewTransaction(a.address), a.wif);
        assertTrue(chain.importTransaction(tx));
        // Before settlement the transfer leaves balance at 9.0, but
        // spendableBalanceForNewTransaction is 7.0, so the inputs the transfer holds are not
        // offered again.
        assertEquals(9.0, chain.balance(a.address), 0);
        assertEquals(7.0, chain.spendableBalanceForNewTransaction(a.address), 0);
    }

    @Test
    public void aConfirmedTransferSettlesIntoABlock() throws Exception {
        EcoChainStore chain = new EcoChainStore(new PhoneContext("a"));
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        // A ledger figure with no credit rows still gives 3.0 to spend.
        chain.replaceServerLedger(a.address, 3.0, new JSONArray());
        JSONObject tx = EcoTransaction.create(a.address, b.address, 1.25, "", "me", chain.spendableUtxosForNewTransaction(a.address), a.wif);
        String txid = tx.getString("txid");
        assertTrue(chain.importTransaction(tx));
        // The pending transfer holds all 3.0, change included, until it settles.
        assertEquals(0.0, chain.spendableBalanceForNewTransaction(a.address), 0);
        // The owner's own confirmation counts 0, a repeated peer counts once, and nothing settles
        // below two.
        assertEquals(0, chain.recordPeerConfirmation(txid, "me"));
        assertEquals(1, chain.recordPeerConfirmation(txid, "p1"));
        assertEquals(1, chain.recordPeerConfirmation(txid, "p1"));
        assertEquals(0, chain.finalizeReadyTransactions("me", 5).length());
        assertEquals(2, chain.recordPeerConfirmation(txid, "p2"));
        JSONArray settled = chain.finalizeReadyTransactions("me", 5);
        assertEquals(1, settled.length());
        // The settled block becomes the tip, and its header stops validating once block_hash is
        // swapped.
        assertEquals(settled.getJSONObject(0).getString("block_hash"), chain.tipHash());
        assertTrue(ChainRecordPolicy.validHeader(settled.getJSONObject(0)));
        assertFalse(ChainRecordPolicy.validHeader(copy(settled.getJSONObject(0)).put("block_hash", GENESIS)));
        assertTrue(chain.chainHasTransaction(txid));
        // After settling, b has 1.25 and a has 3.0 minus 1.25, which is 1.75, and the mempool is
        // empty.
        assertEquals(1.25, chain.balance(b.address), 0);
        assertEquals(1.75, chain.balance(a.address), 0);
        assertEquals(0, chain.mempool().length());
    }

    @Test
    public void aPeerLackingAnInputGetsItsSourceBlocks() throws Exception {
        EcoChainStore owner = new EcoChainStore(new PhoneContext("owner")), peer = new EcoChainStore(new PhoneContext("peer"));
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        reward(owner, a.address, "c1", true);
        JSONObject tx = EcoTransaction.create(a.address, b.address, 1.0, "", "me", owner.spendableUtxosForNewTransaction(a.address), a.wif);
        String txid = tx.getString("txid");
        assertTrue(owner.importTransaction(tx));
        // The peer never saw the reward block, so the input is unknown to it.
        assertFalse(peer.importTransaction(tx));
        assertTrue(peer.lastTxValidation().startsWith("unknown_input"));
        owner.markTransactionWaitingForSync(txid, peer.lastTxValidation(), "peer");
        assertTrue(owner.transactions(10).getJSONObject(0).getBoolean("sync_waiting"));
        // The owner returns the one block that created the input, with 64 as the cap. After
        // importing it, the peer accepts the transfer and counts the confirmed 5.0 reward.
        JSONArray sources = owner.sourceBlocksForTransaction(txid, 64);
        assertEquals(1, sources.length());
        assertEquals(1, peer.importBlocks(sources));
        assertTrue(peer.importTransaction(tx));
        assertEquals(5.0, peer.chainBalance(a.address), 0);
    }

    @Test
    public void theMempoolRefusesDuplicatesAndDoubleSpends() throws Exception {
        EcoChainStore chain = new EcoChainStore(new PhoneContext("a"));
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        reward(chain, a.address, "c1", true);
        JSONArray utxos = chain.spendableUtxosForNewTransaction(a.address);
        JSONObject tx = EcoTransaction.create(a.address, b.address, 1.0, "", "me", utxos, a.wif);
        assertTrue(chain.importTransaction(tx));
        // The same transaction sent again is a duplicate; a second transfer over the same inputs
        // is a mempool double spend.
        assertFalse(chain.importTransaction(tx));
        assertEquals("duplicate_mempool", chain.lastTxValidation());
        JSONObject again = EcoTransaction.create(a.address, b.address, 2.0, "", "me", utxos, a.wif);
        assertFalse(chain.importTransaction(again));
        assertTrue(chain.lastTxValidation().startsWith("double_spend_mempool"));
        chain.recordPeerConfirmation(tx.getString("txid"), "p1");
        chain.recordPeerConfirmation(tx.getString("txid"), "p2");
        assertEquals(1, chain.finalizeReadyTransactions("me", 5).length());
        // Once the first transfer settles, its inputs are spent on chain, and the reason becomes
        // unknown_input instead.
        assertFalse(chain.importTransaction(again));
        assertTrue(chain.lastTxValidation(), chain.lastTxValidation().startsWith("unknown_input"));
    }

    @Test
    public void rewardsAreConfirmedByTwoPeersOtherThanTheOwner() throws Exception {
        EcoChainStore chain = new EcoChainStore(new PhoneContext("a"));
        JSONObject r1 = chain.recordAcceptedServerReward("ECO_m", share("c1"), "00c0ffee", "me");
        String h1 = r1.getString("block_hash");
        // Recording c1 again returns the first block and adds no height.
        assertEquals(h1, chain.recordAcceptedServerReward("ECO_m", share("c1"), "00c0ffee", "me").getString("block_hash"));
        try { chain.recordAcceptedServerReward("ECO_m", share("c9").put("job_id", ""), "00c0ffee", "me"); fail(); } catch (IllegalArgumentException expected) {}
        try { chain.recordAcceptedServerReward("ECO_m", share("c9").put("accepted", false), "00c0ffee", "me"); fail(); } catch (IllegalArgumentException expected) {}
        assertEquals(1, chain.tipHeight());
        assertEquals(1, chain.pendingRewardBlocks(10).length());
        // The return is the count of distinct confirmers other than the owner, and the reward
        // counts toward balance only at two.
        assertEquals(0, chain.applyVerifiedRewardConfirmation(h1, "me"));
        assertEquals(1, chain.applyVerifiedRewardConfirmation(h1, "p1"));
        assertEquals(1, chain.applyVerifiedRewardConfirmation(h1, "p1"));
        assertEquals(0.0, chain.chainBalance("ECO_m"), 0);
        assertEquals(2, chain.applyVerifiedRewardConfirmation(h1, "p2"));
        assertEquals(5.0, chain.chainBalance("ECO_m"), 0);
        assertEquals(0, chain.pendingRewardBlocks(10).length());
        assertEquals(h1, chain.recentConfirmedRewardBlocks(10).getJSONObject(0).getString("block_hash"));

        JSONObject r2 = chain.recordAcceptedServerReward("ECO_m", share("c2"), "00c0ffee", "me");
        // Evidence for r2 must match its height and previous hash and claim two confirmations; a
        // list that fails either check applies nothing.
        JSONObject evidence = new JSONObject().put("block_hash", r2.getString("block_hash")).put("height", 2)
                .put("previous_hash", h1).put("peer_confirmations", 2);
        assertEquals(0, chain.applyRewardConfirmations(arr(copy(evidence).put("height", 3).put("confirming_peers", arr("p3", "p4")))));
        assertEquals(0, chain.applyRewardConfirmations(arr(copy(evidence).put("peer_confirmations", 1).put("confirming_peers", arr("p3", "p4")))));
        // With "me" not counted only p3 remains, so the balance stays 5.0 even though the call
        // returns 1.
        assertEquals(1, chain.applyRewardConfirmations(arr(copy(evidence).put("confirming_peers", arr("me", "p3")))));
        assertEquals(5.0, chain.chainBalance("ECO_m"), 0);
        // A confirmer may be a plain id or an object with peer_id. p3 and p4 make two, so the
        // reward counts and the balance rises to 10.0.
        assertEquals(1, chain.applyRewardConfirmations(arr(copy(evidence).put("confirming_peers", arr(new JSONObject().put("peer_id", "p3"), "p4")))));
        assertEquals(10.0, chain.chainBalance("ECO_m"), 0);
        assertEquals(2, chain.recentConfirmedRewardBlocks(10).length());
    }

    @Test
    public void aStrongerForkIsAdoptedAndItsDroppedTransfersReturnToTheMempool() throws Exception {
        // Both stores share r1. local then settles a transfer at height 2, while remote mines
        // unconfirmed rewards f2 and f3 at heights 2 and 3.
        EcoChainStore local = new EcoChainStore(new PhoneContext("local")), remote = new EcoChainStore(new PhoneContext("remote"));
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        JSONObject r1 = reward(local, a.address, "c1", true);
        assertEquals(1, remote.importBlocks(arr(r1)));
        JSONObject tx = EcoTransaction.create(a.address, b.address, 1.0, "", "me", local.spendableUtxosForNewTransaction(a.address), a.wif);
        local.importTransaction(tx);
        local.recordPeerConfirmation(tx.getString("txid"), "p1");
        local.recordPeerConfirmation(tx.getString("txid"), "p2");
        JSONObject settlement = local.finalizeReadyTransactions("me", 5).getJSONObject(0);
        JSONObject f2 = reward(remote, "ECO_r", "f2", false), f3 = reward(remote, "ECO_r", "f3", false);
        String common = r1.getString("block_hash");

        // A one-block fork from genesis is not stronger than the local chain of two.
        JSONObject weak = local.adoptRewardFork(GENESIS, arr(nativeBlock(GENESIS)), nativeBlock(GENESIS).getString("block_hash"));
        assertEquals("fork_not_stronger", weak.getString("reason"));
        // Naming f2 as the fork tip while f3 follows it is refused as incomplete.
        assertEquals("incomplete_fork", local.adoptRewardFork(common, arr(f2, f3), f2.getString("block_hash")).getString("reason"));
        assertEquals("invalid_fork_block", local.adoptRewardFork(common, arr(f2, copy(f3).put("reward_eco", 9.0)), f3.getString("block_hash")).getString("reason"));
        // f2 does not follow genesis, so the same blocks offered from the wrong ancestor fail as
        // invalid.
        assertEquals("invalid_fork_block", local.adoptRewardFork(GENESIS, arr(f2, f3), f3.getString("block_hash")).getString("reason"));
        assertEquals("unknown_common_ancestor", local.adoptRewardFork("eco_nowhere", arr(f2, f3), f3.getString("block_hash")).getString("reason"));
        // None of the refused forks moved the tip.
        assertEquals(settlement.getString("block_hash"), local.tipHash());
        // A fork that carries a settlement block is checked as importBlocks checks it.
        EcoChainStore other = new EcoChainStore(new PhoneContext("other"));
        other.importBlocks(arr(r1));
        String s2 = settlement.getString("block_hash");
        // A settlement claiming one peer confirmation is refused, while the real one is adopted
        // and credits b.
        assertEquals("settlement_not_peer_confirmed", other.adoptRewardFork(common, arr(copy(settlement).put("peer_confirmations_count", 1)), s2).getString("reason"));
        assertTrue(other.adoptRewardFork(common, arr(settlement), s2).getBoolean("ok"));
        assertEquals(1.0, other.balance(b.address), 0);

        // Adopting the three-high fork drops the settlement: its transfer leaves the chain,
        // returns to the mempool, and b's 1.0 is gone.
        JSONObject adopted = local.adoptRewardFork(common, arr(f2, f3), f3.getString("block_hash"));
        assertTrue(adopted.toString(), adopted.getBoolean("ok"));
        assertEquals(f3.getString("block_hash"), local.tipHash());
        assertEquals(3, local.tipHeight());
        assertFalse(local.chainHasTransaction(tx.getString("txid")));
        // Back in the mempool, it waits for fresh peer confirmations on the new chain.
        assertEquals(0, local.mempool().getJSONObject(tx.getString("txid")).getInt("peer_confirmations"));
        assertEquals(0.0, local.balance(b.address), 0);
        File dir = new File(new PhoneContext("local").getFilesDir(), "eco");
        // The state from before adoption is copied once to a chain_state.before-fork- file, and
        // the dropped block is listed in orphaned_blocks.
        String[] backups = dir.list((d, n) -> n.startsWith("chain_state.before-fork-"));
        assertEquals(1, backups.length);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(dir, "chain_state.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(settlement.getString("block_hash"), saved.getJSONArray("orphaned_blocks").getJSONObject(0).getString("block_hash"));
    }

    @Test
    public void aPeerSyncsThroughLocatorHeadersAndBlocks() throws Exception {
        EcoChainStore ahead = new EcoChainStore(new PhoneContext("ahead")), behind = new EcoChainStore(new PhoneContext("behind"));
        JSONObject r1 = reward(ahead, "ECO_m", "c1", true);
        reward(ahead, "ECO_m", "c2", true);
        reward(ahead, "ECO_m", "c3", false);
        assertEquals(1, behind.importBlocks(arr(r1)));
        // The locator from behind leads ahead to r1 as the common ancestor, and the two headers
        // after it match headersSince(1, 10). headersSince returns blocks above the given height,
        // so from 0 all three come back.
        JSONObject answer = ahead.headersAfterLocator(behind.blockLocator(), 250);
        assertEquals(r1.getString("block_hash"), answer.getJSONObject("common_ancestor").getString("block_hash"));
        JSONArray headers = answer.getJSONArray("headers");
        assertEquals(2, headers.length());
        assertEquals(headers.toString(), ahead.headersSince(1, 10).toString());
        assertEquals(3, ahead.headersSince(0, 10).length());
        JSONArray hashes = new JSONArray();
        for (int i = 0; i < headers.length(); i++) hashes.put(headers.getJSONObject(i).getString("block_hash"));
        // Fetching the full blocks for those headers brings behind to ahead's tip and locator.
        // chainBalance is 10.0 because c3 is unconfirmed.
        assertEquals(2, behind.importBlocks(ahead.blocksByHashes(hashes)));
        assertEquals(ahead.tipHash(), behind.tipHash());
        assertEquals(ahead.blockLocator().toString(), behind.blockLocator().toString());
        assertEquals(10.0, behind.chainBalance("ECO_m"), 0);
    }
}
