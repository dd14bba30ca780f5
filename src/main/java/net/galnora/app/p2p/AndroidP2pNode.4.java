package net.galnora.app.p2p;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private final Map<DataOutputStream, PeerWriter> writers = new ConcurrentHashMap<>();
    private final Map<String, PeerInfo> peerTable = new ConcurrentHashMap<>();
    private final Map<String, Socket> nodeSockets = new ConcurrentHashMap<>();
    private final PeerTrafficGate trafficGate = new PeerTrafficGate();
    private final Map<String, ForkDownload> forkDownloads = new ConcurrentHashMap<>();
    private final Set<String> relayPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> txConfirmationSeen = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> pendingInputTransactions = new ConcurrentHashMap<>();
    private final Map<String, Long> pendingInputSince = new ConcurrentHashMap<>();
    private volatile boolean running = false;
    private volatile int listenPort = 6088;
    private volatile boolean opSyncing = false;
    private volatile String syncSource = "idle";
    private volatile String syncProgress = "Waiting for peer chain status";
    private volatile String networkTransport = "unknown";
    private volatile String wanMode = "UNKNOWN";
    private volatile String publicDirectHost = "";
    private final NodeIdentityStore identity;
    private final EcoChainStore chain;
    private final AppStateStore state;

    // JSONObject whose put never throws, so calls can be chained without try/catch.
    private static final class JSONObjectSafe extends JSONObject {
        @Override public JSONObjectSafe put(String key, Object value) {
            try { super.put(key, value); } catch (Exception ignored) {}
            return this;
        }
    }

    private static final class ForkDownload {
        final String ancestorHash; final JSONArray blocks = new JSONArray(); final List<String> expected = new ArrayList<>();
        String lastHash; int lastHeight; String remoteTipHash; int remoteTipHeight;
        ForkDownload(String a,int h){ ancestorHash=a; lastHash=a; lastHeight=h; }
    }

    private JSONObject hello(String type, String challenge, String ackFor) throws Exception {
        JSONObject m=new JSONObject().put("type",type).put("protocol","ECO-P2P/2")
            .put("network_id","eco-main-easy-v1").put("node_id",identity.nodeId).put("node_name","GalnoRa Android")
            .put("public_key",identity.publicKeyB64).put("key_fingerprint",identity.fingerprint)
            .put("listen_host",localAddress()).put("listen_port",listenPort)
            .put("tip_height",chain.tipHeight()).put("verified_height",chain.tipHeight()).put("tip_hash",chain.tipHash())
            .put("chain_work",chain.chainWork()).put("wallet_address",state.get("tx_from",""));
        // The balance is reported only for wallet addresses starting with ECO_.
        if(state.get("tx_from","").startsWith("ECO_"))m.put("wallet_balance_reported_eco",ownReportedBalance());
        m.put("capabilities",new JSONArray().put("android-mesh-v1").put("wallet-address-v1").put("wallet-state-v1").put("tx-validation-v1").put("tx-confirmation-v1").put("tx-settlement-v1").put("addr-gossip-v1").put("chain-sync-v1").put("work-confirm-v1").put("mining-quorum-v1").put("p2p-native-mining-v1").put("work-signed-v1").put("block-validation-v1").put("wan-diagnostics-v1").put("ipv6-direct-v1").put("lan-broadcast-v1").put("http-relay-v1").put("tcp-punch-v1"))
            .put("network_transport",networkTransport).put("wan_mode",wanMode).put("public_direct_host",publicDirectHost).put("advertised_host",publicDirectHost.isEmpty()?localAddress():publicDirectHost).put("advertised_port",publicPort())
            .put("peers",peerSample()).put("timestamp",System.currentTimeMillis()/1000);
        if(challenge!=null)m.put("challenge",challenge); if(ackFor!=null)m.put("accepted",true).put("ack_for",ackFor);
        return identity.sign(m);
    }

    private void send(DataOutputStream out, JSONObject msg) throws Exception {
        // Every outgoing message is signed here, including ones that are already signed.
        String frame = identity.sign(msg).toString();
        writeFrame(out, frame);
    }

    private void writeFrame(DataOutputStream out, String frame) throws Exception {
        PeerWriter writer = writers.get(out);
        // Writes to one stream are serialized, either through its PeerWriter or by locking the
        // stream itself, so frames never interleave.
        if (writer != null) { writer.write(() -> P2pProtocol.writeFrame(out, frame)); return; }
        synchronized(out){ P2pProtocol.writeFrame(out,frame); }
    }

    private static BigInteger workOf(String value){ try{return new BigInteger(value).max(BigInteger.ZERO);}catch(Exception e){return BigInteger.ZERO;} }

    /**
     * Orders two chain tips by cumulative work, then height, then hash text. Work "100" at height
     * 5 beats work "90" at height 9. Unparsable or negative work counts as zero, and a null hash
     * counts as "".
     */
    private static int compareTips(String aWork,int aHeight,String aHash,String bWork,int bHeight,String bHash) {
        int w=workOf(aWork).compareTo(workOf(bWork)); if(w!=0)return w;
        int h=Integer.compare(aHeight,bHeight); if(h!=0)return h;
        return (aHash==null?"":aHash).compareTo(bHash==null?"":bHash);
    }

    /**
     * Only ACTIVE, unpaused peers reachable by a socket or relay are candidates. Returns "" when
     * none qualify.
     */
    private String bestSyncPeer() {
        PeerInfo best=null;
        for(PeerInfo i:peerTable.values()) {
            if(!"ACTIVE".equals(i.state)||trafficGate.paused(i.nodeId,System.currentTimeMillis())||(!nodeSockets.containsKey(i.nodeId)&&!relayPeers.contains(i.nodeId)))continue;
            if(best==null||compareTips(i.chainWork,i.tipHeight,i.tipHash,best.chainWork,best.tipHeight,best.tipHash)>0)best=i;
        }
        return best==null?"":best.nodeId;
    }

    private boolean peerHasBetterTip(PeerInfo i){return i!=null&&compareTips(i.chainWork,i.tipHeight,i.tipHash,chain.chainWork(),chain.tipHeight(),chain.tipHash())>0;}
    public boolean hasBetterConnectedChain(){for(PeerInfo i:peerTable.values())if("ACTIVE".equals(i.state)&&(nodeSockets.containsKey(i.nodeId)||relayPeers.contains(i.nodeId))&&peerHasBetterTip(i))return true;return false;}

    public boolean chainReadyForTransfer(){
        // Transfers need a running node, a non-empty tip, no connected peer with a better chain,
        // and at least one ACTIVE peer on the identical tip.
        if(!running||chain.tipHash().isEmpty()||hasBetterConnectedChain())return false;
        for(PeerInfo p:peerTable.values())if("ACTIVE".equals(p.state)&&p.tipHeight==chain.tipHeight()&&p.tipHash.equals(chain.tipHash()))return true;
        return false;
    }
    /**
     * Messages without tip_height are ignored. A change in work alone updates the peer but is not
     * logged.
     */
    private void updatePeerTip(String peerId,JSONObject m){PeerInfo p=peerTable.get(peerId);if(p==null||!m.has("tip_height"))return;int oldHeight=p.tipHeight;String oldHash=p.tipHash;p.tipHeight=m.optInt("tip_height",p.tipHeight);p.tipHash=m.optString("tip_hash",p.tipHash);p.chainWork=m.optString("chain_work",p.chainWork);if(oldHeight!=p.tipHeight||!oldHash.equals(p.tipHash))wanLog("SYNC_PEER_TIP","peer="+peerId+" height="+p.tipHeight+" hash="+p.tipHash+" work="+p.chainWork+" local="+chain.tipHeight());}

    private JSONObject syncRequest(String peerId) throws JSONException {
        // A null request id means the traffic gate refused this peer, and the caller must skip
        // sending.
        String requestId=trafficGate.begin(peerId,"HEADERS",System.currentTimeMillis());if(requestId==null)return null;
        // During a fork download, the last block already fetched is put ahead of the normal
        // locator, so the peer continues from there rather than from the common ancestor.
        JSONArray locator=chain.blockLocator();ForkDownload f=forkDownloads.get(peerId);if(f!=null){JSONArray extended=new JSONArray().put(new JSONObjectSafe().put("height",f.lastHeight).put("block_hash",f.lastHash));for(int i=0;i<locator.length();i++)extended.put(locator.opt(i));locator=extended;}return new JSONObjectSafe().put("type","GET_HEADERS").put("request_id",requestId).put("since_height",chain.tipHeight()).put("locator",locator).put("limit",250);
    }

    private void requestSync(DataOutputStream out,String remotePeerId) throws Exception {
        PeerInfo remote=peerTable.get(remotePeerId); String best=bestSyncPeer();
        // Syncs only when this peer is the best candidate or there is none. If another peer is
        // best, the call does nothing.
        if(best.isEmpty()||best.equals(remotePeerId)) { if(remote!=null&&!peerHasBetterTip(remote)){
            // Marks the node caught up only on an exact, non-empty tip match. A peer with equal
            // work but a different tip leaves the sync state unchanged.
            if(remote.tipHeight==chain.tipHeight()&&remote.tipHash.equals(chain.tipHash())&&!remote.tipHash.isEmpty()){syncSource="p2p-caught-up:"+remotePeerId;opSyncing=false;return;}
            } else {
            // Also reached when the peer is unknown (remote is null), so a request goes out
            // without a known target height.
            JSONObject request=syncRequest(remotePeerId); if(request==null)return; opSyncing=true; syncSource="p2p:"+remotePeerId;syncProgress="Loading headers from "+remotePeerId+" · height "+chain.tipHeight()+" / "+(remote==null?"?":remote.tipHeight);wanLog("SYNC_REQUEST","peer="+remotePeerId+" local="+chain.tipHeight()+" target="+(remote==null?"unknown":remote.tipHeight)+" request="+request.optString("request_id")); send(out,request); } }
    }

    /**
     * Dropping the fork download makes the next sync from this peer start again from the plain
     * locator.
     */
    private void pauseSync(String peerId,String reason){forkDownloads.remove(peerId);trafficGate.pause(peerId,System.currentTimeMillis());opSyncing=false;syncSource="p2p-paused:"+peerId;syncProgress="Paused at height "+chain.tipHeight()+" · "+reason;wanLog("SYNC_PAUSED","peer="+peerId+" reason="+reason+" retry_seconds=60");}
    /**
     * Advertises up to 250 transactions. Entries without a txid are skipped.
     */
    private JSONObject mempoolInventoryMessage(){JSONArray txs=chain.transactions(250),items=new JSONArray();for(int i=0;i<txs.length();i++){JSONObject tx=txs.optJSONObject(i);if(tx==null)continue;String txid=tx.optString("txid","");if(!txid.isEmpty())items.put(new JSONObjectSafe().put("kind","transaction").put("id",txid));}return new JSONObjectSafe().put("type","INV").put("items",items);}
    /**
     * An empty INV is never sent.
     */
    private void sendMempoolInventory(DataOutputStream out)throws Exception{JSONObject inv=mempoolInventoryMessage();JSONArray items=inv.optJSONArray("items");if(items!=null&&items.length()>0)send(out,inv);}

    // Keeps at most 256 pending transactions, evicting the oldest one.
    private void rememberUnknownInput(JSONObject tx,String sourcePeerId){String txid=tx.optString("txid","");if(txid.isEmpty())return;long now=System.currentTimeMillis();pendingInputTransactions.put(sourcePeerId+"|"+txid,tx);pendingInputSince.put(sourcePeerId+"|"+txid,now);if(pendingInputTransactions.size()>256){String oldest=null;long oldestTime=Long.MAX_VALUE;for(String key:pendingInputTransactions.keySet()){long stamp=pendingInputSince.getOrDefault(key,0L);if(stamp<oldestTime){oldestTime=stamp;oldest=key;}}if(oldest!=null){pendingInputTransactions.remove(oldest);pendingInputSince.remove(oldest);}}}
    /**
     * Entries older than 10 minutes are dropped. A duplicate_mempool result counts as success. An
     * unknown_input result keeps the entry for a later retry, and any other rejection drops it. An
     * exception also keeps the entry.
     */
    private void retryUnknownInputs(DataOutputStream out,String peerId){long now=System.currentTimeMillis();for(String key:pendingInputTransactions.keySet()){if(!key.startsWith(peerId+"|"))continue;JSONObject tx=pendingInputTransactions.get(key);Long since=pendingInputSince.get(key);if(tx==null||since==null||now-since>10*60*1000L){pendingInputTransactions.remove(key);pendingInputSince.remove(key);continue;}try{boolean imported=chain.importTransaction(tx);boolean duplicate=!imported&&"duplicate_mempool".equals(chain.lastTxValidation());if(imported||duplicate){pendingInputTransactions.remove(key);pendingInputSince.remove(key);confirmLocalTransaction(chain.transactionById(tx.optString("txid","")));broadcast(new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",tx.optString("txid","")))));wanLog("TX_RETRY_AFTER_SYNC","txid="+tx.optString("txid","")+" from="+peerId);}else if(!chain.lastTxValidation().startsWith("unknown_input")){pendingInputTransactions.remove(key);pendingInputSince.remove(key);wanLog("TX_RETRY_REJECTED","txid="+tx.optString("txid","")+" reason="+chain.lastTxValidation());}}catch(Exception e){wanLog("TX_RETRY_ERROR","txid="+tx.optString("txid","")+" "+e.getMessage());}}}
    public void announceTransaction(JSONObject tx){if(tx==null)return;String txid=tx.optString("txid","");if(txid.isEmpty())return;broadcast(new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",txid))));wanLog("TX_INV","txid="+txid+" peers="+connected());}

    private static String sha256Hex(String value) throws Exception {
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex=new StringBuilder();
        // Produces 64 lowercase hex characters, independent of the device locale.
        for(byte b:digest)hex.append(String.format(Locale.ROOT,"%02x",b&0xff));
        return hex.toString();
    }

    private JSONObject txValidatorStatement(String txid,String ownerPeerId,String validatorNodeId,String result,String proof,long timestamp) throws Exception {
        return new JSONObjectSafe().put("type","TX_CONFIRMATION_PROOF").put("txid",txid).put("owner_peer_id",ownerPeerId).put("validator_node_id",validatorNodeId).put("result",result).put("proof",proof).put("timestamp",timestamp);
    }

    private JSONObject canonicalTxConfirmation(JSONObject tx) throws Exception {
        String txid=tx.optString("txid",""); String owner=tx.optString("owner_peer_id","");
        long now=System.currentTimeMillis()/1000L;
        // The proof is deterministic, so repeated confirmations of one txid by this node carry the
        // same proof and the same confirmation_id.
        String proof=sha256Hex(txid+"|"+owner+"|"+identity.nodeId+"|valid");
        // Only the auth block of the separately signed statement is forwarded, so receivers can
        // check the statement fields against validator_auth.
        JSONObject signed=identity.sign(txValidatorStatement(txid,owner,identity.nodeId,"valid",proof,now));
        return new JSONObjectSafe().put("type","TX_CONFIRMATION").put("confirmation_id",sha256Hex(txid+"|"+identity.nodeId)).put("txid",txid)
            .put("owner_peer_id",owner).put("validator_node_id",identity.nodeId).put("confirming_peer_id",identity.nodeId).put("result","valid").put("proof",proof)
            .put("timestamp",now).put("validator_auth",signed.optJSONObject("auth")).put("validator_public_key",identity.publicKeyB64)
            .put("validator_key_fingerprint",identity.fingerprint).put("transport","p2p");
    }

    /**
     * A node never confirms transactions it owns. The peer confirmation is recorded on every call,
     * but it is broadcast only the first time this txid is seen in this process.
     */
    private void confirmLocalTransaction(JSONObject tx){
        if(tx==null)return;String txid=tx.optString("txid","");String owner=tx.optString("owner_peer_id","");
        if(txid.isEmpty()||identity.nodeId.equals(owner))return;
        boolean first=txConfirmationSeen.putIfAbsent(txid+"|"+identity.nodeId,System.currentTimeMillis()/1000L)==null;
        // The default of 2 required confirmations is used only in the log text.
        try{int confirmations=chain.recordPeerConfirmation(txid,identity.nodeId);if(first){broadcast(canonicalTxConfirmation(tx));wanLog("TX_CONFIRM_LOCAL","txid="+txid+" confirmations="+confirmations+"/"+tx.optInt("required_peer_confirmations",2)+" wire=canonical-v1");}}
        catch(Exception e){wanLog("TX_CONFIRM_LOCAL_ERROR","txid="+txid+" "+e.getMessage());}
    }

    private int finalizeReadyP2pTransactions(String source){
        // Finalizes at most 25 blocks per call. Errors are logged and reported as 0 blocks.
        try{JSONArray blocks=chain.finalizeReadyTransactions(identity.nodeId,25);int count=blocks==null?0:blocks.length();
            // A random request id keeps each finalization broadcast distinct from sync replies.
            if(count>0){broadcast(new JSONObjectSafe().put("type","BLOCKS").put("request_id","tx-finalize-"+UUID.randomUUID().toString().replace("-","")).put("blocks",blocks));wanLog("TX_P2P_FINALIZED","source="+source+" blocks="+count+" tip="+chain.tipHeight()+" server_required=false");}
            return count;}
        catch(Exception e){wanLog("TX_P2P_FINALIZE_ERROR","source="+source+" "+e.getMessage());return 0;}
    }
}
