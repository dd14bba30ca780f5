package net.galnora.app.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;
import org.json.JSONObject;

public final class AndroidP2pNode{
  private final AtomicBoolean upnpBusy=new AtomicBoolean();
  private final Map<String,String> relayKeys=new ConcurrentHashMap<>();
  private final Context appContext;
  private final NodeIdentityStore identity;
  private final UpnpIgd upnp;
  private final EcoChainStore chain;
  private final AppStateStore state;
  private final ExecutorService exec=Executors.newCachedThreadPool();
  private final Set<Socket> sockets=ConcurrentHashMap.newKeySet();
  private final Map<Socket,DataOutputStream> outs=new ConcurrentHashMap<>();
  private final Map<String,PeerInfo> peerTable=new ConcurrentHashMap<>();
  private final Map<String,Socket> nodeSockets=new ConcurrentHashMap<>();
  private volatile boolean running=false;
  private volatile long lastLanBeaconLog=0;
  private volatile int listenPort=6088;
  private volatile long lastRegistryTick=0;
  private volatile String networkTransport="unknown";
  private volatile String wanMode="UNKNOWN";
  private volatile String networkFingerprint="";
  private volatile String publicDirectHost="";
  private volatile String wanLastEvent="";
  private volatile boolean networkMetered=false;
  private volatile boolean networkValidated=false;
  private volatile boolean inboundObserved=false;
  private final ConcurrentLinkedDeque<String> wanEvents=new ConcurrentLinkedDeque<>();

  /** Send a P2P chat message or payment request to a node by node_id. */
  public JSONObject sendChat(String toNode,String body,String amountEco)throws Exception{
    String to=toNode==null?"":toNode.trim();
    String text=body==null?"":body.trim();
    // The recipient must be non-empty, at most 128 characters, and not this node.
    if(to.isEmpty()||to.equals(identity.nodeId)||to.length()>128)throw new IOException("invalid_recipient_node");
    if(text.isEmpty()||text.length()>2000)throw new IOException("message_must_be_1_to_2000_characters");
    boolean payment=amountEco!=null;
    String from=state.get("tx_from","");
    if(payment){
      // Malformed text throws NumberFormatException. A positive amount with at most 8 decimals
      // passes, so "1.50" is accepted and "0.000000001" is rejected. A payment also needs an ECO_
      // wallet.
      BigDecimal amount=new BigDecimal(amountEco);
      if(amount.signum()<=0||amount.scale()>8||amountEco.length()>40||!from.startsWith("ECO_"))throw new IOException("invalid_payment_request");}
    JSONObject body1=new JSONObject().put("type",payment?"PAYMENT_REQUEST":"CHAT_MESSAGE").put("to_node",to)
        .put("message_id",UUID.randomUUID().toString().replace("-","")).put("body",text)
        .put("wallet_address",from).put("timestamp",System.currentTimeMillis()/1000);
    if(payment)body1.put("amount_eco",amountEco);
    // A live socket is preferred. Otherwise a known relay key gets a signed copy, and with neither
    // the call fails before anything is recorded.
    Socket socket=nodeSockets.get(to);DataOutputStream out=socket==null?null:outs.get(socket);
    if(out!=null)send(out,body1);
    else if(relayKeys.containsKey(to))relaySendRaw(to,identity.sign(body1).toString());
    else throw new IOException("unknown_peer_identity_connect_first");
    // The copy through toString keeps the local-only fields out of the object that was sent.
    JSONObject local=new JSONObject(body1.toString()).put("from_node",identity.nodeId)
        .put("direction","outbound").put("delivery",out!=null?"sent_to_peer":"queued_offline");
    recordChat(local);
    return local;
  }

  /** WAN event log kept in memory and, best-effort, in the local app log. */
  private void wanLog(String event,String detail){
    long ts=System.currentTimeMillis()/1000;
    String line=ts+" · "+event+(detail==null||detail.isEmpty()?"":" · "+detail);
    wanLastEvent=line;
    wanEvents.addFirst(line);
    while(wanEvents.size()>120)wanEvents.pollLast();
    // A failing app log never breaks WAN logging.
    try{state.addLog("WAN",line);}catch(Exception ignored){}
  }

  private static boolean privateV4(String host){
    if(host==null)return false;
    String[] p=host.split("\\.");
    if(p.length!=4)return false;
    try{
      int a=Integer.parseInt(p[0]),b=Integer.parseInt(p[1]);
      return a==10||a==127||(a==192&&b==168)||(a==172&&b>=16&&b<=31)||(a==169&&b==254);
    }catch(Exception e){return false;}
  }

