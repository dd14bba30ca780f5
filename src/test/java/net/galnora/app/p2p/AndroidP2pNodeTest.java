/*
 * Runs real AndroidP2pNode instances on loopback through P2pNodes. Raw is a peer driven by hand
 * that can send frames a node would never send. The tests cover the handshake, peer discovery,
 * PING/PONG, refusal of self connections and of bad or replayed frames, sync and fork adoption,
 * chat and payment requests, transfers and reward blocks confirmed by other validators' votes, and
 * stop and restart. mine, fund, confirmation and vote build reward blocks and signed validator
 * statements. stopNodes stops every node after each test so no listener or thread outlives it.
 */
package net.galnora.app.p2p;

import static net.galnora.app.testing.Blocks.sha256Hex;
import static net.galnora.app.testing.P2pNodes.await;
import static net.galnora.app.testing.P2pNodes.peer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import android.util.Base64;

import net.galnora.app.AppStateStore;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.crypto.EcoTransaction;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.testing.P2pNodes;
import net.galnora.app.testing.PhoneContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidP2pNodeTest {
    private final P2pNodes nodes = new P2pNodes();

    @After
    public void stopNodes() { nodes.stopAll(); }

    /**
     * The event must sit between " · " and a space in the summaries, so a name does not match a
     * longer name that merely contains it.
     */
    static boolean logged(AndroidP2pNode node, String event) { return node.wanEventSummaries().toString().contains(" · " + event + " "); }

    /** A server-style reward block to address, entered into node's chain as the miner does. */
    static JSONObject mine(AndroidP2pNode node, String address, String id) throws Exception {
        JSONObject share = new JSONObject().put("accepted", true).put("result_type", "block").put("block_candidate", 1)
                .put("confirmation_id", id).put("job_id", "job-" + id).put("reward_eco", 1.5);
        // The block is recorded with node's own id as its source.
        return node.chain().recordAcceptedServerReward(address, share, "0000084a", node.nodeId());
    }

    /** A confirmed reward block of 1.5 ECO to address on node's chain: funds to spend. */
    static String fund(AndroidP2pNode node, String address) throws Exception {
        String hash = mine(node, address, "r1").getString("block_hash");
        // Two confirmations from distinct validators are applied, which makes the reward
        // spendable.
        node.chain().applyVerifiedRewardConfirmation(hash, "v1");
        node.chain().applyVerifiedRewardConfirmation(hash, "v2");
        return hash;
    }

    /**
     * A validator's confirmation (type WORK_CONFIRMATION or TX_CONFIRMATION) of the statement's
     * fields, with the auth v signed over the statement; skew then moves its timestamp.
     */
    static JSONObject confirmation(NodeIdentityStore v, String type, JSONObject statement, long skew) throws Exception {
        // The statement is first signed in its "_PROOF" form with the current timestamp.
        statement.put("type", type + "_PROOF").put("validator_node_id", v.nodeId).put("result", "valid").put("timestamp", System.currentTimeMillis() / 1000L);
        JSONObject auth = v.sign(statement).getJSONObject("auth");
        // Afterwards the type is switched back, confirmation_id is added and the timestamp is
        // moved by skew; with skew 1 the sent timestamp is one second past the signed one, so the
        // auth no longer fits.
        return statement.put("type", type).put("confirmation_id", "c").put("timestamp", statement.getLong("timestamp") + skew).put("validator_auth", auth);
    }

    static JSONObject vote(NodeIdentityStore v, String hash, long skew) throws Exception {
        // work_id and block_hash are both the block hash, and the proof is SHA-256 hex of
        // "hash|validator id|valid".
        return confirmation(v, "WORK_CONFIRMATION", new JSONObject().put("work_id", hash).put("block_hash", hash)
                .put("proof", sha256Hex(hash + "|" + v.nodeId + "|valid")), skew);
    }

    /** A peer driven by hand: its own identity (phone {@code phone}) speaking frames over a plain socket. */
    static final class Raw implements AutoCloseable {
        final NodeIdentityStore id;
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Raw(int port, String phone, int tipHeight, String work, String... caps) throws Exception {
            id = new NodeIdentityStore(new PhoneContext(phone));
            socket = new Socket("127.0.0.1", port);
            // The five-second timeout makes read and assertClosed fail rather than hang when the
            // node goes quiet.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // tip_hash is "eco_raw" only for a nonzero tip height, and the capabilities list tells
            // the node which requests it may send to this peer.
            send(new JSONObject().put("type", "HELLO").put("protocol", "ECO-P2P/2").put("network_id", "eco-main-easy-v1")
                    .put("node_id", id.nodeId).put("public_key", id.publicKeyB64).put("challenge", "c1").put("listen_port", 1)
                    .put("tip_height", tipHeight).put("tip_hash", tipHeight > 0 ? "eco_raw" : "").put("chain_work", work)
                    .put("capabilities", new JSONArray(caps)));
            // The constructor returns only after the node acknowledges this HELLO's challenge.
            assertEquals("c1", read("HELLO_ACK").getString("ack_for"));
        }

        /** Sends m as it is when it carries an auth, else signed by this peer. */
        JSONObject send(JSONObject m) throws Exception {
            // A frame that already has an auth is sent untouched, which lets tests send forged or
            // replayed signatures.
            JSONObject frame = m.has("auth") ? m : id.sign(m);
            P2pProtocol.writeFrame(out, frame.toString());
            return frame;
        }

        /** The next frame of this type; frames of other types are skipped. */
        JSONObject read(String type) throws Exception {
            while (true) {
                // Frames of other types are read and dropped, so a wanted frame behind unrelated
                // traffic is still found.
                JSONObject frame = new JSONObject(P2pProtocol.readFrame(in));
                if (type.equals(frame.optString("type"))) return frame;
            }
        }

        void assertClosed() throws Exception {
            try {
                while (true) P2pProtocol.readFrame(in);
            } catch (EOFException | SocketException closed) {
                // the node ended the session
            }
        }

        @Override public void close() throws Exception { socket.close(); }
    }

    @Test
    public void nodesShakeHandsKeepFreshAndLearnAThirdNode() throws Exception {
        AndroidP2pNode a = nodes.start("a", ""), b = nodes.start("b", nodes.endpoint(a));
        await("a and b connected", 30000, () -> a.connected() == 1 && b.connected() == 1);
        // Each node records the other as its last peer.
        assertEquals(a.nodeId(), b.lastPeer());
        assertEquals(b.nodeId(), a.lastPeer());
        for (AndroidP2pNode[] pair : new AndroidP2pNode[][] {{a, b}, {b, a}}) {
            JSONObject row = peer(pair[0], pair[1].nodeId());
            assertEquals("ACTIVE", row.getString("state"));
            assertEquals("SYNCED", row.getString("sync_status"));
        }
        // rtt_ms stays -1 until a PONG has answered a PING.
        await("a PONG answers b's PING", 30000, () -> peer(b, a.nodeId()).optLong("rtt_ms", -1) >= 0);
        AndroidP2pNode c = nodes.start("c", nodes.endpoint(a));
        // c is seeded only with a, so its second connection can only come from b's address, which
        // it learned from a.
        await("c learns b from a and connects to it", 30000, () -> c.connected() == 2);
    }

    @Test
    public void selfConnectionsAndBadFramesEndTheSession() throws Exception {
        AndroidP2pNode a = nodes.start("a", ""), b = nodes.start("b", nodes.endpoint(a));
        await("a and b connected", 30000, () -> a.connected() == 1);
        // a dials its own listen port through a forwarder, as through a router's public port
        try (ServerSocket forwarder = new ServerSocket(0)) {
            new Thread(() -> {
                // Bytes are copied in both directions, so a's dial through the forwarder lands on
                // its own listener.
                try (Socket in = forwarder.accept(); Socket out = new Socket("127.0.0.1", nodes.port(a))) {
                    new Thread(() -> { try { in.getInputStream().transferTo(out.getOutputStream()); } catch (IOException ignored) { } }).start();
                    out.getInputStream().transferTo(in.getOutputStream());
                } catch (IOException ignored) { }
            }).start();
            a.addPeer("127.0.0.1:" + forwarder.getLocalPort());
            await("a refuses itself", 30000, () -> logged(a, "SELF_CONNECTION_REJECTED"));
        }
        // The self session is not kept; only b remains.
        assertEquals(1, a.connected());

        // A HELLO with tip 7 and large chain work makes a treat r as a better-connected chain.
        try (Raw r = new Raw(nodes.port(a), "r", 7, "999999999")) {
            await("r connected", 30000, () -> a.connected() == 2);
            assertTrue(a.hasBetterConnectedChain());
            // While a better chain is connected and unsynced, a is not ready for transfers.
            assertFalse(a.chainReadyForTransfer());
            // a asks r for headers at once, because r claims the stronger chain.
            r.read("GET_HEADERS");
            r.send(new JSONObject().put("type", "GET_ADDR"));
            assertTrue(r.read("ADDR").getJSONArray("peers").toString().contains(b.nodeId()));
            r.send(new JSONObject().put("type", "GET_WALLET_STATE").put("request_id", "w").put("eco_address", "x"));
            // "x" is not an address, so the wallet-state answer carries an error instead of a
            // state.
            assertEquals("invalid_address", r.read("WALLET_STATE").getString("error"));
            // send returns the signed frame so it can be sent again unchanged.
            JSONObject ping = r.send(new JSONObject().put("type", "PING").put("nonce", "n1"));
            assertEquals("n1", r.read("PONG").getString("nonce"));
            r.send(ping); // the same nonce again
            r.assertClosed();
        }
        await("r dropped", 30000, () -> a.connected() == 1);
        // With r gone, the claim of a better chain goes away as well.
        assertFalse(a.hasBetterConnectedChain());
        try (Raw r = new Raw(nodes.port(a), "r", 0, "0")) {
            // a field changed after signing
            JSONObject changed = r.id.sign(new JSONObject().put("type", "PING").put("nonce", "n2")).put("nonce", "n3");
            r.send(changed);
            r.assertClosed();
        }
        // a new session of r is taken once a has cleared the old one
        await("r dropped again", 30000, () -> a.connected() == 1);
        try (Raw r = new Raw(nodes.port(a), "r", 0, "0")) {
            // r's node id, signed by another key
            PortableEd25519.KeyMaterial other = PortableEd25519.generate();
            JSONObject frame = new JSONObject().put("type", "PING").put("nonce", "n4");
            JSONObject auth = new JSONObject().put("node_id", r.id.nodeId).put("public_key", Base64.encodeToString(other.publicKey, Base64.NO_WRAP))
                    .put("nonce", "k1").put("timestamp", System.currentTimeMillis() / 1000L);
            frame.put("auth", auth);
            auth.put("signature", Base64.encodeToString(PortableEd25519.sign(other.seed, JsonCanonical.bytes(frame)), Base64.NO_WRAP));
            // The frame verifies against the key it carries, so it is the pairing of r's node id
            // with another key that must end the session.
            assertTrue(NodeIdentityStore.verify(frame));
            r.send(frame);
            r.assertClosed();
        }
        await("only b stays", 30000, () -> a.connected() == 1 && b.connected() == 1);
    }

    @Test
    public void weakerNodesSyncAndAdoptAStrongerFork() throws Exception {
        AndroidP2pNode a = nodes.start("a", ""), b = nodes.start("b", "");
        // a builds two reward blocks and b one block of its own, so b holds a shorter fork.
        mine(a, "ECO_a", "a1");
        mine(a, "ECO_a", "a2");
        mine(b, "ECO_b", "b1");
        assertFalse(b.chainReadyForTransfer());
        AndroidP2pNode c = nodes.start("c", nodes.endpoint(a));
        b.addPeer(nodes.endpoint(a));
        // c syncs from nothing and b gives up its block for a's heavier chain.
        await("b and c on a's tip", 30000, () -> a.chain().tipHash().equals(b.chain().tipHash()) && a.chain().tipHash().equals(c.chain().tipHash()));
        assertEquals(2, c.chain().tipHeight());
        await("c's sync complete, b's fork adopted", 30000, () -> logged(c, "SYNC_COMPLETE") && logged(b, "FORK_ADOPTED"));
        assertFalse(b.hasBetterConnectedChain());
        // After adopting the fork, b no longer sees a better chain and is ready for transfers.
        assertTrue(b.chainReadyForTransfer());
        assertEquals("SYNCED", peer(c, a.nodeId()).getString("sync_status"));
    }

    @Test
    public void chatAndPaymentRequestsReachThePeer() throws Exception {
        AndroidP2pNode a = nodes.start("a", ""), b = nodes.start("b", nodes.endpoint(a));
        await("a and b connected", 30000, () -> a.connected() == 1 && b.connected() == 1);
        String wallet = EcoWallet.generate().address;
        // The wallet address a saves under tx_from is the address its payment requests ask to be
        // paid into.
        new AppStateStore(new PhoneContext("a")).put("tx_from", wallet);
        assertEquals("sent_to_peer", a.sendChat(b.nodeId(), "hello b", null).getString("delivery"));
        a.sendChat(b.nodeId(), "pay me", "1.50");
        await("both messages at b", 30000, () -> b.chatMessages().length() == 2);
        JSONObject request = b.chatMessages().getJSONObject(1);
        assertEquals("PAYMENT_REQUEST", request.getString("type"));
        assertEquals(a.nodeId(), request.getString("from_node"));
        assertEquals("1.50", request.getString("amount_eco"));
        assertEquals(wallet, request.getString("wallet_address"));
        assertEquals("inbound", request.getString("direction"));
        assertEquals("hello b", b.chatMessages().getJSONObject(0).getString("body"));
        assertEquals(2, a.chatMessages().length());
        assertEquals("outbound", a.chatMessages().getJSONObject(0).getString("direction"));

        // 2001 characters, one more than the longest body this test sends successfully.
        String tooLong = new String(new char[2001]).replace('\0', 'x');
        // Refused inputs are a blank body, an overlong body, a's own id, an id with no connected
        // peer, and the amounts zero, nine decimals, negative and non-numeric.
        for (String[] bad : new String[][] {{b.nodeId(), " ", null}, {b.nodeId(), tooLong, null}, {a.nodeId(), "hi", null},
                {"0123456789abcdef0123456789abcdef", "hi", null}, {b.nodeId(), "pay", "0"}, {b.nodeId(), "pay", "0.000000001"},
                {b.nodeId(), "pay", "-2"}, {b.nodeId(), "pay", "two"}}) {
            // Each case's fields, joined, become the assertion message, so a failing case names
            // itself.
            assertThrows(String.join("|", bad[0], bad[1].trim(), String.valueOf(bad[2])), Exception.class, () -> a.sendChat(bad[0], bad[1], bad[2]));
        }
        // b has no wallet to be paid into
        assertThrows(IOException.class, () -> b.sendChat(a.nodeId(), "pay me", "1"));
        // The refused sends added nothing to a's messages.
        assertEquals(2, a.chatMessages().length());
    }

    @Test
    public void aTransferIsConfirmedByTwoPeersAndSettledOnAllThree() throws Exception {
        AndroidP2pNode a = nodes.start("a", ""), b = nodes.start("b", nodes.endpoint(a)), c = nodes.start("c", nodes.endpoint(a));
        // c's first PING is answered: its next PONG, which would tell it a's new tip, is 10 s away
        await("c pinged a", 30000, () -> peer(c, a.nodeId()).optLong("rtt_ms", -1) >= 0);
        EcoWallet from = EcoWallet.generate(), to = EcoWallet.generate();
        String funding = fund(a, from.address);
        // b holds the funding block too; c lacks it and must fetch it first
        assertEquals(1, b.chain().importBlocks(new JSONArray().put(a.chain().blockByHash(funding))));
        // 0.5 of the 1.5 ECO funded is sent, with the memo "rent".
        JSONObject tx = EcoTransaction.create(from.address, to.address, 0.5, "rent", a.nodeId(),
                a.chain().spendableUtxosForNewTransaction(from.address), from.wif);
        assertTrue(a.chain().importTransaction(tx));
        a.announceTransaction(tx);
        await("settled on a, b and c", 30000, () -> a.chain().chainBalance(to.address) == 0.5
                && b.chain().chainBalance(to.address) == 0.5 && c.chain().chainBalance(to.address) == 0.5);
        // 1.5 funded minus 0.5 sent leaves 1.0 for the sender on c.
        assertEquals(1.0, c.chain().chainBalance(from.address), 0);
        // The funding block is at height 1 and the settlement block at height 2.
        assertEquals(2, c.chain().tipHeight());
        assertEquals("transfer-settlement", c.chain().blockByHash(c.chain().tipHash()).getString("type"));
        JSONObject settled = a.chain().transactionDiagnostic(tx.getString("txid"));
        assertEquals("confirmed_applied", settled.getString("status"));
        // a recorded c as the peer it waited on, since c first had to fetch the funding block.
        assertEquals(c.nodeId(), settled.getString("sync_wait_peer"));

        JSONObject state = c.requestWalletState(to.address, 3000);
        assertEquals(0.5, state.getDouble("chain_balance"), 0);
        assertEquals(a.chain().tipHash(), state.getString("tip_hash"));
        // An invalid address is refused before any request is sent.
        assertThrows(IllegalArgumentException.class, () -> c.requestWalletState("to-me", 1000));
    }

    @Test
    public void aLocalRewardBlockReachesPeersAndTheirVotesConfirmIt() throws Exception {
        AndroidP2pNode a = nodes.start("a", ""), b = nodes.start("b", nodes.endpoint(a)), c = nodes.start("c", nodes.endpoint(a));
        await("b and c connected to a", 30000, () -> a.connected() == 2);
        JSONObject block = mine(a, "ECO_a", "w1");
        String hash = block.getString("block_hash");
        // announceLocalRewardBlock sends the block itself, and announceWork then asks peers to
        // vote on it.
        a.announceLocalRewardBlock(block);
        await("the block on b and c", 30000, () -> b.chain().hasBlock(hash) && c.chain().hasBlock(hash));
        a.announceWork(block);
        for (AndroidP2pNode n : new AndroidP2pNode[] {a, b, c}) {
            await("confirmed on " + n.nodeId(), 30000, () -> n.chain().blockByHash(hash).optBoolean("fully_confirmed"));
            JSONArray by = n.chain().blockByHash(hash).getJSONArray("confirmed_by");
            // Exactly the two other nodes confirm; the block's own miner a is not among them.
            assertEquals(2, by.length());
            assertTrue(by.toString().contains(b.nodeId()) && by.toString().contains(c.nodeId()));
        }
    }

    @Test
    public void workWaitsForTheTipItExtendsAndOnlySignedVotesCount() throws Exception {
        AndroidP2pNode a = nodes.start("a", "");
        EcoChainStore other = new EcoChainStore(new PhoneContext("x"));
        // The tip of a new chain is the genesis that both chains share, which later serves as the
        // common ancestor.
        String genesis = other.tipHash();
        for (String id : new String[] {"x1", "x2"}) {
            JSONObject share = new JSONObject().put("accepted", true).put("result_type", "block").put("block_candidate", 1)
                    .put("confirmation_id", id).put("job_id", id).put("reward_eco", 1.5);
            other.recordAcceptedServerReward("ECO_x", share, "0000084a", "x");
        }
        String tip = other.tipHash();
        JSONObject work = other.blockByHash(tip);
        try (Raw r = new Raw(nodes.port(a), "r", 2, other.chainWork())) {
            JSONObject ask = r.read("GET_HEADERS");
            // A copy of the tip with a changed work_id and reward; the vote a sends later is on
            // the real tip only.
            r.send(new JSONObject().put("type", "WORK").put("work", new JSONObject(work.toString()).put("work_id", "forged").put("reward_eco", 9)));
            // work on a tip a lacks waits until a has synced the chain below it
            r.send(new JSONObject().put("type", "WORK").put("work", work));
            // All of the other chain's headers from height 0, with at most 250 per request, are
            // sent with the genesis as the common ancestor.
            r.send(new JSONObject().put("type", "HEADERS").put("request_id", ask.getString("request_id")).put("headers", other.headersSince(0, 250))
                    .put("common_ancestor", new JSONObject().put("height", 0).put("block_hash", genesis))
                    .put("tip_height", 2).put("tip_hash", tip).put("chain_work", other.chainWork()));
            JSONObject get = r.read("GET_BLOCKS");
            r.send(new JSONObject().put("type", "BLOCKS").put("request_id", get.getString("request_id")).put("blocks", other.blocksByHashes(get.getJSONArray("hashes"))));
            // a votes only once it holds the block below the work.
            JSONObject voted = r.read("WORK_CONFIRMATION");
            assertEquals(tip, voted.getString("work_id"));
            assertEquals(a.nodeId(), voted.getString("validator_node_id"));
            assertEquals(tip, a.chain().tipHash());
            // a's own vote alone does not fully confirm the block.
            assertFalse(a.chain().blockByHash(tip).optBoolean("fully_confirmed"));
            // v's vote has its timestamp moved after signing, so its auth fails and the vote must
            // not count.
            r.send(vote(new NodeIdentityStore(new PhoneContext("v")), tip, 1));
            r.send(vote(r.id, tip, 0));
            await("two votes confirm the block", 30000, () -> a.chain().blockByHash(tip).optBoolean("fully_confirmed"));
            // a's vote and r's intact vote are the two that confirm the block, in that order.
            assertEquals(new JSONArray().put(a.nodeId()).put(r.id.nodeId), a.chain().blockByHash(tip).getJSONArray("confirmed_by"));
        }
    }

    @Test
    public void onlyOtherValidatorsSignedTxConfirmationsCount() throws Exception {
        AndroidP2pNode a = nodes.start("a", "");
        EcoWallet from = EcoWallet.generate();
        fund(a, from.address);
        JSONObject tx = EcoTransaction.create(from.address, EcoWallet.generate().address, 1, "", a.nodeId(),
                a.chain().spendableUtxosForNewTransaction(from.address), from.wif);
        assertTrue(a.chain().importTransaction(tx));
        String txid = tx.getString("txid");
        try (Raw r = new Raw(nodes.port(a), "r", 0, "0")) {
            NodeIdentityStore v = new NodeIdentityStore(new PhoneContext("v")), w = new NodeIdentityStore(new PhoneContext("w"));
            // v's confirmation is skewed, a second identity from context "a" stands for a itself,
            // and only r and w are other validators whose statements are intact.
            for (Object[] c : new Object[][] {{v, 1L}, {new NodeIdentityStore(new PhoneContext("a")), 0L}, {r.id, 0L}, {w, 0L}}) {
                NodeIdentityStore by = (NodeIdentityStore) c[0];
                r.send(confirmation(by, "TX_CONFIRMATION", new JSONObject().put("txid", txid).put("owner_peer_id", a.nodeId())
                        .put("proof", sha256Hex(txid + "|" + a.nodeId() + "|" + by.nodeId + "|valid")), (Long) c[1]));
            }
            await("settled after two confirmations", 30000, () -> a.chain().chainHasTransaction(txid));
            // Only r and w are listed as confirming peers, in the order they were sent.
            assertEquals(new JSONArray().put(r.id.nodeId).put(w.nodeId), a.chain().transactionDiagnostic(txid).getJSONArray("confirming_peers"));
        }
    }

    @Test
    public void stopClosesSessionsFailsWaitingRequestsAndStartWorksAgain() throws Exception {
        AndroidP2pNode a = nodes.start("a", "");
        AndroidP2pNode b;
        // Advertising wallet-state-v1 makes r a peer that a can ask for wallet state.
        try (Raw r = new Raw(nodes.port(a), "r", 0, "0", "wallet-state-v1")) {
            await("r connected", 30000, () -> a.connected() == 1);
            // The request runs on another thread with a 20-second timeout, so it is still waiting
            // when the node stops.
            CompletableFuture<JSONObject> asked = CompletableFuture.supplyAsync(() -> {
                try { return a.requestWalletState("ECO_x", 20000); } catch (Exception e) { throw new CompletionException(e); }
            });
            // r reads the request and never answers, which keeps it pending.
            r.read("GET_WALLET_STATE");
            b = nodes.start("b", nodes.endpoint(a));
            await("b connected", 30000, () -> a.connected() == 2 && b.connected() == 1);
            a.stop();
            ExecutionException failed = assertThrows(ExecutionException.class, () -> asked.get(3, TimeUnit.SECONDS));
            // The node's error is wrapped in CompletionException, which is in turn wrapped in
            // ExecutionException.
            assertEquals("P2P stopped", failed.getCause().getCause().getMessage());
            r.assertClosed();
        }
        await("b sees a gone", 30000, () -> b.connected() == 0);
        assertFalse(a.isRunning());
        assertEquals(0, a.connected());
        // a keeps its peer table across the stop and dials b again
        a.start(nodes.port(a), "");
        await("a and b connected after the restart", 30000, () -> a.connected() == 1 && b.connected() == 1);
    }
}
