/*
 * Checks PackageCompat's version code, signing flags and signature lookup for this app's own
 * package, as seen through Robolectric's shadow package manager. The API 28 test changes the
 * package manager's stored PackageInfo and then reads it back through the flags PackageCompat
 * chooses. That shows how it picks between a single signer's rotation history and several current
 * signers. The other test covers null and unsigned input.
 */
package net.galnora.app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Three distinct hex-encoded signatures, so the arrays returned can be told apart by content
     * and by order.
     */
    private final Signature oldKey = new Signature("0a0b"), newKey = new Signature("0c0d"),
        otherKey = new Signature("0e0f");

    private PackageInfo ownInfo(int flags) throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), flags);
    }

    /** API 28+: the long version code and the signing certificates of this app's own package. */
    @Test public void ownPackageInfoOnApi28Path() throws Exception {
        // Changing the package manager's own stored PackageInfo makes each later getPackageInfo
        // call return these values.
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Major 2 sits in the high 32 bits and 7 in the low ones, 8589934599 in all, so the
        // assertion shows that the high bits survive and no int cut is made.
        own.setLongVersionCode((2L << 32) | 7);
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {newKey});
        shadowOf(signing).setPastSigningCertificates(new Signature[] {oldKey, newKey});
        own.signingInfo = signing;

        // On this path the flag asked for is GET_SIGNING_CERTIFICATES, and the package info is
        // read with exactly that flag.
        assertEquals(PackageManager.GET_SIGNING_CERTIFICATES, PackageCompat.signingFlags());
        PackageInfo info = ownInfo(PackageCompat.signingFlags());
        assertEquals((2L << 32) | 7, PackageCompat.versionCode(info));
        // One signer: its rotation history, oldest first.
        assertArrayEquals(new Signature[] {oldKey, newKey}, PackageCompat.signatures(info));

        // Several signers: the APK's current signers.
        shadowOf(signing).setSignatures(new Signature[] {newKey, otherKey});
        assertArrayEquals(new Signature[] {newKey, otherKey}, PackageCompat.signatures(ownInfo(PackageCompat.signingFlags())));
    }

    @Test public void missingInfoGivesZeroAndNoSignatures() throws Exception {
        // Null package info gives 0 and an empty array rather than an exception.
        assertEquals(0, PackageCompat.versionCode(null));
        assertEquals(0, PackageCompat.signatures(null).length);
        // This app's own package as built carries no signing info.
        assertEquals(0, PackageCompat.signatures(ownInfo(PackageCompat.signingFlags())).length);
    }
}
