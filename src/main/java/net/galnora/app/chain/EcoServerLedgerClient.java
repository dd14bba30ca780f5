/*
 * Talks to a remote ledger API over HTTP and turns its JSON replies into local results.
 * syncConfirmedRewards builds a balance and a list of reward credits for one address.
 * reconcilePendingRewards pushes a store's pending reward blocks to the server and feeds the
 * returned confirmation rows back into that store. The transaction methods submit, confirm and
 * list transactions. Every request goes through get, post or postForm, and each of those hands its
 * connection to read, which parses the body as JSON. The class keeps no mutable state; each call
 * builds its own connections and collections.
 */
package net.galnora.app.chain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Server authority for ECO. An account balance in the API response is parsed when present. */
public final class EcoServerLedgerClient {
    /**
     * Callback for progress text; log() skips a null logger and swallows anything it throws, so
     * logging never stops a sync.
     */
    public interface SyncLogger { void log(String message); }
    /**
     * Base endpoint for every public method except the reconcilePendingRewards overload that takes
     * its own endpoint.
     */
    private static final String API = "https://ledger-host.example/server/api.php";
    /**
     * Private constructor, since every member is static.
     */
    private EcoServerLedgerClient() {}
    /**
     * Immutable result of syncConfirmedRewards; credits holds one JSON credit per distinct
     * confirmed block, while the row counts also cover pending and skipped rows.
     */
    public static final class Snapshot {
        public final double balance;
        public final JSONArray credits;
        public final String diagnostic;
        public final double confirmedRewards;
        public final double pendingRewards;
        /**
         * confirmationRows is the raw length of the returned array; confirmedRows counts confirmed
         * rows with a positive amount, counted before duplicate txids are dropped.
         */
        public final int confirmationRows;
        public final int confirmedRows;
        Snapshot(double balance, JSONArray credits, String diagnostic, double confirmedRewards, double pendingRewards, int confirmationRows, int confirmedRows) {
            this.balance = balance;
            this.credits = credits;
            this.diagnostic = diagnostic;
            this.confirmedRewards = confirmedRewards;
            this.pendingRewards = pendingRewards;
            this.confirmationRows = confirmationRows;
            this.confirmedRows = confirmedRows;
        }
    }

