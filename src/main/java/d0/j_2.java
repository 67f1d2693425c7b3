package d0;

import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

/** The long version code of a package, for AppUpdaterPlugin's version checks. */
public final class j_2 {

    private j_2() {
    }

    /** versionCode with versionCodeMajor in its upper 32 bits from API 28 on. */
    public static long b(PackageInfo info) {
        return PackageInfoCompat.getLongVersionCode(info);
    }
}
