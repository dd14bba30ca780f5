/*
 * Elliptic-curve arithmetic on BigIntegers: affine points, double-and-add scalar multiplication,
 * key generation, compressed public keys, and ECDSA signing and verification. Points are immutable
 * and null stands for the point at infinity, which add and mul both accept and return.
 * signDeterministic derives its nonce from SHA-256 of the key, hash and a fixed label, and always
 * emits low-s signatures; verifyCompressed rejects high s, so both must keep that rule.
 */
package net.galnora.app.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public final class Secp256k1 {
    /**
     * Point coordinates are reduced modulo P, while scalars, r and s are reduced modulo N.
     */
    public static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16);
    public static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
    private static final Point G = new Point(new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16), new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16));
    private static final SecureRandom RNG = new SecureRandom();

    private Secp256k1() {}

    public static final class Signature {
        public final BigInteger r, s;
        Signature(BigInteger r, BigInteger s) { this.r = r; this.s = s; }
        public String rHex() { return String.format("%064x", r); }
        public String sHex() { return String.format("%064x", s); }
    }
    private static final class Point {
        final BigInteger x, y;
        Point(BigInteger x, BigInteger y) { this.x = x; this.y = y; }
    }
    /**
     * Rejection sampling: 256 random bits are redrawn until 1 <= k < N.
     */
    public static BigInteger newPrivate() { BigInteger k; do { k = new BigInteger(256, RNG); } while (k.signum() <= 0 || k.compareTo(N) >= 0); return k; }
    /**
     * Prefix 0x02 marks an even y and 0x03 an odd y, followed by the 32-byte x.
     */
    public static byte[] compressedPublic(BigInteger k) { Point p = mul(k, G); byte[] x = to32(p.x); byte[] out = new byte[33]; out[0] = (byte)(p.y.testBit(0) ? 0x03 : 0x02); System.arraycopy(x, 0, out, 1, 32); return out; }

    public static Signature signDeterministic(BigInteger d, byte[] hash) throws Exception {
        BigInteger e = new BigInteger(1, hash).mod(N);
        byte[] seed = concat(to32(d), hash, "ECO deterministic k v1".getBytes("UTF-8"));
        // A 4-byte big-endian counter is appended to the seed; a candidate giving k, r or s of
        // zero moves on to the next counter, so one key and hash always yield the same signature.
        for (int i=0; ; i++) {
            byte[] counter = new byte[]{(byte)(i >>> 24),(byte)(i >>> 16),(byte)(i >>> 8),(byte)i};
            BigInteger k = new BigInteger(1, sha256(concat(seed, counter))).mod(N); if (k.signum()==0) continue;
            Point R = mul(k, G); BigInteger r = R.x.mod(N); if (r.signum()==0) continue;
            BigInteger s = k.modInverse(N).multiply(e.add(r.multiply(d))).mod(N); if (s.signum()==0) continue;
            // An s above N/2 is replaced by N - s, the low-s form verifyCompressed requires.
            if (s.compareTo(N.shiftRight(1)) > 0) s = N.subtract(s); return new Signature(r, s);
        }
    }

    public static boolean verifyCompressed(byte[] pub, byte[] hash, BigInteger r, BigInteger s) throws Exception {
        // Requires r and s in [1, N), s at most N/2, and a 33-byte key.
        if (pub == null || pub.length != 33 || r == null || s == null || r.signum() <= 0 || s.signum() <= 0 || r.compareTo(N) >= 0 || s.compareTo(N) >= 0 || s.compareTo(N.shiftRight(1)) > 0) return false;
        int tag = pub[0] & 255; if (tag != 2 && tag != 3) return false; BigInteger x = new BigInteger(1, Arrays.copyOfRange(pub, 1, 33)); if (x.compareTo(P) >= 0) return false;
        // Recovers y as rhs^((P+1)/4), a square root because P leaves remainder 3 mod 4; if y*y
        // differs from x^3 + 7, x lies off the curve and the key is rejected.
        BigInteger rhs = x.modPow(BigInteger.valueOf(3), P).add(BigInteger.valueOf(7)).mod(P); BigInteger y = rhs.modPow(P.add(BigInteger.ONE).shiftRight(2), P); if (!y.multiply(y).mod(P).equals(rhs)) return false;
        // Of the two roots y and P - y, picks the one whose parity matches the prefix byte.
        if (y.testBit(0) != (tag == 3)) y = P.subtract(y); Point Q = new Point(x,y);
        BigInteger e = new BigInteger(1, hash).mod(N); BigInteger w = s.modInverse(N); BigInteger u1 = e.multiply(w).mod(N), u2 = r.multiply(w).mod(N);
        // Computes u1*G + u2*Q; a result at infinity fails, otherwise its x mod N must equal r.
        Point R = add(mul(u1,G), mul(u2,Q)); return R != null && R.x.mod(N).equals(r);
    }

    /**
     * Double-and-add from the low bit: for k = 5 (binary 101) it adds p and 4p; k <= 0 returns
     * null.
     */
    private static Point mul(BigInteger k, Point p) { Point r = null; while (k.signum() > 0) { if (k.testBit(0)) r = add(r,p); p = add(p,p); k = k.shiftRight(1); } return r; }
    /**
     * Equal x with different y means a point plus its negation, giving infinity; doubling uses
     * slope 3x^2 / 2y, other sums use the chord slope (y2 - y1) / (x2 - x1), all mod P.
     */
    private static Point add(Point a, Point b) { if (a==null) return b; if (b==null) return a; if (a.x.equals(b.x) && !a.y.equals(b.y)) return null; BigInteger lam; if (a.x.equals(b.x) && a.y.equals(b.y)) { if (a.y.signum()==0) return null; lam = a.x.multiply(a.x).multiply(BigInteger.valueOf(3)).multiply(a.y.shiftLeft(1).modInverse(P)).mod(P); } else lam = b.y.subtract(a.y).multiply(b.x.subtract(a.x).mod(P).modInverse(P)).mod(P); BigInteger x=lam.multiply(lam).subtract(a.x).subtract(b.x).mod(P); return new Point(x,lam.multiply(a.x.subtract(x)).subtract(a.y).mod(P)); }
    /**
     * toByteArray may add a leading sign byte or return fewer bytes; the result is always 32
     * bytes, e.g. value 1 gives 31 zero bytes then 0x01, and longer inputs keep their low 32
     * bytes.
     */
    public static byte[] to32(BigInteger v) { byte[] b=v.toByteArray(); if (b.length==32) return b; if (b.length==33 && b[0]==0) return Arrays.copyOfRange(b,1,33); byte[] o=new byte[32]; System.arraycopy(b,Math.max(0,b.length-32),o,Math.max(0,32-b.length),Math.min(32,b.length)); return o; }
    private static byte[] concat(byte[]... parts) { int n=0; for (byte[] p : parts) n+=p.length; byte[] o=new byte[n]; int at=0; for (byte[] p : parts) { System.arraycopy(p,0,o,at,p.length); at+=p.length; } return o; }
    public static byte[] sha256(byte[] d) throws Exception { return MessageDigest.getInstance("SHA-256").digest(d); }
}
