// Stand-in for the Bugly crash-report client: the real one uploads to its vendor's servers, which
// are not reached from here. This one catches uncaught exceptions, runs the app's callback and logs
// the report with the extra data, the user id and the user data.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Once initCrashReport has run, the installed handler reads the strategy's callback at crash time.
 * It logs the callback's map and its bytes, read as UTF-8, together with the user id and user
 * data, then passes the crash on to the handler it replaced.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";
    private static UserStrategy strategy;
    private static String userId;
    private static final Map<String, String> userData = new LinkedHashMap<String, String>();

    public static class UserStrategy {
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }
    }

    public abstract static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    private static class Handler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        Handler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            String type = error.getClass().getName();
            String stack = Log.getStackTraceString(error);
            CrashHandleCallback callback = strategy.callback;
            Map<String, String> extraMap = null;
            String extraData = null;
            if (callback != null) {
                try {
                    // The crash type is fixed at 0 here, because this stub only ever sees uncaught
                    // Java throwables, unlike Bugly, which also reports native crashes and ANRs.
                    extraMap = callback.onCrashHandleStart(0, type, error.getMessage(), stack);
                } catch (Throwable e) {
                    Log.e(TAG, "onCrashHandleStart failed", e);
                }
                try {
                    byte[] bytes = callback.onCrashHandleStart2GetExtraDatas(0, type, error.getMessage(), stack);
                    extraData = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    Log.e(TAG, "onCrashHandleStart2GetExtraDatas failed", e);
                }
            }
            Log.e(TAG, "crash report: " + type + "; extra map: " + extraMap + "; extra data: " + extraData
                    + "; user id: " + userId + "; user data: " + userData);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }

    /** Installs the crash handler once; a later call only replaces the strategy. */
    public static void initCrashReport(Context context, UserStrategy userStrategy) {
        strategy = userStrategy;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof Handler)) {
            Thread.setDefaultUncaughtExceptionHandler(new Handler(current));
        }
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }
}
