/*
 * Collects the device's brand, model, Android release, package name, app version name and Android
 * ID into one static instance, and turns it into a JSON object string. info stays null until init
 * has run once.
 */
package cxx.mobi.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's info, sent with the login. init fills the static info, which Lua reads as JSON.
 */
public class LoginInfo {
    public static LoginInfo info;

    private String brand;
    private String model;
    private String osVersion;
    private String packageName;
    private String versionName;
    private String androidId;

    public static void init(Activity activity) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.brand = Build.BRAND;
        loginInfo.model = Build.MODEL;
        loginInfo.osVersion = Build.VERSION.RELEASE;
        loginInfo.packageName = activity.getPackageName();
        try {
            loginInfo.versionName = activity.getPackageManager().getPackageInfo(loginInfo.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, versionName stays null, and JSONObject.put with a null
            // value removes the key, so toJsonString then has no versionName entry.
            e.printStackTrace();
        }
        loginInfo.androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Each call builds a new instance and swaps it in, so the earlier one is left as it was.
        info = loginInfo;
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("brand", brand);
            jsonObject.put("model", model);
            jsonObject.put("osVersion", osVersion);
            jsonObject.put("packageName", packageName);
            jsonObject.put("versionName", versionName);
            jsonObject.put("androidId", androidId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
