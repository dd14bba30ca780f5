package net.galnora.app.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.galnora.stubs.IgdStub;
import org.junit.After;
import org.junit.Test;

public class UpnpIgdTest {
    /**
     * Started inside the tests that need it and stopped after each one, so the no-gateway test can
     * call maintain before any router is up.
     */
    private final IgdStub router = new IgdStub("203.0.113.7");

    @After
    public void stopRouter() throws Exception { router.stop(); }

    @Test
    public void maintainMapsTheListenPortRenewsItAndCloseRemovesIt() throws Exception {
        router.start();
        // Another device on the LAN already holds external port 6088.
        UpnpIgd other = new UpnpIgd("0ther");
        other.maintain("127.0.0.2", 6088);
        assertEquals(6088, other.publicPort(6088));

        UpnpIgd igd = new UpnpIgd("f1ngerprint");
        String before = igd.status();
        igd.maintain("127.0.0.1", 6088);
        List<IgdStub.Mapping> table = router.mappings();
        assertEquals(2, table.size());
        // Index 1 is taken as this client's entry because other's mapping was made first, so the
        // check relies on the router listing mappings in creation order.
        IgdStub.Mapping mine = table.get(1);
        assertTrue(mine.description.contains("f1ngerprint"));
        assertEquals("TCP", mine.protocol);
        assertEquals("127.0.0.1", mine.internalClient);
        assertEquals(6088, mine.internalPort);
        assertTrue(mine.leaseSeconds > 0);
        // External port 6088 already belongs to other, so this mapping must land on a different
        // external port, which publicPort then returns.
        assertNotEquals(6088, mine.externalPort);
        assertEquals(mine.externalPort, igd.publicPort(6088));
        assertEquals("203.0.113.7", igd.publicHost());
        String mapped = igd.status();
        assertNotEquals(before, mapped);

        // A later call renews the same mapping and leaves the status alone.
        igd.maintain("127.0.0.1", 6088);
        assertEquals(mapped, igd.status());
        assertEquals(2, router.mappings().size());

        igd.close();
        table = router.mappings();
        assertEquals(1, table.size());
        assertEquals("127.0.0.2", table.get(0).internalClient);
        assertEquals("", igd.publicHost());
        // With the mapping gone, publicPort falls back to the internal port it was given.
        assertEquals(6088, igd.publicPort(6088));
        assertNotEquals(mapped, igd.status());
    }

    @Test
    public void publicAddressTakesOnlyGloballyRoutableIpv4Literals() {
        for (String host : new String[] {"203.0.113.7", "198.51.100.20", "172.32.0.1", "100.128.0.1", "11.0.0.1", "223.255.255.254"})
            assertTrue(host, UpnpIgd.publicAddress(host));
        for (String host : new String[] {"10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.1.1", "127.0.0.1",
                "169.254.1.1", "100.64.0.1", "100.127.255.255", "224.0.0.1", "239.255.255.250", "240.0.0.1",
                "255.255.255.255", "0.1.2.3", "256.1.1.1", "1.2.3", "localhost", "gateway.example", "2001:db8::1", "", null})
            assertFalse(host, UpnpIgd.publicAddress(host));
    }

    @Test
    public void noGatewayOrAPrivateExternalAddressGivesNoPublicHost() throws Exception {
        UpnpIgd igd = new UpnpIgd("f1ngerprint");
        // The router is not started yet, so maintain finds no gateway; it must return without
        // throwing and leave publicPort echoing 6088.
        igd.maintain("127.0.0.1", 6088);
        assertEquals("", igd.publicHost());
        assertEquals(6088, igd.publicPort(6088));

        router.setExternalAddress("100.64.1.2");
        router.start();
        igd.maintain("127.0.0.1", 6088);
        assertEquals(1, router.mappings().size());
        assertEquals("", igd.publicHost());
    }
}
