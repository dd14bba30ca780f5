package net.galnora.app.p2p;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Callable;

import net.galnora.app.chain.*;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.testing.PhoneContext;
import net.galnora.stubs.EcoServerStub;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The node's chain download over HTTP and its reward reconcile, against the ECO server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NodeServerSyncTest {
    private final EcoServerStub server = new EcoServerStub();
    private final List<AndroidP2pNode> nodes = new ArrayList<>();
    private EcoWallet alice;
    private int port;

    @Before
    public void setUp() throws Exception {
        port = freePort();
        alice = EcoWallet.generate();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    @After
    public void tearDown() {
        for (AndroidP2pNode n : nodes) n.stop();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve() throws Exception {
        server.start(port);
        server.setShareTarget(EcoServerStub.MAX_TARGET);
        server.setBlockTarget(EcoServerStub.MAX_TARGET);
    }

    private static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    private AndroidP2pNode node(String name, int listen) throws Exception {
        AndroidP2pNode n = new AndroidP2pNode(new PhoneContext(name));
        nodes.add(n);
        n.start(listen, "");
        return n;
    }

    private static JSONObject api(String action, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://pool.example/server/api.php?action=" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /** A block found through the pool by Alice's miner and recorded on the phone's chain for its owner. */
    private JSONObject rewardBlock(EcoChainStore chain, String owner) throws Exception {
        JSONObject work = api("eco_get_work&eco_address=" + alice.address, new JSONObject()).getJSONObject("work");
        JSONObject ack = api("eco_submit_work", new JSONObject().put("job_id", work.get("job_id")).put("nonce", "00000000").put("eco_address", alice.address));
        return chain.recordAcceptedServerReward(alice.address, ack, "00000000", owner);
    }

    /** Two reward blocks another phone mined and proposed: the server's chain. */
    private EcoChainStore minedChain() throws Exception {
        EcoChainStore m = new EcoChainStore(new PhoneContext("miner"));
        for (int i = 0; i < 2; i++) { rewardBlock(m, "peerM"); EcoServerLedgerClient.reconcilePendingRewards(m, "peerM", null); }
        return m;
    }

    private static Object field(Object o, String name, Object value) throws Exception {
        Field f = AndroidP2pNode.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) f.set(o, value);
        return f.get(o);
    }

    private static void tick(AndroidP2pNode n, String name) throws Exception {
        Method m = AndroidP2pNode.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(n);
    }

    private static void waitFor(Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !check.call(); Thread.sleep(50))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /** A peer with the given tip; returns its socket after the handshake. */
    private static Socket peer(int nodePort, int tip) throws Exception {
        Socket s = new Socket("127.0.0.1", nodePort);
        s.setSoTimeout(15000);
        NodeIdentityStore me = new NodeIdentityStore(new PhoneContext("peer"));
        JSONObject hello = new JSONObject().put("type", "HELLO").put("protocol", "ECO-P2P/2").put("network_id", "eco-main-easy-v1")
                .put("node_id", me.nodeId).put("listen_port", 9).put("challenge", "c").put("tip_height", tip).put("tip_hash", "eco_x");
        P2pProtocol.writeFrame(new DataOutputStream(s.getOutputStream()), me.sign(hello).toString());
        P2pProtocol.readFrame(new DataInputStream(s.getInputStream()));
        return s;
    }

    @Test
    public void aNodeWithNoPeerDownloadsTheChainFromTheServer() throws Exception {
        serve();
        EcoChainStore mined = minedChain();
        AndroidP2pNode n = node("n", freePort());
        waitFor(() -> n.httpBootstrapStatus().startsWith("imported"));
        assertEquals("imported 2; height 2", n.httpBootstrapStatus());
        assertEquals("http-bootstrap", n.syncSource());
        assertEquals(mined.tipHash(), n.chain().tipHash());
    }

    @Test
    public void aFailedOrEmptyAnswerWaitsAMinuteAndAPeerWithAChainIsLeftToSync() throws Exception {
        int listen = freePort();
        AndroidP2pNode n = node("n", listen);
        waitFor(() -> n.httpBootstrapStatus().startsWith("error: "));
        serve();
        minedChain();
        field(n, "lastHttpBootstrap", 0L);
        tick(n, "httpBootstrapTick");
        assertEquals("no request before the minute is out", 0, server.requests("eco_get_blocks_since"));

        try (Socket s = peer(listen, 5)) {
            waitFor(() -> n.peerSummaries().toString().contains("\"ACTIVE\""));
            field(n, "nextHttpChainRetry", 0L);
            field(n, "lastHttpBootstrap", 0L);
            tick(n, "httpBootstrapTick");
            assertEquals("a peer has a longer chain", 0, server.requests("eco_get_blocks_since"));
        }
        waitFor(() -> !n.peerSummaries().toString().contains("\"ACTIVE\""));
        tick(n, "httpBootstrapTick");
        assertEquals("imported 2; height 2", n.httpBootstrapStatus());

        field(n, "lastHttpBootstrap", 0L);
        tick(n, "httpBootstrapTick");
        assertEquals("waiting for complete blocks; height 2", n.httpBootstrapStatus());
        assertEquals("http-awaiting-complete-blocks", n.syncSource());
        int asked = server.requests("eco_get_blocks_since");
        field(n, "lastHttpBootstrap", 0L);
        tick(n, "httpBootstrapTick");
        assertEquals(asked, server.requests("eco_get_blocks_since"));
    }

    @Test
    public void rewardReconcilePublishesConfirmsAppliesAndReannounces() throws Exception {
        serve();
        // Alice's miner on phone a found a block; phones b and c hold it. Each node's first tick runs at its start.
        AndroidP2pNode a = new AndroidP2pNode(new PhoneContext("a")), b = new AndroidP2pNode(new PhoneContext("b")), c = new AndroidP2pNode(new PhoneContext("c"));
        nodes.addAll(List.of(a, b, c));
        JSONObject block = rewardBlock(a.chain(), a.nodeId());
        String hash = block.getString("block_hash");
        int listen = freePort();
        a.start(listen, "");
        Socket watcher = peer(listen, 0);
        waitFor(() -> a.directConnected() == 1);
        for (AndroidP2pNode o : List.of(b, c)) {
            assertEquals(1, o.chain().importBlocks(new JSONArray().put(block)));
            o.start(freePort(), "");
        }
        waitFor(() -> server.blocks().length() == 1 && server.blocks().getJSONObject(0).getInt("peer_confirmations_count") == 2);
        JSONObject kept = server.blocks().getJSONObject(0);
        assertEquals(hash, kept.getString("block_hash"));
        JSONArray by = kept.getJSONArray("confirmed_by");
        assertEquals(Set.of(b.nodeId(), c.nodeId()), Set.of(by.getString(0), by.getString(1)));

        tick(a, "rewardReconcileTick");
        assertEquals("fully_confirmed", a.chain().blockByHash(hash).getString("status"));
        assertTrue(a.wanEventSummaries().toString().contains("REWARD_CONFIRMED · updated=1"));
        DataInputStream in = new DataInputStream(watcher.getInputStream());
        for (JSONObject f; ; ) {
            f = new JSONObject(P2pProtocol.readFrame(in));
            if ("BLOCK".equals(f.optString("type")) && "fully_confirmed".equals(f.getJSONObject("block").optString("status"))) break;
        }
        watcher.close();
    }

    @Test
    public void withNothingPendingTheReconcileLeavesTheServerAlone() throws Exception {
        serve();
        AndroidP2pNode n = node("n", freePort());
        waitFor(() -> !"not needed".equals(n.httpBootstrapStatus()));
        tick(n, "rewardReconcileTick");
        String[] ledger = {"eco_submit_block_proposals", "eco_confirm_block_hash", "eco_get_block_confirmations"};
        for (String action : ledger) assertEquals(action, 0, server.requests(action));

        rewardBlock(n.chain(), n.nodeId());
        tick(n, "rewardReconcileTick");
        assertEquals(1, server.requests("eco_submit_block_proposals"));
        assertEquals(1, server.blocks().length());
    }
}
