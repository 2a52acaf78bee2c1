/*
 * Answers two package questions through PackageManager: whether a package is installed, and its
 * version code. A package that is not found maps to false or 0.
 */
package binding;

import android.content.Context;
import android.content.pm.PackageManager;

import com.example.swbindingsdk.SwAuthBindingManager;

/**
 * Installed packages.
 */
public class PackageUtil {

    // 是否安装了该应用
    public static boolean isInstalled(String packageName) {
        try {
            // This call uses SwAuthBindingManager's host context, not a passed one, so init must
            // have run first.
            SwAuthBindingManager.getInstance().getResHostContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // 应用的versionCode
    public static int getVersionCode(Context context, String packageName) {
        try {
            // The long version code is cast to int, which keeps only its low 32 bits.
            return (int) context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
