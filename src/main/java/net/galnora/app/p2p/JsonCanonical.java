/*
 * Turns org.json values into one fixed text and byte form, so equal content gives equal bytes
 * whatever key order the objects hold in memory. Node signatures and the mining proof-of-work
 * prefix are computed over these bytes. bytes and value both run the recursive write. copyObject,
 * copyArray and copyValue recurse the same way to build a separate tree that a caller can edit.
 */
package net.galnora.app.p2p;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Canonical JSON: object keys sorted by String order, no white space, arrays in order, and
 * strings and numbers written the way org.json writes them.
 */
public final class JsonCanonical {
    private JsonCanonical() {}

    public static byte[] bytes(Object value) throws JSONException {
        // This is the UTF-8 of the text from value; a signer and a verifier must both use it to
        // get matching bytes.
        return value(value).getBytes(StandardCharsets.UTF_8);
    }

    public static String value(Object value) throws JSONException {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /** A deep copy: nested objects and arrays are copied, every other value is shared. */
    public static JSONObject copyObject(JSONObject object) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            copy.put(key, copyValue(object.opt(key)));
        }
        return copy;
    }

    private static JSONArray copyArray(JSONArray array) throws JSONException {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < array.length(); i++) copy.put(copyValue(array.opt(i)));
        return copy;
    }

    private static Object copyValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return copyObject((JSONObject) value);
        if (value instanceof JSONArray) return copyArray((JSONArray) value);
        return value;
    }

    private static void write(StringBuilder out, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            // Collections.sort uses String.compareTo, so keys are ordered by UTF-16 code unit and
            // "B" comes before "a". For example, {"b":1,"a":[true,null]} is written as
            // {"a":[true,null],"b":1}.
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) out.append(',');
                out.append(JSONObject.quote(keys.get(i))).append(':');
                write(out, object.opt(keys.get(i)));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                write(out, array.opt(i));
            }
            out.append(']');
        } else if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            out.append(JSONObject.numberToString((Number) value));
        } else {
            // Any other value, strings included, is written as its toString text, quoted with
            // org.json escaping.
            out.append(JSONObject.quote(value.toString()));
        }
    }
}