  private static boolean samePrivateLan(String a,String b){
    if(!privateV4(a)||!privateV4(b))return false;
    String[] x=a.split("\\."),y=b.split("\\.");
    // Matching the first three octets treats both addresses as being on the same /24.
    return x[0].equals(y[0])&&x[1].equals(y[1])&&x[2].equals(y[2]);
  }

  private static boolean globalAddress(InetAddress addr){
    return addr!=null&&!addr.isAnyLocalAddress()&&!addr.isLoopbackAddress()&&
        !addr.isLinkLocalAddress()&&!addr.isSiteLocalAddress()&&!addr.isMulticastAddress();
  }

  private static String endpointFor(String host,int port){
    if(host==null)return "";
    // IPv6 hosts are bracketed so their colons are not read as the port separator.
    return host.contains(":")?"["+host+"]:"+port:host+":"+port;
  }

  private static boolean isRelayPseudoHost(String host){
    if(host==null)return false;
    String h=host.trim().toLowerCase(Locale.ROOT);
    return "relay".equals(h)||"relay://".equals(h)||h.startsWith("relay:");
  }

  private static String[] parseEndpoint(String raw){
    String endpoint=raw==null?"":raw.trim();
    if(endpoint.isEmpty())return null;
    try{
      if(endpoint.startsWith("[")){
        int end=endpoint.indexOf(']');
        // "[::1]:6088" splits into "::1" and "6088". A bracket not followed by ':' yields null,
        // and a bracket at the very end lands in the catch and also yields null.
        if(end<1||end+1>endpoint.length()||endpoint.charAt(end+1)!=':')return null;
        return new String[]{endpoint.substring(1,end),endpoint.substring(end+2)};
      }
      // The last colon is used, so the port is whatever follows it. A leading colon, as in
      // ":6088", is rejected. The port is not checked to be numeric here.
      int colon=endpoint.lastIndexOf(':');
      return colon<=0?null:new String[]{endpoint.substring(0,colon),endpoint.substring(colon+1)};
    }catch(Exception e){return null;}
  }

  private String globalV6(){
    try{
      Enumeration<NetworkInterface> ifaces=NetworkInterface.getNetworkInterfaces();
      while(ifaces.hasMoreElements()){
        NetworkInterface iface=ifaces.nextElement();
        if(!iface.isUp()||iface.isLoopback())continue;
        Enumeration<InetAddress> addrs=iface.getInetAddresses();
        while(addrs.hasMoreElements()){
          InetAddress a=addrs.nextElement();
          if(a instanceof Inet6Address&&globalAddress(a)){
            String v=a.getHostAddress();
            // The zone suffix is stripped, so "fe80::1%wlan0"-style text becomes a bare address.
            // Only the first global IPv6 address found is returned.
            int z=v.indexOf('%');
            return z>0?v.substring(0,z):v;
          }
        }
      }
    }catch(Exception ignored){}
    return "";
  }

  private String networkFingerprintNow(){
    return networkTransport+"|"+localAddress()+"|"+publicDirectHost+"|"+
        networkValidated+"|"+networkMetered;
  }

