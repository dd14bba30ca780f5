/*
 * Sets up a direct TCP connection to a peer by simultaneous open. Each side first runs a Probe,
 * which sends a signed request to the rendezvous server from a bound local port and learns the
 * public host and port the server saw. The lower node id sends TCP_PUNCH_OFFER with its endpoint,
 * the higher one replies TCP_PUNCH_ANSWER with its own, and the lower one sets a start time in
 * TCP_PUNCH_GO. Both then connect from their probe port to the other's endpoint and hand the
 * socket to Host. pending holds one attempt per peer, retry blocks a peer for three minutes, and
 * generation plus attempting let close abandon work in flight.
 */
package net.galnora.app.p2p;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

final class TcpPunch implements AutoCloseable {
    interface Host { String nodeId(); String registryUrl(); JSONObject sign(JSONObject data) throws Exception; boolean running(); void send(String peer, JSONObject message) throws Exception; void connected(String peer, Socket socket, boolean inbound) throws Exception; void log(String event, String message); }

    /**
     * until is the expiry in epoch milliseconds checked by cleanup. started marks that connect has
     * been scheduled, so a repeated message cannot start it twice.
     */
    static final class Pending { Probe probe; String token; InetSocketAddress remote; boolean started; long until; }
    static final class Probe implements AutoCloseable {
        Socket socket;
        final String host;
        final int port,localPort;
        Probe(Host host) throws Exception{
            // Appends the action parameter with ? or &, depending on whether the registry URL
            // already has a query.
            URL url=new URL(host.registryUrl()+(host.registryUrl().contains("?")?"&":"?")+"action=eco_p2p_relay");
            if(!"http".equals(url.getProtocol())&&!"https".equals(url.getProtocol()))throw new IOException("invalid_rendezvous_url");
            // Address reuse is set before binding so that connect can later bind a new socket to
            // the same localPort while this one is still open.
            Socket socket=new Socket(); socket.setReuseAddress(true); socket.bind(new InetSocketAddress("0.0.0.0",0)); localPort=socket.getLocalPort();
            try{
                InetAddress registryAddress=null;
                // Only IPv4 is used, matching endpoint, which rejects any host containing a colon.
                for(InetAddress address:InetAddress.getAllByName(url.getHost())) if(address instanceof Inet4Address){registryAddress=address;break;}
                if(registryAddress==null)throw new IOException("no_ipv4_rendezvous");int registryPort=url.getPort()>0?url.getPort():("https".equals(url.getProtocol())?443:80);
                socket.connect(new InetSocketAddress(registryAddress,registryPort),6000);socket.setSoTimeout(6000);
                if("https".equals(url.getProtocol())){
                    // TLS is layered over the already bound and connected socket, which keeps its
                    // local port. HTTPS endpoint identification checks the certificate against the
                    // URL host.
                    SSLSocketFactory tls=(SSLSocketFactory)SSLSocketFactory.getDefault();SSLSocket secure=(SSLSocket)tls.createSocket(socket,url.getHost(),registryPort,true);
                    SSLParameters parameters=secure.getSSLParameters();parameters.setEndpointIdentificationAlgorithm("HTTPS");secure.setSSLParameters(parameters);
                    secure.startHandshake();socket=secure;
                }
                String id=UUID.randomUUID().toString().replace("-","");
                JSONObject unsigned=new JSONObject().put("type","RELAY_PROBE").put("network_id","eco-main-easy-v1").put("node_id",host.nodeId()).put("probe_id",id).put("timestamp",System.currentTimeMillis()/1000L);
                byte[] body=("message="+URLEncoder.encode(host.sign(unsigned).toString(),"UTF-8")).getBytes(StandardCharsets.UTF_8);
                String requestHead="POST "+(url.getFile().isEmpty()?"/":url.getFile())+" HTTP/1.1\r\nHost: "+url.getAuthority()+"\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "+body.length+"\r\nConnection: keep-alive\r\n\r\n";
                socket.getOutputStream().write(requestHead.getBytes(StandardCharsets.US_ASCII));socket.getOutputStream().write(body);socket.getOutputStream().flush();
                InputStream input=socket.getInputStream();String status=line(input);if(!status.startsWith("HTTP/1.1 200")&&!status.startsWith("HTTP/1.0 200"))throw new IOException("rendezvous_http_rejected");
                // Reads at most 64 header lines, up to the blank line. substring(15) skips the 15
                // characters of "content-length:".
                int length=-1;for(int index=0;index<64;index++){String response=line(input);if(response.isEmpty())break;if(response.toLowerCase(Locale.ROOT).startsWith("content-length:"))length=Integer.parseInt(response.substring(15).trim());}
                // A missing, zero or over-16384 length rejects the reply, and readFully waits for
                // exactly that many bytes.
                if(length<1||length>16384)throw new IOException("rendezvous_requires_content_length");byte[] response=new byte[length];new DataInputStream(input).readFully(response);
                // The reply must echo the random probe_id, which ties it to this request.
                JSONObject answer=new JSONObject(new String(response,StandardCharsets.UTF_8));if(!answer.optBoolean("ok")||!id.equals(answer.optString("probe_id")))throw new IOException("rendezvous_probe_unsupported");
                InetSocketAddress endpoint=endpoint(answer);this.host=endpoint.getAddress().getHostAddress();port=endpoint.getPort();this.socket=socket;
            }catch(Exception error){socket.close();throw error;}
        }
        /**
         * Reads one byte at a time so nothing past the line is consumed, leaving the body for
         * readFully. A line over 8192 bytes or a closed stream throws.
         */
        static String line(InputStream input)throws Exception{ByteArrayOutputStream out=new ByteArrayOutputStream();for(int index=0;index<8192;index++){int value=input.read();if(value<0)throw new EOFException();if(value=='\n')return new String(out.toByteArray(),StandardCharsets.US_ASCII).replace("\r","");out.write(value);}throw new IOException("http_header_too_long");}
        public void close(){ if(socket!=null)try{socket.close();}catch(Exception ignored){} socket=null; }
    }
    final Host host; final ExecutorService executor; final Map<String, Pending> pending=new ConcurrentHashMap<>(); final Map<String, Long> retry=new ConcurrentHashMap<>();
    volatile int generation=0;
    final Set<Socket> attempting=ConcurrentHashMap.newKeySet();
    TcpPunch(Host host, ExecutorService executor){ this.host=host; this.executor=executor; }

