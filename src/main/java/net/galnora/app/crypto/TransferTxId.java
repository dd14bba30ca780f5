/*
 * Decides whether a transaction's declared txid matches its contents by trying three hashings in
 * turn and returning true at the first match. It first asks EcoTransaction.txid about the object
 * as given, then about a copy stripped of local bookkeeping fields, signatures and txid, with
 * transfers reset to a fixed status and zero peer confirmations. Last, it turns amount fields back
 * into doubles and hashes a sorted-key JSON string whose floating values are written by
 * windowsDouble, comparing against "eco_tx_" plus the SHA-256 hex.
 */
package net.galnora.app.crypto;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.galnora.app.p2p.JsonCanonical;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks transfer identifiers, also those hashed with the Windows-style
 * JSON number formatting.
 */
public final class TransferTxId {
    /**
     * Fields set or changed locally after a transaction is received; they are removed before the
     * second and third hashes so they cannot alter the digest.
     */
    private static final String[] LOCAL_FIELDS = {
        "_local", "private_key", "secret", "source", "received_from_peer",
        "received_transport", "first_seen_peer_ts", "last_seen_peer_ts",
        "server_imported", "do_not_republish", "server_status",
        "confirming_peers", "transfer_applied", "applied_at", "apply_error",
        "applied_from_balance_before", "applied_from_balance_after",
        "applied_to_balance_after", "db_txid", "db_status", "id",
        "original_txid", "server_expected_txid", "server_txid_matches",
        "tx_validation_ok", "tx_validation_reason", "tx_validation_warning",
        "fully_confirmed", "network_confirmations", "chain_confirmations",
        "block_height", "block_hash", "direction"
    };

    private TransferTxId() {}

    public static boolean matches(JSONObject transaction) throws Exception {
        String declared = transaction.optString("txid", "");
        // A missing or empty txid never matches.
        if (declared.isEmpty()) return false;
        if (declared.equals(EcoTransaction.txid(transaction))) return true;
        JSONObject base = JsonCanonical.copyObject(transaction);
        for (String field : LOCAL_FIELDS) base.remove(field);
        base.remove("txid"); base.remove("signature"); base.remove("signatures");
        // Transfers are hashed with status and peer_confirmations forced to these fixed values,
        // whatever the stored copy holds.
        if ("transfer".equals(base.optString("type"))) {
            base.put("peer_confirmations", 0);
            base.put("status", "pending_peer_confirmation");
        }
        if (declared.equals(EcoTransaction.txid(base))) return true;
        // Only top-level amount_eco and fee_eco, plus amount_eco in each object inside inputs and
        // outputs, are converted; other array entries are copied unchanged.
        restoreAmount(base, "amount_eco"); restoreAmount(base, "fee_eco");
        for (String field : new String[]{"inputs", "outputs"}) {
            JSONArray values = base.optJSONArray(field); if (values == null) continue;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                Object raw = values.get(i);
                if (raw instanceof JSONObject) {
                    JSONObject object = JsonCanonical.copyObject((JSONObject) raw);
                    restoreAmount(object, "amount_eco"); raw = object;
                }
                copy.put(raw);
            }
            base.put(field, copy);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(windowsJson(base).getBytes(StandardCharsets.UTF_8));
        // Compares with the same "eco_tx_" prefix and lowercase hex digest form.
        return declared.equals("eco_tx_" + EcoWallet.hex(digest));
    }

    private static void restoreAmount(JSONObject object, String field)
            throws JSONException {
        Object value = object.opt(field);
        // An integer such as 5 becomes 5.0, so windowsJson writes "5.0" instead of "5";
        // non-numeric values stay as they are.
        if (value instanceof Number) object.put(field, ((Number) value).doubleValue());
    }

    private static String windowsDouble(double value) throws JSONException {
        // NaN and infinities throw, and matches passes the exception on to its caller.
        if (!Double.isFinite(value)) throw new JSONException("non-finite transaction number");
        // Zero keeps its sign: negative zero gives "-0.0", positive zero "0.0".
        if (value == 0.0) return Double.doubleToRawLongBits(value) < 0L ? "-0.0" : "0.0";
        BigDecimal best = new BigDecimal(value);
        // Looks for the fewest significant digits, up to 17, whose rounding converts back to the
        // same double; 0.1 stops at 1 digit, and 17 digits always suffice for a double.
        for (int digits = 1; digits <= 17; digits++) {
            BigDecimal rounded = best.round(new MathContext(digits, RoundingMode.HALF_EVEN));
            if (rounded.doubleValue() == value) { best = rounded.stripTrailingZeros(); break; }
        }
        // Power of ten of the leading digit: 0.00001 has precision 1 and scale 5, giving -5; 100.0
        // strips to 1E+2 with scale -2, giving 2.
        int exponent = best.precision() - best.scale() - 1;
        // Exponents below -4 or from 16 up use scientific form with at least two exponent digits:
        // 0.00001 gives "1e-05", 1.5e20 gives "1.5e+20".
        if (exponent < -4 || exponent >= 16) {
            String digits = best.movePointLeft(exponent).toPlainString();
            return digits + "e" + (exponent < 0 ? "-" : "+")
                + String.format(Locale.ROOT, "%02d", Math.abs(exponent));
        }
        String plain = best.toPlainString();
        // Integral values gain ".0", e.g. 100.0 gives "100.0", while 0.25 stays "0.25".
        return plain.indexOf('.') < 0 ? plain + ".0" : plain;
    }

    private static String windowsJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            // Keys are sorted in String order and joined without whitespace, so field order in the
            // stored object does not affect the hash.
            Collections.sort(keys);
            StringJoiner join = new StringJoiner(",", "{", "}");
            for (String key : keys) join.add(JsonCanonical.value(key) + ":" + windowsJson(object.get(key)));
            return join.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringJoiner join = new StringJoiner(",", "[", "]");
            for (int i = 0; i < array.length(); i++) join.add(windowsJson(array.get(i)));
            return join.toString();
        }
        // Only Double, Float and BigDecimal go through windowsDouble; integers, strings, booleans
        // and null use JsonCanonical.value.
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return windowsDouble(((Number) value).doubleValue());
        }
        return JsonCanonical.value(value);
    }
}
