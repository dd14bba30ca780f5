package net.galnora.app.mining;

import java.math.BigInteger;

import net.galnora.app.chain.ChainRecordPolicy;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.p2p.JsonCanonical;

import org.json.JSONObject;

/**
 * Rules for reward blocks mined over P2P ("mining_consensus": "p2p-quorum-v1") and for reward
 * work a peer announces.
 *
 * The proof of work of a native block is hashed as the miner hashes a job: the header prefix is
 * the block's canonical header (ChainRecordPolicy.header, written by JsonCanonical) without its
 * "nonce" field, followed by the nonce as 4 little-endian bytes. The nonce is the block's "nonce"
 * field in the miner's form (8 lower-case hex digits). The scrypt bytes, reversed and read as a
 * big-endian number, must not exceed the target chainWork credits the block for. The block hash
 * covers the nonce, and the prefix covers every other header field, so the proof belongs to this
 * block only.
 */
public final class P2pMiningConsensus {
    private P2pMiningConsensus() {}

    public static final class Verdict {
        public final boolean ok;
        public final String reason;
        private Verdict(boolean ok, String reason) { this.ok = ok; this.reason = reason; }
        private static Verdict ok() { return new Verdict(true, "ok"); }
        private static Verdict no(String reason) { return new Verdict(false, reason); }
    }

    /** Checks a native reward block that is to follow the block previousHash at previousHeight. */
    public static Verdict validateNativeBlock(JSONObject block, int previousHeight, String previousHash) {
        if (!ChainRecordPolicy.validHeader(block)) return Verdict.no("block_hash_mismatch");
        if (!ChainRecordPolicy.validRewardBody(block)) return Verdict.no("reward_body_mismatch");
        String nonce = block.optString("nonce", "");
        if (!nonce.matches("[0-9a-f]{8}")) return Verdict.no("invalid_nonce");
        try {
            JSONObject header = ChainRecordPolicy.header(block);
            header.remove("nonce");
            byte[] prefix = JsonCanonical.bytes(header);
            long value = Long.parseLong(nonce, 16);
            byte[] data = new byte[prefix.length + 4];
            System.arraycopy(prefix, 0, data, 0, prefix.length);
            data[prefix.length] = (byte) value;
            data[prefix.length + 1] = (byte) (value >>> 8);
            data[prefix.length + 2] = (byte) (value >>> 16);
            data[prefix.length + 3] = (byte) (value >>> 24);
            byte[] out = ScryptPow.hash(data);
            byte[] display = new byte[out.length];
            for (int i = 0; i < out.length; i++) display[i] = out[out.length - 1 - i];
            if (new BigInteger(1, display).compareTo(new BigInteger(EcoChainStore.blockTargetHex(block), 16)) > 0) {
                return Verdict.no("pow_above_target");
            }
        } catch (Exception e) {
            return Verdict.no("pow_check_failed");
        }
        // Placement is checked last, so this reason means the block itself is sound.
        if (block.optInt("height", -1) != previousHeight + 1 || !block.optString("previous_hash", "").equals(previousHash)) {
            return Verdict.no("native_not_next_tip");
        }
        return Verdict.ok();
    }

    /** Checks reward work a peer announces against the local chain. */
    public static Verdict validateWork(JSONObject work, EcoChainStore chain) {
        if (!ChainRecordPolicy.validHeader(work)) return Verdict.no("block_hash_mismatch");
        if (!ChainRecordPolicy.validRewardBody(work)) return Verdict.no("reward_body_mismatch");
        int tipHeight;
        String tipHash;
        synchronized (chain) {
            if (chain.hasBlock(work.optString("block_hash", ""))) return Verdict.ok();
            tipHeight = chain.tipHeight();
            tipHash = chain.tipHash();
        }
        if ("p2p-quorum-v1".equals(work.optString("mining_consensus", ""))) {
            return validateNativeBlock(work, tipHeight, tipHash);
        }
        if (work.optInt("height", -1) != tipHeight + 1 || !tipHash.equals(work.optString("previous_hash", ""))) {
            return Verdict.no("not_next_synced_tip");
        }
        return Verdict.ok();
    }
}
