/*
 * Decides whether a block record is well-formed and its hashes match. complete gates validHeader,
 * which recomputes block_hash from a canonical header. validRewardBody separately checks
 * merkle_root against the single reward transaction.
 */
package net.galnora.app.chain;

import java.security.MessageDigest;
import java.util.Locale;

import net.galnora.app.p2p.JsonCanonical;

import org.json.JSONArray;
import org.json.JSONObject;

/** Regras fixas para validar registros de blocos. */
public final class ChainRecordPolicy { private ChainRecordPolicy(){}
 /**
  * Needs a transactions array, all six keys present and non-null, and network_id exactly
  * eco-main-easy-v1; otherwise false.
  */
 public static boolean complete(JSONObject b){ if(b==null||b.optJSONArray("transactions")==null)return false; for(String k:new String[]{"block_hash","network_id","height","previous_hash","timestamp","type"})if(!b.has(k)||b.isNull(k))return false; return "eco-main-easy-v1".equals(b.optString("network_id")); }
 /**
  * Lowercase hex of SHA-256; masking with 255 turns a byte such as -1 into 255, printed as ff.
  */
 private static String hash(byte[] data) throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");byte[]h=d.digest(data);StringBuilder s=new StringBuilder();for(byte x:h)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
 /**
  * Defaults fill absent fields, miner_address falls back to address, and reward_eco is fixed to
  * eight decimals, so 1.5 hashes as 1.50000000.
  */
 public static JSONObject header(JSONObject b)throws Exception{return new JSONObject().put("network_id",b.optString("network_id","eco-main-easy-v1")).put("version",b.optInt("version",1)).put("height",b.optInt("height",0)).put("previous_hash",b.optString("previous_hash","")).put("timestamp",b.optLong("timestamp",0)).put("type",b.optString("type","reward")).put("miner_address",b.optString("miner_address",b.optString("address",""))).put("reward_eco",String.format(Locale.ROOT,"%.8f",b.optDouble("reward_eco",0.0))).put("job_id",b.optString("job_id","")).put("nonce",b.optString("nonce","")).put("confirmation_id",b.optString("confirmation_id","")).put("difficulty",b.optString("difficulty","easy-permanent")).put("algorithm",b.optString("algorithm","scrypt")).put("merkle_root",b.optString("merkle_root",""));}
 /**
  * Settlements use EcoChainStore.settlementHash and need no merkle_root; other blocks need one and
  * must equal eco_ plus the hex of SHA-256 applied twice to canonical header bytes.
  */
 public static boolean validHeader(JSONObject b){if(!complete(b))return false; if("transfer-settlement".equals(b.optString("type")))return EcoChainStore.settlementHash(b).equals(b.optString("block_hash")); if(b.optString("merkle_root","").isEmpty())return false; try{String expected="eco_"+hash(MessageDigest.getInstance("SHA-256").digest(JsonCanonical.bytes(header(b)))); return expected.equals(b.optString("block_hash"));}catch(Exception e){return false;}}
 /**
  * Only reward blocks with exactly one transaction pass. If the stored transaction's hash differs
  * from the root, numeric amount_eco values at top level and in each output are rewritten as
  * doubles and hashed again; a non-object output fails.
  */
 public static boolean validRewardBody(JSONObject b){if(b==null||!"reward".equals(b.optString("type","")))return false;JSONArray t=b.optJSONArray("transactions");if(t==null||t.length()!=1)return false;JSONObject tx=t.optJSONObject(0);if(tx==null)return false;try{String root=b.optString("merkle_root",""); if(hash(JsonCanonical.bytes(tx)).equals(root)) return true; JSONObject compatible=JsonCanonical.copyObject(tx); if(compatible.has("amount_eco")&&compatible.opt("amount_eco") instanceof Number)compatible.put("amount_eco",compatible.getDouble("amount_eco")); JSONArray outputs=tx.optJSONArray("outputs"); if(outputs!=null){JSONArray compatibleOutputs=new JSONArray(); for(int i=0;i<outputs.length();i++){JSONObject o=outputs.optJSONObject(i); if(o==null)return false; JSONObject co=JsonCanonical.copyObject(o); if(co.has("amount_eco")&&co.opt("amount_eco") instanceof Number)co.put("amount_eco",co.getDouble("amount_eco")); compatibleOutputs.put(co);} compatible.put("outputs",compatibleOutputs);} return hash(JsonCanonical.bytes(compatible)).equals(root);}catch(Exception e){return false;}}
}
