/*
 * Tests TransferTxId.matches, which checks a transfer's txid against its own fields. Local
 * bookkeeping fields added after creation must not break the match, while a changed memo or an
 * empty txid must. The second test hashes a JSON text written with Windows-style numbers such as
 * 5.0, 1e-05 and 1e+16. The txid must still match when the transfer is parsed from that text, and
 * when it is rebuilt from Java numbers.
 */
package net.galnora.app.crypto;

import static net.galnora.app.testing.Blocks.sha256Hex;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TransferTxIdTest {
    @Test
    public void aTxidMatchesAsGivenAndWithoutLocalFields() throws Exception {
        EcoWallet a = EcoWallet.generate(), b = EcoWallet.generate();
        JSONObject tx = EcoTransaction.create(a.address, b.address, 1, "", "p", EcoTransactionTest.spendable(a.address), a.wif);
        assertTrue(TransferTxId.matches(tx));
        // _local, block_height, direction, status and peer_confirmations are all set after signing
        // and none of them may change the result.
        tx.put("_local", new JSONObject().put("seen", 1)).put("block_height", 7).put("direction", "out")
                .put("status", "confirmed_applied").put("peer_confirmations", 3);
        assertTrue(TransferTxId.matches(tx));
        assertFalse(TransferTxId.matches(tx.put("memo", "changed")));
        assertFalse(TransferTxId.matches(tx.put("txid", "")));
    }

    @Test
    public void aTxidHashedWithWindowsNumbersMatches() throws Exception {
        String windows = "{\"amount_eco\":5.0,\"fee_eco\":1e-05,\"inputs\":[{\"amount_eco\":1e+16,\"vout\":0}],"
                + "\"outputs\":[{\"amount_eco\":5.0,\"vout\":0}],\"peer_confirmations\":0,"
                + "\"status\":\"pending_peer_confirmation\",\"type\":\"transfer\"}";
        // The txid is "eco_tx_" followed by the SHA-256 hex of this exact text.
        String txid = "eco_tx_" + sha256Hex(windows);
        // status is changed and db_status added on top of the hashed text, and the txid must still
        // match.
        JSONObject tx = new JSONObject(windows).put("txid", txid).put("status", "relayed").put("db_status", "x");
        assertTrue(TransferTxId.matches(tx));
        // The same transfer is rebuilt from Java values: 5 as an int, 0.00001 and
        // 10000000000000000L in place of 1e+16.
        tx = new JSONObject().put("type", "transfer").put("amount_eco", 5).put("fee_eco", 0.00001).put("peer_confirmations", 0)
                .put("status", "pending_peer_confirmation").put("txid", txid)
                .put("inputs", new JSONArray().put(new JSONObject().put("amount_eco", 10000000000000000L).put("vout", 0)))
                .put("outputs", new JSONArray().put(new JSONObject().put("amount_eco", 5.0).put("vout", 0)));
        assertTrue(TransferTxId.matches(tx));
        // Changing the fee from 0.00001 to 0.00002 must break the match, so the number forms are
        // compared and not ignored.
        assertFalse(TransferTxId.matches(tx.put("fee_eco", 0.00002)));
    }
}
