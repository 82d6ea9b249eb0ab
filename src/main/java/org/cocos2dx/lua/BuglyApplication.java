/*
 * Sets up crash reporting when the application starts, with a callback that adds script, native
 * and other context to each report. The callback gets three strings from native methods and
 * returns them in a map alongside the crash fields. It also supplies one UTF-8 line of all crash
 * fields as extra data.
 */
package org.cocos2dx.lua;

import android.app.Application;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuglyApplication extends Application {

    private static BuglyApplication mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;

        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(getApplicationContext());
        // 设置bugly
        userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                Map<String, String> map = new LinkedHashMap<>();
                // Appending "" turns each value into text, so a null error message is stored as
                // "null" and does not fail the put.
                map.put("crashType",crashType+"");
                map.put("errorType",errorType+"");
                map.put("errorMessage",errorMessage+"");
                Log.i("BuglyApplication",
                        "------------------begin------------------");

                String luaStack = getLuaStack();
                String cppStack = getCPPStack();
                String otherInfo = getOtherInfo();
                map.put("getLuaStack",luaStack+"");
                map.put("getCPPStack",cppStack+"");
                map.put("getOtherInfo",otherInfo+"");
                Log.i("BuglyApplication", "luaStack:" + luaStack);
                Log.i("BuglyApplication", "cppStack:" + cppStack);
                Log.i("BuglyApplication", "otherInfo:" + otherInfo);
                Log.i("BuglyApplication", "------------------end------------------");
                return map;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                try {
                    // Joins all four crash fields into one line; if encoding throws, null is
                    // returned in place of the bytes.
                    return ("cxx:crashType->" + crashType + " | errorType->" + errorType + " | errorMessage->" + errorMessage + " | errorStack->" + errorStack).getBytes("UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }

        });
        CrashReport.initCrashReport(getApplicationContext(), userStrategy);
    }

    /**
     * Declared native, so its body comes from a loaded native library; it is called while a crash
     * is being handled.
     */
    public static native String getLuaStack();

    public static native String getCPPStack();

    public static native String getOtherInfo();
}