  /** Observe the currently active Android network; on a route change, optionally reset sockets and peers. */
  private void refreshNetworkState(boolean allowRouteReset){
    String prevFingerprint=networkFingerprint;
    String prevMode=wanMode;
    String transport="unknown";
    boolean validated=false,metered=false;
    try{
      ConnectivityManager cm=(ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network active=cm==null?null:cm.getActiveNetwork();
      NetworkCapabilities caps=active==null||cm==null?null:cm.getNetworkCapabilities(active);
      if(caps!=null){
        // The order of these checks decides the label. A VPN wins over any other transport the
        // network also reports.
        if(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))transport="vpn";
        else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))transport="mobile";
        else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))transport="wifi";
        else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))transport="ethernet";
        validated=caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Without capabilities, metered and validated both stay false.
        metered=!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      }
    }catch(Exception e){wanLog("NETWORK_INSPECT_ERROR",e.toString());}
    String publicV6=globalV6();
    // A UPnP public host, when known, wins over the device's own global IPv6 address.
    publicDirectHost=upnp!=null&&!upnp.publicHost().isEmpty()?upnp.publicHost():publicV6;
    networkTransport=transport;networkValidated=validated;networkMetered=metered;
    if("vpn".equals(transport))wanMode="VPN";
    else if("mobile".equals(transport)&&!publicV6.isEmpty())wanMode="MOBILE_IPV6_DIRECT_CANDIDATE";
    else if("mobile".equals(transport))wanMode="MOBILE_CGNAT_LIKELY";
    else if(("wifi".equals(transport)||"ethernet".equals(transport))&&inboundObserved)
      wanMode="DIRECT_INBOUND_OBSERVED";
    else if("wifi".equals(transport)||"ethernet".equals(transport))wanMode="NAT_OR_LAN";
    else wanMode="UNKNOWN";
    String fp=networkFingerprintNow();
    networkFingerprint=fp;
    // The first observation only logs NETWORK_READY, because there is no previous route to reset.
    if(prevFingerprint.isEmpty())
      wanLog("NETWORK_READY","transport="+transport+" mode="+wanMode+
          " local="+localAddress()+" ipv6="+(publicV6.isEmpty()?"none":publicV6)+
          " validated="+validated+" metered="+metered);
    else if(!fp.equals(prevFingerprint)){
      wanLog("NETWORK_CHANGE","from="+prevMode+" to="+wanMode+" transport="+transport+
          " local="+localAddress()+" ipv6="+(publicV6.isEmpty()?"none":publicV6));
      // The registry timer is zeroed, so it counts as never having ticked after a change.
      lastRegistryTick=0;
      if(allowRouteReset&&running&&SessionPolicy.routeChanged(prevFingerprint,fp)){
        // Sockets are closed from a snapshot. DEAD peers are left alone, and the others become
        // CANDIDATE with their retry time cleared.
        for(Socket sock:new ArrayList<>(sockets)){try{sock.close();}catch(Exception ignored){}}
        for(PeerInfo pi:peerTable.values()){if(!"DEAD".equals(pi.state)){pi.state="CANDIDATE";pi.nextRetry=0;}}
      }
    }
  }

  /** Runs UPnP maintenance at most once at a time; overlapping ticks are skipped. */
  private void upnpTick(){
    try{
      // An early return here happens before the inner try, so the busy flag is only cleared by the
      // call that set it.
      if(!running||!upnpBusy.compareAndSet(false,true))return;
      try{
        if(!"1".equals(state.get("p2p_upnp_enabled","1"))){upnp.close();return;}
        // UPnP is only kept on Wi-Fi or Ethernet.
        if(!"wifi".equals(networkTransport)&&!"ethernet".equals(networkTransport)){upnp.close();return;}
        String before=upnp.status();
        upnp.maintain(localAddress(),listenPort);
        // The node may have stopped while maintain() ran, so the mapping is dropped.
        if(!running){upnp.close();return;}
        // The refresh passes false, so a UPnP status change updates publicDirectHost without
        // closing sockets.
        if(!before.equals(upnp.status())){wanLog("UPNP",upnp.status());refreshNetworkState(false);lastRegistryTick=0;}
      }finally{upnpBusy.set(false);}
    }catch(Throwable thrown){throw rethrow$(thrown);}
  }

  private int publicPort(){return upnp.publicPort(listenPort);}

  private static String tcpUrl(String host,int port){
    if(host.isEmpty())return "";
    String safe=host.contains(":")?"["+host+"]":host;
    return "tcp://"+safe+":"+port;
  }

  /**
   * Choose a routable host for a registry entry: a private address on the same LAN,
   * otherwise a public one. Unroutable private hosts are logged and omitted.
   */
  private String chooseRegistryHost(JSONObject payload){
    String local=localAddress();
    String lan=hostFromEndpoint(payload.optString("lan_listen_url",""));
    String direct=hostFromEndpoint(payload.optString("public_listen_url",""));
    if(direct.isEmpty())direct=hostFromEndpoint(payload.optString("listen_url",""));
    // observed_ip is used first, then public_ip, then remote_ip, when no listen URL gave a host.
    if(direct.isEmpty())direct=payload.optString("observed_ip",payload.optString("public_ip",
        payload.optString("remote_ip",""))).trim();
    // The preference order is: same-/24 private LAN, then public direct, then non-private LAN,
    // then same-LAN private direct.
    if(!lan.isEmpty()&&samePrivateLan(local,lan)){wanLog("REGISTRY_ROUTE","LAN "+lan);return lan;}
    if(!direct.isEmpty()&&!privateV4(direct)){wanLog("REGISTRY_ROUTE","WAN "+direct);return direct;}
    // A non-private LAN address can be used directly.
    if(!lan.isEmpty()&&!privateV4(lan)){wanLog("REGISTRY_ROUTE","DIRECT "+lan);return lan;}
    if(!direct.isEmpty()&&samePrivateLan(local,direct))return direct;
    if(!lan.isEmpty())wanLog("REGISTRY_SKIP_PRIVATE","local="+local+" peer="+lan+
        " (different LAN / WAN-unroutable)");
    return "";
  }

  public void addPeer(String endpointRaw){
    String endpoint=endpointRaw==null?"":endpointRaw.trim();
    if(endpoint.isEmpty())return;
    String[] endpointParts=parseEndpoint(endpoint);
    if(endpointParts==null)return;
    if(isRelayPseudoHost(endpointParts[0])){
      // Relay pseudo-endpoints are not socket targets.
      wanLog("DIRECT_SKIP_RELAY","endpoint="+endpoint+
          " reason=manual_or_gossip_relay_pseudo_endpoint");
      return;
    }
    try{
      // Only endpoints with a numeric port are remembered.
      String[] peerParts=endpointParts;
      String host=peerParts[0].trim();
      // A non-numeric port skips rememberPeer, but the connection attempt below still runs while
      // the node is running.
      int port=Integer.parseInt(peerParts[1].trim());
      rememberPeer("",host,port,"manual");
    }catch(Exception ignored){}
    if(running)exec.submit(()->connectEndpoint(endpoint));
  }

  /** Directed IPv4 broadcasts for the active LAN; global broadcast remains fallback. */
  private List<InetAddress> lanBroadcastAddresses(){
    LinkedHashSet<InetAddress> out=new LinkedHashSet<>();
    try{out.add(InetAddress.getByName("255.255.255.255"));}catch(Exception ignored){}
    try{
      ConnectivityManager cm=(ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network active=cm==null?null:cm.getActiveNetwork();
      LinkProperties lp=active==null||cm==null?null:cm.getLinkProperties(active);
      if(lp!=null)for(LinkAddress link:lp.getLinkAddresses()){
        if(!(link.getAddress() instanceof Inet4Address))continue;
        int prefix=link.getPrefixLength();if(prefix<0||prefix>32)continue;
        byte[] ip=link.getAddress().getAddress();
        int mask=prefix==0?0:(int)(0xFFFFFFFFL<<(32-prefix));
        int broadcast=(((ip[0]&0xFF)<<24)|((ip[1]&0xFF)<<16)|((ip[2]&0xFF)<<8)|(ip[3]&0xFF))|~mask;
        out.add(InetAddress.getByAddress(new byte[]{
            (byte)(broadcast>>>24),(byte)(broadcast>>>16),(byte)(broadcast>>>8),(byte)broadcast}));
      }
    }catch(Exception e){
      wanLog("LAN_DISCOVERY_BROADCAST_ERROR",e.toString());
    }
    return new ArrayList<>(out);
  }

  private JSONObject lanBeacon()throws Exception{
    JSONObject o=new JSONObject();
    o.put("type","LAN_BEACON");o.put("protocol","ECO-P2P/2");
    o.put("network_id","eco-main-easy-v1");o.put("node_id",identity.nodeId);
    o.put("listen_port",listenPort);o.put("tip_height",chain.tipHeight());
    o.put("tip_hash",chain.tipHash());o.put("chain_work",chain.chainWork());
    o.put("wallet_address",state.get("tx_from",""));o.put("timestamp",System.currentTimeMillis()/1000);
    // The beacon is signed with the node identity before it is sent.
    return identity.sign(o);
  }

  /** Periodic zero-configuration beacon for the active Wi-Fi/Ethernet segment. */
  private void lanDiscoveryBeacon(){
    try{
      // Beacons are only sent on Wi-Fi or Ethernet.
      if(!running||(!"wifi".equals(networkTransport)&&!"ethernet".equals(networkTransport)))return;
      DatagramSocket socket=null;
      try{
        byte[] data=lanBeacon().toString().getBytes("UTF-8");
        socket=new DatagramSocket();socket.setBroadcast(true);
        int sent=0;
        for(InetAddress target:lanBroadcastAddresses()){
          // Each target fails independently, and only successful sends are counted.
          try{socket.send(new DatagramPacket(data,data.length,target,6089));sent++;}
          catch(Exception ignored){}
        }
        long now=System.currentTimeMillis()/1000;
        // The success log is limited to once every 30 seconds. Errors are logged every time.
        if(now-lastLanBeaconLog>=30){
          lastLanBeaconLog=now;
          wanLog("LAN_BEACON_TX","targets="+sent+" port=6089"+
              " local="+localAddress());
        }
      }catch(Exception e){wanLog("LAN_BEACON_TX_ERROR",e.toString());}
      finally{if(socket!=null)socket.close();}
    }catch(Throwable thrown){throw rethrow$(thrown);}
  }

}
