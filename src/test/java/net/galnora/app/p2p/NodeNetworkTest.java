/*
 * Robolectric tests that drive AndroidP2pNode against a faked active network, a UPnP gateway stub,
 * and a local HTTP server that stands in for the registry. Each test sets the network's transports
 * and capabilities through the ConnectivityManager shadow and starts nodes via node(). It then
 * checks the node's reported state, its peer table and events, the gateway's mappings, or the
 * announce bodies the server kept. setUp brings up the LAN and routes plain HTTP through the local
 * server as a proxy. tearDown stops every started node, the gateway and the server, deletes link
 * d0, and clears the proxy properties.
 */
package net.galnora.app.p2p;

import static android.net.NetworkCapabilities.*;
import static net.galnora.app.testing.P2pNodes.*;
import static net.galnora.app.testing.Reflect.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import net.galnora.app.AppStateStore;
import net.galnora.app.testing.Netns;
import net.galnora.app.testing.PhoneContext;
import net.galnora.stubs.IgdStub;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Network state, UPnP and LAN discovery of the node; the phone's LAN address is on link d0. */
@RunWith(RobolectricTestRunner.class)
public class NodeNetworkTest {
    /**
     * Transport sets passed to net(). One network may carry several transports, as in the ordering
     * test.
     */
    private static final int[] WIFI = {TRANSPORT_WIFI}, CELL = {TRANSPORT_CELLULAR}, ETH = {TRANSPORT_ETHERNET};
    /**
     * Every node started by node() is kept here, so tearDown can stop it even when an assertion
     * fails partway through a test.
     */
    private final List<AndroidP2pNode> nodes = new ArrayList<>();
    private final IgdStub router = new IgdStub("203.0.113.7");
    /**
     * Announce bodies are appended from the HTTP server's handler thread while the test thread
     * reads them, so the list must tolerate concurrent access.
     */
    private final List<String> announces = new CopyOnWriteArrayList<>();
    private HttpServer registry;

