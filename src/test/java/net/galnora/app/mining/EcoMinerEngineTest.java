/*
 * Joins EcoMinerEngine to a running AndroidP2pNode and mines against EcoServerStub, which plays
 * the pool. setUp starts the pool with the widest share target and a block target of zero, so
 * shares are accepted but none is a block until a test widens the block target. proxyThisJvm
 * routes this JVM's HTTP through the stub. Each test builds its phone, settings, node and miner
 * through miner() and optional relay peers through relay(). tearDown stops the miners first, then
 * the nodes, the relays and the pool, and finally removes the proxy.
 */
package net.galnora.app.mining;

import static net.galnora.app.testing.P2pNodes.await;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.p2p.*;
import net.galnora.app.testing.P2pNodes;
import net.galnora.app.testing.PhoneContext;
import net.galnora.stubs.EcoServerStub;
import net.galnora.stubs.MiningRelayPeerStub;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The miner joined to a running node as MainActivity joins them, mining against the pool stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EcoMinerEngineTest {
    private final EcoServerStub pool = new EcoServerStub();
    private final P2pNodes nodes = new P2pNodes();
    private final List<EcoMinerEngine> miners = new ArrayList<>();
    private final List<MiningRelayPeerStub> relays = new ArrayList<>();
    private String address, poolUrl;
    /**
     * phone and settings hold the node and settings of the most recent miner() call, which the
     * tests read and change afterwards.
     */
    private AndroidP2pNode phone;
    private AppStateStore settings;

    @Before
    public void setUp() throws Exception {
        pool.start();
        pool.setShareTarget(EcoServerStub.MAX_TARGET);
        pool.setBlockTarget(BigInteger.ZERO);
        pool.proxyThisJvm();
        poolUrl = "http://127.0.0.1:" + pool.port() + "/server/api.php";
        // A fresh generated address gives each test its own balance on the pool.
        address = EcoWallet.generate().address;
    }

    @After
    public void tearDown() {
        for (EcoMinerEngine m : miners) m.stop();
        nodes.stopAll();
        for (MiningRelayPeerStub r : relays) r.stop();
        pool.stop();
        EcoServerStub.unproxyThisJvm();
    }

    /** A phone's node and miner, joined as MainActivity joins them. */
    private EcoMinerEngine miner(String transport, String seeds) throws Exception {
        PhoneContext ctx = new PhoneContext("phone");
        settings = new AppStateStore(ctx);
        // The transport is written to the same store the test later changes, and a miner that is
        // already running follows those changes.
        settings.put("mining_transport", transport);
        phone = new AndroidP2pNode(ctx);
        EcoMinerEngine m = new EcoMinerEngine(ctx);
        // The miner gets the node before the node starts, and uses its chain, its peers and its
        // sync state.
        m.setP2pNode(phone);
        nodes.start(phone, seeds);
        // Registering the miner here lets tearDown stop it even when an assertion fails.
        miners.add(m);
        return m;
    }

    private MiningRelayPeerStub relay(String url) throws Exception {
        // The relay runs in its own "desktop" context and forwards mining to url, which may be an
        // unreachable pool.
        MiningRelayPeerStub r = new MiningRelayPeerStub(new PhoneContext("desktop"), url).start();
        relays.add(r);
        return r;
    }

    private static String log() {
        StringBuilder s = new StringBuilder();
        // Collects every message logged under the GalnoRa tag, one per line, so tests can search
        // it for text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GalnoRa")) s.append(item.msg).append('\n');
        return s.toString();
    }

    @Test
    public void httpSharesAreCreditedAndABlockCandidateEntersTheChainAndReachesPeers() throws Exception {
        AndroidP2pNode peer = nodes.start("peer", "");
        EcoMinerEngine m = miner("auto", nodes.endpoint(peer));
        // The peer must be connected before mining so the reward block has somewhere to go.
        await("peers connected", 30000, () -> peer.connected() == 1);
        // Every share is a block candidate; the block makes the rest of that job's shares stale.
        pool.setBlockTarget(EcoServerStub.MAX_TARGET);
        m.start("http://127.0.0.1:" + pool.port(), "worker", "x", address, 1);
        await("accepted and rejected shares", 30000, () -> m.accepted() == 1 && m.rejected() >= 1);
        assertEquals("http", m.lastTransport());
        // One block pays 2.5 ECO; the pool's balance is mirrored in the miner and saved as
        // server_balance_<address> with eight decimals.
        assertEquals(2.5, m.rewardEco(), 1e-9);
        assertEquals(pool.balance(address), m.balanceEco(), 1e-9);
        assertEquals("2.50000000", settings.get("server_balance_" + address, ""));
        // The accepted block is recorded in the phone's own chain as a pending reward block for
        // the mining address.
        JSONArray pending = phone.chain().pendingRewardBlocks(5);
        assertEquals(1, pending.length());
        assertEquals(address, pending.getJSONObject(0).getString("miner_address"));
        String hash = pending.getJSONObject(0).getString("block_hash");
        await("peer has the reward block", 30000, () -> peer.chain().hasBlock(hash));

        m.stop();
        // The counter is read after a one-second settle and again 500 ms later; equal values show
        // hashing has really ended, not just been asked to end.
        Thread.sleep(1000);
        long hashes = m.hashes();
        Thread.sleep(500);
        assertEquals(hashes, m.hashes());
        assertFalse(m.isRunning());
    }

    @Test
    public void p2pTransportMinesThroughAMiningRelayPeer() throws Exception {
        // The phone's only seed is a relay peer that is connected to the working pool.
        EcoMinerEngine m = miner("p2p", "127.0.0.1:" + relay(poolUrl).port());
        await("relay peer", 30000, () -> phone.connected() == 1 && phone.hasMiningRelayPeer());
        // The pool URL is empty because the p2p transport sends its work through the relay peer,
        // which holds poolUrl.
        m.start("", "worker", "x", address, 1);
        await("shares through the relay", 30000, () -> m.accepted() >= 2);
        assertEquals("p2p", m.lastTransport());
        assertTrue(pool.balance(address) >= 0.5);
    }

    @Test
    public void transportSettingChoosesBetweenRelayAndHttp() throws Exception {
        // p2p with no seeds has no relay to use, so the miner reports the error and never hashes.
        EcoMinerEngine m = miner("p2p", "");
        m.start(poolUrl, "worker", "x", address, 1);
        await("no relay error", 30000, () -> "No mining-relay-v1 peer connected".equals(m.lastError()));
        assertEquals(0, m.hashes());
        m.stop();

        // A relay that can't reach its pool: auto falls back to HTTP, p2p reports the relay's error.
        phone.addPeer("127.0.0.1:" + relay("http://127.0.0.1:1/server/api.php").port());
        // The miner was stopped, so the new setting takes effect on the next start.
        settings.put("mining_transport", "auto");
        await("relay peer", 30000, () -> phone.connected() == 1 && phone.hasMiningRelayPeer());
        m.start(poolUrl, "worker", "x", address, 1);
        await("accepted over http", 30000, () -> m.accepted() >= 1);
        assertEquals("http", m.lastTransport());
        // The fallback is logged together with the relay's error text.
        assertTrue(log().contains("HTTP fallback: pool unreachable"));
        // The setting is changed while mining; the miner switches back to the relay and reports
        // the relay's pool error.
        settings.put("mining_transport", "p2p");
        await("relay error", 30000, () -> m.lastError() != null && m.lastError().startsWith("pool unreachable"));
    }

    @Test
    public void addressesAndWorkPayloadsAreChecked() throws Exception {
        EcoMinerEngine m = miner("http", "");
        try {
            // The four-character ECO_ prefix is replaced; start throws before the miner runs.
            m.start(poolUrl, "worker", "x", "eco1" + address.substring(4), 1);
            fail("an address without ECO_ was taken");
        } catch (IllegalArgumentException expected) {
            assertFalse(m.isRunning());
        }
        // The pool refuses an ECO_ name that is no address; its message is the miner's error.
        m.start(poolUrl, "worker", "x", "ECO_nothing", 1);
        await("pool refusal", 30000, () -> "valid eco_address required".equals(m.lastError()));
        m.stop();

        // A pool that answers every request with work the miner must refuse, counting how many
        // times it is asked.
        AtomicInteger asked = new AtomicInteger();
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> {
            asked.incrementAndGet();
            byte[] body = "{\"ok\":true,\"work\":{\"job_id\":\"j\",\"header_prefix\":\"00\",\"target\":\"ff\"}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        try {
            m.start("http://127.0.0.1:" + bad.getAddress().getPort(), "worker", "x", address, 1);
            // A second request shows that a bad payload makes the miner ask again instead of
            // stopping.
            await("retried", 30000, () -> asked.get() >= 2);
            assertEquals("bad ECO work payload", m.lastError());
            assertTrue(log().contains("[ERROR] ECO miner work error: bad ECO work payload"));
            // No hashes are done on work that was refused.
            assertEquals(0, m.hashes());
        } finally {
            m.stop();
            bad.stop(0);
        }
    }

    /**
     * Signs m with the desk identity and writes it as one protocol frame, as a real peer would.
     */
    private static void send(DataOutputStream out, NodeIdentityStore id, JSONObject m) throws Exception {
        P2pProtocol.writeFrame(out, id.sign(m).toString());
    }

    @Test
    public void aBetterConnectedChainPausesMiningUntilTheNodeHasSynced() throws Exception {
        // A desktop peer two reward blocks ahead that hands out one header per request.
        PhoneContext desk = new PhoneContext("desk");
        // The desk chain gets two reward blocks, so its tip and chain work exceed the phone's.
        EcoChainStore chain = new EcoChainStore(desk);
        for (int i = 1; i <= 2; i++) {
            chain.recordAcceptedServerReward(address, new JSONObject().put("accepted", true).put("result_type", "block").put("block_candidate", 1)
                    .put("confirmation_id", "cnf" + i).put("job_id", "job" + i).put("reward_eco", 2.5), "0000000" + i, "desk");
        }
        NodeIdentityStore id = new NodeIdentityStore(desk);
        EcoMinerEngine m = miner("http", "");
        m.start(poolUrl, "worker", "x", address, 1);
        // Mining must be running on the phone's own chain before the stronger peer appears.
        await("mining", 30000, () -> m.accepted() >= 1);
        try (Socket s = new Socket("127.0.0.1", nodes.port(phone))) {
            // The eight-second read timeout makes a missing frame fail the test instead of hanging
            // it.
            s.setSoTimeout(8000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // The HELLO advertises the desk chain's tip and work, which the phone sees as a
            // better-connected chain.
            send(out, id, new JSONObject().put("type", "HELLO").put("protocol", "ECO-P2P/2").put("network_id", "eco-main-easy-v1")
                    .put("node_id", id.nodeId).put("challenge", "c1").put("tip_height", chain.tipHeight()).put("tip_hash", chain.tipHash())
                    .put("chain_work", chain.chainWork()).put("timestamp", System.currentTimeMillis() / 1000));
            // Reads and drops the phone's answer to the HELLO.
            P2pProtocol.readFrame(in);
            // While the node is behind, the miner pauses with this error and clears its job id.
            await("waiting for sync", 30000, () -> "Waiting for blockchain sync".equals(m.lastError()));
            long accepted = m.accepted();
            assertEquals("", m.jobId());
            // The node's own follow-up request after the first block is throttled; the miner asks again.
            for (int served = 0; served < 2; ) {
                JSONObject f = new JSONObject(P2pProtocol.readFrame(in));
                if ("GET_HEADERS".equals(f.optString("type"))) {
                    // A limit of 1 returns one header per request, so two blocks need at least two
                    // rounds of requests.
                    JSONObject found = chain.headersAfterLocator(f.getJSONArray("locator"), 1);
                    send(out, id, new JSONObject().put("type", "HEADERS").put("request_id", f.get("request_id")).put("headers", found.get("headers"))
                            .put("common_ancestor", found.get("common_ancestor")).put("tip_height", chain.tipHeight())
                            .put("tip_hash", chain.tipHash()).put("chain_work", chain.chainWork()));
                } else if ("GET_BLOCKS".equals(f.optString("type"))) {
                    send(out, id, new JSONObject().put("type", "BLOCKS").put("request_id", f.get("request_id")).put("blocks", chain.blocksByHashes(f.getJSONArray("hashes"))));
                    // served counts BLOCKS replies; the loop ends after two, one for each desk
                    // block.
                    served++;
                }
            }
            // Mining has resumed once the tips match, a new job is held and more shares have been
            // accepted than before the pause.
            await("synced and mining again", 30000, () -> phone.chain().tipHash().equals(chain.tipHash())
                    && !m.jobId().isEmpty() && m.accepted() > accepted);
        }
    }
}
