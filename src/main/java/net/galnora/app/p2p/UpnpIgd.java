package net.galnora.app.p2p;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * UPnP Internet Gateway Device client. maintain() finds the gateway by SSDP from the local
 * address, reads its WANIPConnection (or WANPPPConnection) control URL from the description, asks
 * the external address and maps a TCP port to localAddress:listenPort with a lease that later
 * maintain() calls renew. close() deletes the mapping. The mapping description carries the node's
 * key fingerprint, so it can be told from another device's.
 */
final class UpnpIgd {
    private static final int LEASE_SECONDS = 3600;
    private static final int TIMEOUT_MS = 2000;

    private final String fingerprint;
    private String controlUrl = "", serviceType = "", mappedLocal = "";
    private volatile int mappedListen;
    private volatile int externalPort;
    private volatile String externalHost = "";
    private volatile String status = "off";

    UpnpIgd(String fingerprint) { this.fingerprint = fingerprint == null ? "" : fingerprint; }

    /** The gateway's external address while a mapping stands and that address is public, else "". */
    String publicHost() { String host = externalHost; return externalPort > 0 && publicAddress(host) ? host : ""; }

    String status() { return status; }

    int publicPort(int listenPort) { int port = externalPort; return port > 0 && listenPort == mappedListen ? port : listenPort; }

    /**
     * Finds the gateway when none is known, then adds or renews the mapping of listenPort (each call
     * renews the lease). A new local address or port drops the old mapping first. A failure leaves no
     * mapping, forgets the gateway and is told in status().
     */
    synchronized void maintain(String localAddress, int listenPort) {
        if (localAddress == null || localAddress.isEmpty() || listenPort <= 0) { close(); status = "no_local_address"; return; }
        if (!localAddress.equals(mappedLocal) || listenPort != mappedListen) close();
        mappedLocal = localAddress; mappedListen = listenPort;
        try {
            if (controlUrl.isEmpty() && !discover(localAddress)) { status = "no_gateway"; return; }
            String external = soap("GetExternalIPAddress", "", "NewExternalIPAddress");
            externalPort = addMapping(localAddress, listenPort);
            externalHost = external;
            status = "mapped " + external + ":" + externalPort + " -> " + localAddress + ":" + listenPort + (publicAddress(external) ? "" : " (not public)");
        } catch (Exception e) {
            externalPort = 0; controlUrl = ""; externalHost = "";
            status = "error " + e.getMessage();
        }
    }