    @Before
    public void setUp() throws Exception {
        Netns.lanUp();
        // The registry/relay/chain host: keeps announces, answers 404.
        registry = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 404 with no body. Only requests whose URI contains eco_peer_announce
        // have their body recorded first.
        registry.createContext("/", ex -> {
            if (ex.getRequestURI().toString().contains("eco_peer_announce")) announces.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        registry.start();
        // With the JVM HTTP proxy pointed at this server, plain-HTTP requests made through the
        // JDK's URL connections reach it whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + registry.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        for (AndroidP2pNode n : nodes) n.stop();
        router.stop();
        registry.stop(0);
        // Deleting link d0 drops the addresses a test added to it, so they do not carry into the
        // next test.
        Netns.sh("ip link del d0");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The active network, on d0's LAN. */
    private static void net(int[] transports, int... caps) throws Exception {
        // Capabilities and link properties are both set on the current active network, so each
        // call replaces the previous fake state rather than adding another network.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) shadowOf(nc).addTransportType(t);
        for (int c : caps) shadowOf(nc).addCapability(c);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.50.10"), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    private AndroidP2pNode node(String name, int port) throws Exception {
        AndroidP2pNode n = new AndroidP2pNode(new PhoneContext(name));
        // The registry URL uses the port the local server was bound to, since it listens on an
        // ephemeral port.
        n.setRegistryUrl("http://127.0.0.1:" + registry.getAddress().getPort() + "/server/api.php");
        nodes.add(n);
        n.start(port, "");
        return n;
    }

    /**
     * Joins four fields, transport, WAN mode, validated and metered, so a single string compare
     * checks them all, for example "wifi NAT_OR_LAN true false".
     */
    private static String state(AndroidP2pNode n) {
        return n.networkTransport() + " " + n.wanMode() + " " + n.networkValidated() + " " + n.networkMetered();
    }

    private static JSONObject frame(Socket s) throws Exception {
        return new JSONObject(P2pProtocol.readFrame(new DataInputStream(s.getInputStream())));
    }

    /** Returns the node's HELLO_ACK. */
    private static JSONObject hello(Socket s, NodeIdentityStore me) throws Exception {
        JSONObject m = new JSONObject().put("type", "HELLO").put("protocol", "ECO-P2P/2").put("network_id", "eco-main-easy-v1").put("node_id", me.nodeId);
        // listen_port 9 and challenge "c" are added before signing, so the signature covers them.
        // The node's reply is read as the next frame.
        P2pProtocol.writeFrame(new DataOutputStream(s.getOutputStream()), me.sign(m.put("listen_port", 9).put("challenge", "c")).toString());
        return frame(s);
    }

    @Test
    public void networkStateFollowsTheActiveNetworkAndARouteChangeResetsPeers() throws Exception {
        net(WIFI, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED);
        int port = freePort();
        AndroidP2pNode a = node("a", port);
        // The network was faked as validated and not metered, so validated reads true and metered
        // reads false.
        assertEquals("wifi NAT_OR_LAN true false", state(a));
        NodeIdentityStore me = new NodeIdentityStore(new PhoneContext("peer"));
        try (Socket s = new Socket("127.0.0.1", port)) {
            hello(s, me);
            // The first maintenance pings; the next is 10 s away.
            while (!"PING".equals(frame(s).optString("type"))) {}
            // Once a signed peer has connected inbound, the WAN mode changes from NAT_OR_LAN to
            // inbound-observed.
            assertEquals("DIRECT_INBOUND_OBSERVED", a.wanMode());

            // Only the validated capability is dropped; transport and LAN address stay the same,
            // so the direct session must survive.
            net(WIFI, NET_CAPABILITY_NOT_METERED);
            a.runWanProbeNow();
            await(() -> events(a).contains("WAN_PROBE_DONE"));
            assertFalse(a.networkValidated());
            assertEquals("no route change", 1, a.directConnected());

            net(CELL);
            a.runWanProbeNow();
            // Splitting on WAN_PROBE_DONE gives three pieces only after the second probe has
            // finished, and the switch to cellular must also close the session.
            await(() -> events(a).split("WAN_PROBE_DONE").length == 3 && events(a).contains("SESSION_CLOSED"));
            assertEquals("mobile MOBILE_CGNAT_LIKELY false true", state(a));
            assertEquals(0, a.directConnected());
            // The dropped peer is set back to CANDIDATE with its next_retry cleared to 0.
            assertEquals("CANDIDATE 0", peer(a, me.nodeId).getString("state") + " " + peer(a, me.nodeId).getLong("next_retry"));
        }
    }

    @Test
    public void transportsCountInOrderVpnCellularWifiEthernet() throws Exception {
        AndroidP2pNode a = new AndroidP2pNode(new PhoneContext("a"));
        // Each pair puts Wi-Fi alongside a transport that must win over it (VPN, then cellular),
        // and Ethernet alone is the last case.
        int[][] networks = {{TRANSPORT_WIFI, TRANSPORT_VPN}, {TRANSPORT_WIFI, TRANSPORT_CELLULAR}, ETH};
        String[] states = {"vpn VPN", "mobile MOBILE_CGNAT_LIKELY", "ethernet NAT_OR_LAN"};
        for (int i = 0; i < networks.length; i++) {
            net(networks[i]);
            // No node is started here. refreshNetworkState is invoked with false directly on the
            // node to reread the faked network.
            call(a, "refreshNetworkState", false);
            // No capabilities are set, so every state ends in not validated and metered.
            assertEquals(states[i] + " false true", state(a));
        }
        // A global IPv6 address on d0 (nodad skips duplicate detection) turns cellular into a
        // direct IPv6 candidate. That address then becomes the public host, in full uncompressed
        // form.
        Netns.must("ip -6 addr add 2001:db8::7/64 dev d0 nodad");
        net(CELL);
        call(a, "refreshNetworkState", false);
        assertEquals("MOBILE_IPV6_DIRECT_CANDIDATE", a.wanMode());
        assertEquals("2001:db8:0:0:0:0:0:7", a.publicDirectHost());
    }

    @Test
    public void upnpMapsTheListenPortAdvertisesItAndUnmapsOnStop() throws Exception {
        net(WIFI);
        router.start();
        int port = freePort();
        // Another client first maps the same external port for a different internal host, so the
        // node's own mapping, the second entry, must use a different external port.
        new UpnpIgd("other").maintain("127.0.0.2", port); // another device holds the port
        AndroidP2pNode a = node("a", port);
        await(() -> !a.publicDirectHost().isEmpty());
        assertEquals("203.0.113.7", a.publicDirectHost());
        IgdStub.Mapping mine = router.mappings().get(1);
        assertEquals("192.168.50.10:" + port, mine.internalClient + ":" + mine.internalPort);
        assertNotEquals(port, mine.externalPort);
        try (Socket s = new Socket("127.0.0.1", port)) {
            JSONObject ack = hello(s, new NodeIdentityStore(new PhoneContext("peer")));
            // The ack reports the LAN address as listen_host, and the gateway's external address
            // plus the mapped external port as the advertised endpoint.
            assertEquals("192.168.50.10", ack.getString("listen_host"));
            assertEquals("203.0.113.7:" + mine.externalPort, ack.getString("advertised_host") + ":" + ack.getInt("advertised_port"));
        }
        a.runWanProbeNow();
        await(() -> events(a).contains("WAN_PROBE_DONE"));
        String url = URLEncoder.encode("tcp://203.0.113.7:" + mine.externalPort, "UTF-8");
        // The newest announce after the probe must carry the mapped endpoint, URL-encoded, as a
        // form field. The surrounding & characters make it a whole field rather than part of a
        // longer value.
        assertTrue(announces.toString(), announces.get(announces.size() - 1).contains("&public_listen_url=" + url + "&"));
        a.stop();
        // Stopping the node removes only its own mapping; the other client's mapping remains.
        await(() -> router.mappings().size() == 1);
        assertEquals("127.0.0.2", router.mappings().get(0).internalClient);
    }

    @Test
    public void upnpUnmapsWhenTurnedOffOrOffWifiAndEthernet() throws Exception {
        net(WIFI);
        router.start();
        AndroidP2pNode a = node("a", freePort());
        AppStateStore settings = new AppStateStore(new PhoneContext("a"));
        await(() -> router.mappings().size() == 1);
        // UPnP is turned off through the stored settings of a separate store built on the same
        // phone name the node uses.
        settings.put("p2p_upnp_enabled", "0");
        // Each polling pass runs upnpTick, which returns null, and then checks the gateway. The
        // mapping must be gone once the setting is off.
        await(() -> call(a, "upnpTick") == null && router.mappings().isEmpty());
        settings.put("p2p_upnp_enabled", "1");
        // With UPnP back on, Ethernet gets a mapping just as Wi-Fi does, while the following
        // switch to cellular removes it again.
        net(ETH);
        call(a, "refreshNetworkState", false);
        await(() -> call(a, "upnpTick") == null && router.mappings().size() == 1);
        net(CELL);
        call(a, "refreshNetworkState", false);
        await(() -> call(a, "upnpTick") == null && router.mappings().isEmpty());
    }

    @Test
    public void nodesOnWifiFindEachOtherByLanBeaconAndConnect() throws Exception {
        net(WIFI);
        int port = freePort();
        AndroidP2pNode a = node("a", port), b = node("b", freePort());
        await(() -> a.directConnected() == 1 && b.directConnected() == 1);
        assertTrue(events(b).contains("LAN_BEACON_RX · peer=" + a.nodeId() + " endpoint=192.168.50.10:" + port));
        assertEquals("lan-broadcast", peer(b, a.nodeId()).getString("source"));
    }

    @Test
    public void beaconsOnlyOnWifiOrEthernetAndOnlySignedPrivateOnesCount() throws Exception {
        AndroidP2pNode a = node("a", freePort());
        // No network has been faked yet, so a beacon attempt sends nothing.
        call(a, "lanDiscoveryBeacon");
        assertFalse(events(a).contains("LAN_BEACON_TX"));
        net(ETH);
        call(a, "refreshNetworkState", false);
        call(a, "lanDiscoveryBeacon");
        // On Ethernet the beacon goes out and reports two targets.
        assertTrue(events(a).contains("LAN_BEACON_TX · targets=2"));

        await(() -> events(a).contains("LAN_DISCOVERY_LISTEN"));
        NodeIdentityStore me = new NodeIdentityStore(new PhoneContext("peer"));
        // A non-private address is added to d0 to act as the source of the outside beacon.
        Netns.must("ip addr add 198.51.100.7/32 dev d0");
        try (DatagramSocket lan = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket wan = new DatagramSocket(0, InetAddress.getByName("198.51.100.7"))) {
            // The good one comes last.
            for (String id : new String[] {"unsigned", "foreign", "outside", "good"}) {
                // Each refused beacon differs from good in one way. Unsigned is not signed,
                // foreign names another network id, and outside is sent from the non-private
                // address.
                JSONObject beacon = new JSONObject().put("type", "LAN_BEACON").put("node_id", id).put("listen_port", 9)
                        .put("network_id", id.equals("foreign") ? "other-net-v1" : "eco-main-easy-v1");
                byte[] data = (id.equals("unsigned") ? beacon : me.sign(beacon)).toString().getBytes("UTF-8");
                (id.equals("outside") ? wan : lan).send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 6089));
            }
        }
        // The earlier beacons are checked only after good, the last one sent, has shown up in the
        // peer table.
        await(() -> peer(a, "good").has("node_id"));
        for (String refused : new String[] {"unsigned", "foreign", "outside"}) assertFalse(refused, peer(a, refused).has("node_id"));
    }
}
