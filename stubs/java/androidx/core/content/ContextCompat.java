package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for AndroidX's ContextCompat (not served by the registries reached here): the three
 * calls the app makes, handed on to the framework's Context.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Unlike ContextCompat, no check for API 24; below it ContextCompat returns false.
     */
    public static boolean isDeviceProtectedStorage(Context context) {
        return context.isDeviceProtectedStorage();
    }

    public static Context createDeviceProtectedStorageContext(Context context) {
        return context.createDeviceProtectedStorageContext();
    }
}
