package utils;

import android.app.ActivityManager;

/**
 * The state of the hub's own process.
 */
public final class ProcessUtils {
    private ProcessUtils() {
    }

    /**
     * True while the hub's process shows something to the user (an activity in the foreground).
     */
    public static boolean isHubForegroundProcess() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
