/*
 * Bridges the game script to device storage, device and network info, screen orientation,
 * notification settings and runtime permissions, with every field held statically. onCreate
 * records the activity and creates Tools and the permission handler. initLoginInfo, or the
 * listener passed in requestPermission, then creates the account file service, starts background
 * reads into account and cxxFileStr, and initializes LoginInfo. File work runs in AsyncTask
 * instances and the IP lookup in the async HTTP client, and nothing waits for them. getAccount,
 * getCxxFile and getIPInfo therefore return "" or an older value until their task finishes.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.unity3d.player.UnityPlayerActivity;
import com.util.luajava.LuaCallJavaInterface;

import cxx.mobi.tools.LoginInfo;
import cxx.mobi.tools.RequestPermissionHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Hashtable;

import org.cocos2dx.lua.account.AccountFileService;
import org.cocos2dx.lua.account.FileSdcard;
import org.cocos2dx.lua.tools.ByConfig;
import org.cocos2dx.lua.tools.ParseParamString;
import org.cocos2dx.lua.tools.Tools;
import org.json.JSONObject;

public class BaseActivity extends UnityPlayerActivity {
    // activity 
    public static Activity activity;

    public static final String[] FIXED_SHARE_IMGS = new String[]{
            "brand.png",
    };

    //共享文件实现类
    public static AccountFileService accFileService;
	
    private static final String SHARE_FOLDER = "/com.cxx/share/";

    /**
     * The array handed to the permission handler. requestPermission replaces it with the
     * comma-split PERMISSIONS value; when that key is absent the last array, empty at start, is
     * requested again.
     */
    public static String[] DANGEROUS_PERMISSIONS = new String[0];

    public static String[] DANGEROUS_PERMISSIONS_YSDK = new String[0];

    private static final int REQUEST_PERMISSION_CODE = 123;

    private static RequestPermissionHandler requestPermissionHandler;

    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath();

    //sdcard读取的帐号数据
    private static String account = "";

    //sdcard读取数据
    public static String fileStr = "";

    //存放数据包内的可读数据
    private static String cxxFileStr = "";

    //网络请求ip
    public static String ipUrl = "https://metaip.studio.example/api/getInfo/studio?";

    /**
     * JSON text of the last successful IP lookup; it stays "" if the request fails or has not
     * answered yet.
     */
    public static String ipJosn = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-root instance returns right after super.onCreate, so activity, Tools and the
        // permission handler keep whatever an earlier instance set, or stay unset.
        if (!isTaskRoot()) {
            return;
        }
        activity =this;

        Tools.initTools(this);
        // Both onRequestPermissionsResult and requestPermission dereference this handler, so they
        // need this line to have run.
        requestPermissionHandler = new RequestPermissionHandler();        
    }

    /**
     * 读取存在SD卡的游戏账号
     */
    protected static void readSdcardAccount() {
        Log.e("cxx","readSdcardAccount");
        // The read runs off the main thread. Until it ends, getAccount returns the previous value,
        // which is "" at start. A read error is only printed and account keeps its old value.
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    account = FileSdcard.readFile("acc.data");
                    Log.e("cxx","readSdcardAccount.." + account);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * 返回sdcard内存储的游戏账号
     *
     * @return
     */
    public static String getAccount() {
        Log.e("cxx","getAccount");
        Log.e("cxx","getAccount.." + BaseActivity.account);
        // Returns what the last saveAccount or finished background read left; a pending read is
        // not waited for.
        return BaseActivity.account;
    }

    /**
     * 游戏内写入游戏账号
     */
    public static void saveAccount(String account) {
        Log.e("cxx","saveAccount");        
        if (account == null){
             return;
        }
        
        // The in-memory copy changes at once, so getAccount sees the new value before the
        // background write finishes. A null account changes nothing.
        BaseActivity.account = account;
        Log.e("cxx","saveAccount__" + BaseActivity.account); 
        writeFile(account, "acc.data");
    }

    /**
     * lua调用写文件
     */
    public static void writeFile(final String str, final String fileName) {
        Log.e("cxx","writeFile");
        // The write runs in the background, and an IOException is dropped with no log or callback,
        // so the caller cannot tell whether it was stored.
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    FileSdcard.writeFile(str, fileName);
                } catch (IOException e1) {
                }
                return null;
            }
        }.execute();
    }

    /**
     * lua调用读取文件
     */
    public static void readFile(final String fileName) {
        Log.e("cxx","readFile");        
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    fileStr = FileSdcard.readFile(fileName);
                    // The contents go back keyed by the file name: readFile("acc.data") sends
                    // "acc.data" with the text read. On IOException no message is sent and fileStr
                    // keeps its old value.
                    LuaCallJavaInterface.SendMessage(fileName, fileStr);
                } catch (IOException e1) {
                }
                return null;
            }
        }.execute();
    }    

    /**
     * 返回存在SD卡中的可读数据
     *
     * @return
     */
    public static String getCxxFile() {
        return BaseActivity.cxxFileStr;
    }


    /**
     * 读取存放在SD卡的备份
     */
    protected static void readCxxFile() {
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // The backup name is the package name plus ".bak". Read errors are printed,
                    // and cxxFileStr keeps "" or its last value.
                    cxxFileStr = FileSdcard.readFile(Tools.getNameOfPackage() + ".bak");
                    Log.e("cxx","readCxxFile.." + cxxFileStr);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * 删掉存在外部存储的旧版账号数据
     */
    public static void deleteOldAccount() {
        new AsyncTask<Object, Integer, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // accFileService is null until initLoginInfo or a permission callback runs.
                    // The resulting exception is caught here, so an early call does nothing.
                    accFileService.deleteOldAccount();
                } catch (Exception e) {                    
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards each result so the listener given in requestPermission gets onSuccess or
        // onFailed.
        requestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void initLoginInfo() {
        // Needs activity from onCreate. It starts both file reads, initializes LoginInfo and then
        // starts the IP lookup, without waiting for any of them.
        accFileService = new AccountFileService(activity);
        readSdcardAccount();
        readCxxFile();
        LoginInfo.init(activity);
        getIPv6Address();
    }

    private static void getIPv6Address() {
        // ipUrl already ends in "?", so a channel value of "x" appends "channel=x" as the only
        // query parameter.
        String url = ipUrl + "channel=" + ByConfig.BY_CHANNEL;

        // No failure handler is given, so a timeout or error leaves ipJosn unchanged.
        AsyncHttpClient client = new AsyncHttpClient();
        //设置超时时间
        client.setConnectTimeout(200);
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.equals("")) {
                        ipJosn = response.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //获取手机信息
    public static String getPhoneInfo() {
        return LoginInfo.info.toJsonString();
    }

    public static String getIPInfo() {        
        return ipJosn;
    }    

    //强制横屏
    public static void landscape()
    {
        // Sensor landscape lets the screen follow either landscape direction, but never portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
    }

    //强制竖屏
    public static void portrait()
    {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );        
    }

    //是否设置通知
    public static String isNotificationEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns "true" or "false" as text; any exception from the check yields "false".
        return isEnabled + "";
    }    

    //跳转到设置
    public static void gotoSetting(String params) {
        if (params == null){
            return;
        }
        // Nothing happens when params is null, cannot be parsed, or has no ACTION key.
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null){
            return;
        }
        if (hashtable.containsKey("ACTION")){
            String action = hashtable.get("ACTION");
            // 目前任何ACTION都打开通知设置页
            action.equals("NOTIFICATION");
            Intent intent = new Intent();
            // API 26+ uses the standard package extra, API 21–25 uses the "app_package" and
            // "app_uid" extras, and older versions get the app details screen for a package URI.
            if (Build.VERSION.SDK_INT >= 26){
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE,  activity.getPackageName());
            } else if ( Build.VERSION.SDK_INT >= 21){
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            } else{
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            }
            // The settings screen is started as a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    //请求权限
    public static void requestPermission(String params)
    {
        if (params == null){
            return;
        }
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null){
            return;
        }
        String permission = hashtable.get("PERMISSIONS");
        if (permission != null) {
            // For example, PERMISSIONS "A,B" gives the array {"A","B"}.
            DANGEROUS_PERMISSIONS = permission.split(",");
        }

        requestPermissionHandler.requestPermission(activity, DANGEROUS_PERMISSIONS, REQUEST_PERMISSION_CODE, new RequestPermissionHandler.RequestPermissionListener() {
            @Override
            public void onSuccess() {
                // On grant, the account file, the backup file and LoginInfo are set up as in
                // initLoginInfo, but the IP lookup is not started.
                accFileService = new AccountFileService(activity);
                readSdcardAccount();
                readCxxFile();
                LoginInfo.init(activity);                
            }

            @Override
            public void onFailed() {
                // On refusal the same setup runs except readCxxFile, so getCxxFile keeps its
                // previous value.
                accFileService = new AccountFileService(activity);
                readSdcardAccount();
                LoginInfo.init(activity);               
            }
        });       
    }

}
