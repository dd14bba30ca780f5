/*
 * Stands in for a home router's UPnP Internet Gateway Device (IGD:1), the gateway UpnpIgd talks to.
 * It answers SSDP M-SEARCH on 239.255.255.250:1900 (joined on loopback and on every other interface
 * that is up, so a search sent from a LAN address of the test's namespace reaches it) with the
 * LOCATION of its device description, serves that description, and runs a WANIPConnection:1 SOAP
 * control endpoint over a real port-mapping table: GetExternalIPAddress, AddPortMapping (records or
 * renews a lease; refuses a port held by another internal client with fault 718) and
 * DeletePortMapping (fault 714 for a missing entry). Leases run out as on a router.
 */
package net.galnora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Guards the port-mapping table, mappings() and start/stop with one lock, and prunes expired rows
 * before each SOAP action; unlike a router, it forwards no traffic and sends no periodic NOTIFY
 * announcements.
 */
public final class IgdStub {
    public static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    /** One row of the router's port-mapping table. */
    public static final class Mapping {
        public final String protocol, internalClient, description;
        public final int externalPort, internalPort, leaseSeconds;
        final long expiresAt;
        Mapping(String protocol, int externalPort, String internalClient, int internalPort, String description, int leaseSeconds) {
            this.protocol = protocol; this.externalPort = externalPort; this.internalClient = internalClient;
            this.internalPort = internalPort; this.description = description; this.leaseSeconds = leaseSeconds;
            expiresAt = leaseSeconds == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + leaseSeconds * 1000L;
        }
    }

    private final Map<String, Mapping> table = new LinkedHashMap<>();
    private volatile String externalAddress;
    private HttpServer http;
    private MulticastSocket ssdp;
    private Thread ssdpThread;

    public IgdStub(String externalAddress) { this.externalAddress = externalAddress; }

    public void setExternalAddress(String externalAddress) { this.externalAddress = externalAddress; }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/rootDesc.xml", this::description);
        http.createContext("/ctl/IPConn", this::control);
        http.start();
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(1900));
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && (ni.isLoopback() || ni.supportsMulticast())) ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), ni);
        }
        MulticastSocket socket = ssdp;
        ssdpThread = new Thread(() -> answerSearches(socket), "igd-stub-ssdp");
        ssdpThread.start();
    }

    /** Stops outside the lock: HttpServer.stop waits for a SOAP request that may be waiting for it. */
    public void stop() throws InterruptedException {
        MulticastSocket socket; Thread thread; HttpServer server;
        synchronized (this) { socket = ssdp; thread = ssdpThread; server = http; ssdp = null; ssdpThread = null; http = null; }
        if (socket != null) socket.close();
        if (thread != null) thread.join(2000);
        if (server != null) server.stop(0);
    }

    /** The live mappings, for tests to read. */
    public synchronized List<Mapping> mappings() {
        table.values().removeIf(m -> m.expiresAt < System.currentTimeMillis());
        return new ArrayList<>(table.values());
    }

    private void answerSearches(MulticastSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String req = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
                String st = header(req, "ST");
                // The MX and MAN headers go unchecked and the reply is sent at once, whereas a
                // UPnP device waits a random delay of up to MX seconds.
                if (!req.startsWith("M-SEARCH") || !(DEVICE.equals(st) || SERVICE.equals(st) || "ssdp:all".equals(st) || "upnp:rootdevice".equals(st))) continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: " + st
                        + "\r\nUSN: uuid:igd-stub::" + st + "\r\nSERVER: Linux UPnP/1.0 IgdStub/1\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/rootDesc.xml\r\n\r\n";
                byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return "";
    }

    private void description(HttpExchange ex) throws IOException {
        // Only the description and control contexts exist, so the SCPDURL and eventSubURL named
        // here return 404, unlike a device that serves its service description.
        respond(ex, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE + "</deviceType>"
                + "<friendlyName>IgdStub</friendlyName><UDN>uuid:igd-stub</UDN><deviceList><device>"
                + "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><deviceList><device>"
                + "<deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><serviceList><service>"
                + "<serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
                + "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL>"
                + "</service></serviceList></device></deviceList></device></deviceList></device></root>");
    }

    private void control(HttpExchange ex) throws IOException {
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "");
        if (!action.startsWith(SERVICE + "#")) { fault(ex, 401, "Invalid Action"); return; }
        action = action.substring(SERVICE.length() + 1);
        Document body;
        try {
            body = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
        } catch (Exception e) { fault(ex, 402, "Invalid Args"); return; }
        String result;
        synchronized (this) {
            mappings();
            switch (action) {
                case "GetExternalIPAddress":
                    result = "<NewExternalIPAddress>" + externalAddress + "</NewExternalIPAddress>";
                    break;
                case "AddPortMapping": {
                    String protocol = arg(body, "NewProtocol"), client = arg(body, "NewInternalClient");
                    int external, internal, lease;
                    try {
                        external = Integer.parseInt(arg(body, "NewExternalPort"));
                        internal = Integer.parseInt(arg(body, "NewInternalPort"));
                        lease = Integer.parseInt(arg(body, "NewLeaseDuration"));
                    } catch (NumberFormatException e) { fault(ex, 402, "Invalid Args"); return; }
                    if (external <= 0 || internal <= 0 || client.isEmpty() || !("TCP".equals(protocol) || "UDP".equals(protocol))) { fault(ex, 402, "Invalid Args"); return; }
                    Mapping held = table.get(protocol + " " + external);
                    if (held != null && !held.internalClient.equals(client)) { fault(ex, 718, "ConflictInMappingEntry"); return; }
                    // NewRemoteHost and NewEnabled are ignored, so a mapping sent with NewEnabled
                    // 0 is stored as active, where a router keeps it disabled.
                    table.put(protocol + " " + external, new Mapping(protocol, external, client, internal, arg(body, "NewPortMappingDescription"), lease));
                    result = "";
                    break;
                }
                case "DeletePortMapping":
                    if (table.remove(arg(body, "NewProtocol") + " " + arg(body, "NewExternalPort")) == null) { fault(ex, 714, "NoSuchEntryInArray"); return; }
                    result = "";
                    break;
                // Other WANIPConnection:1 actions, such as GetSpecificPortMappingEntry and
                // GetGenericPortMappingEntry, fault with 401 here, though the service defines
                // them.
                default:
                    fault(ex, 401, "Invalid Action"); return;
            }
        }
        respond(ex, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\""
                + SERVICE + "\">" + result + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private static String arg(Document body, String name) {
        NodeList found = body.getElementsByTagName(name);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        respond(ex, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void respond(HttpExchange ex, int status, String xml) throws IOException {
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
