/*
 * Runs EcoServerLedgerClient's static calls against an EcoServerStub that each test starts fresh
 * and routes this JVM's proxy settings to. Setup accepts every mined share (share target at
 * maximum) and sets the block target to zero, so shares stay plain shares until rewardBlock raises
 * it. The helpers build state in order: funded mines a share and copies the synced server ledger
 * into a local EcoChainStore. transfer spends that store's UTXOs, and confirmedTransfer imports,
 * submits and gathers two peer confirmations. Each test then checks the server's answers and how
 * the store merges them back.
 */
package net.galnora.app.chain;

import static net.galnora.app.testing.Pool.api;
import static net.galnora.app.testing.Pool.mine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;

import net.galnora.app.crypto.EcoTransaction;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.testing.PhoneContext;
import net.galnora.stubs.EcoServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ledger client's jobs against the ECO server stand-in, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class EcoServerLedgerClientTest {
    /**
     * JUnit builds a new test instance per test, so every test gets its own server with no blocks,
     * balances or transactions from another test.
     */
    private final EcoServerStub server = new EcoServerStub();
    private EcoWallet alice, bob;

    @Before
    public void start() throws Exception {
        // The server must be running and its targets set before proxyThisJvm sends client traffic
        // to it.
        server.start();
        server.setShareTarget(EcoServerStub.MAX_TARGET);
        server.setBlockTarget(BigInteger.ZERO);
        server.proxyThisJvm();
        alice = EcoWallet.generate();
        bob = EcoWallet.generate();
    }

    @After
    public void stop() {
        // The proxy settings are JVM-wide and static, so they are cleared before the server stops;
        // otherwise later tests would be sent to a dead port.
        EcoServerStub.unproxyThisJvm();
        server.stop();
    }

    /** Alice's phone after a mined share and a ledger sync: 0.25 ECO spendable. */
    private EcoChainStore funded() throws Exception {
        // One mined share credits 0.25 ECO on the server; the snapshot's balance and credits then
        // replace the store's ledger for Alice, which is what makes her UTXOs spendable.
        mine(alice.address);
        EcoChainStore store = new EcoChainStore(new PhoneContext("alice"));
        EcoServerLedgerClient.Snapshot snapshot = EcoServerLedgerClient.syncConfirmedRewards(alice.address);
        store.replaceServerLedger(alice.address, snapshot.balance, snapshot.credits);
        return store;
    }

    private JSONObject transfer(EcoChainStore store, double amount) throws Exception {
        // Inputs come from the store's spendable set, so the store must have been funded first;
        // "peerA" is the sending peer and the memo is empty.
        return EcoTransaction.create(alice.address, bob.address, amount, "", "peerA", store.spendableUtxosForNewTransaction(alice.address), alice.wif);
    }

    private JSONObject confirmedTransfer(EcoChainStore store) throws Exception {
        // The local import must succeed before submission; peerB confirms with Bob's address and
        // peerC with none, giving the two peer confirmations the later tests expect.
        JSONObject tx = transfer(store, 0.1);
        assertTrue(store.importTransaction(tx));
        EcoServerLedgerClient.submitTransaction(tx);
        EcoServerLedgerClient.confirmTransaction(tx.getString("txid"), "peerB", bob.address);
        EcoServerLedgerClient.confirmTransaction(tx.getString("txid"), "peerC", "");
        return tx;
    }

    /** Alice's reward block: a share that meets the block target, recorded on her phone. */
    private JSONObject rewardBlock(EcoChainStore store) throws Exception {
        // With the block target at its maximum, the next mined share counts as a block, and its
        // 2.5 ECO reward is recorded on the phone as pending.
        server.setBlockTarget(EcoServerStub.MAX_TARGET);
        return store.recordAcceptedServerReward(alice.address, mine(alice.address), "00000000", "peerA");
    }

    @Test
    public void syncConfirmedRewardsGivesTheBalanceAndConfirmedRewardsThatBecomeSpendable() throws Exception {
        // The first share gives 0.25, and the reward block adds 2.5, so the balance becomes 0.25 +
        // 2.5 = 2.75 once the block is confirmed.
        mine(alice.address);
        EcoChainStore store = new EcoChainStore(new PhoneContext("alice"));
        String hash = rewardBlock(store).getString("block_hash");
        // Reconciling publishes the block, so the server counts its 2.5 as pending and not yet
        // confirmed.
        EcoServerLedgerClient.reconcilePendingRewards(store, "peerA", null);
        assertEquals(2.5, EcoServerLedgerClient.syncConfirmedRewards(alice.address).pendingRewards, 1e-9);
        // Two peers confirm the block hash directly through the pool API, which moves the 2.5 from
        // pending to confirmed.
        api("eco_confirm_block_hash", new JSONObject().put("confirmations", new JSONArray()
                .put(new JSONObject().put("block_hash", hash).put("peer_id", "peerB"))
                .put(new JSONObject().put("block_hash", hash).put("peer_id", "peerC"))));

        EcoServerLedgerClient.Snapshot snapshot = EcoServerLedgerClient.syncConfirmedRewards(alice.address);
        assertEquals(2.75, snapshot.balance, 1e-9);
        assertEquals(2.5, snapshot.confirmedRewards, 1e-9);
        assertEquals(1, snapshot.credits.length());
        // The single credit is the confirmed reward; replacing the ledger with it makes the whole
        // 2.75 spendable for a new transaction.
        assertEquals("server-confirmed-reward", snapshot.credits.getJSONObject(0).getString("source"));
        store.replaceServerLedger(alice.address, snapshot.balance, snapshot.credits);
        assertEquals(2.75, store.spendableBalanceForNewTransaction(alice.address), 1e-9);

        // No balance reported for an address the server has no account of: the known one is kept.
        EcoServerLedgerClient.Snapshot unknown = EcoServerLedgerClient.syncConfirmedRewards(bob.address, 1.5, null);
        // Bob has no account on the server, so the known balance passed in, 1.5, comes back
        // unchanged with no credits.
        assertEquals(1.5, unknown.balance, 1e-9);
        assertEquals(0, unknown.credits.length());
        // A server that can't be reached gives no snapshot at all, not a zero balance.
        server.stop();
        try { EcoServerLedgerClient.syncConfirmedRewards(alice.address, 2.75, null); fail(); } catch (IOException expected) {}
    }

    @Test
    public void submitTransactionIsAcceptedByTheServer() throws Exception {
        // Ledger traffic is TLS: with only the https proxy set, the server is still reached.
        System.clearProperty("http.proxyHost");
        // Only https.proxyHost is left set, so reaching the server shows that submission goes over
        // TLS.
        JSONObject answer = EcoServerLedgerClient.submitTransaction(transfer(funded(), 0.1));
        assertTrue(answer.getBoolean("ok"));
        assertEquals(1, answer.getInt("received"));
        assertEquals(1, answer.getInt("accepted_verified"));
    }

    @Test
    public void confirmTransactionWithRecoverySubmitsAnUnknownTransactionAgain() throws Exception {
        EcoChainStore store = funded();
        // This transfer was never submitted, so the server doesn't know it; recovery submits it
        // first and then records peerB's confirmation.
        JSONObject answer = EcoServerLedgerClient.confirmTransactionWithRecovery(transfer(store, 0.1), "peerB", bob.address);
        assertTrue(answer.getBoolean("ok"));
        assertEquals(1, answer.getInt("peer_confirmations"));
        assertEquals(1, answer.getJSONObject("recovery_submit").getInt("accepted_verified"));

        // A transaction the server refuses on resubmission is reported, not confirmed.
        JSONObject forged = transfer(store, 0.05).put("amount_eco", 0.2);
        answer = EcoServerLedgerClient.confirmTransactionWithRecovery(forged, "peerB", bob.address);
        assertEquals("recovery_submit_rejected", answer.getString("reason"));
        assertEquals(0, answer.getInt("recovery_submit_accepted"));
    }

    @Test
    public void transactionConfirmationsMergeIntoTheLocalMempool() throws Exception {
        EcoChainStore store = funded();
        String txid = confirmedTransfer(store).getString("txid");
        // The merge counts one transaction changed; the local copy takes the server's state with
        // both peer confirmations.
        assertEquals(1, store.mergeServerTransactionStates(EcoServerLedgerClient.transactionConfirmations(50)));
        JSONObject tx = store.transactionDiagnostic(txid);
        assertEquals("confirmed_by_peers", tx.getString("status"));
        assertEquals(2, tx.getInt("peer_confirmations"));
    }

    @Test
    public void applyConfirmedTransactionsMovesTheBalances() throws Exception {
        EcoChainStore store = funded();
        String txid = confirmedTransfer(store).getString("txid");
        // One confirmed transfer is applied; Alice's 0.25 less the 0.1 sent leaves 0.15, and Bob
        // gets the full 0.1.
        assertEquals(1, EcoServerLedgerClient.applyConfirmedTransactions(10).getInt("applied"));
        assertEquals(0.15, server.balance(alice.address), 1e-9);
        assertEquals(0.1, server.balance(bob.address), 1e-9);
        store.mergeServerTransactionStates(EcoServerLedgerClient.transactionConfirmations(50));
        // After the apply, a new merge of the confirmations marks the local transaction as applied
        // on the server.
        assertEquals("confirmed_applied", store.transactionDiagnostic(txid).getString("server_status"));
    }

    @Test
    public void reconcilePendingRewardsPublishesConfirmsAndAppliesConfirmations() throws Exception {
        EcoChainStore a = new EcoChainStore(new PhoneContext("a"));
        JSONObject block = rewardBlock(a);
        // The first reconcile publishes Alice's block and returns 0, since no peer has confirmed
        // it yet; it becomes the server's first block.
        assertEquals(0, EcoServerLedgerClient.reconcilePendingRewards(a, "peerA", null));
        assertEquals(block.getString("block_hash"), server.blocks().getJSONObject(0).getString("block_hash"));
        for (String peer : new String[]{"peerB", "peerC"}) {
            EcoChainStore other = new EcoChainStore(new PhoneContext(peer));
            // Each other phone must import the block before its reconcile can confirm it, and each
            // reconcile then returns 1.
            assertEquals(1, other.importBlocks(new JSONArray().put(block)));
            assertEquals(1, EcoServerLedgerClient.reconcilePendingRewards(other, peer, null));
        }
        // Alice's next reconcile returns 1 and records both peer confirmations, which marks the
        // block fully confirmed.
        assertEquals(1, EcoServerLedgerClient.reconcilePendingRewards(a, "peerA", null));
        JSONObject confirmed = a.blockByHash(block.getString("block_hash"));
        assertEquals("fully_confirmed", confirmed.getString("status"));
        assertEquals(2, confirmed.getInt("peer_confirmations_count"));

        // A reward block the pool never found is refused.
        EcoChainStore d = new EcoChainStore(new PhoneContext("d"));
        // The confirmation and job ids here belong to no job the pool issued, so reconcile fails
        // with an IOException instead of publishing the block.
        d.recordAcceptedServerReward(alice.address, new JSONObject().put("accepted", true).put("result_type", "block").put("block_candidate", 1)
                .put("confirmation_id", "cnf_forged").put("job_id", "job_forged").put("reward_eco", 2.5), "00000000", "peerD");
        try { EcoServerLedgerClient.reconcilePendingRewards(d, "peerD", null); fail(); } catch (IOException expected) {}
    }
}
