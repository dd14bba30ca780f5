/*
 * Reads an installed package's version code and signing certificates the same way on Android
 * releases before and from API 28, turning null inputs into 0 or empty arrays. signingFlags() must
 * be passed to the PackageManager lookup that produces the PackageInfo, so that signatures() finds
 * data in the field it reads for that release.
 */
package net.galnora.app.compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

public final class PackageCompat {
    private PackageCompat() {}

    public static long versionCode(PackageInfo info) {
        if (info == null) return 0;
        if (Build.VERSION.SDK_INT >= 28) return Api28.versionCode(info);
        // Before API 28 only the int versionCode exists; it is widened to long.
        return info.versionCode;
    }

    public static int signingFlags() {
        if (Build.VERSION.SDK_INT >= 28) return Api28.signingFlags();
        return PackageManager.GET_SIGNATURES;
    }

    public static Signature[] signatures(PackageInfo info) {
        if (info == null) return new Signature[0];
        if (Build.VERSION.SDK_INT >= 28) return Api28.signatures(info);
        Signature[] old = info.signatures;
        return old == null ? new Signature[0] : old;
    }

    /**
     * Holds the API 28 calls; its methods are reached only after the SDK_INT >= 28 check.
     */
    private static final class Api28 {
        static long versionCode(PackageInfo info) { return info.getLongVersionCode(); }
        static Signature[] signatures(PackageInfo info) {
            if (info.signingInfo == null) return new Signature[0];
            // With multiple signers the current APK content signers are returned; with one signer
            // the full certificate rotation history is returned.
            Signature[] out = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
            return out == null ? new Signature[0] : out;
        }
        static int signingFlags() { return PackageManager.GET_SIGNING_CERTIFICATES; }
    }
}
