/*
 * Keeps password-encrypted wallet files in a "wallets" folder under the app's private files
 * directory. create generates a key pair through EcoWallet, encrypts the private and public key
 * fields with AES-GCM under a PBKDF2-derived key, writes a JSON vault named after the address, and
 * asks PersistentGalnoRaStore to schedule a backup. unlock finds the same file by address, tries a
 * restore when it is absent, and decrypts with the salt and IV stored in the file. Both methods
 * share key() and safe(), so vaults only reopen while the iteration count and file naming stay the
 * same.
 */
package net.galnora.app.crypto;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.galnora.app.storage.PersistentGalnoRaStore;

import org.json.JSONObject;

public final class EcoVaultStore {
    /**
     * One SecureRandom per store supplies a fresh salt and IV for each create.
     */
    private final Context context; private final File dir; private final SecureRandom rng = new SecureRandom();
    /**
     * Holds the application context rather than the caller's, so the store may outlive an
     * activity; mkdirs leaves an existing folder as it is.
     */
    public EcoVaultStore(Context c) { this.context = c.getApplicationContext(); dir = new File(context.getFilesDir(), "wallets"); dir.mkdirs(); }
    public JSONObject create(String password) throws Exception {
        if (password == null || password.length() < 8) throw new IllegalArgumentException("Password must have at least 8 characters.");
        // Salt and IV are drawn fresh for every wallet; GCM must never see the same IV twice under
        // one key.
        EcoWallet w = EcoWallet.generate(); byte[] salt = new byte[16]; byte[] iv = new byte[12]; rng.nextBytes(salt); rng.nextBytes(iv);
        JSONObject plain = new JSONObject(); plain.put("private_wif", w.wif); plain.put("private_key_hex", w.privateKeyHex); plain.put("public_key_hex", w.publicKeyHex);
        byte[] pt = plain.toString().getBytes(StandardCharsets.UTF_8);
        // With a 128-bit tag, doFinal returns the ciphertext followed by the tag, so ct is 16
        // bytes longer than pt.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(pt);
        JSONObject v = new JSONObject(); v.put("format","galnora-android-wallet-v1"); v.put("coin","ECO"); v.put("address",w.address); v.put("raw_base58_address",w.rawAddress);
        // These entries are only recorded: unlock ignores kdf, iterations and cipher and always
        // uses key()'s fixed settings, so changing key() would make existing vaults fail to
        // decrypt.
        v.put("kdf","PBKDF2-HMAC-SHA256"); v.put("iterations",310000); v.put("cipher","AES-256-GCM");
        v.put("salt_b64",Base64.encodeToString(salt,Base64.NO_WRAP)); v.put("iv_b64",Base64.encodeToString(iv,Base64.NO_WRAP));
        v.put("ciphertext_b64",Base64.encodeToString(ct,Base64.NO_WRAP)); v.put("created_ts",System.currentTimeMillis()/1000L);
        // Files.write creates the file or truncates and overwrites an existing one with the same
        // name.
        File f = new File(dir, safe(w.address) + ".wallet.json"); Files.write(f.toPath(), v.toString(2).getBytes(StandardCharsets.UTF_8));
        PersistentGalnoRaStore.scheduleBackup(context);
        // The caller gets only the address and file name; the keys stay inside the encrypted
        // vault.
        JSONObject out = new JSONObject(); out.put("address", w.address); out.put("file", f.getName()); return out;
    }
    public JSONObject unlock(String address, String password) throws Exception {
        File f = new File(dir, safe(address) + ".wallet.json");
        // A restore is tried only when the file is missing, and the second check catches a restore
        // that did not produce it.
        if (!f.isFile()) new PersistentGalnoRaStore(context).restoreWalletIfMissing(address);
        if (!f.isFile()) throw new IllegalArgumentException("Wallet vault not found");
        JSONObject v = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        byte[] salt = Base64.decode(v.getString("salt_b64"), Base64.DEFAULT), iv = Base64.decode(v.getString("iv_b64"), Base64.DEFAULT), ct = Base64.decode(v.getString("ciphertext_b64"), Base64.DEFAULT);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
        // A wrong password or altered file makes doFinal throw instead of returning bytes; on
        // success the result is the JSON with the three key fields written by create.
        return new JSONObject(new String(c.doFinal(ct), StandardCharsets.UTF_8));
    }
    private SecretKey key(String password, byte[] salt) throws Exception {
        // 310000 iterations and a 256-bit output give an AES-256 key; the count must match the
        // "iterations" value create records.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 310000, 256);
        byte[] b = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(b, "AES");
    }
    /**
     * Turns every character other than ASCII letters, digits, '_', '.' and '-' into '_', e.g.
     * "ECO_a/b" becomes "ECO_a_b"; create and unlock both apply it, so they derive the same file
     * name.
     */
    private static String safe(String s) { return s.replaceAll("[^A-Za-z0-9_.-]", "_"); }
}
