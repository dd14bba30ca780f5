/*
 * Builds and signs transfer transactions in the JSON shape that EcoTransactionValidator checks.
 * create picks inputs from the caller's spendable list, adds a recipient output at vout 0 and any
 * change at vout 1, fills the header fields and calls sign. sign derives the key and address from
 * a WIF and adds the key and proof fields. It then computes the txid over canonical JSON without
 * txid or signatures, and signs SHA-256 of that txid. All fields other than txid and signatures
 * are covered by the txid, so nothing else may change after sign.
 */
package net.galnora.app.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galnora.app.p2p.JsonCanonical;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EcoTransaction {
    private EcoTransaction() {}

    public static JSONObject create(String from, String to, double amount, String memo, String ownerPeer, JSONArray spendable, String wif) throws Exception {
        if (!EcoWallet.validateAddress(from) || !EcoWallet.validateAddress(to)) throw new IllegalArgumentException("Invalid ECO address/checksum");
        if (from.equals(to)) throw new IllegalArgumentException("Sender and recipient must differ");
        // Rounds to 8 decimals, e.g. 1.234567891 becomes 1.23456789.
        double desired = Math.round(amount * 100000000D) / 100000000D;
        if (desired <= 0D) throw new IllegalArgumentException("Amount must be greater than zero");

        List<JSONObject> utxos = new ArrayList<>();
        for (int i = 0; i < spendable.length(); i++) {
            JSONObject u = spendable.optJSONObject(i);
            if (u != null) utxos.add(u);
        }
        // Oldest first: ascending block_height, then txid; a missing height counts as 0 and sorts
        // first.
        utxos.sort((a, b) -> {
            int h = Integer.compare(a.optInt("block_height", 0), b.optInt("block_height", 0));
            if (h != 0) return h;
            return a.optString("txid", "").compareTo(b.optString("txid", ""));
        });

        JSONArray inputs = new JSONArray();
        double total = 0D;
        for (JSONObject u : utxos) {
            double val = u.optDouble("amount_eco", 0D);
            // Entries with missing or non-positive amounts are skipped.
            if (val <= 0D) continue;
            JSONObject input = new JSONObject();
            input.put("txid", u.optString("txid", ""));
            input.put("vout", u.optInt("vout", 0));
            input.put("address", from);
            input.put("amount_eco", val);
            input.put("source", u.optString("source", ""));
            inputs.put(input);
            // The running total is re-rounded to 8 decimals each step; the 1e-9 tolerance counts a
            // total that falls short only by floating-point error as enough, and selection stops
            // as soon as the amount is covered.
            total = Math.round((total + val) * 100000000D) / 100000000D;
            if (total + 0.000000001D >= desired) break;
        }
        if (total + 0.000000001D < desired) throw new IllegalArgumentException("Insufficient confirmed/spendable ECO");

        JSONArray outputs = new JSONArray();
        JSONObject main = new JSONObject();
        main.put("address", to);
        main.put("amount_eco", desired);
        main.put("vout", 0);
        outputs.put(main);

        // Example: UTXOs 0.7 and 0.5 with desired 1.0 take both, total 1.2, so 0.2 goes back to
        // the sender at vout 1; exact coverage adds no change output.
        double change = Math.round((total - desired) * 100000000D) / 100000000D;
        if (change > 0D) {
            JSONObject c = new JSONObject();
            c.put("address", from);
            c.put("amount_eco", change);
            c.put("vout", 1);
            outputs.put(c);
        }

        JSONObject tx = new JSONObject();
        tx.put("version", 1);
        tx.put("network_id", "eco-main-easy-v1");
        tx.put("type", "transfer");
        tx.put("from_address", from);
        tx.put("to_address", to);
        tx.put("amount_eco", desired);
        // The fee is always zero, so the validator's balance check needs inputs to equal outputs
        // exactly.
        tx.put("fee_eco", 0.0);
        tx.put("inputs", inputs);
        tx.put("outputs", outputs);
        tx.put("timestamp", System.currentTimeMillis() / 1000L);
        // Truncated to 180 characters, the limit the validator enforces.
        tx.put("memo", memo == null ? "" : memo.substring(0, Math.min(180, memo.length())));
        tx.put("owner_peer_id", ownerPeer != null ? ownerPeer : "");
        tx.put("required_peer_confirmations", 2);
        tx.put("peer_confirmations", 0);
        tx.put("status", "pending_peer_confirmation");
        return sign(tx, wif);
    }

    public static JSONObject sign(JSONObject tx, String wif) throws Exception {
        // A checksum failure or malformed WIF throws from checkDecode before any field is touched.
        Base58Check.Decoded d = Base58Check.checkDecode(wif);
        if (d.prefix != 0xA1) throw new IllegalArgumentException("Not an ECO WIF");
        // A 33-byte payload ending in 1 marks a compressed-key WIF and the flag byte is dropped;
        // any other payload must already be 32 bytes.
        byte[] p = d.payload.length == 33 && d.payload[32] == 1 ? Arrays.copyOf(d.payload, 32) : d.payload;
        if (p.length != 32) throw new IllegalArgumentException("Invalid ECO WIF payload");
        BigInteger key = new BigInteger(1, p);
        byte[] pub = Secp256k1.compressedPublic(key);
        String pubHex = EcoWallet.hex(pub);
        // Same derivation the validator repeats, so signing fails early if the WIF does not own
        // from_address.
        String derived = "ECO_" + Base58Check.checkEncode(33, EcoWallet.hash160(pub));
        if (!derived.equals(tx.optString("from_address")))
            throw new IllegalArgumentException("Wallet private key does not match from_address");

        tx.put("signature_scheme", "eco-secp256k1-sha256-txid-v1");
        tx.put("public_key", pubHex);
        JSONObject proof = new JSONObject();
        proof.put("address_from_public_key", derived);
        proof.put("address_hash160", EcoWallet.hex(EcoWallet.hash160(pub)));
        tx.put("address_proof", proof);
        // The txid is computed after public_key and address_proof are added, so both are hashed
        // into it.
        String txid = txid(tx);
        tx.put("txid", txid);

        // The signature covers only the txid string; a deterministic signer gives the same r and s
        // for the same key and txid.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(txid.getBytes("UTF-8"));
        Secp256k1.Signature sig = Secp256k1.signDeterministic(key, digest);
        JSONObject so = new JSONObject();
        so.put("r", sig.rHex());
        so.put("s", sig.sHex());
        tx.put("signature", so);
        return tx;
    }

    /**
     * Works on a parsed copy so removing txid and the signature fields leaves the caller's object
     * intact; the result is "eco_tx_" plus the hex SHA-256 of the canonical JSON bytes.
     */
    public static String txid(JSONObject tx) throws Exception {
        JSONObject copy = new JSONObject(tx.toString());
        copy.remove("txid");
        copy.remove("signature");
        copy.remove("signatures");
        return "eco_tx_" + EcoWallet.hex(MessageDigest.getInstance("SHA-256").digest(JsonCanonical.bytes(copy)));
    }
}
