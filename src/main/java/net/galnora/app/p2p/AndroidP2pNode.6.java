package net.galnora.app.p2p;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.mining.P2pMiningConsensus;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidP2pNode {
    private final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final Map<String, PeerInfo> peerTable = new ConcurrentHashMap<>();
    private final Map<String, Long> workRequests = new ConcurrentHashMap<>();
    private final PeerTrafficGate trafficGate = new PeerTrafficGate();
    private final Map<String, ForkDownload> forkDownloads = new ConcurrentHashMap<>();
    /**
     * This is the per-peer staging state for a fork. The cursor starts at the common ancestor and
     * advances one block at a time.
     */
    private static final class ForkDownload {
        final String ancestorHash;
        int lastHeight;
        String lastHash;
        String remoteTipHash;
        int remoteTipHeight;
        final JSONArray blocks = new JSONArray();
        final List<String> expected = new ArrayList<>();

        ForkDownload(String ancestorHash, int height) {
            this.ancestorHash = ancestorHash;
            this.lastHash = ancestorHash;
            this.lastHeight = height;
        }
    }
    private final Map<String, JSONObject> knownWork = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> pendingRemoteWork = new ConcurrentHashMap<>();
    private final Map<String, Long> pendingRemoteWorkSince = new ConcurrentHashMap<>();
    private final Set<String> confirmations = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> pingSent = new ConcurrentHashMap<>();
    private final Set<String> relayPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> lastSourceRepair = new ConcurrentHashMap<>();
    private volatile boolean opSyncing = false;
    private volatile String syncSource = "idle";
    private volatile String syncProgress = "Waiting for peer chain status";
    private volatile int syncRemoteTip = 0;
    private volatile String syncRemoteNode = "";
    private final NodeIdentityStore identity; private final EcoChainStore chain; private final AppStateStore state;

    /**
     * put swallows every exception and returns this, so a bad value is left out instead of
     * aborting a whole outgoing message.
     */
    private static final class JSONObjectSafe extends JSONObject { @Override public JSONObjectSafe put(String key,Object value){ try { super.put(key,value); } catch(Exception ex) { } return this; } }

    /**
     * Dispatches one inbound message by type. PING and PONG pass through the first shared block
     * and then reach their own handlers. A job, result or wallet-state message without a matching
     * pending request falls through and is ignored.
     */
    private void handle(JSONObject msg, DataOutputStream out, String peer) throws Exception {
        String type=msg.optString("type","");
        String reason="";
        if("CHAT_MESSAGE".equals(type)||"PAYMENT_REQUEST".equals(type)) {
            if(!identity.nodeId.equals(msg.optString("to_node",""))) return;
            String body=msg.optString("body",""); String mid=msg.optString("message_id","");
            // The body must be 1 to 2000 characters, and message_id must be exactly 32 lowercase
            // hex characters.
            if(body.isEmpty()||body.length()>2000||!mid.matches("[a-f0-9]{32}")) return;
            // from_node is the connection's peer id, never a value taken from the message.
            JSONObject c=new JSONObject().put("message_id",mid).put("type",type).put("from_node",peer)
                .put("to_node",identity.nodeId).put("body",body).put("wallet_address",msg.optString("wallet_address","")).put("timestamp",System.currentTimeMillis()/1000).put("direction","inbound");
            if("PAYMENT_REQUEST".equals(type)) c.put("amount_eco",msg.optString("amount_eco",""));
            recordChat(c); wanLog("CHAT_RECEIVED","from="+peer+" type="+type);
            return;
        }
        if("PING".equals(type)||"PONG".equals(type)) {
            PeerInfo p0=peerTable.get(peer);
            if(p0!=null&&msg.has("wallet_address")) p0.walletAddress=msg.optString("wallet_address","");
            // The default of -1 rejects missing or non-numeric balances, and only finite values of
            // 0 or more are stored.
            if(p0!=null&&msg.has("wallet_balance_reported_eco")){ double b=msg.optDouble("wallet_balance_reported_eco",-1); if(Double.isFinite(b)&&b>=0)p0.reportedBalance=b; }
            if(trafficGate.retryDue(peer,System.currentTimeMillis())) requestSync(out,peer);
        }
        if("MINING_JOB".equals(type)||"MINING_RESULT".equals(type)||"WALLET_STATE".equals(type)) { CompletableFuture<JSONObject> f=pending.get(msg.optString("request_id","")); if(f!=null){f.complete(msg); return;} }
        if("GET_WALLET_STATE".equals(type)){
            String address=msg.optString("eco_address","").trim();
            JSONObject response=new JSONObject().put("type","WALLET_STATE").put("request_id",msg.optString("request_id",""));
            if(!address.startsWith("ECO_")){ send(out,response.put("ok",false).put("error","invalid_address")); return; }
            JSONObject result=new JSONObject().put("eco_address",address)
                .put("chain_balance",chain.chainBalance(address))
                .put("known_server_balance",chain.serverBalance(address))
                .put("spendable_balance",chain.spendableBalanceForNewTransaction(address))
                .put("tip_height",chain.tipHeight()).put("tip_hash",chain.tipHash()).put("chain_work",chain.chainWork())
                .put("node_id",identity.nodeId).put("timestamp",System.currentTimeMillis()/1000);
            send(out,response.put("ok",true).put("result",result)); return;
        }
        if("PING".equals(type)){ send(out,new JSONObjectSafe().put("type","PONG").put("nonce",msg.optString("nonce","")).put("timestamp",System.currentTimeMillis()/1000).put("wallet_address",state.get("tx_from","")).put("wallet_balance_reported_eco",ownReportedBalance()).put("tip_height",chain.tipHeight()).put("tip_hash",chain.tipHash()).put("chain_work",chain.chainWork())); return; }
        // pingSent is keyed by peer|nonce and removed on use, so each ping yields one RTT. The RTT
        // is clamped at 0 if the clock stepped back.
        if("PONG".equals(type)){ PeerInfo p0=peerTable.get(peer); if(p0!=null){p0.lastSeen=p0.lastPong=System.currentTimeMillis()/1000; p0.state="ACTIVE"; String n=msg.optString("nonce",""); Long s0=pingSent.remove(peer+"|"+n); if(s0!=null)p0.rttMs=Math.max(0L,System.currentTimeMillis()-s0);} updatePeerTip(peer,msg); if(p0!=null&&peerHasBetterTip(p0))requestSync(out,peer); return; }
        if("GET_ADDR".equals(type)){ send(out,new JSONObjectSafe().put("type","ADDR").put("message_id",UUID.randomUUID().toString().replace("-","")).put("ttl",3).put("peers",peerSample())); return; }
        if("ADDR".equals(type)){ importPeerArray(msg.optJSONArray("peers")); return; }
        if("GET_HEADERS".equals(type)){
            JSONArray headers; JSONObject ancestor=new JSONObject();
            try {
                // The header limit is clamped to 1..250. A non-empty locator takes priority over
                // since_height, and common_ancestor stays an empty object when since_height is
                // used.
                int limit=Math.min(250,Math.max(1,msg.optInt("limit",250)));
                if(msg.optJSONArray("locator")!=null&&msg.optJSONArray("locator").length()>0){
                    JSONObject found=chain.headersAfterLocator(msg.optJSONArray("locator"),limit);
                    headers=found.getJSONArray("headers"); ancestor=found.getJSONObject("common_ancestor");
                } else headers=chain.headersSince(msg.optInt("since_height",0),limit);
            } catch(IllegalStateException e) {
                wanLog("CHAIN_HEADERS_UNAVAILABLE",e.getMessage());
                send(out,new JSONObjectSafe().put("type","HEADERS").put("request_id",msg.optString("request_id")).put("headers",new JSONArray()).put("error","chain_lineage_unavailable"));
                return;
            }
            send(out,new JSONObjectSafe().put("type","HEADERS").put("request_id",msg.optString("request_id"))
                .put("headers",headers).put("common_ancestor",ancestor)
                .put("tip_height",chain.tipHeight()).put("tip_hash",chain.tipHash()).put("chain_work",chain.chainWork())); return;
        }
        if("HEADERS".equals(type)){
            // HEADERS that do not answer an outstanding gate request are dropped before any state
            // changes.
            if(!trafficGate.complete(peer,"HEADERS",msg.optString("request_id","")))return;
            if(!msg.optString("error","").isEmpty()){ pauseSync(peer,msg.optString("error")); return; }
            updatePeerTip(peer,msg); int remote=msg.optInt("tip_height",0); syncRemoteTip=remote; syncRemoteNode=peer;
                JSONObject ancest=msg.optJSONObject("common_ancestor"); String ancestorHash=ancest==null?"":ancest.optString("block_hash",""); int ancestorHeight=ancest==null?-1:ancest.optInt("height",-1);
                wanLog("SYNC_HEADERS","peer="+peer+" local="+chain.tipHeight()+" remote="+remote+" common="+ancestorHeight+" count="+(msg.optJSONArray("headers")==null?0:msg.optJSONArray("headers").length()));
            // Having no common ancestor is allowed only while the local tip height is 0.
            if(ancestorHeight<0&&chain.tipHeight()>0){ pauseSync(peer,"no_common_ancestor"); return; }
                ForkDownload fd=forkDownloads.get(peer);
                // An existing fork cursor continues only if the peer's new common ancestor is
                // exactly the last staged hash. Any other ancestor means the remote chain moved,
                // and staging stops.
                if(fd!=null&&!fd.lastHash.equals(ancestorHash)){pauseSync(peer,"fork_cursor_changed");return;}
                // Keep the local chain unless the remote has more cumulative work; equal work
                // is decided by tip height, then by tip hash.
                if(fd==null&&ancestorHeight>=0&&ancestorHeight<chain.tipHeight()){
                    try {
                        // Work values arrive as decimal strings and are compared as BigInteger, so
                        // chain work of any size never overflows. A missing chain_work reads as
                        // "0", so the local chain is kept. A value that cannot be parsed throws,
                        // and the sync is paused as invalid_remote_work.
                        BigInteger remoteWork=new BigInteger(msg.optString("chain_work","0"));
                        BigInteger localWork=new BigInteger(chain.chainWork());
                        int localTip=chain.tipHeight(); String localTipHash=chain.tipHash();
                        String remoteTipHash=msg.optString("tip_hash","");
                        // When the work is equal, the taller tip wins. When height is also equal,
                        // the remote tip wins only if its hash sorts strictly after ours; for
                        // example, remote "b1…" beats local "a9…", and an identical hash keeps the
                        // local chain.
                        if(remoteWork.compareTo(localWork)<0 ||
                            remoteWork.equals(localWork) && (remote<localTip ||
                                remote==localTip && remoteTipHash.compareTo(localTipHash)<=0)) {
                            opSyncing=false; syncSource="p2p-local-ahead";
                            wanLog("SYNC_LOCAL_AHEAD","peer="+peer+" local="+localTip+" remote="+remote+" common="+ancestorHeight);
                            return;
                        }
                    } catch(Exception e) { pauseSync(peer,"invalid_remote_work"); return; }
                    fd=new ForkDownload(ancestorHash,ancestorHeight); forkDownloads.put(peer,fd);
                    wanLog("FORK_DOWNLOAD","peer="+peer+" ancestor="+ancestorHeight+" remote="+remote);
                }
                // expected holds only the current batch, and fd.blocks keeps the full staged run.
                if(fd!=null){fd.remoteTipHeight=remote; fd.remoteTipHash=msg.optString("tip_hash",""); fd.expected.clear();}
            JSONArray items=msg.optJSONArray("headers"), hashes=new JSONArray();
                // Batch size: 8 for relay peers, 32 while downloading a fork, otherwise up to 250.
                int maxBlocks=relayPeers.contains(peer)?8:(fd==null?250:32); if(items!=null)for(int i=0;i<items.length()&&i<maxBlocks;i++){JSONObject h=items.optJSONObject(i); if(h==null)continue; String hash=h.optString("block_hash",""); if(!hash.isEmpty()&&(fd!=null||!chain.hasBlock(hash)))hashes.put(hash); if(fd!=null&&!hash.isEmpty())fd.expected.add(hash);}
            // With nothing to fetch, three cases follow. A remote tip that is taller pauses the
            // sync. The same height and hash counts as caught up. Anything else pauses the sync,
            // because the tip needs validation.
            if(hashes.length()<=0) {
                if(chain.tipHeight()<remote) pauseSync(peer,"no_new_headers");
                else if(chain.tipHeight()==remote&&chain.tipHash().equals(msg.optString("tip_hash","")))
                { opSyncing=false; syncSource="p2p-caught-up:"+peer; syncProgress="SYNCED · height "+chain.tipHeight()+" · "+chain.tipHash(); wanLog("SYNC_COMPLETE","peer="+peer+" height="+chain.tipHeight()+" hash="+chain.tipHash()); }
                else pauseSync(peer,"divergent_tip_requires_validation");
            } else {
                String rid=trafficGate.begin(peer,"BLOCKS",System.currentTimeMillis());
                // Nothing is sent when the gate gives no request id.
                if(rid!=null){ opSyncing=true; syncSource="p2p:"+peer; syncProgress="Downloading "+hashes.length()+" blocks from "+peer+" · height "+chain.tipHeight()+" / "+remote; wanLog("SYNC_BLOCKS_REQUEST","peer="+peer+" count="+hashes.length()+" local="+chain.tipHeight()+" target="+remote); send(out,new JSONObjectSafe().put("type","GET_BLOCKS").put("request_id",rid).put("hashes",hashes)); }
            } return;
        }
        if("GET_BLOCKS".equals(type)){ send(out,new JSONObjectSafe().put("type","BLOCKS").put("request_id",msg.optString("request_id")).put("blocks",chain.blocksByHashes(msg.optJSONArray("hashes")==null?new JSONArray():msg.optJSONArray("hashes")))); return; }
        if("BLOCK".equals(type)){ JSONObject block=msg.optJSONObject("block"); if(block!=null&&chain.importBlocks(new JSONArray().put(block))>0){ wanLog("REWARD_BLOCK_IMPORTED","peer="+peer+" height="+block.optInt("height",0)+" hash="+block.optString("block_hash","")+" confirmed="+block.optBoolean("fully_confirmed",false)); broadcast(new JSONObjectSafe().put("type","BLOCK").put("block",block)); retryUnknownInputs(out,peer); retryPendingWork(out,peer); } return; }
        if("BLOCKS".equals(type)){
            // This is evaluated before anything else so that unsolicited BLOCKS, such as relayed
            // broadcasts or tx-source batches, skip the fork path. They still go through
            // importBlocks.
            boolean complete=trafficGate.complete(peer,"BLOCKS",msg.optString("request_id",""));
            JSONArray blocks=msg.optJSONArray("blocks"); if(blocks==null)blocks=new JSONArray();
            ForkDownload fd=forkDownloads.get(peer);
            if(complete&&fd!=null){
                // A fork batch must contain exactly the requested number of blocks, and no more
                // than 1000 blocks may be staged in total. Otherwise the download is paused and
                // not trimmed.
                if(blocks.length()!=fd.expected.size()||fd.blocks.length()+blocks.length()>1000){ pauseSync(peer,"incomplete_fork_batch"); return; }
                // Each fork block must be the expected one and extend the previous staged block.
                for(int i=0;i<blocks.length();i++){
                    JSONObject b=blocks.optJSONObject(i);
                    if(b==null||!fd.expected.get(i).equals(b.optString("block_hash",""))||b.optInt("height",-1)!=fd.lastHeight+1||!fd.lastHash.equals(b.optString("previous_hash",""))){ pauseSync(peer,"invalid_fork_batch"); return; }
                    // Each block is stored as a copy, so later changes to the message do not
                    // affect staged blocks.
                    fd.blocks.put(new JSONObject(b.toString())); fd.lastHeight++; fd.lastHash=b.optString("block_hash","");
                }
                // The fork is handed to the chain only once staging reaches the remote tip height
                // seen in the last HEADERS. The cursor is removed whether or not adoption
                // succeeds, so a failed fork starts again from a fresh ancestor.
                if(fd.lastHeight==fd.remoteTipHeight){
                    JSONObject adopted=chain.adoptRewardFork(fd.ancestorHash,fd.blocks,fd.remoteTipHash);
                    forkDownloads.remove(peer);
                    if(adopted.optBoolean("ok")){
                        wanLog("FORK_ADOPTED",adopted.toString());
                        opSyncing=false; syncSource="p2p-caught-up:"+peer; syncProgress="SYNCED · height "+chain.tipHeight()+" · "+chain.tipHash();
                        wanLog("SYNC_COMPLETE","peer="+peer+" height="+chain.tipHeight()+" hash="+chain.tipHash());
                        retryUnknownInputs(out,peer); retryPendingWork(out,peer); sendMempoolInventory(out);
                        return;
                    }
                    pauseSync(peer,"fork_not_adopted:"+adopted.optString("reason","unknown"));
                    return;
                }
                syncProgress="Downloaded "+fd.blocks.length()+" fork blocks · target height "+fd.remoteTipHeight;
                wanLog("SYNC_BLOCKS_IMPORTED","peer="+peer+" staged="+fd.blocks.length()+" target="+fd.remoteTipHeight);
                requestSync(out,peer);
                return;
            }
            int imported=chain.importBlocks(blocks);
            if(imported>0){
                syncProgress="Downloaded "+blocks.length()+" blocks · imported "+imported+" · height "+chain.tipHeight()+" / "+syncRemoteTip;
                broadcast(new JSONObjectSafe().put("type","BLOCKS").put("request_id",msg.optString("request_id","")).put("blocks",blocks));
                wanLog("SYNC_BLOCKS_IMPORTED","peer="+peer+" imported="+imported+" height="+chain.tipHeight()+" hash="+chain.tipHash());
                retryUnknownInputs(out,peer); retryPendingWork(out,peer);
            }
            if(complete){
                if(imported>0){
                    PeerInfo p0=peerTable.get(peer);
                    // Syncing stops once the peer's last reported tip matches ours; otherwise
                    // another round of headers is requested.
                    if(p0!=null&&p0.tipHeight==chain.tipHeight()&&p0.tipHash.equals(chain.tipHash())){ wanLog("SYNC_COMPLETE","peer="+peer+" height="+chain.tipHeight()+" hash="+chain.tipHash()); return; }
                    requestSync(out,peer);
                    return;
                }
                pauseSync(peer,"no_blocks_imported count="+blocks.length()+" validation="+chain.lastTxValidation());
            }
            return;
        }
        // A transaction already known locally is confirmed instead of requested. Blocks are
        // requested only when missing, and other kinds are skipped.
        if("INV".equals(type)){ JSONArray in=msg.optJSONArray("items"),want=new JSONArray(); if(in!=null)for(int i=0;i<in.length();i++){JSONObject it=in.optJSONObject(i); if(it==null)continue; String k=it.optString("kind"),id=it.optString("id",""); if(id.isEmpty())continue; if("transaction".equals(k)){JSONObject tx=chain.transactionById(id); if(tx!=null){confirmLocalTransaction(tx); continue;}} else if(!"block".equals(k)||chain.hasBlock(id))continue; want.put(it);} if(want.length()>0) send(out,new JSONObjectSafe().put("type","GET_DATA").put("items",want)); return; }
        // Items that are not found are skipped without a reply.
        if("GET_DATA".equals(type)){ JSONArray in=msg.optJSONArray("items"); if(in!=null)for(int i=0;i<in.length();i++){JSONObject it=in.optJSONObject(i); if(it==null)continue; String k=it.optString("kind"),id=it.optString("id",""); if("transaction".equals(k)){JSONObject tx=chain.transactionById(id); if(tx!=null){send(out,new JSONObjectSafe().put("type","TRANSACTION").put("transaction",tx)); wanLog("TX_DATA_TX","txid="+tx.optString("txid","")+" to="+peer);}} else if("block".equals(k)){JSONArray bb=chain.blocksByHashes(new JSONArray().put(id)); if(bb.length()>0){send(out,new JSONObjectSafe().put("type","BLOCK").put("block",bb.optJSONObject(0))); wanLog("BLOCK_DATA_TX","block="+id+" to="+peer);}} } return; }
        if("TRANSACTION".equals(type)){
            JSONObject tx=msg.optJSONObject("transaction");
            if(tx==null)return;
            String txid=tx.optString("txid","");
            boolean ok=false, duplicate=false;
            try { ok=chain.importTransaction(tx); } catch(Exception e){ reason="import_exception:"+e.getClass().getSimpleName(); wanLog("TX_IMPORT_ERROR","txid="+txid+" from="+peer+" reason="+reason); }
            // A duplicate counts as success only when the import did not throw and the chain
            // reports duplicate_mempool.
            duplicate=!ok&&reason.isEmpty()&&"duplicate_mempool".equals(chain.lastTxValidation());
            // The stored copy of the transaction is confirmed when the chain has one; otherwise
            // the received object is used.
            if(ok||duplicate){ confirmLocalTransaction(chain.transactionById(txid)!=null?chain.transactionById(txid):tx); if(!txid.isEmpty()) broadcast(new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",txid)))); wanLog("TX_DATA_RX","txid="+txid+" from="+peer+" imported="+ok+" duplicate="+duplicate); return; }
            if(reason.isEmpty())reason=chain.lastTxValidation();
            send(out,new JSONObjectSafe().put("type","TX_REJECT").put("txid",txid).put("reason",reason).put("timestamp",System.currentTimeMillis()/1000));
            if(reason.startsWith("unknown_input")){ rememberUnknownInput(tx,peer); requestSync(out,peer); wanLog("TX_WAITING_FOR_SYNC","txid="+txid+" from="+peer+" reason="+reason); }
            state.addLog("WARN","P2P transaction rejected from "+peer+": "+reason);
            wanLog("TX_REJECT","txid="+txid+" from="+peer+" reason="+reason);
            return;
        }
        if("TX_CONFIRMATION".equals(type)){ acceptTxConfirmation(msg,peer); return; }
        if("TX_REJECT".equals(type)){
            String txid=msg.optString("txid",""), rejectReason=msg.optString("reason","");
            state.addLog("WARN","Peer rejected transaction "+txid+": "+rejectReason);
            if(!txid.isEmpty()&&rejectReason.startsWith("unknown_input")){
                // Mark the transaction as waiting for sync; at most every five minutes per
                // peer and transaction, send that peer the blocks its inputs come from.
                try{chain.markTransactionWaitingForSync(txid,rejectReason,peer);}catch(Exception e){wanLog("TX_WAIT_STATUS_ERROR","txid="+txid+" "+e.getMessage());}
                String slot=peer+"|"+txid; long now=System.currentTimeMillis(); Long last=lastSourceRepair.get(slot);
                // Source blocks for a given peer and txid pair are pushed at most once per five
                // minutes. The timestamp is recorded only when there are blocks to send, so an
                // empty lookup can be retried at once.
                if(last==null||now-last>=5*60_000L){
                    JSONArray sources=chain.sourceBlocksForTransaction(txid,64);
                    // The repair map is pruned only after it passes 2048 entries, and then only
                    // entries older than ten minutes are removed.
                    if(sources.length()>0){lastSourceRepair.put(slot,now); if(lastSourceRepair.size()>2048)lastSourceRepair.entrySet().removeIf(e->now-e.getValue()>10*60_000L);}
                    // Source blocks go out in batches of 8, followed by an INV for the transaction.
                    for(int offset=0; offset<sources.length(); offset+=8){
                        JSONArray batch=new JSONArray(); for(int i=offset;i<Math.min(offset+8,sources.length());i++)batch.put(sources.opt(i));
                        // The request_id holds the last 12 characters of the txid. Math.max lets
                        // ids shorter than 12 characters pass whole.
                        send(out,new JSONObjectSafe().put("type","BLOCKS").put("request_id","tx-source-"+txid.substring(Math.max(0,txid.length()-12))).put("blocks",batch));
                    }
                    if(sources.length()>0)send(out,new JSONObjectSafe().put("type","INV").put("items",new JSONArray().put(new JSONObjectSafe().put("kind","transaction").put("id",txid))));
                    wanLog("TX_SOURCE_REPAIR","txid="+txid+" peer="+peer+" blocks="+sources.length()+" reason="+rejectReason);
                }
            }
            return;
        }
        // A work id is requested at most once per 60 seconds. putIfAbsent and replace(id,last,now)
        // let only one concurrent handler win a given slot. Above 2048 tracked ids, entries older
        // than 120 seconds are dropped.
        if("WORK_INV".equals(type)){ JSONArray in=msg.optJSONArray("items"); if(in!=null)for(int i=0;i<in.length();i++){JSONObject w=in.optJSONObject(i); if(w==null)continue; String id=w.optString("work_id",w.optString("block_hash","")); if(id.isEmpty()||knownWork.containsKey(id))continue; long now=System.currentTimeMillis(); Long last=workRequests.putIfAbsent(id,now); if(last==null||(now-last>=60_000&&workRequests.replace(id,last,now)))send(out,new JSONObjectSafe().put("type","GET_WORK").put("work_id",id)); if(workRequests.size()>2048)workRequests.entrySet().removeIf(e->now-e.getValue()>120_000L);} return; }
        if("GET_WORK".equals(type)){ String id=msg.optString("work_id",""); JSONObject w=knownWork.get(id); if(w!=null) send(out,new JSONObjectSafe().put("type","WORK").put("work",w)); return; }
        // A verdict that fails only because the work targets a tip not yet synced is parked with
        // its arrival time and triggers a sync. All other failures are only logged.
        if("WORK".equals(type)){ JSONObject w=msg.optJSONObject("work"); if(w==null)return; String id=w.optString("work_id",w.optString("block_hash","")); P2pMiningConsensus.Verdict verdict=P2pMiningConsensus.validateWork(w,chain); if(verdict.ok&&!id.isEmpty()){knownWork.put(id,new JSONObject(w.toString())); emitWorkConfirmation(w,id);} else if(!verdict.ok&&id.length()>0&&("not_next_synced_tip".equals(verdict.reason)||"native_not_next_tip".equals(verdict.reason))){ pendingRemoteWork.put(id,new JSONObject(w.toString())); pendingRemoteWorkSince.put(id,System.currentTimeMillis()); wanLog("WORK_WAITING_FOR_SYNC","work="+id+" reason="+verdict.reason); requestSync(out,peer); } else if(!verdict.ok)wanLog("WORK_REJECT","work="+id+" reason="+verdict.reason); return; }
        // Every check must pass before a vote is applied. Both ids must be non-empty, and
        // block_hash, if present, must equal work_id. The validator must not be this node, and the
        // proof must equal sha256Hex(work|validator|"valid"). The auth node_id must match the
        // validator, and the signature must verify. Only the first receipt of each work|validator
        // pair is rebroadcast.
        if("WORK_CONFIRMATION".equals(type)){ String cid=msg.optString("confirmation_id",""),bh=msg.optString("work_id",msg.optString("block_hash","")),vid=msg.optString("validator_node_id",""); if(cid.isEmpty()||bh.isEmpty()||!bh.equals(msg.optString("block_hash",bh))||vid.isEmpty()||vid.equals(identity.nodeId))return; String expected=sha256Hex(bh+"|"+vid+"|valid"); if(!expected.equals(msg.optString("proof","")))return; JSONObject auth=msg.optJSONObject("validator_auth"); if(auth==null||!vid.equals(auth.optString("node_id",""))) return; if(!NodeIdentityStore.verify(new JSONObjectSafe().put("type","WORK_CONFIRMATION_PROOF").put("work_id",bh).put("block_hash",msg.optString("block_hash",bh)).put("validator_node_id",vid).put("result","valid").put("proof",msg.optString("proof","")).put("timestamp",msg.optLong("timestamp",0)).put("auth",auth))) { wanLog("WORK_CONFIRM_REJECT","validator="+vid+" bad_signature"); return; } int votes=chain.applyVerifiedRewardConfirmation(msg.optString("block_hash",bh),vid); if(confirmations.add(bh+"|"+vid)){broadcast(msg); wanLog("WORK_CONFIRM_RX","work="+bh+" validator="+vid+" votes="+votes+" signed=true");} return; }
    }

}
