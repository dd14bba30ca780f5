/*
 * Checks which result code EcoTransactionValidator.validate gives for one signed transfer and for
 * changes to it. The validate call takes the transaction, the known UTXOs keyed "txid:vout", the
 * set of inputs already spent in the mempool, and whether the transaction is already confirmed.
 * transfer() makes new wallets and a 3.0 UTXO at f00d:1, then sends 2.5 with 0.5 change. Each
 * tampered case is a JSON copy, so the original stays intact for the next case.
 */
package net.galnora.app.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.galnora.app.crypto.EcoTransaction;
import net.galnora.app.crypto.EcoWallet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EcoTransactionValidatorTest {
    private EcoWallet a, b;
    /**
     * Shared between transfer(), which adds f00d:1, and code(), so edits to the map change the
     * next validation without a new transaction.
     */
    private Map<String, JSONObject> utxos = new HashMap<>();

    private JSONObject transfer() throws Exception {
        a = EcoWallet.generate(); b = EcoWallet.generate();
        JSONObject u = new JSONObject().put("txid", "f00d").put("vout", 1).put("address", a.address).put("amount_eco", 3.0).put("block_height", 4);
        utxos.put("f00d:1", u);
        return EcoTransaction.create(a.address, b.address, 2.5, "", "peer-1", new JSONArray().put(u), a.wif);
    }

    private String code(JSONObject tx) { return EcoTransactionValidator.validate(tx, utxos, Collections.emptySet(), false).code; }

    private static JSONObject copy(JSONObject tx) throws Exception { return new JSONObject(tx.toString()); }

    @Test
    public void aSignedTransferIsAccepted() throws Exception {
        JSONObject tx = transfer();
        assertTrue(EcoTransactionValidator.validate(tx, utxos, Collections.emptySet(), false).ok);
    }

    @Test
    public void aTamperedTransferIsRefused() throws Exception {
        JSONObject tx = transfer();
        // Changing a signed field without recomputing the txid is caught by the txid check before
        // the signature is looked at.
        assertEquals("txid_mismatch", code(copy(tx).put("amount_eco", 3.0)));
        JSONObject output = copy(tx);
        // Output 1 is Alice's 0.5 change; sending it to Bob changes the content, so the txid no
        // longer matches.
        output.getJSONArray("outputs").getJSONObject(1).put("address", b.address);
        assertEquals("txid_mismatch", code(output));
        JSONObject sig = copy(tx);
        sig.getJSONObject("signature").put("r", sig.getJSONObject("signature").getString("s"));
        assertEquals("bad_signature", code(sig));
        assertEquals("txid_mismatch", code(copy(tx).put("txid", "eco_tx_" + tx.getString("txid").substring(8))));
        JSONObject rehashed = copy(tx).put("memo", "more");
        // The txid is recomputed over the new memo but the old signature is kept, so only the
        // signature check fails.
        assertEquals("bad_signature", code(rehashed.put("txid", EcoTransaction.txid(rehashed))));
        // Re-signed by the real key, so txid and signature are valid and only the network id is
        // refused.
        assertEquals("wrong_network", code(EcoTransaction.sign(copy(tx).put("network_id", "eco-test-v1"), a.wif)));
        assertEquals("already_confirmed", EcoTransactionValidator.validate(tx, utxos, Collections.emptySet(), true).code);
    }

    @Test
    public void inputsMustBeSpendableAndBalanced() throws Exception {
        JSONObject tx = transfer();
        // The same f00d:1 input already spent in the mempool makes this a double spend even though
        // it is signed and known.
        assertEquals("double_spend_mempool", EcoTransactionValidator.validate(tx, utxos, Collections.singleton("f00d:1"), false).code);
        utxos.get("f00d:1").put("address", b.address);
        assertEquals("utxo_owner_mismatch", code(tx));
        utxos.get("f00d:1").put("address", a.address).put("amount_eco", 2.9);
        // The UTXO now records 2.9 while the transaction spends 3.0 from it.
        assertEquals("input_amount_mismatch", code(tx));
        utxos.clear();
        assertEquals("unknown_input", code(tx));
        // A credit from another node's server ledger is no output this node knows.
        JSONObject credit = new JSONObject().put("txid", "beef").put("vout", 0).put("address", a.address).put("amount_eco", 3.0).put("source", "server-confirmed-ledger");
        assertEquals("unknown_input", code(EcoTransaction.create(a.address, b.address, 2.5, "", "peer-1", new JSONArray().put(credit), a.wif)));
        tx = transfer();
        // The inputs total 3.0 and the outputs 2.5 + 0.5 = 3.0, so a 0.1 fee leaves the sum
        // unbalanced even after re-signing.
        assertEquals("value_mismatch", code(EcoTransaction.sign(copy(tx).put("fee_eco", 0.1), a.wif)));
        JSONObject change = copy(tx);
        // Change of 0.6 gives 2.5 + 0.6 = 3.1 out against 3.0 in.
        change.getJSONArray("outputs").getJSONObject(1).put("amount_eco", 0.6);
        assertEquals("value_mismatch", code(EcoTransaction.sign(change, a.wif)));
        // A timestamp 7300 seconds ahead of now is refused even though it is properly signed.
        assertEquals("bad_timestamp", code(EcoTransaction.sign(copy(tx).put("timestamp", System.currentTimeMillis() / 1000L + 7300), a.wif)));
    }
}
