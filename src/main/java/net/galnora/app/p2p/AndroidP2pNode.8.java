package net.galnora.app.p2p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private final NodeIdentityStore identity;
    private final EcoChainStore chain;
    private final AppStateStore state;
    private final Map<String, List<String>> directRoutes=new ConcurrentHashMap<>();
    private final Map<String, PeerInfo> peerTable=new ConcurrentHashMap<>();
    private volatile boolean running=false;
    private volatile int listenPort=6088;
    private volatile String registryUrl="http://registry.example/server/api.php";
    private volatile String registryStatus="not contacted";
    private volatile long lastRegistryTick=0;
    private volatile boolean opSyncing=false;
    private volatile boolean opMining=false;
    private volatile int registryPeers=0;
    private volatile int networkNodes=-1;
    private volatile int registeredNodes=-1;
    private volatile String networkTransport="unknown";
    private volatile String wanMode="UNKNOWN";
    private volatile String publicDirectHost="";
    private volatile boolean networkMetered=false;
    private volatile boolean networkValidated=false;
    private volatile boolean inboundObserved=false;
    private volatile long lastWanRegistryLog=0;
    private static final class JSONObjectSafe extends JSONObject{@Override public JSONObjectSafe put(String key,Object value){try{super.put(key,value);}catch(Exception ignored){}return this;}}
    private static int peerStatus(JSONObject peer){
        int code=peer.optInt("status_code",peer.optInt("last_probe_status",0));if(code>=1&&code<=7)return code;
        String peerState=peer.optString("peer_state","").toLowerCase(Locale.ROOT),usage=peer.optString("usage_state","").toLowerCase(Locale.ROOT);
        if("offline".equals(peerState)||"reserved".equals(peerState))return 5;if("inuse".equals(usage)||peer.optInt("direct_reachable",0)==1)return 4;return 3;
    }
    private void registryTick(){
        if(!running||registryUrl==null||registryUrl.isEmpty())return;HttpURLConnection connection=null;
        try{
            String sep=registryUrl.contains("?")?"&":"?";connection=(HttpURLConnection)new URL(registryUrl+sep+"action=eco_peer_announce").openConnection();
            connection.setConnectTimeout(6000);connection.setReadTimeout(8000);connection.setRequestMethod("POST");connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            refreshNetworkState(false);String localAddress=localAddress(),listenUrl=localAddress.isEmpty()?"":"tcp://"+localAddress+":"+listenPort,publicListenUrl=tcpUrl(publicDirectHost,publicPort());
            int reportedCode=statusCode();boolean directReachable=inboundObserved||!publicDirectHost.isEmpty();
            JSONObject capabilities=new JSONObjectSafe().put("protocol","ECO-P2P/2").put("platform","android").put("version","0.16.9").put("status_code",reportedCode)
                    .put("connected_peers",connected()).put("syncing",opSyncing).put("mining",opMining)
                    .put("network_transport",networkTransport).put("wan_mode",wanMode).put("metered",networkMetered)
                    .put("validated",networkValidated).put("inbound_observed",inboundObserved).put("public_direct_host",publicDirectHost);
            String body="miner_id="+enc(identity.nodeId)+"&client_id="+enc("galnora-android-0.17.0")+"&node_name="+enc("GalnoRa Android")+"&listen_url="+enc(publicListenUrl.isEmpty()?listenUrl:publicListenUrl)
                    +"&lan_listen_url="+enc(listenUrl)+"&public_listen_url="+enc(publicListenUrl)+"&port="+enc(String.valueOf(listenPort))+"&tip_height="+enc(String.valueOf(chain.tipHeight()))
                    +"&tip_hash="+enc(chain.tipHash())+"&chain_work="+enc(chain.chainWork())+"&network_id="+enc("eco-main-easy-v1")+"&sync_mode=p2p-real&p2p_supported=1"
                    +"&direct_reachable="+(directReachable?"1":"0")+"&native_reachable="+(directReachable?"1":"0")+"&relay_required="+(directReachable?"0":"1")+"&fallback_active="+(directReachable?"0":"1")
                    +"&connectivity_type="+enc(directReachable?"direct-p2p":"mobile".equals(networkTransport)?"mobile-cgnat-server-assisted":"server-assisted-p2p")
                    +"&discovery_methods="+enc("server-assisted,lan-broadcast,static-bootstrap,peer-exchange-dht-lite,ipv6-direct")+"&last_probe_status="+enc(String.valueOf(reportedCode))
                    +"&wallet_address="+enc(state.get("tx_from",""))+"&capabilities_json="+enc(capabilities.toString());
            try(OutputStream os=connection.getOutputStream()){os.write(body.getBytes("UTF-8"));}
            int code=connection.getResponseCode();InputStream stream=code>=200&&code<300?connection.getInputStream():connection.getErrorStream();
            if(stream==null)throw new IOException("bootstrap HTTP "+code);
            StringBuilder sb=new StringBuilder();try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream))){String line;while((line=reader.readLine())!=null)sb.append(line);}JSONObject result=new JSONObject(sb.toString());if(!result.optBoolean("ok",false))throw new IOException(result.optString("message",result.optString("error","eco_peer_announce rejected")));
                int count=0;JSONArray peers=result.optJSONArray("peers");if(peers!=null)for(int i=0;i<peers.length();i++){JSONObject peer=peers.optJSONObject(i);if(peer==null)continue;int status=peerStatus(peer);if(status==2||status==5)continue;String peerHost=chooseRegistryHost(peer);int peerPort=peer.optInt("p2p_port",peer.optInt("port",0));
                    // take the port from the first listen URL whose host matches the chosen host
                    for(String field:new String[]{"public_listen_url","lan_listen_url","listen_url"}){String endpoint=peer.optString(field,"");if(!endpoint.isEmpty()&&peerHost.equals(hostFromEndpoint(endpoint))){try{int urlPort=new URI(endpoint).getPort();if(urlPort>0)peerPort=urlPort;}catch(Exception ignored){}break;}}
                    String nodeId=peer.optString("miner_id",peer.optString("client_id",""));if(peerHost.isEmpty()||peerPort<=0||nodeId.equals(identity.nodeId))continue;String peerKey=nodeId.isEmpty()?(peerHost+":"+peerPort):nodeId;
                    PeerInfo existingPeer=peerTable.get(peerKey);if(existingPeer!=null&&"DEAD".equals(existingPeer.state)&&status==3){wanLog("REGISTRY_SKIP_STALE","peer="+endpointFor(peerHost,peerPort)+" node="+nodeId+" status=3");continue;}
                    // extra routes: public tcp endpoints advertised by the peer
                    List<String> routes=new ArrayList<>();routes.add(endpointFor(peerHost,peerPort));
                    for(String routeField:new String[]{"public_listen_url","listen_url"}){try{URI uri=new URI(peer.optString(routeField,""));if("tcp".equals(uri.getScheme())&&UpnpIgd.publicAddress(uri.getHost())&&uri.getPort()>0&&uri.getPort()<=65535){String endpoint=endpointFor(uri.getHost(),uri.getPort());if(!routes.contains(endpoint))routes.add(endpoint);}}catch(Exception ignored){}}
                    directRoutes.put(nodeId,routes);rememberPeer(nodeId,peerHost,peerPort,"registry");PeerInfo registeredPeer=peerTable.get(peerKey);if(registeredPeer!=null){int oldStatus=registeredPeer.statusCode;registeredPeer.statusCode=status;if(status==4||status==6||status==7)if(oldStatus!=status||registeredPeer.lastSuccess==0){registeredPeer.state="CANDIDATE";registeredPeer.failCount=Math.min(registeredPeer.failCount,1);registeredPeer.nextRetry=0;}}count++;
                }
                JSONObject summary=result.optJSONObject("summary");networkNodes=summary==null?-1:summary.optInt("online_nodes",-1);registeredNodes=summary==null?-1:summary.optInt("registered_nodes",-1);registryPeers=count;registryStatus="online · eco_peer_announce · code "+reportedCode+" · peers "+count+" · "+wanMode;lastRegistryTick=System.currentTimeMillis()/1000;if(lastRegistryTick-lastWanRegistryLog>=60){lastWanRegistryLog=lastRegistryTick;wanLog("REGISTRY_OK","status="+reportedCode+" peers="+count+" mode="+wanMode+" public="+(publicDirectHost.isEmpty()?"none":publicDirectHost));}
        }catch(Exception e){registryStatus="error: "+e.getMessage();wanLog("REGISTRY_ERROR",e.getClass().getSimpleName()+":"+e.getMessage());}finally{if(connection!=null)connection.disconnect();}
    }
}
