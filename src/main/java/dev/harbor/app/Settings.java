package dev.harbor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Settings: the hub's settings tree and this phone's own settings. Its statics name the running
 * app's version.
 */
public class Settings extends Base {

    /** The running app's code: the apk's versionCode, on the same scale as the release manifest. */
    @SuppressWarnings("deprecation")
    static long myCode(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** "x.y.z" of a code x·1,000,000 + y·1,000 + z: 109003 is "0.109.3". */
    static String name(long code) {
        return code / 1000000 + "." + code / 1000 % 1000 + "." + code % 1000;
    }

    /** The running app's version name. */
    static String myName(Context ctx) {
        return name(myCode(ctx));
    }
}
