/*
 * Encodes bytes as base-58 text and adds or verifies a one-byte prefix plus a 4-byte checksum
 * (first bytes of double SHA-256). checkEncode builds prefix, payload and checksum and then calls
 * encode; checkDecode reverses this, checks the checksum and returns the prefix and payload. The
 * wallet and transaction code use it to derive addresses and to read WIF private keys.
 */
package net.galnora.app.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

public final class Base58Check {
    public static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private Base58Check() {}
    public static final class Decoded { public final int prefix; public final byte[] payload; public Decoded(int p, byte[] b){prefix=p;payload=b;} }

    private static byte[] sha256(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }

    /**
     * Treats the bytes as one unsigned big-endian number and divides by 58 repeatedly, collecting
     * digits least-significant first. Each leading zero byte then adds a '1', and the final
     * reverse moves those to the front. Example: {0x00,0x01} gives digit '2', then '1', reversed
     * to "12". An empty array gives "".
     */
    public static String encode(byte[] data) {
        BigInteger x = new BigInteger(1, data);
        StringBuilder out = new StringBuilder();
        BigInteger base = BigInteger.valueOf(58L);
        while (x.signum() > 0) {
            BigInteger[] dm = x.divideAndRemainder(base);
            out.append(ALPHABET.charAt(dm[1].intValue()));
            x = dm[0];
        }
        for (byte b : data) {
            if (b == 0) out.append('1');
            else break;
        }
        return out.reverse().toString();
    }

    /**
     * The prefix is masked to one byte; the output is the encoding of prefix, payload and the
     * first 4 bytes of SHA-256(SHA-256(prefix||payload)).
     */
    public static String checkEncode(int prefix, byte[] payload) throws Exception {
        byte[] body = new byte[1 + payload.length];
        body[0] = (byte) (prefix & 0xff);
        System.arraycopy(payload, 0, body, 1, payload.length);
        byte[] h = sha256(sha256(body));
        byte[] out = Arrays.copyOf(body, body.length + 4);
        System.arraycopy(h, 0, out, body.length, 4);
        return encode(out);
    }

    /**
     * Leading '1' characters become leading zero bytes, and the whole string is read as one
     * base-58 number. At least 6 bytes are required (prefix, one payload byte, 4 checksum bytes).
     * Empty input, bad characters, short data or a wrong checksum throw IllegalArgumentException.
     */
    public static Decoded checkDecode(String s) throws Exception {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("empty_base58");
        BigInteger x = BigInteger.ZERO;
        BigInteger base = BigInteger.valueOf(58L);
        int zeros = 0;
        while (zeros < s.length() && s.charAt(zeros) == '1') zeros++;
        for (int i = 0; i < s.length(); i++) {
            int idx = ALPHABET.indexOf(s.charAt(i));
            if (idx < 0) throw new IllegalArgumentException("invalid_base58");
            x = x.multiply(base).add(BigInteger.valueOf(idx));
        }
        byte[] raw = x.signum() == 0 ? new byte[0] : stripSign(x.toByteArray());
        byte[] full = new byte[zeros + raw.length];
        System.arraycopy(raw, 0, full, zeros, raw.length);
        if (full.length < 6) throw new IllegalArgumentException("base58_too_short");
        byte[] without = Arrays.copyOf(full, full.length - 4);
        byte[] expected = Arrays.copyOf(sha256(sha256(without)), 4);
        byte[] got = Arrays.copyOfRange(full, full.length - 4, full.length);
        if (!MessageDigest.isEqual(got, expected)) throw new IllegalArgumentException("checksum_mismatch");
        return new Decoded(without[0] & 0xff, Arrays.copyOfRange(without, 1, without.length));
    }
    /**
     * BigInteger.toByteArray adds a leading zero sign byte when the top bit is set; it is dropped
     * here so it is not counted as data.
     */
    private static byte[] stripSign(byte[] a) { return (a.length > 1 && a[0] == 0) ? Arrays.copyOfRange(a, 1, a.length) : a; }
}
