package net.galnora.app.crypto;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/** RIPEMD-160 through BouncyCastle, for devices whose security providers lack it. */
public final class Ripemd160 {
    private Ripemd160() {}

    public static byte[] digest(byte[] data) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
