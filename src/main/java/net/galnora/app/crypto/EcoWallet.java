/*
 * Generates a random secp256k1 key pair and derives its text forms: a Base58Check address from the
 * hash160 of the compressed public key, its "ECO_"-prefixed form, a Base58Check export of the
 * private key, and hex strings. validateAddress reverses the address step and checks the prefix
 * and payload length that generate uses.
 */
package net.galnora.app.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

/** ECO wallet using secp256k1 public-key derivation and "ECO_"-prefixed Base58Check addresses. */
public final class EcoWallet {
    public final String address, rawAddress, wif, publicKeyHex, privateKeyHex;
    private EcoWallet(String a, String r, String w, String p, String k) { address=a; rawAddress=r; wif=w; publicKeyHex=p; privateKeyHex=k; }
    public static EcoWallet generate() throws Exception {
        BigInteger d = Secp256k1.newPrivate(); byte[] pub = Secp256k1.compressedPublic(d);
        byte[] hash160 = hash160(pub); String raw = Base58Check.checkEncode(33, hash160);
        // Payload is the 32-byte private scalar followed by a trailing 0x01 byte, 33 bytes in all.
        byte[] payload = new byte[33]; System.arraycopy(Secp256k1.to32(d), 0, payload, 0, 32); payload[32] = 1;
        String wif = Base58Check.checkEncode(161, payload);
        return new EcoWallet("ECO_" + raw, raw, wif, hex(pub), hex(Secp256k1.to32(d)));
    }
    /**
     * Any exception from decoding gives false rather than propagating.
     */
    public static boolean validateAddress(String addr) { try { if (addr==null || !addr.startsWith("ECO_")) return false; Base58Check.Decoded d = Base58Check.checkDecode(addr.substring(4)); return d.prefix == 33 && d.payload.length == 20; } catch (Exception e) { return false; } }
    /**
     * SHA-256 then RIPEMD-160 gives 20 bytes; when the provider lacks RIPEMD160, the Ripemd160
     * class computes it instead.
     */
    public static byte[] hash160(byte[] data) throws Exception { byte[] s = MessageDigest.getInstance("SHA-256").digest(data); try { return MessageDigest.getInstance("RIPEMD160").digest(s); } catch (Exception e) { return Ripemd160.digest(s); } }
    /**
     * Two lowercase hex digits per byte; the mask turns byte -1 into 255, printed "ff".
     */
    public static String hex(byte[] b) { StringBuilder sb=new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x & 255)); return sb.toString(); }
}