    /**
     * These overloads pass a zero seed balance, so the result rests only on what the server
     * returns.
     */
    public static Snapshot syncConfirmedRewards(String ecoAddress) throws Exception { return syncConfirmedRewards(ecoAddress, 0, null); }
    public static Snapshot syncConfirmedRewards(String ecoAddress, SyncLogger logger) throws Exception { return syncConfirmedRewards(ecoAddress, 0, logger); }
    /**
     * The balance is chosen in priority order: a balance field from eco_check_address wins, else
     * the caller's seed is kept, else the sum of confirmed rewards is used. A failed address check
     * is only logged, but a failed confirmations request propagates to the caller.
     */
    public static Snapshot syncConfirmedRewards(String ecoAddress, double minimumBalanceEco, SyncLogger logger) throws Exception {
        if (ecoAddress == null || !ecoAddress.startsWith("ECO_")) throw new IllegalArgumentException("Valid ECO address required");
        log(logger, "address=" + ecoAddress);
        // Negative seeds become 0; a seed of 2.5 starts the diagnostic as miner-submit-cache and
        // survives unless the server reports a balance.
        double balance = Math.max(0d, minimumBalanceEco);
        String diagnostic = balance > 0 ? "miner-submit-cache" : "";
        JSONArray credits = new JSONArray();
        Set<String> seenTxid = new HashSet<>();
        if (balance > 0) log(logger, "server_balance_seed=" + fmt(balance) + " source=miner-submit-cache");
        boolean authoritativeBalance = false;
        try {
            // The same address is sent under two parameter names.
            String url = API + "?action=eco_check_address&eco_address=" + enc(ecoAddress) + "&address=" + enc(ecoAddress);
            log(logger, "eco_check_address request");
            JSONObject check = get(url);
            log(logger, "eco_check_address response=" + compact(check));
            Double authoritativeValue = findBalanceValue(check);
            if (authoritativeValue == null) {
                log(logger, "eco_check_address contains no balance field; keeping last known miner/server balance=" + fmt(balance));
            } else {
                // A reported value replaces the seed even when lower, so a seed of 2.5 and a
                // server value of 1.0 give 1.0.
                balance = Math.max(0d, authoritativeValue);
                authoritativeBalance = true;
                diagnostic = diagnostic.isEmpty() ? "eco_check_address-authoritative" : diagnostic + " + eco_check_address-authoritative";
                log(logger, "server_balance_authoritative=" + fmt(balance));
            }
        } catch (Exception e) {
            // Any failure here leaves the seed balance in place and authoritativeBalance false.
            log(logger, "eco_check_address ERROR=" + safeMessage(e));
        }

        String confirmationUrl = API + "?action=eco_get_block_confirmations&eco_address=" + enc(ecoAddress) + "&limit=500";
        log(logger, "eco_get_block_confirmations request");
        JSONObject confirmations = get(confirmationUrl);
        log(logger, "eco_get_block_confirmations response=" + compact(confirmations));
        // Rows are looked up under confirmations, then items, then data.confirmations; when all
        // three are absent, an empty array gives zero rows and zero sums.
        JSONArray rows = confirmations.optJSONArray("confirmations");
        if (rows == null) rows = confirmations.optJSONArray("items");
        if (rows == null) {
            JSONObject data = confirmations.optJSONObject("data");
            rows = data == null ? null : data.optJSONArray("confirmations");
        }
        if (rows == null) rows = new JSONArray();
        double confirmedSum = 0d;
        double pendingSum = 0d;
        int confirmedRows = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item == null) continue;
            // The owner is the first non-empty value among the listed keys; rows naming another
            // address are skipped and count as neither pending nor confirmed.
            String row = first(item, "eco_address", "reward_address", "miner_address", "address");
            // Rows without an address are accepted; the request is already filtered to this wallet.
            if (!row.isEmpty() && !ecoAddress.equals(row)) continue;
            // firstDouble passes over zero values, so a row with reward_eco 0 and amount_eco 3
            // yields 3.
            double amount = firstDouble(item, "reward_eco", "confirmed_reward_eco", "amount_eco", "reward");
            // Confirmed means fully_confirmed is true or 1, or the status is fully_confirmed or
            // confirmed, compared without case.
            boolean fullyConfirmed = item.optBoolean("fully_confirmed", false)
                || item.optInt("fully_confirmed", 0) == 1
                || "fully_confirmed".equalsIgnoreCase(item.optString("status", ""))
                || "confirmed".equalsIgnoreCase(item.optString("status", ""));
            if (!fullyConfirmed) {
                // Unconfirmed positive amounts only feed pendingSum; they never create credits or
                // change the balance.
                if (amount > 0) pendingSum += amount;
                continue;
            }
            // Confirmed rows with a zero or negative amount are dropped before they are counted.
            if (amount <= 0) continue;
            confirmedRows++;
            String blockHash = first(item, "block_hash", "eco_block_hash", "hash", "proposal_hash");
            // Without a hash the key is built from the row index and hex timestamp, so row 3 with
            // timestamp 255 gives reward-3-ff.
            if (blockHash.isEmpty()) blockHash = "reward-" + i + "-" + Long.toHexString(item.optLong("timestamp", 0));
            // Hashing address and block key makes the txid deterministic, so repeated syncs give
            // the same txid for the same block.
            String txid = ledgerTxid("server-reward|" + ecoAddress + "|" + blockHash);
            // A second row for the same block adds no credit and no amount, though confirmedRows
            // already counted it.
            if (!seenTxid.add(txid)) continue;
            JSONObject credit = new JSONObject();
            credit.put("txid", txid);
            credit.put("vout", 0);
            credit.put("address", ecoAddress);
            credit.put("amount_eco", amount);
            // Height comes from height, then block_height, then 0.
            credit.put("block_height", item.optInt("height", item.optInt("block_height", 0)));
            credit.put("source", "server-confirmed-reward");
            credits.put(credit);
            confirmedSum += amount;
        }
        // Falls back only without a reported balance and without a positive seed: seed 0 and
        // confirmed rows of 1.5 and 2.0 give a balance of 3.5.
        if (!authoritativeBalance && balance <= 0 && confirmedSum > 0) {
            diagnostic = diagnostic.isEmpty() ? "confirmed-reward-sum" : diagnostic + " + confirmed-reward-sum";
            log(logger, "server_balance_fallback_confirmed_rewards=" + fmt(confirmedSum));
            balance = confirmedSum;
        }
        // A positive seed is kept as it is when no confirmed reward adds up.
        if (!authoritativeBalance && balance > 0 && confirmedSum <= 0) {
            log(logger, "confirmed reward rows unavailable; preserving known server balance without zeroing it");
        }
        log(logger, "confirmation_rows=" + rows.length() + " confirmed_rows=" + confirmedRows);
        log(logger, "confirmed_rewards=" + fmt(confirmedSum) + " pending_rewards=" + fmt(pendingSum) + " credits=" + credits.length());
        // The row count is appended to the diagnostic on every return, and the balance is floored
        // at 0 once more.
        return new Snapshot(Math.max(0d, balance), credits, diagnostic + " + confirmations=" + rows.length(), confirmedSum, pendingSum, rows.length(), confirmedRows);
    }

    public static int reconcilePendingRewards(EcoChainStore store, String peerId, SyncLogger logger) throws Exception {
        return reconcilePendingRewards(store, peerId, API, logger);
    }

    /**
     * Runs in order: publish proposals for blocks this peer owns, confirm other peers' blocks,
     * then fetch confirmation state for all hashes and apply it. A rejected step throws before
     * later steps, so the store changes only after every submission succeeded.
     */
    public static int reconcilePendingRewards(EcoChainStore store, String peerId, String apiEndpoint, SyncLogger logger) throws Exception {
        // A missing store or peer id returns 0 rather than raising.
        if (store == null || peerId == null || peerId.isEmpty()) return 0;
        if (apiEndpoint == null || !(apiEndpoint.startsWith("http://") || apiEndpoint.startsWith("https://"))) throw new IllegalArgumentException("invalid API endpoint");
        // At most 50 pending blocks are taken per call.
        JSONArray pending = store.pendingRewardBlocks(50);
        if (pending.length() == 0) return 0;
        JSONArray proposals = new JSONArray();
        JSONArray peerConfirmations = new JSONArray();
        JSONArray hashes = new JSONArray();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject block = pending.optJSONObject(i);
            // Only blocks flagged server_confirmed and carrying a hash take part; the rest wait
            // for a later call.
            if (block == null || !block.optBoolean("server_confirmed", false)) continue;
            String hash = block.optString("block_hash", "");
            if (hash.isEmpty()) continue;
            hashes.put(hash);
            if (peerId.equals(block.optString("owner_peer_id", ""))) {
                // Copying through the JSON text keeps the added fields off the store's own object.
                JSONObject proposal = new JSONObject(block.toString());
                // Attach the canonical block header before asking the server to verify the proposal.
                proposal.put("canonical_header", ChainRecordPolicy.header(block));
                proposal.put("result_type", "block");
                proposal.put("block_candidate", 1);
                proposals.put(proposal);
            } else {
                // Blocks owned by another peer are confirmed by this peer instead of proposed.
                peerConfirmations.put(new JSONObject().put("block_hash", hash).put("peer_id", peerId));
            }
        }
        // With no eligible hash no request is sent at all.
        if (hashes.length() == 0) return 0;
        if (proposals.length() > 0) {
            JSONObject proposalPayload = new JSONObject().put("peer_id", peerId).put("blocks", proposals);
            JSONObject publish = postForm(
                apiEndpoint + "?action=eco_submit_block_proposals&miner_id=" + enc(peerId),
                "payload=" + enc(proposalPayload.toString())
            );
            // Every proposal must be verified: three proposals with accepted_verified 2 throw.
            if (!publish.optBoolean("ok", false) || publish.optInt("accepted_verified", 0) < proposals.length()) {
                throw new IOException("reward proposal rejected: " + compact(publish));
            }
            log(logger, "reward proposals published=" + proposals.length());
        }
        if (peerConfirmations.length() > 0) {
            JSONObject confirmPayload = new JSONObject().put("confirmations", peerConfirmations);
            JSONObject confirm = post(apiEndpoint + "?action=eco_confirm_block_hash", confirmPayload);
            if (!confirm.optBoolean("ok", false)) throw new IOException("reward peer confirmations rejected: " + compact(confirm));
            log(logger, "external reward confirmations submitted=" + peerConfirmations.length());
        }
        // Status is fetched for every eligible hash, owned and foreign alike.
        JSONObject payload = new JSONObject().put("hashes", hashes);
        JSONObject confirmations = postForm(
            apiEndpoint + "?action=eco_get_block_confirmations",
            "payload=" + enc(payload.toString()) + "&peer_id=" + enc(peerId)
        );
        if (!confirmations.optBoolean("ok", false)) throw new IOException("reward confirmation lookup failed: " + compact(confirmations));
        JSONArray rows = confirmations.optJSONArray("confirmations");
        // rows is null when the reply lacks the array, and is handed to the store unchanged.
        int updated = store.applyRewardConfirmations(rows);
        log(logger, "reward confirmations checked=" + (rows == null ? 0 : rows.length()) + " updated=" + updated);
        return updated;
    }

    /**
     * The transaction is sent both inside a one-element transactions array and as a single
     * transaction field.
     */
    public static JSONObject submitTransaction(JSONObject transaction) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("transactions", new JSONArray().put(transaction));
        payload.put("transaction", transaction);
        return post(API + "?action=eco_submit_transactions", payload);
    }

    /**
     * Trimmed peer id and address are each sent twice, the second time under confirming_ names; a
     * null address is sent as an empty value.
     */
    public static JSONObject confirmTransaction(String txid, String peerId, String ecoAddress) throws Exception {
        if (txid == null || txid.trim().isEmpty() || peerId == null || peerId.trim().isEmpty()) {
            throw new IllegalArgumentException("txid and peerId required");
        }
        String body = "txid=" + enc(txid.trim())
            + "&peer_id=" + enc(peerId.trim())
            + "&confirming_peer_id=" + enc(peerId.trim())
            + "&eco_address=" + enc(ecoAddress == null ? "" : ecoAddress.trim())
            + "&confirming_eco_address=" + enc(ecoAddress == null ? "" : ecoAddress.trim());
        return postForm(API + "?action=eco_confirm_transaction", body);
    }

    /**
     * Confirms a transaction. If the server reports it as unknown, the transaction is
     * submitted once more and, when accepted, the confirmation is retried.
     */
    public static JSONObject confirmTransactionWithRecovery(JSONObject transaction, String peerId, String ecoAddress) throws Exception {
        if (transaction == null) throw new IllegalArgumentException("transaction required");
        String txid = transaction.optString("txid", "").trim();
        // An empty txid still reaches confirmTransaction, which throws for it.
        JSONObject response = confirmTransaction(txid, peerId, ecoAddress);
        if ("unknown_transaction".equals(response.optString("reason", ""))) {
            JSONObject submit = submitTransaction(transaction);
            // accepted_verified is preferred, with accepted as the fallback count.
            int accepted = submit.optInt("accepted_verified", submit.optInt("accepted", 0));
            int received = submit.optInt("received", 0);
            if (submit.optBoolean("ok", false) && accepted > 0) {
                // There is one retry only; its response is returned even if it again reports
                // unknown_transaction.
                JSONObject retried = confirmTransaction(txid, peerId, ecoAddress);
                try { retried.put("recovery_submit", submit); } catch (Exception ignored) {}
                return retried;
            }
            // When resubmission fails, the first response is annotated with the submit result and
            // its reason overwritten, so callers can tell the recovery failed.
            try {
                response.put("recovery_submit", submit);
                response.put("recovery_submit_received", received);
                response.put("recovery_submit_accepted", accepted);
                response.put("reason", "recovery_submit_rejected");
            } catch (Exception ignored) {}
        }
        return response;
    }

    public static JSONArray transactionConfirmations(int limit) throws Exception {
        // The limit is clamped to 1..500, so 0 becomes 1 and 900 becomes 500; a reply without a
        // transactions array yields an empty array.
        JSONObject response = get(API + "?action=eco_get_transaction_confirmations&limit=" + Math.max(1, Math.min(500, limit)));
        JSONArray rows = response.optJSONArray("transactions");
        return rows == null ? new JSONArray() : rows;
    }

    public static JSONObject applyConfirmedTransactions(int maxPerWallet) throws Exception {
        // The limit is clamped to 1..200 and the raw reply is returned.
        return get(API + "?action=eco_apply_confirmed_transactions&limit=" + Math.max(1, Math.min(200, maxPerWallet)));
    }

    /**
     * Produces 64 lowercase hex characters from SHA-256 of the UTF-8 text; the fallback pads the
     * string hash to the same width.
     */
    private static String ledgerTxid(String value) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] h = d.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : h) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception ignored) {
            return String.format(Locale.ROOT, "%064x", Math.abs(value.hashCode()));
        }
    }

    /**
     * Empty values count as missing, so the next key is tried; all empty gives "".
     */
    private static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "");
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Keys whose value is zero or not numeric fall through to the next key; if none gives a
     * non-zero value the result is 0.
     */
    private static double firstDouble(JSONObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key)) {
                double value = object.optDouble(key, 0d);
                if (value != 0d) return value;
            }
        }
        return 0d;
    }

    /**
     * Returns a nullable balance instead of treating missing fields as zero, so a response
     * without a balance field does not overwrite a known balance.
     */
    private static Double findBalanceValue(JSONObject root) {
        // Top-level keys are checked before the nested objects, each in listed order; the first
        // present non-null key wins even when its value is 0.
        if (root == null) return null;
        String[] direct = new String[]{"balance_eco","confirmed_balance_eco","confirmed_balance","spendable_eco","balance"};
        for (String key : direct) {
            if (root.has(key) && !root.isNull(key)) return Math.max(0d, root.optDouble(key, 0d));
        }
        String[] nested = new String[]{"account","data","wallet","result"};
        for (String part : nested) {
            JSONObject child = root.optJSONObject(part);
            if (child == null) continue;
            for (String key : direct) {
                if (child.has(key) && !child.isNull(key)) return Math.max(0d, child.optDouble(key, 0d));
            }
        }
        return null;
    }

    private static void log(SyncLogger logger, String message) { if (logger != null) try { logger.log(message); } catch (Exception ignored) {} }
    /**
     * Eight decimals in the US locale, with negatives shown as 0: 1.5 gives 1.50000000.
     */
    private static String fmt(double value) { return String.format(Locale.US, "%.8f", Math.max(0, value)); }
    private static String safeMessage(Exception e) { String m=e==null?"unknown":e.getMessage(); return m==null?e.getClass().getSimpleName():m; }
    /**
     * Logged JSON is cut at 3500 characters with an ellipsis.
     */
    private static String compact(JSONObject o) { String s = o == null ? "null" : o.toString(); return s.length() > 3500 ? s.substring(0, 3500) + "…" : s; }
    private static String enc(String value) throws Exception { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }

    /**
     * GET with a 7 s connect and 10 s read timeout; the two POST helpers allow 12 s to read.
     */
    private static JSONObject get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        return read(conn);
    }

    private static JSONObject post(String url, JSONObject payload) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(12000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        try (OutputStream out = conn.getOutputStream()) { out.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
        return read(conn);
    }

    private static JSONObject postForm(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(12000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        try (OutputStream out = conn.getOutputStream()) { out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8)); }
        return read(conn);
    }

    /**
     * Status 200 to 399 reads the normal stream and others the error stream; the body must parse
     * as JSON even on errors, and for 400 and above its message or error field becomes the
     * IOException text.
     */
    private static JSONObject read(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        InputStream stream = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (stream == null) throw new IOException("HTTP " + code);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int read;
        try (InputStream in = stream) { while ((read = in.read(tmp)) > 0) buffer.write(tmp, 0, read); }
        JSONObject json = new JSONObject(buffer.toString("UTF-8"));
        if (code >= 400) throw new IOException(json.optString("message", json.optString("error", "HTTP " + code)));
        return json;
    }
}
