/*
 * Tests the wallet vault under Robolectric. The first test creates a vault and reads its address
 * and the file it wrote under filesDir/wallets. It then unlocks the vault with the same password
 * and checks that the stored file does not hold the returned private_wif in plain text. The second
 * test checks that create and unlock refuse passwords that are too short or wrong, and addresses
 * that have no vault.
 */
package net.galnora.app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcoVaultStoreTest {
    @Test
    public void aVaultUnlocksToTheKeysOfItsAddress() throws Exception {
        EcoVaultStore vault = new EcoVaultStore(RuntimeEnvironment.getApplication());
        // The returned JSON carries both the address and the vault file's name, which is resolved
        // relative to the wallets folder.
        JSONObject made = vault.create("correct horse");
        String address = made.getString("address");
        assertTrue(EcoWallet.validateAddress(address));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wallets/" + made.getString("file"));
        String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");

        JSONObject keys = vault.unlock(address, "correct horse");
        assertFalse("the key is stored encrypted", stored.contains(keys.getString("private_wif")));
        // sign refuses a key whose address differs from from_address
        EcoTransaction.sign(new JSONObject().put("from_address", address), keys.getString("private_wif"));
    }

    @Test
    public void shortWrongAndMissingPasswordsAreRefused() throws Exception {
        EcoVaultStore vault = new EcoVaultStore(RuntimeEnvironment.getApplication());
        // Seven characters are refused and eight are accepted, so create enforces a minimum
        // password length of eight.
        try { vault.create("1234567"); fail(); } catch (IllegalArgumentException expected) { }
        String address = vault.create("12345678").getString("address");
        // A password one character off fails as an AEAD tag error, so a wrong key shows up when
        // the stored ciphertext is decrypted.
        try { vault.unlock(address, "12345679"); fail(); } catch (javax.crypto.AEADBadTagException expected) { }
        try { vault.unlock(EcoWallet.generate().address, "12345678"); fail(); }
        catch (IllegalArgumentException e) { assertEquals("Wallet vault not found", e.getMessage()); }
    }
}
