/*
 * Checks that EcoTransaction.create picks inputs by block height, oldest first, and adds a change
 * output back to the sender only when the inputs exceed the amount. It also checks that create
 * refuses bad requests with IllegalArgumentException. spendable() gives each test the same two
 * UTXOs, 2.0 in block 9 and 3.0 in block 2, for a new wallet address.
 */
package net.galnora.app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EcoTransactionTest {
    /**
     * The older UTXO has the later txid, "bb", so choosing by txid order would pick the wrong one;
     * only ordering by block height passes.
     */
    static final String OLD = "bb", NEW = "aa";

    /** Two UTXOs of from: 2.0 in block 9 (txid aa…) and 3.0 in block 2 (txid bb…). */
    static JSONArray spendable(String from) throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("txid", NEW).put("vout", 0).put("address", from).put("amount_eco", 2.0).put("block_height", 9))
                .put(new JSONObject().put("txid", OLD).put("vout", 1).put("address", from).put("amount_eco", 3.0).put("block_height", 2));
    }

    @Test
    public void createSpendsOldestFirstAndReturnsChange() throws Exception {
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        // The block-2 UTXO of 3.0 alone covers 2.5, so one input is used and 3.0 - 2.5 = 0.5
        // returns to Alice as output 1.
        JSONObject tx = EcoTransaction.create(a.address, b.address, 2.5, "rent", "peer-1", spendable(a.address), a.wif);
        JSONArray in = tx.getJSONArray("inputs"), out = tx.getJSONArray("outputs");
        assertEquals(1, in.length());
        assertEquals(OLD, in.getJSONObject(0).getString("txid"));
        assertEquals(1, in.getJSONObject(0).getInt("vout"));
        assertEquals(b.address, out.getJSONObject(0).getString("address"));
        assertEquals(2.5, out.getJSONObject(0).getDouble("amount_eco"), 0);
        assertEquals(a.address, out.getJSONObject(1).getString("address"));
        assertEquals(0.5, out.getJSONObject(1).getDouble("amount_eco"), 0);

        // Sending 5 uses both UTXOs, 2.0 + 3.0 = 5.0, with nothing left over, so there is no
        // change output.
        JSONObject all = EcoTransaction.create(a.address, b.address, 5, "", "", spendable(a.address), a.wif);
        assertEquals(2, all.getJSONArray("inputs").length());
        assertEquals("no change output", 1, all.getJSONArray("outputs").length());
    }

    @Test
    public void createRefusesBadRequests() throws Exception {
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        JSONArray s = spendable(a.address);
        // In order: a self-send, a malformed recipient, a zero amount, a tiny 0.000000004 amount,
        // 5.00000001 against 5.0 spendable, and signing Alice's spend with Bob's key.
        Object[][] bad = {
                {a.address, a.address, 1.0, a.wif}, {a.address, "ECO_x", 1.0, a.wif}, {a.address, b.address, 0.0, a.wif},
                {a.address, b.address, 0.000000004, a.wif}, {a.address, b.address, 5.00000001, a.wif}, {a.address, b.address, 1.0, b.wif}};
        for (Object[] c : bad) {
            try {
                EcoTransaction.create((String) c[0], (String) c[1], (Double) c[2], "", "", s, (String) c[3]);
                // Reached only if create accepts a bad request; the message names the recipient
                // and amount so the failing case can be found. Other exception types aren't caught
                // and still fail the test.
                fail(c[1] + " " + c[2]);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
