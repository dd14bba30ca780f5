/*
 * Robolectric test of NodeIdentityStore signing. The node id persists across store instances on
 * one context, and sign returns a new object carrying an auth block. The static verify must then
 * reject a frame once a signed field, the public key or the timestamp has been changed, or once
 * the auth block has been removed.
 */
package net.galnora.app.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NodeIdentityStoreTest {
    /**
     * Round-tripping through JSON text gives a deep copy, so editing one case's nested auth object
     * leaves signed and the other cases untouched.
     */
    private static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }

    @Test
    public void aSignedFrameVerifiesAndFailsOnceChanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NodeIdentityStore identity = new NodeIdentityStore(context);
        // A second store on the same context must load the stored node id rather than produce a
        // new one.
        assertEquals("the identity is kept across starts", identity.nodeId, new NodeIdentityStore(context).nodeId);

        JSONObject message = new JSONObject().put("type", "PING").put("height", 5);
        JSONObject signed = identity.sign(message);
        assertFalse("sign leaves its argument alone", message.has("auth"));
        assertTrue(NodeIdentityStore.verify(copy(signed)));
        assertEquals(identity.nodeId, signed.getJSONObject("auth").getString("node_id"));

        JSONObject field = copy(signed).put("height", 6);
        assertFalse(NodeIdentityStore.verify(field));

        JSONObject otherKey = copy(signed);
        // A freshly generated public key replaces the signer's key while the signature stays the
        // same, so verify must fail.
        otherKey.getJSONObject("auth").put("public_key", Base64.encodeToString(PortableEd25519.generate().publicKey, Base64.NO_WRAP));
        assertFalse(NodeIdentityStore.verify(otherKey));

        JSONObject old = copy(signed);
        // The auth timestamp is moved one hour (3600 s) into the past, which must make verify
        // fail.
        old.getJSONObject("auth").put("timestamp", System.currentTimeMillis() / 1000L - 3600L);
        assertFalse(NodeIdentityStore.verify(old));

        JSONObject unsigned = copy(signed);
        unsigned.remove("auth");
        assertFalse(NodeIdentityStore.verify(unsigned));
    }
}
