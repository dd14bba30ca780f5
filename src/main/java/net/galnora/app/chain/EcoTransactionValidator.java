/*
 * Checks a transfer transaction in JSON form against a fixed sequence of rules and returns the
 * first failure as a Result carrying a code and a message, or an accepted Result if every rule
 * passes. The checks run in this order: header fields, addresses, txid, public-key ownership,
 * signature, amounts in 1e-8 units, memo, timestamp, inputs and outputs, and finally the balance.
 * The caller supplies all chain and mempool state. That state is a map of spendable outputs keyed
 * "txid:vout", a set of input keys already reserved by other pending transactions, and a flag
 * saying whether this transaction is already confirmed. Any exception thrown along the way becomes
 * a "validation_exception" result rather than propagating.
 */
package net.galnora.app.chain;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnora.app.crypto.Base58Check;
import net.galnora.app.crypto.EcoWallet;
import net.galnora.app.crypto.Secp256k1;
import net.galnora.app.crypto.TransferTxId;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EcoTransactionValidator {
    /**
     * Must equal the network_id that EcoTransaction.create writes; any other value is rejected as
     * wrong_network.
     */
    private static final String NETWORK="eco-main-easy-v1";
    /**
     * 90 million coins in 1e-8 units (9e15), which fits in a long; it caps the amount, the fee and
     * both running sums.
     */
    private static final long MAX_ECO_SAT=90_000_000L*100_000_000L;
    private EcoTransactionValidator(){}
    /**
     * Immutable verdict; ok() uses "accepted" as both code and message, while no(...) carries a
     * rejection code and a readable reason.
     */
    public static final class Result { public final boolean ok; public final String code; public final String message; Result(boolean ok,String code,String message){this.ok=ok;this.code=code;this.message=message;} public static Result ok(){return new Result(true,"accepted","accepted");} public static Result no(String code,String message){return new Result(false,code,message);} }
    /**
     * Scales a coin amount by 1e8 and returns the nearest long, or -1 for NaN, infinity,
     * negatives, or more than 8 decimals (scaled value off its rounding by more than 1e-5).
     * Example: 1.5 gives 150000000, but 0.000000001 scales to 0.1, rounds to 0, is off by 0.1 and
     * gives -1.
     */
    private static long sat(double v){ if(!Double.isFinite(v)||v<0) return -1; double d=v*100000000D; long r=Math.round(d); if(Math.abs(d-r)>1e-5) return -1; return r; }
    /**
     * Decodes two hex digits per byte; returns null for null, odd-length or unparsable input.
     */
    private static byte[] hex(String h){ if(h==null||(h.length()&1)!=0) return null; byte[] out=new byte[h.length()/2]; for(int i=0;i<out.length;i++){ try{out[i]=(byte)Integer.parseInt(h.substring(i*2,i*2+2),16);}catch(Exception e){return null;} } return out; }
    /**
     * Builds the "txid:vout" key used for spendableByRef, reservedInputs and duplicate detection;
     * a missing txid yields a leading ":" and a missing vout yields ":-1", and the input loop
     * rejects both.
     */
    private static String ref(JSONObject input){ return input.optString("txid","")+":"+input.optInt("vout",-1); }

    /**
     * A null spendableByRef makes every input unknown_input; a null reservedInputs skips the
     * mempool double-spend check.
     */
    public static Result validate(JSONObject tx, Map<String,JSONObject> spendableByRef, Set<String> reservedInputs, boolean alreadyConfirmed){
        try{
            if(tx==null) return Result.no("not_object","transaction missing");
            if(alreadyConfirmed) return Result.no("already_confirmed","transaction already exists in chain");
            if(tx.optInt("version",0)!=1) return Result.no("bad_version","unsupported transaction version");
            if(!NETWORK.equals(tx.optString("network_id",""))) return Result.no("wrong_network","wrong ECO network");
            if(!"transfer".equals(tx.optString("type",""))) return Result.no("bad_type","unsupported transaction type");
            String from=tx.optString("from_address","").trim();
            String to=tx.optString("to_address","").trim();
            if(!EcoWallet.validateAddress(from)||!EcoWallet.validateAddress(to)) return Result.no("bad_address","invalid ECO address/checksum");
            if(from.equals(to)) return Result.no("self_transfer","sender and recipient must differ");
            String txid=tx.optString("txid","").trim();
            // The txid must be present and must agree with TransferTxId.matches for this
            // transaction's content, so edited fields are caught before the signature check.
            if(txid.isEmpty()||!TransferTxId.matches(tx)) return Result.no("txid_mismatch","canonical txid mismatch");
            if(!"eco-secp256k1-sha256-txid-v1".equals(tx.optString("signature_scheme",""))) return Result.no("bad_signature_scheme","unsupported signature scheme");
            byte[] pub=hex(tx.optString("public_key",""));
            if(pub==null||pub.length!=33) return Result.no("bad_public_key","invalid compressed public key");
            // Recomputes the sender address from the public key with the same prefix and "ECO_"
            // form that EcoTransaction.sign uses, so the key must belong to from_address.
            String derived="ECO_"+Base58Check.checkEncode(33,EcoWallet.hash160(pub));
            if(!derived.equals(from)) return Result.no("key_address_mismatch","public key does not own from_address");
            JSONObject sig=tx.optJSONObject("signature"); if(sig==null) return Result.no("missing_signature","missing transaction signature");
            // Missing r or s default to "0"; non-hex text throws NumberFormatException, which ends
            // as validation_exception.
            BigInteger r=new BigInteger(sig.optString("r","0"),16); BigInteger s=new BigInteger(sig.optString("s","0"),16);
            // The signature covers SHA-256 of the txid string's UTF-8 bytes, so the rest of the
            // content is bound to it only through the txid check above.
            byte[] digest=MessageDigest.getInstance("SHA-256").digest(txid.getBytes("UTF-8"));
            if(!Secp256k1.verifyCompressed(pub,digest,r,s)) return Result.no("bad_signature","invalid ECO transaction signature");
            // A missing amount defaults to -1, which sat turns into -1 and rejects; a missing fee
            // counts as zero.
            long amount=sat(tx.optDouble("amount_eco",-1)); long fee=sat(tx.optDouble("fee_eco",0));
            if(amount<=0||amount>MAX_ECO_SAT||fee<0||fee>MAX_ECO_SAT) return Result.no("bad_amount","invalid amount or fee");
            if(tx.optString("memo","").length()>180) return Result.no("memo_too_long","memo exceeds 180 characters");
            // Timestamps are Unix seconds; up to 7200 seconds (two hours) ahead of this device's
            // clock is tolerated.
            long ts=tx.optLong("timestamp",0), now=System.currentTimeMillis()/1000L;
            if(ts<=0||ts>now+7200) return Result.no("bad_timestamp","invalid/future timestamp");
            JSONArray inputs=tx.optJSONArray("inputs"), outputs=tx.optJSONArray("outputs");
            // Between 1 and 64 inputs, and 1 or 2 outputs (recipient plus optional change).
            if(inputs==null||outputs==null||inputs.length()<1||inputs.length()>64||outputs.length()<1||outputs.length()>2) return Result.no("bad_io_count","invalid input/output count");
            Set<String> refs=new HashSet<>(); long in=0;
            for(int i=0;i<inputs.length();i++){
                JSONObject item=inputs.optJSONObject(i); if(item==null) return Result.no("bad_input","input is not an object");
                String inputRef=ref(item); if(inputRef.startsWith(":")||inputRef.endsWith(":-1")) return Result.no("bad_input_ref","missing input reference");
                if(!refs.add(inputRef)) return Result.no("duplicate_input","same input used twice in transaction");
                // Reserved inputs are rejected before the spendable lookup, so an input claimed by
                // another pending transaction fails even if still unspent.
                if(reservedInputs!=null&&reservedInputs.contains(inputRef)) return Result.no("double_spend_mempool","input already reserved by another mempool transaction");
                if(!from.equals(item.optString("address",""))) return Result.no("input_owner_mismatch","input address differs from sender");
                long amt=sat(item.optDouble("amount_eco",-1)); if(amt<=0) return Result.no("bad_input_amount","invalid input amount");
                JSONObject u=spendableByRef==null?null:spendableByRef.get(inputRef);
                if(u==null){
                    return Result.no("unknown_input","input is not currently spendable on this node");
                } else {
                    if(!from.equals(u.optString("address",""))) return Result.no("utxo_owner_mismatch","UTXO belongs to another address");
                    // The declared input amount must equal the UTXO amount exactly at 1e-8
                    // precision.
                    if(sat(u.optDouble("amount_eco",-1))!=amt) return Result.no("input_amount_mismatch","input amount does not match UTXO");
                }
                // addExact throws ArithmeticException on long overflow, which the outer catch
                // turns into validation_exception.
                in=Math.addExact(in,amt); if(in>MAX_ECO_SAT) return Result.no("amount_overflow","input sum overflow");
            }
            Set<Integer> vouts=new HashSet<>(); long out=0; boolean recipient=false;
            for(int i=0;i<outputs.length();i++){
                JSONObject o=outputs.optJSONObject(i); if(o==null) return Result.no("bad_output","output is not an object");
                // A missing vout defaults to the array index; negative or repeated vouts are
                // rejected.
                int vout=o.optInt("vout",i); if(vout<0||!vouts.add(vout)) return Result.no("duplicate_vout","invalid/duplicate vout");
                String addr=o.optString("address",""); if(!EcoWallet.validateAddress(addr)) return Result.no("bad_output_address","invalid output address");
                long v=sat(o.optDouble("amount_eco",-1)); if(v<=0) return Result.no("bad_output_amount","output must be positive");
                // vout 0 is the recipient output and must pay exactly amount_eco to to_address;
                // every other vout is change and must return to the sender.
                if(vout==0){ recipient=true; if(!to.equals(addr)||v!=amount) return Result.no("recipient_output_mismatch","vout 0 must equal recipient and amount"); }
                else { if(!from.equals(addr)) return Result.no("bad_change_output","change must return to sender"); }
                out=Math.addExact(out,v); if(out>MAX_ECO_SAT) return Result.no("amount_overflow","output sum overflow");
            }
            if(!recipient) return Result.no("missing_recipient","recipient output missing");
            // Example: one 3-coin input (300000000), amount 2 at vout 0, change 1 at vout 1 and
            // fee 0 gives 300000000 = 300000000 + 0, so it is accepted.
            if(in!=Math.addExact(out,fee)) return Result.no("value_mismatch","inputs must equal outputs plus fee");
            return Result.ok();
        }catch(Exception e){ return Result.no("validation_exception",e.getClass().getSimpleName()+": "+e.getMessage()); }
    }
}
