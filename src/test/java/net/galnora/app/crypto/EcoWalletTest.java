/*
 * Checks that a generated ECO_ address validates and that small changes to it do not. The changes
 * are one altered character, a wrong prefix, a different Base58Check version, a longer payload and
 * characters outside Base58. The second test pins hash160 on the secp256k1 generator's compressed
 * public key.
 */
package net.galnora.app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EcoWalletTest {
    private static String hex(byte[] b) { return EcoWallet.hex(b); }

    @Test
    public void aGeneratedAddressValidatesAndAChangedOneDoesNot() throws Exception {
        EcoWallet w = EcoWallet.generate();
        assertTrue(EcoWallet.validateAddress(w.address));
        char c = w.address.charAt(10);
        // The character at index 10 is replaced with 'z', or with 'y' when it already is 'z', so
        // the address always changes and its checksum must catch it.
        assertFalse(EcoWallet.validateAddress(w.address.substring(0, 10) + (c == 'z' ? 'y' : 'z') + w.address.substring(11)));
        assertFalse(EcoWallet.validateAddress("ECX_" + w.rawAddress));
        // The payload is decoded from rawAddress so that the same hash can be re-encoded under
        // another version.
        byte[] hash = Base58Check.checkDecode(w.rawAddress).payload;
        assertFalse("version 34", EcoWallet.validateAddress("ECO_" + Base58Check.checkEncode(34, hash)));
        assertFalse("21-byte payload", EcoWallet.validateAddress("ECO_" + Base58Check.checkEncode(33, new byte[21])));
        assertFalse(EcoWallet.validateAddress("ECO_0OIl"));
    }

    @Test
    public void hash160IsRipemd160OfSha256() throws Exception {
        // private key 1: the generator's compressed key and its well-known HASH160
        byte[] g = Secp256k1.compressedPublic(java.math.BigInteger.ONE);
        assertEquals("0279be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798", hex(g));
        assertEquals("751e76e8199196d454941c45d1b3a323f1433bd6", hex(EcoWallet.hash160(g)));
    }
}