    /** Deletes the mapping, if any, and forgets the gateway. */
    synchronized void close() {
        int port = externalPort;
        externalPort = 0; externalHost = ""; mappedLocal = ""; mappedListen = 0;
        if (port > 0 && !controlUrl.isEmpty()) {
            try { soap("DeletePortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port + "</NewExternalPort><NewProtocol>TCP</NewProtocol>", null); } catch (Exception ignored) {}
        }
        controlUrl = ""; serviceType = "";
        status = "off";
    }

    /**
     * Maps the listen port itself when the gateway allows it. A port another device holds (error 718)
     * moves the mapping to ports picked from the fingerprint. A gateway that only takes permanent
     * leases (error 725) gets lease 0.
     */
    private int addMapping(String localAddress, int listenPort) throws Exception {
        int[] ports = IntStream.of(externalPort > 0 ? externalPort : listenPort, listenPort,
                1024 + Math.floorMod(fingerprint.hashCode(), 64000), 1024 + Math.floorMod(fingerprint.hashCode() * 31 + 7, 64000)).distinct().toArray();
        IOException last = null;
        for (int port : ports) {
            for (int lease : new int[] { LEASE_SECONDS, 0 }) {
                try {
                    soap("AddPortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port + "</NewExternalPort><NewProtocol>TCP</NewProtocol>"
                            + "<NewInternalPort>" + listenPort + "</NewInternalPort><NewInternalClient>" + localAddress + "</NewInternalClient>"
                            + "<NewEnabled>1</NewEnabled><NewPortMappingDescription>galnora " + fingerprint + "</NewPortMappingDescription>"
                            + "<NewLeaseDuration>" + lease + "</NewLeaseDuration>", null);
                    return port;
                } catch (IOException e) {
                    last = e;
                    if (!"upnp_725".equals(e.getMessage())) break;
                }
            }
            if (!"upnp_718".equals(last.getMessage())) throw last;
        }
        throw last;
    }

    /** SSDP M-SEARCH from localAddress; the first answer whose description names a WAN connection wins. */
    private boolean discover(String localAddress) throws IOException {
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(localAddress), 0))) {
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
            byte[] buf = new byte[2048];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try { socket.receive(reply); } catch (SocketTimeoutException e) { return false; }
                String location = "";
                for (String line : new String(buf, 0, reply.getLength(), StandardCharsets.US_ASCII).split("\r\n")) {
                    if (line.regionMatches(true, 0, "LOCATION:", 0, 9)) location = line.substring(9).trim();
                }
                try { if (!location.isEmpty() && readDescription(location)) return true; } catch (Exception ignored) {}
            }
        }
    }

    private boolean readDescription(String location) throws Exception {
        Document doc = parse(http(new URL(location), null, null));
        String base = text(doc.getDocumentElement(), "URLBase");
        URL root = new URL(base.isEmpty() ? location : base);
        NodeList services = doc.getElementsByTagNameNS("*", "service");
        for (String wanted : new String[] { ":WANIPConnection:", ":WANPPPConnection:" }) {
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                String type = text(service, "serviceType"), control = text(service, "controlURL");
                if (type.contains(wanted) && !control.isEmpty()) { serviceType = type; controlUrl = new URL(root, control).toString(); return true; }
            }
        }
        return false;
    }

    /** One SOAP action; a gateway fault comes back as IOException "upnp_<errorCode>". */
    private String soap(String action, String args, String result) throws Exception {
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\">"
                + args + "</u:" + action + "></s:Body></s:Envelope>";
        Document doc = parse(http(new URL(controlUrl), "\"" + serviceType + "#" + action + "\"", envelope));
        return result == null ? "" : text(doc.getDocumentElement(), result);
    }

    private static byte[] http(URL url, String soapAction, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                conn.setRequestProperty("SOAPAction", soapAction);
                try (OutputStream out = conn.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                String error = "";
                try (InputStream err = conn.getErrorStream()) { if (err != null) error = text(parse(readAll(err)).getDocumentElement(), "errorCode"); } catch (Exception ignored) {}
                throw new IOException(error.isEmpty() ? "upnp_http_" + code : "upnp_" + error);
            }
            try (InputStream in = conn.getInputStream()) { return readAll(in); }
        } finally { conn.disconnect(); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Text of the first descendant with this local name, or "". */
    private static String text(Element parent, String localName) {
        NodeList found = parent.getElementsByTagNameNS("*", localName);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }

    /**
     * True only for a literal IPv4 address that is globally routable: not 0/8, private (10/8,
     * 172.16/12, 192.168/16), shared 100.64/10, loopback, link-local, multicast, reserved 240/4 or
     * broadcast. Names are never resolved.
     */
    static boolean publicAddress(String host) {
        if (host == null || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        String[] parts = host.split("\\.");
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) { b[i] = Integer.parseInt(parts[i]); if (b[i] > 255) return false; }
        if (b[0] == 0 || b[0] == 10 || b[0] == 127 || b[0] >= 224) return false;
        if (b[0] == 100 && b[1] >= 64 && b[1] <= 127) return false;
        if (b[0] == 169 && b[1] == 254) return false;
        if (b[0] == 172 && b[1] >= 16 && b[1] <= 31) return false;
        return !(b[0] == 192 && b[1] == 168);
    }
}
