package net.galnora.app.testing;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The ECO server's API as a client asks it, through the proxy setting that points at the stand-in. */
public final class Pool {
    private Pool() {}

    /** A GET of the action, or a POST of body as JSON. */
    public static JSONObject api(String action, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://pool.example/server/api.php?action=" + action).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /** A share mined for the address through the pool (nonce 0 meets the easiest share target): the pool's answer. */
    public static JSONObject mine(String address) throws Exception {
        JSONObject work = api("eco_get_work&eco_address=" + address, null).getJSONObject("work");
        return api("eco_submit_work", new JSONObject().put("job_id", work.get("job_id")).put("nonce", "00000000").put("eco_address", address));
    }
}
