/*
 * Wraps Tink's Ed25519 primitives behind fixed-length byte arrays: a 32-byte seed, a 32-byte
 * public key and a 64-byte signature. generate draws a random seed and passes it to fromSeed,
 * which derives the key pair. sign takes the seed directly, and verify reports every failure as
 * false.
 */
package net.galnora.app.p2p;

import com.google.crypto.tink.subtle.Ed25519Sign;
import com.google.crypto.tink.subtle.Ed25519Verify;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/** Ed25519 signing and verification backed by Tink. */
public final class PortableEd25519 {
    private static final SecureRandom RNG = new SecureRandom();
    public static final int PRIVATE_SEED_LEN = 32;
    public static final int PUBLIC_KEY_LEN = 32;
    public static final int SIGNATURE_LEN = 64;

    private PortableEd25519() {}
    public static KeyMaterial generate() throws GeneralSecurityException {
        byte[] seed = new byte[PRIVATE_SEED_LEN]; RNG.nextBytes(seed); return fromSeed(seed);
    }
    public static KeyMaterial fromSeed(byte[] seed) throws GeneralSecurityException {
        requireLength(seed, PRIVATE_SEED_LEN, "Ed25519 private seed");
        Ed25519Sign.KeyPair pair = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed);
        return new KeyMaterial(pair.getPrivateKey(), pair.getPublicKey());
    }
    public static byte[] sign(byte[] privateSeed, byte[] message) throws GeneralSecurityException {
        requireLength(privateSeed, PRIVATE_SEED_LEN, "Ed25519 private seed");
        return new Ed25519Sign(privateSeed).sign(message);
    }
    /**
     * Null or wrongly sized keys and signatures, and rejected signatures, all return false rather
     * than throwing.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            requireLength(publicKey, PUBLIC_KEY_LEN, "Ed25519 public key");
            requireLength(signature, SIGNATURE_LEN, "Ed25519 signature");
            new Ed25519Verify(publicKey).verify(signature, message);
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException ex) { return false; }
    }
    /**
     * Throws IllegalArgumentException, which fromSeed and sign pass on to their callers and verify
     * turns into false.
     */
    private static void requireLength(byte[] value, int expected, String name) {
        if (value == null || value.length != expected) throw new IllegalArgumentException(name + " must be " + expected + " bytes");
    }

    public static final class KeyMaterial {
        public final byte[] seed;
        public final byte[] publicKey;
        /**
         * Both arrays are copied, so later changes to the arrays passed in do not alter the stored
         * keys.
         */
        KeyMaterial(byte[] seed, byte[] publicKey) { this.seed = Arrays.copyOf(seed, seed.length); this.publicKey = Arrays.copyOf(publicKey, publicKey.length); }
    }
}
