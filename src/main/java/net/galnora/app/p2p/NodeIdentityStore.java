package net.galnora.app.p2p;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.UUID;

import net.galnora.app.chain.AtomicChainFile;
import net.galnora.app.crypto.EcoWallet;

import org.json.JSONObject;

/**
 * This node's Ed25519 identity, kept in files/p2p/node_identity.json so the id and key survive
 * restarts. Messages carry their signature in "auth": node_id, public_key, nonce, timestamp
 * (seconds) and signature. The signature covers the canonical JSON of the message whose "auth"
 * holds every auth field except signature.
 */
public final class NodeIdentityStore {
    /** How far a timestamp may lie ahead of this clock. */
    private static final long MAX_AHEAD_SECONDS = 300L;
    public final String nodeId;
    public final String publicKeyB64;
    /** Lowercase hex SHA-256 of the raw public key. */
    public final String fingerprint;
    private final byte[] seed;

    /**
     * A missing or unreadable identity file is replaced by a new key. The node id is the first 32
     * hex characters of the fingerprint.
     */
    public NodeIdentityStore(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "p2p/node_identity.json");
        PortableEd25519.KeyMaterial key = null;
        synchronized (NodeIdentityStore.class) {
            if (file.isFile()) {
                try {
                    JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    key = PortableEd25519.fromSeed(Base64.decode(stored.optString("private_seed", ""), Base64.DEFAULT));
                } catch (Exception ignored) {}
            }
            if (key == null) {
                key = PortableEd25519.generate();
                JSONObject stored = new JSONObject();
                stored.put("node_id", nodeIdOf(key.publicKey));
                stored.put("public_key", Base64.encodeToString(key.publicKey, Base64.NO_WRAP));
                stored.put("private_seed", Base64.encodeToString(key.seed, Base64.NO_WRAP));
                stored.put("fingerprint", fingerprintOf(key.publicKey));
                stored.put("created_ts", System.currentTimeMillis() / 1000L);
                AtomicChainFile.write(file, stored.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        seed = key.seed;
        publicKeyB64 = Base64.encodeToString(key.publicKey, Base64.NO_WRAP);
        fingerprint = fingerprintOf(key.publicKey);
        nodeId = nodeIdOf(key.publicKey);
    }

    /** Returns a signed deep copy; the argument is left alone and an old auth is replaced. */
    public JSONObject sign(JSONObject message) throws Exception {
        JSONObject signed = JsonCanonical.copyObject(message);
        JSONObject auth = new JSONObject();
        auth.put("node_id", nodeId);
        auth.put("public_key", publicKeyB64);
        auth.put("nonce", UUID.randomUUID().toString().replace("-", ""));
        auth.put("timestamp", System.currentTimeMillis() / 1000L);
        signed.put("auth", auth);
        byte[] signature = PortableEd25519.sign(seed, JsonCanonical.bytes(signed));
        auth.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
        return signed;
    }

    public static boolean verify(JSONObject message) {
        return verify(message, 300L);
    }

    /**
     * False for a missing auth, an undecodable key or signature, a bad signature, or a timestamp
     * older than maxAgeSeconds or more than MAX_AHEAD_SECONDS ahead.
     */
    public static boolean verify(JSONObject message, long maxAgeSeconds) {
        try {
            JSONObject auth = message == null ? null : message.optJSONObject("auth");
            if (auth == null) return false;
            long age = System.currentTimeMillis() / 1000L - auth.optLong("timestamp", 0L);
            if (age > maxAgeSeconds || age < -MAX_AHEAD_SECONDS) return false;
            byte[] publicKey = Base64.decode(auth.optString("public_key", ""), Base64.DEFAULT);
            byte[] signature = Base64.decode(auth.optString("signature", ""), Base64.DEFAULT);
            JSONObject unsigned = new JSONObject();
            for (Iterator<String> it = message.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!"auth".equals(key)) unsigned.put(key, message.opt(key));
            }
            JSONObject authFields = new JSONObject();
            for (Iterator<String> it = auth.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!"signature".equals(key)) authFields.put(key, auth.opt(key));
            }
            unsigned.put("auth", authFields);
            return PortableEd25519.verify(publicKey, JsonCanonical.bytes(unsigned), signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static String fingerprintOf(byte[] publicKey) throws Exception {
        return EcoWallet.hex(MessageDigest.getInstance("SHA-256").digest(publicKey));
    }

    private static String nodeIdOf(byte[] publicKey) throws Exception {
        return fingerprintOf(publicKey).substring(0, 32);
    }
}
