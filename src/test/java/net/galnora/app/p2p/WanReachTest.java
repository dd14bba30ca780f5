/*
 * Runs AndroidP2pNode instances in one JVM against EcoServerStub, which answers registry and relay
 * actions at an api.php URL. The tests cover announcing to the registry and dialling peers learnt
 * from it, choosing a registry peer's host and port, and carrying chat, blocks and a transfer over
 * signed relay frames. They also cover replacing a relay session with a direct TCP connection by
 * hole punching, and validating punch endpoints. Private members are reached through the Reflect
 * helpers call and field. Netns commands change loopback addresses and traffic control, and
 * tearDown deletes those changes after every test.
 */
package net.galnora.app.p2p;

import static net.galnora.app.testing.P2pNodes.*;
import static net.galnora.app.testing.Reflect.*;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.crypto.EcoTransaction;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.testing.Netns;
import net.galnora.app.testing.P2pNodes;
import net.galnora.app.testing.PhoneContext;
import net.galnora.stubs.EcoServerStub;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registry, HTTP relay and TCP hole punch against the ECO server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WanReachTest {
    private final EcoServerStub server = new EcoServerStub();
    private final P2pNodes nodes = new P2pNodes();
    /**
     * Set by serve; node and post build their URLs from it, so serve must run first in each test.
     */
    private String registry;

    @After
    public void tearDown() throws Exception {
        nodes.stopAll();
        server.stop();
        EcoServerStub.unproxyThisJvm();
        Netns.sh("ip link del d0");
        Netns.sh("ip addr del 203.0.113.1/32 dev lo");
        Netns.sh("tc qdisc del dev lo root");
    }

    /** The stand-in on bind, reached through the proxy setting; each node's registry URL names host. */
    private void serve(String bind, String host) throws Exception {
        // Port 0 lets the system pick a free port, which server.port() reads back for the registry
        // URL.
        server.start(bind, 0);
        server.proxyThisJvm();
        registry = "http://" + host + ":" + server.port() + "/server/api.php";
    }

    private AndroidP2pNode node(String name) throws Exception {
        AndroidP2pNode n = nodes.start(name, "");
        // Every node started here points at the same registry, so nodes in one test can find each
        // other through it.
        n.setRegistryUrl(registry);
        return n;
    }

    private JSONObject post(String action, String form) throws Exception {
        // The action goes in the query string and the form in the POST body. The whole reply body
        // is parsed as one JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(registry + "?action=" + action).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /** Another registered node, as its announce reads: form fields with URL values already encoded. */
    private JSONObject announce(String id, String fields) throws Exception {
        // Each announce carries last_probe_status=3 before the caller's fields. The "off" announce
        // later appends last_probe_status=5 as well, and that node is then left out.
        return post("eco_peer_announce", "miner_id=" + id + "&last_probe_status=3&" + fields);
    }

    /**
     * Listen URLs contain ':' and '/', which would break the form if sent raw.
     */
    private static String url(String v) throws Exception { return URLEncoder.encode(v, "UTF-8"); }

    @Test
    public void registryAnnouncesLearnsPeersAndDialsThem() throws Exception {
        Netns.lanUp();
        serve("127.0.0.1", "127.0.0.1");
        try (ServerSocket desktop = new ServerSocket(0)) {
            // A node on this LAN that doesn't poll the relay, and one on another private LAN.
            announce("desktop", "lan_listen_url=" + url("tcp://192.168.50.10:" + desktop.getLocalPort()));
            announce("far", "lan_listen_url=" + url("tcp://10.20.30.40:7000"));
            AndroidP2pNode a = node("a");
            // The first maintenance announces a; the next one dials what it learnt.
            P2pNodes.await("the announce", 30000, () -> a.registryStatus().startsWith("online"));
            assertEquals(1, a.registryPeers());
            assertEquals(3, a.networkNodes());
            assertEquals(3, a.registeredNodes());
            assertTrue(events(a).contains("REGISTRY_SKIP_PRIVATE · local=192.168.50.10 peer=10.20.30.40"));
            // Announcing far again returns the peer list; its entry at index 1 is read as a's own
            // announce.
            JSONObject self = announce("far", "").getJSONArray("peers").getJSONObject(1);
            assertEquals(a.nodeId(), self.getString("miner_id"));
            assertEquals("tcp://192.168.50.10:" + nodes.port(a), self.getString("lan_listen_url"));
            // a dials desktop on a later maintenance, so accept waits up to 25 s instead of
            // blocking the test indefinitely.
            desktop.setSoTimeout(25000);
            try (Socket s = desktop.accept()) {
                // The first frame a sends on a new connection must be HELLO with its own node id.
                JSONObject hello = new JSONObject(P2pProtocol.readFrame(new DataInputStream(s.getInputStream())));
                assertEquals("HELLO " + a.nodeId(), hello.getString("type") + " " + hello.getString("node_id"));
            }
            server.stop();
            // Splitting on the marker gives one more piece than there are events. Waiting for the
            // count to grow shows that a new probe has finished, whatever probes ran earlier.
            int probes = events(a).split("WAN_PROBE_DONE").length;
            a.runWanProbeNow();
            P2pNodes.await("the probe", 30000, () -> events(a).split("WAN_PROBE_DONE").length > probes);
            // With the server stopped, the forced probe must end in an error status, and both node
            // counts must read -1.
            assertTrue(a.registryStatus(), a.registryStatus().startsWith("error: "));
            assertEquals(-1, a.networkNodes());
            assertEquals(-1, a.registeredNodes());
        }
    }

    @Test
    public void aRegistryPeerGetsTheFirstRoutableHostAndTheMatchingPort() throws Exception {
        Netns.lanUp();
        serve("127.0.0.1", "127.0.0.1");
        AndroidP2pNode a = node("a");
        String[][] cases = {
            {"lan_listen_url=tcp://192.168.50.20:7001&public_listen_url=tcp://203.0.113.9:7002", "192.168.50.20"},
            {"lan_listen_url=tcp://10.0.0.2:7001&listen_url=tcp://203.0.113.9:7002", "203.0.113.9"},
            {"observed_ip=198.51.100.4", "198.51.100.4"},
            {"lan_listen_url=tcp://198.51.100.5:7001&observed_ip=10.1.1.1", "198.51.100.5"},
            {"listen_url=tcp://192.168.50.30:7001", "192.168.50.30"},
            {"lan_listen_url=tcp://192.168.7.2:7001&observed_ip=127.0.0.1", ""},
        };
        for (String[] c : cases) {
            JSONObject payload = new JSONObject();
            // Values go straight into the JSON payload, so they need no URL encoding here.
            for (String kv : c[0].split("&")) payload.put(kv.split("=")[0], kv.split("=")[1]);
            // The case's payload string doubles as the failure message.
            assertEquals(c[0], c[1], call(a, "chooseRegistryHost", payload));
        }
        // The port comes from the listen URL on the chosen host; offline nodes are left out.
        announce("pub", "port=6088&listen_url=" + url("tcp://192.168.50.21:7003") + "&public_listen_url=" + url("tcp://203.0.113.9:7004"));
        announce("off", "lan_listen_url=" + url("tcp://192.168.50.22:7005") + "&last_probe_status=5");
        // One registry tick is run directly instead of waiting for the node's own maintenance
        // schedule.
        call(a, "registryTick");
        assertEquals(1, a.registryPeers());
        assertFalse(peer(a, "off").has("node_id"));
        assertEquals("203.0.113.9:7004 registry", peer(a, "pub").getString("host") + ":" + peer(a, "pub").getInt("port") + " " + peer(a, "pub").getString("source"));
    }

    @Test
    public void relayConnectsNodesWithoutADirectEndpoint() throws Exception {
        serve("127.0.0.1", "127.0.0.1");
        // a holds a confirmed reward block and a transfer spending it; b only the genesis block.
        EcoChainStore chain = new EcoChainStore(new PhoneContext("a"));
        EcoWallet w = EcoWallet.generate();
        // A share accepted as a block, with a reward of 5.0; recording it gives a its reward
        // block.
        JSONObject share = new JSONObject().put("accepted", true).put("result_type", "block").put("block_candidate", 1)
                .put("confirmation_id", "c1").put("job_id", "job-c1").put("reward_eco", 5.0);
        String block = chain.recordAcceptedServerReward(w.address, share, "00c0ffee", "me").getString("block_hash");
        // The transfer below spends this reward, so the test confirms it twice, with distinct ids,
        // before building the transfer.
        chain.applyVerifiedRewardConfirmation(block, "p1");
        chain.applyVerifiedRewardConfirmation(block, "p2");
        // Sends 1.0 of the 5.0 reward to a freshly generated address, signed with w's WIF.
        JSONObject tx = EcoTransaction.create(w.address, EcoWallet.generate().address, 1.0, "", "me", chain.spendableUtxosForNewTransaction(w.address), w.wif);
        assertTrue(chain.importTransaction(tx));

        AndroidP2pNode a = node("a"), b = node("b");
        P2pNodes.await("relay sessions", 30000, () -> events(a).contains("RELAY_SESSION_ACTIVE · peer=" + b.nodeId()) && events(b).contains("RELAY_SESSION_ACTIVE · peer=" + a.nodeId()));
        assertEquals(1, a.relayConnected());
        assertEquals(1, b.relayConnected());
        // The test expects the nodes to meet only through the relay, with no direct session on
        // either side.
        assertEquals(0, a.directConnected() + b.directConnected());
        a.sendChat(b.nodeId(), "hello through the relay", null);
        // b must receive the chat, adopt a's reward block as its tip and hold the transfer, all
        // carried as relay frames.
        P2pNodes.await("chat, blocks and the transfer", 30000, () -> b.chatMessages().toString().contains("hello through the relay")
                && b.chain().tipHash().equals(block) && b.chain().transactionById(tx.getString("txid")) != null);
        assertEquals(a.nodeId(), b.chatMessages().getJSONObject(0).getString("from_node"));

        // b falls silent; a drops it once 45 s have passed since its last frame.
        b.stop();
        // field returns the node's own map of each relay peer's last frame time in epoch seconds,
        // so writing to it changes what a sees.
        Map<String, Long> seen = field(a, "relayLastSeen");
        P2pNodes.await("the stale relay peer dropped", 30000, () -> {
            // Backdating b to 46 s ago on every poll passes the 45 s limit without waiting it out;
            // the write repeats until a drops b.
            if (a.relayConnected() > 0) seen.put(b.nodeId(), System.currentTimeMillis() / 1000 - 46);
            return a.relayConnected() == 0;
        });
        assertTrue(events(a).contains("RELAY_DISCONNECT · peer=" + b.nodeId() + " stale"));
        // A dropped relay peer stays known, in BACKOFF state.
        assertEquals("BACKOFF", peer(a, b.nodeId()).getString("state"));
    }

    @Test
    public void relayFramesMustBeSignedByTheirSenderWithinASession() throws Exception {
        serve("127.0.0.1", "127.0.0.1");
        // Built directly and never started, so frames reach it only through the relayHandleFrame
        // calls below.
        AndroidP2pNode a = new AndroidP2pNode(new PhoneContext("a"));
        a.setRegistryUrl(registry);
        // c and d are bare identities: they sign frames but run no node.
        NodeIdentityStore c = new NodeIdentityStore(new PhoneContext("c")), d = new NodeIdentityStore(new PhoneContext("d"));
        JSONObject getAddr = new JSONObject().put("type", "GET_ADDR");
        JSONObject chat = new JSONObject().put("type", "CHAT_MESSAGE").put("to_node", a.nodeId()).put("body", "hi")
                .put("message_id", "0123456789abcdef0123456789abcdef");
        JSONObject hello = new JSONObject().put("type", "HELLO").put("protocol", "ECO-P2P/2").put("network_id", "eco-main-easy-v1")
                .put("node_id", c.nodeId).put("public_key", c.publicKeyB64).put("challenge", "x");
        // The frame is signed as GET_ADDR and its type is changed afterwards, so the signature no
        // longer covers its contents.
        JSONObject tampered = c.sign(getAddr).put("type", "GET_HEADERS");
        call(a, "relayHandleFrame", c.nodeId, tampered.toString());
        // Relayed as coming from d but signed by c, so it is refused as a source mismatch.
        call(a, "relayHandleFrame", d.nodeId, c.sign(getAddr).toString());
        // c has no session yet: a signed GET_ADDR is refused as from an unauthenticated virtual
        // peer, and the next frame, a signed chat, as from an unknown offline sender.
        call(a, "relayHandleFrame", c.nodeId, c.sign(getAddr).toString());
        call(a, "relayHandleFrame", c.nodeId, c.sign(chat).toString());
        // a sent no HELLO to c, so a HELLO_ACK from c has nothing to answer and is logged with
        // expected=none.
        call(a, "relayHandleFrame", c.nodeId, c.sign(new JSONObject(hello.toString()).put("type", "HELLO_ACK").put("ack_for", "x")).toString());
        String e = events(a);
        for (String reject : new String[] {"from=" + c.nodeId + " bad_signature", "source_mismatch expected=" + d.nodeId + " signed=" + c.nodeId,
                "unauthenticated_virtual_peer=" + c.nodeId, "unknown_offline_sender=" + c.nodeId, "bad_hello_ack from=" + c.nodeId + " expected=none"})
            assertTrue(reject, e.contains("RELAY_FRAME_REJECT · " + reject));
        assertEquals(0, a.relayConnected());
        assertEquals(0, a.chatMessages().length());

        // A HELLO naming d's id but relayed as from c throws instead of being logged and skipped.
        try { call(a, "relayHandleFrame", c.nodeId, c.sign(new JSONObject(hello.toString()).put("node_id", d.nodeId)).toString()); fail(); }
        catch (IOException expected) { assertEquals("relay_hello_mismatch", expected.getMessage()); }
        // A matching signed HELLO opens the relay session, which the later GET_ADDR and chat need.
        call(a, "relayHandleFrame", c.nodeId, c.sign(hello).toString());
        assertEquals(1, a.relayConnected());
        String frame = c.sign(getAddr).toString();
        call(a, "relayHandleFrame", c.nodeId, frame);
        // Handing in the identical signed frame a second time throws replayed_frame.
        try { call(a, "relayHandleFrame", c.nodeId, frame); fail(); }
        catch (IOException expected) { assertEquals("replayed_frame", expected.getMessage()); }
        // a's HELLO_ACK and its answer to GET_ADDR wait at the relay for c, each signed by a.
        JSONArray queued = post("eco_p2p_relay", "message=" + url(c.sign(new JSONObject().put("type", "RELAY_POLL").put("node_id", c.nodeId)).toString())).getJSONArray("messages");
        // Queue order follows a's replies: the HELLO_ACK to c's challenge first, then the ADDR
        // answer to GET_ADDR.
        JSONObject ack = new JSONObject(queued.getJSONObject(0).getString("frame")), addr = new JSONObject(queued.getJSONObject(1).getString("frame"));
        assertEquals("HELLO_ACK x ADDR", ack.getString("type") + " " + ack.getString("ack_for") + " " + addr.getString("type"));
        assertTrue(NodeIdentityStore.verify(addr) && a.nodeId().equals(addr.getJSONObject("auth").getString("node_id")));
        // The same chat that was refused before the session now stores a message from c.
        call(a, "relayHandleFrame", c.nodeId, c.sign(chat).toString());
        assertEquals(c.nodeId, a.chatMessages().getJSONObject(0).getString("from_node"));
        // A refused frame in a poll leaves the frames queued after it to be handled.
        JSONObject again = new JSONObject(chat.toString()).put("body", "again").put("message_id", "fedcba9876543210fedcba9876543210");
        // Queues two frames for a at the relay: the already handled GET_ADDR, now a replay,
        // followed by a new chat.
        for (String f : new String[] {frame, c.sign(again).toString()})
            post("eco_p2p_relay", "message=" + url(c.sign(new JSONObject().put("type", "RELAY_SEND").put("node_id", c.nodeId).put("to_node", a.nodeId()).put("frame", f)).toString()));
        // relayTick is driven by hand with the private running flag set, because the node was
        // never started.
        field(a, "running", true);
        call(a, "relayTick");
        // The replay is refused, but the chat queued behind it is still stored, making two
        // messages.
        assertEquals(2, a.chatMessages().length());
    }

    @Test
    public void tcpPunchTurnsARelaySessionIntoADirectOne() throws Exception {
        // A second loopback address serves as the shared public address of both phones; tearDown
        // deletes it.
        Netns.must("ip addr add 203.0.113.1/32 dev lo");
        // Each phone's NAT drops unsolicited SYNs rather than answering them with a reset.
        Netns.must("tc qdisc add dev lo root handle 1: htb default 10");
        Netns.must("tc class add dev lo parent 1: classid 1:10 htb rate 10gbit");
        Netns.must("tc class add dev lo parent 1: classid 1:20 htb rate 10gbit");
        Netns.must("tc qdisc add dev lo parent 1:20 pfifo limit 0");
        Netns.must("tc filter add dev lo parent 1: protocol ip u32 match ip src 203.0.113.1/32 match ip dst 203.0.113.1/32 match u8 0x04 0x04 at 33 flowid 1:20");
        // Announces and relay posts reach the registry through the proxy (observed as 127.0.0.1, not
        // routable); probes connect to 203.0.113.1 itself and are seen from there.
        serve("0.0.0.0", "203.0.113.1");
        AndroidP2pNode a = node("a"), b = node("b");
        // The node with the smaller id is expected to send the punch offer and make the outbound
        // connection.
        AndroidP2pNode low = a.nodeId().compareTo(b.nodeId()) < 0 ? a : b, high = low == a ? b : a;
        // Allows 60 s, because a relay session and a punch offer must both finish before either
        // direct session exists.
        P2pNodes.await("punched sessions", 60000, () -> a.directConnected() == 1 && b.directConnected() == 1);
        assertEquals(0, a.relayConnected() + b.relayConnected());
        assertTrue(events(low).contains("TCP_PUNCH_OFFER · " + high.nodeId()));
        assertTrue(events(low).contains("HELLO_OK · node=" + high.nodeId() + " direction=outbound"));
        assertTrue(events(high).contains("INBOUND_ACCEPT · remote=/203.0.113.1:"));
        // No ordinary dial may appear in either log, so the direct sessions must come from the
        // punch alone.
        assertFalse(events(low) + events(high), (events(low) + events(high)).contains("CONNECT_ATTEMPT"));
    }

    @Test
    public void punchEndpointsArePublicIpv4WithAnUnprivilegedPort() throws Exception {
        assertEquals(new InetSocketAddress("203.0.113.5", 40000), TcpPunch.endpoint(new JSONObject().put("host", "203.0.113.5").put("port", 40000)));
        // Each refused pair breaks one rule: loopback, private, shared-range, IPv6, port 80
        // (privileged), or a host name instead of a literal.
        String[][] refused = {{"127.0.0.1", "40000"}, {"192.168.1.2", "40000"}, {"100.64.0.1", "40000"}, {"2001:db8::1", "40000"}, {"203.0.113.5", "80"}, {"punch.example", "40000"}};
        for (String[] r : refused) {
            try { TcpPunch.endpoint(new JSONObject().put("host", r[0]).put("port", Integer.parseInt(r[1]))); fail(r[0]); }
            catch (IOException expected) { assertEquals("invalid_punch_endpoint", expected.getMessage()); }
        }
    }
}