    synchronized void maybeStart(String peer, boolean punchCapable){ cleanup();
        // Only the side whose node id sorts lower starts. It also needs punch support, no attempt
        // already pending for the peer, fewer than two pending peers and no retry block.
        if(!punchCapable || host.nodeId().compareTo(peer)>=0 || pending.containsKey(peer) || pending.size()>=2 || retry.containsKey(peer))return;
        // The three-minute block is set before the probe runs, so a failing probe is not retried
        // for that peer until the block lapses. session captures generation so that a probe
        // finishing after close is discarded.
        retry.put(peer, System.currentTimeMillis()+180_000); int session=generation;
        executor.submit(() -> { Probe probe=null; try{
            probe=new Probe(host); if(!host.running()||generation!=session){probe.close();return;}
            // The 32-character token matches the length receive requires, and the attempt expires
            // after 40 seconds.
            Pending state=new Pending(); state.probe=probe; state.token=UUID.randomUUID().toString().replace("-",""); state.until=System.currentTimeMillis()+40_000;
            pending.put(peer,state); host.send(peer,new JSONObject().put("type","TCP_PUNCH_OFFER").put("punch_id",state.token).put("host",probe.host).put("port",probe.port)); host.log("TCP_PUNCH_OFFER",peer);
        }catch(Exception ex){ if(probe!=null)probe.close(); pending.remove(peer); host.log("TCP_PUNCH_UNAVAILABLE",ex.toString()); } });
    }

