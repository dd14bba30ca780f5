/*
 * Robolectric tests of AndroidP2pNode's HTTP chain bootstrap and reward reconcile against
 * EcoServerStub, which is proxied in for the whole JVM. minedChain fills the stub with two reward
 * blocks by recording and reconciling them on a separate phone. peer() opens a socket that has
 * completed the handshake and claims a chosen tip height. The tests reset the node's timing
 * fields, run its ticks by name, and check bootstrap status, sync source, the stub's request
 * counts, and the blocks it stores.
 */
package net.galnora.app.p2p;

import static net.galnora.app.testing.P2pNodes.*;
import static net.galnora.app.testing.Reflect.*;
import static org.junit.Assert.*;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.util.*;

import net.galnora.app.chain.*;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.testing.P2pNodes;
import net.galnora.app.testing.PhoneContext;
import net.galnora.app.testing.Pool;
import net.galnora.stubs.EcoServerStub;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The node's chain download over HTTP and its reward reconcile, against the ECO server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NodeServerSyncTest {
    /**
     * A fresh stub is used per test, and tearDown stops it and removes its JVM proxy.
     */
    private final EcoServerStub server = new EcoServerStub();
    private final P2pNodes nodes = new P2pNodes();
    private EcoWallet alice;

    @Before
    public void setUp() throws Exception {
        alice = EcoWallet.generate();
    }

    @After
    public void tearDown() {
        nodes.stopAll();
        server.stop();
        EcoServerStub.unproxyThisJvm();
    }

    private void serve() throws Exception {
        server.start().proxyThisJvm();
        server.setShareTarget(EcoServerStub.MAX_TARGET);
        server.setBlockTarget(EcoServerStub.MAX_TARGET);
    }

    /** A block found through the pool by Alice's miner and recorded on the phone's chain for its owner. */
    private JSONObject rewardBlock(EcoChainStore chain, String owner) throws Exception {
        // Pool.mine does the work for Alice's address. The returned object is the block as
        // recorded, whose block_hash later tests read.
        return chain.recordAcceptedServerReward(alice.address, Pool.mine(alice.address), "00000000", owner);
    }

    /** Two reward blocks another phone mined and proposed: the server's chain. */
    private EcoChainStore minedChain() throws Exception {
        EcoChainStore m = new EcoChainStore(new PhoneContext("miner"));
        // Each block is reconciled right after it is recorded, so both reach the stub as its
        // chain.
        for (int i = 0; i < 2; i++) { rewardBlock(m, "peerM"); EcoServerLedgerClient.reconcilePendingRewards(m, "peerM", null); }
        return m;
    }

    /** A peer with the given tip; returns its socket after the handshake. */
    private static Socket peer(int nodePort, int tip) throws Exception {
        Socket s = new Socket("127.0.0.1", nodePort);
        // A 15 s read timeout stops a missing reply from hanging the test.
        s.setSoTimeout(15000);
        NodeIdentityStore me = new NodeIdentityStore(new PhoneContext("peer"));
        // Only tip_height varies between callers; the other HELLO fields are fixed.
        JSONObject hello = new JSONObject().put("type", "HELLO").put("protocol", "ECO-P2P/2").put("network_id", "eco-main-easy-v1")
                .put("node_id", me.nodeId).put("listen_port", 9).put("challenge", "c").put("tip_height", tip).put("tip_hash", "eco_x");
        P2pProtocol.writeFrame(new DataOutputStream(s.getOutputStream()), me.sign(hello).toString());
        // The HELLO_ACK is read and discarded, so later reads start at the node's next frame.
        P2pProtocol.readFrame(new DataInputStream(s.getInputStream()));
        return s;
    }

    @Test
    public void aNodeWithNoPeerDownloadsTheChainFromTheServer() throws Exception {
        serve();
        EcoChainStore mined = minedChain();
        AndroidP2pNode n = nodes.start("n", "");
        // The status reports the number of blocks imported and the resulting height, both 2 from
        // the two mined blocks.
        await(() -> n.httpBootstrapStatus().startsWith("imported"));
        assertEquals("imported 2; height 2", n.httpBootstrapStatus());
        assertEquals("http-bootstrap", n.syncSource());
        assertEquals(mined.tipHash(), n.chain().tipHash());
    }

    @Test
    public void aFailedOrEmptyAnswerWaitsAMinuteAndAPeerWithAChainIsLeftToSync() throws Exception {
        AndroidP2pNode n = nodes.start("n", "");
        // No stub is proxied yet, so the first attempt fails and leaves an error status.
        await(() -> n.httpBootstrapStatus().startsWith("error: "));
        serve();
        minedChain();
        // Only lastHttpBootstrap is cleared here. The delay after the failed attempt still holds,
        // so this tick must make no request.
        field(n, "lastHttpBootstrap", 0L);
        call(n, "httpBootstrapTick");
        assertEquals("no request before the minute is out", 0, server.requests("eco_get_blocks_since"));

        // The peer claims tip 5, longer than the node's chain, so bootstrap leaves syncing to the
        // peer even with both timers cleared.
        try (Socket s = peer(nodes.port(n), 5)) {
            await(() -> n.peerSummaries().toString().contains("\"ACTIVE\""));
            field(n, "nextHttpChainRetry", 0L);
            field(n, "lastHttpBootstrap", 0L);
            call(n, "httpBootstrapTick");
            assertEquals("a peer has a longer chain", 0, server.requests("eco_get_blocks_since"));
        }
        // Once the socket has closed and the peer is no longer active, the next tick fetches from
        // the server and imports the two blocks.
        await(() -> !n.peerSummaries().toString().contains("\"ACTIVE\""));
        call(n, "httpBootstrapTick");
        assertEquals("imported 2; height 2", n.httpBootstrapStatus());

        // A second fetch that finds nothing new reports waiting for complete blocks, and the tick
        // after it sends no further request.
        field(n, "lastHttpBootstrap", 0L);
        call(n, "httpBootstrapTick");
        assertEquals("waiting for complete blocks; height 2", n.httpBootstrapStatus());
        assertEquals("http-awaiting-complete-blocks", n.syncSource());
        int asked = server.requests("eco_get_blocks_since");
        field(n, "lastHttpBootstrap", 0L);
        call(n, "httpBootstrapTick");
        assertEquals(asked, server.requests("eco_get_blocks_since"));
    }

    @Test
    public void rewardReconcilePublishesConfirmsAppliesAndReannounces() throws Exception {
        serve();
        // Alice's miner on phone a found a block; phones b and c hold it. Each node's first tick runs at its start.
        AndroidP2pNode a = new AndroidP2pNode(new PhoneContext("a")), b = new AndroidP2pNode(new PhoneContext("b")), c = new AndroidP2pNode(new PhoneContext("c"));
        // The block is recorded on a's chain before a starts, so a's start tick proposes it to the
        // stub.
        JSONObject block = rewardBlock(a.chain(), a.nodeId());
        String hash = block.getString("block_hash");
        nodes.start(a, "");
        // The watcher peer, with tip 0, is how the test later sees a rebroadcast the block.
        Socket watcher = peer(nodes.port(a), 0);
        await(() -> a.directConnected() == 1);
        for (AndroidP2pNode o : List.of(b, c)) {
            // b and c each import the same block before starting, so their start ticks confirm it
            // on the stub.
            assertEquals(1, o.chain().importBlocks(new JSONArray().put(block)));
            nodes.start(o, "");
        }
        await(() -> server.blocks().length() == 1 && server.blocks().getJSONObject(0).getInt("peer_confirmations_count") == 2);
        JSONObject kept = server.blocks().getJSONObject(0);
        assertEquals(hash, kept.getString("block_hash"));
        JSONArray by = kept.getJSONArray("confirmed_by");
        assertEquals(Set.of(b.nodeId(), c.nodeId()), Set.of(by.getString(0), by.getString(1)));

        // a's next reconcile reads the two confirmations, marks the block fully_confirmed, and
        // logs a single update.
        call(a, "rewardReconcileTick");
        assertEquals("fully_confirmed", a.chain().blockByHash(hash).getString("status"));
        assertTrue(events(a).contains("REWARD_CONFIRMED · updated=1"));
        DataInputStream in = new DataInputStream(watcher.getInputStream());
        // Frames are read and skipped until a BLOCK frame arrives whose block carries the
        // fully_confirmed status.
        for (JSONObject f; ; ) {
            f = new JSONObject(P2pProtocol.readFrame(in));
            if ("BLOCK".equals(f.optString("type")) && "fully_confirmed".equals(f.getJSONObject("block").optString("status"))) break;
        }
        watcher.close();
    }

    @Test
    public void withNothingPendingTheReconcileLeavesTheServerAlone() throws Exception {
        serve();
        AndroidP2pNode n = nodes.start("n", "");
        // The test first waits until bootstrap has left "not needed" before running the reconcile
        // and counting ledger requests.
        await(() -> !"not needed".equals(n.httpBootstrapStatus()));
        call(n, "rewardReconcileTick");
        // With no reward pending, none of the three ledger actions may be requested.
        String[] ledger = {"eco_submit_block_proposals", "eco_confirm_block_hash", "eco_get_block_confirmations"};
        for (String action : ledger) assertEquals(action, 0, server.requests(action));

        // One recorded reward makes the next tick submit exactly one proposal, leaving one block
        // on the stub.
        rewardBlock(n.chain(), n.nodeId());
        call(n, "rewardReconcileTick");
        assertEquals(1, server.requests("eco_submit_block_proposals"));
        assertEquals(1, server.blocks().length());
    }
}
