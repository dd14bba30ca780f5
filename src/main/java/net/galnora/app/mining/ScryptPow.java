package net.galnora.app.mining;

import org.bouncycastle.crypto.generators.SCrypt;

/** The scrypt proof of work: N=1024, r=1, p=1, 32 bytes, the header as password and salt. */
public final class ScryptPow {
    private ScryptPow() {}

    public static byte[] hash(byte[] header) {
        return SCrypt.generate(header, header, 1024, 1, 1, 32);
    }
}