    void receive(String peer, JSONObject message) throws Exception { synchronized(this){ cleanup(); String type=message.optString("type"); String token=message.optString("punch_id");
        if(token.length()!=32)return;
        if("TCP_PUNCH_OFFER".equals(type)){
            // An offer is accepted only from a peer with a lower id, mirroring maybeStart, and
            // under the same pending and retry limits. endpoint checks the offered address before
            // any probe is made.
            if(peer.compareTo(host.nodeId())>=0||pending.containsKey(peer)||pending.size()>=2||retry.containsKey(peer))return;InetSocketAddress learned=endpoint(message);
            retry.put(peer,System.currentTimeMillis()+180_000);Probe probe=new Probe(host);Pending state=new Pending();state.probe=probe;state.token=token;state.remote=learned;state.until=System.currentTimeMillis()+40_000;pending.put(peer,state);
            // If the answer cannot be sent, the pending entry and the probe are undone, but the
            // retry block stays.
            try{host.send(peer,new JSONObject().put("type","TCP_PUNCH_ANSWER").put("punch_id",token).put("host",probe.host).put("port",probe.port));}catch(Exception error){pending.remove(peer);probe.close();throw error;}
            return;
        }
        // The token must match the stored attempt, and started stops a duplicate ANSWER or GO from
        // launching a second connect.
        Pending state=pending.get(peer);if(state==null||!token.equals(state.token)||state.started)return;long start;
        // On the answer, the lower-id side records the peer's endpoint and picks a start 8 seconds
        // ahead, in epoch seconds, giving GO time to arrive.
        if("TCP_PUNCH_ANSWER".equals(type)&&host.nodeId().compareTo(peer)<0){state.remote=endpoint(message);start=System.currentTimeMillis()/1000+8;host.send(peer,new JSONObject().put("type","TCP_PUNCH_GO").put("punch_id",token).put("start_at",start));}
        else if("TCP_PUNCH_GO".equals(type)&&peer.compareTo(host.nodeId())<0){start=message.optLong("start_at");long delay=start-System.currentTimeMillis()/1000;if(delay<-2||delay>15)return;}
        else return;
        state.started=true;executor.submit(()->connect(peer,state,start));
    } }

    /**
     * Rejects IPv6 literals, hosts that UpnpIgd.publicAddress does not accept, and ports below
     * 1024 or above 65535; for example, port 80 fails.
     */
    static InetSocketAddress endpoint(JSONObject message)throws Exception{String remoteHost=message.optString("host","");int remotePort=message.optInt("port",0);if(remoteHost.contains(":")||!UpnpIgd.publicAddress(remoteHost)||remotePort<1024||remotePort>65535)throw new IOException("invalid_punch_endpoint");return new InetSocketAddress(InetAddress.getByName(remoteHost),remotePort);

    }

    /**
     * Sleeps until startedAt, given in epoch seconds, so both sides dial at about the same moment.
     */
    void connect(String peer, Pending state, long startedAt) { Socket socket=null; try { Thread.sleep(Math.max(0,startedAt*1000-System.currentTimeMillis()));
        // Makes up to three dials, 200 ms apart. It stops early once the host stops running or
        // this attempt is no longer the pending entry for the peer.
        for(int attempt=0;attempt<3&&host.running()&&pending.get(peer)==state;attempt++){
            Socket candidate=new Socket();
            // Registering the candidate lets close abort a dial that is blocked in connect.
            try{candidate.setReuseAddress(true);attempting.add(candidate);
                // Binding the probe's local port makes the dial leave from the port whose public
                // endpoint the rendezvous reported.
                try{candidate.bind(new InetSocketAddress("0.0.0.0",state.probe.localPort));candidate.connect(state.remote,4_000);socket=candidate;break;}
                catch(IOException ex){attempting.remove(candidate);candidate.close();}
            }catch(Throwable error){socket=candidate;throw error;}
            Thread.sleep(200);
        }
        // inbound is true on the higher-id side, which answered the offer.
        if(socket==null||!host.running()) throw new IOException("simultaneous_open_failed"); attempting.remove(socket); socket.setSoTimeout(45_000); host.connected(peer,socket,host.nodeId().compareTo(peer)>0);
    } catch(Exception ex){ host.log("TCP_PUNCH_FAILED",peer+" "+ex.toString()); if(socket!=null){attempting.remove(socket);try{socket.close();}catch(Exception ignored){}} }
    catch(Throwable error){ if(socket!=null){attempting.remove(socket);try{socket.close();}catch(Exception ignored){}} throw error; }
    finally { state.probe.close(); pending.remove(peer,state); } }

    /**
     * Bumping generation makes probe tasks already submitted discard their result. Closing the
     * sockets in attempting interrupts dials in progress.
     */
    public synchronized void close(){generation++;for(Pending state:pending.values())state.probe.close();pending.clear();for(Socket socket:attempting){try{socket.close();}catch(Exception ignored){}}attempting.clear();}
    /**
     * Iterates a copy of pending, closing the probe of each attempt past its 40-second expiry. It
     * also lifts retry blocks whose three minutes have passed.
     */
    void cleanup(){long now=System.currentTimeMillis();for(Map.Entry<String,Pending> entry:new ArrayList<>(pending.entrySet()))if(now>entry.getValue().until){pending.remove(entry.getKey());entry.getValue().probe.close();}retry.entrySet().removeIf(entry->entry.getValue()<now);}
}
