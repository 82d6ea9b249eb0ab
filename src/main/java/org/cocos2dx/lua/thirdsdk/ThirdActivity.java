/*
 * Connects script calls to UCGameSdk for init, login, payment and exit, on top of the BaseActivity
 * helpers. Requests save their raw parameter string in a static field and start SDK work on the UI
 * thread, or on a worker thread for the payment preorder. Results arrive as SDK events on
 * eventReceiver, or from the pay path itself, and are turned into JSON strings stored statically.
 * A message is then posted to the handler 500 ms later, and handleMessage sends each payload
 * through LuaCallJavaInterface.SendMessage keyed by the saved request string. onCreate must run
 * before any result is posted, and initThirdSdk before login or pay.
 */
package org.cocos2dx.lua.thirdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.excelliance.lbsdk.LebianSdk;
import com.tencent.bugly.crashreport.CrashReport;
import com.util.luajava.LuaCallJavaInterface;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.cocos2dx.lua.BaseActivity;
import org.cocos2dx.lua.tools.ParseParamString;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdActivity extends BaseActivity {
    public static boolean hasReturnedToApp = false;
    public static int shareResultCallBackId = -1;
    public static String hostPackageName = "";
    private static final int REQUEST_PERMISSION_CODE = 123;
    private static Activity mActivity;
    private static Context mContext;
    private static int payCallBackId = -1;
    private static final String TAG = "ThirdActivity";


    public static final String[] FIXED_SHARE_IMGS = new String[]{
            "brand.png",
    };

    private static String Appid = "";
    private static String Appkey = "";
    private static String Gameid = "";
    private static String Preorderurl = "";
    /**
     * loginParam holds the JSON of the latest login result. loginParams holds the raw login
     * request string, which is used as the key when that result is sent.
     */
    private static String loginParam = "";
    /**
     * Copied from the pay request into the "Payment" field of each pay result.
     */
    private static String payment = "";
    private static String payParam = "";
    /**
     * Null until on_pay_third runs; it is the key of the pay result message.
     */
    private static String payParams = null;
    private static String loginParams = null;
    /**
     * Set by thirdLoginStatistics from third_user_id and sent as accountId when paying.
     */
    private static String userId = "";
    /**
     * Set only by an activeLogout request in extra_interface_with_callback; it is the key of the
     * logout message.
     */
    private static String logoutParams = null;

    /**
     * Message codes that handleMessage uses to pick which saved key and payload to send.
     */
    private static int MESSAGE_LOGIN_RESULT = 1001;
    private static int MESSAGE_PAY_RESULT = 1002;
    private static int MESSAGE_LOGOUT_RESULT = 1003;
    /**
     * Created in onCreate. loginResult, PayResult and the account-switch event post to it, so they
     * need onCreate to have run.
     */
    private static Handler handler;

    //SDK初始化及其API调用相关回调事件监听
    public static SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.i(TAG, "Init Succ");
        }

        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            Log.i(TAG, "Init Failed");
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            // Success is sent as openid "0", the session id as token, result "0" and an empty
            // message.
            loginResult("0",sid,"0","");
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String data) {
            Log.i(TAG, "Login Failed");
            // Failure is sent with empty openid and token, result "1" and a fixed failure text.
            loginResult("","","1","登录失败");
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            //注销成功，关闭界面
            mActivity.finish();
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            //注销失败，同样关闭界面
            mActivity.finish();
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String msg) {
            //游戏帐号在UC中心已经切换，通知游戏登出
            Message message = new Message();
            // The logout notice is delayed 500 ms and carries "{}" keyed by logoutParams, which
            // stays null if no activeLogout request came first.
            message.what = ThirdActivity.MESSAGE_LOGOUT_RESULT;
            ThirdActivity.handler.sendMessageDelayed(message, 500);
        }

        @Subscribe(event = 7)
        private void onPaySucc(Bundle bundle) {
            // Writes result "00" into the bundle the SDK passed in, then reports success code "0".
            bundle.putString("result", "00");

            ThirdActivity.PayResult("0");

        }

        @Subscribe(event = 8)
        private void onPayFailed(String data) {
            // Every pay failure event is reported as code "1".
            ThirdActivity.PayResult("1");
        }

        @Subscribe(event = 15)
        private void onExit(String msg) {
            // When the SDK confirms exit, the process is ended here.
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
            mActivity.finish();
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String msg) {
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {


        super.onCreate(bundle);
        ThirdActivity.mActivity = this;
        ThirdActivity.mContext = this;
        // The handler is built on the thread running onCreate and holds the activity only through
        // a weak reference.
        handler = new MyHandler(ThirdActivity.mActivity);

    }

    /**
     * Each branch sends the saved request string as key and the latest saved payload. A second
     * result posted within the 500 ms delay replaces the payload before the first message is
     * handled.
     */
    private void handleMessage(Message message)
    {
        if (message.what == ThirdActivity.MESSAGE_LOGIN_RESULT)
        {
            LuaCallJavaInterface.SendMessage(ThirdActivity.loginParams, ThirdActivity.loginParam);
        }
        else if (message.what == ThirdActivity.MESSAGE_PAY_RESULT)
        {
            LuaCallJavaInterface.SendMessage(ThirdActivity.payParams, ThirdActivity.payParam);
        } else if (message.what == ThirdActivity.MESSAGE_LOGOUT_RESULT)
        {
            LuaCallJavaInterface.SendMessage(ThirdActivity.logoutParams, "{}");
        }
    }

    static class MyHandler extends Handler
    {
        /**
         * The weak reference lets a destroyed activity be collected; messages that arrive after
         * that are dropped.
         */
        private WeakReference<Activity> activityReference;

        MyHandler(Activity activity)
        {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            // The cast holds because onCreate builds the only MyHandler here with a ThirdActivity.
            ThirdActivity activity = (ThirdActivity) activityReference.get();
            if (activity != null)
            {
                activity.handleMessage(message);
            }
        }
    }

    /**
     * 初始化
     *
     * @param params
     */
    public static void initThirdSdk(String params) {
        // Account setup and the privacy flag run even when params is empty; only the SDK setup
        // below needs the parsed values.
        initLoginInfo();
        LebianSdk.setPrivacyChecked(mActivity.getApplication());

        if (params == null || params.equals("")) {
            return;
        }
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null) {
            return;
        }
        Appid = hashtable.get("APP_ID");
        Appkey = hashtable.get("APP_KEY");
        Gameid = hashtable.get("GAME_ID");
        Preorderurl = hashtable.get("PREORDER_URL");

        final ParamInfo gameParamInfo = new ParamInfo();
//SDK 游戏参数设置
//设置游戏ID
        gameParamInfo.setGameId(Integer.parseInt(Gameid));
//设置游戏为横屏
        gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);

        final SDKParams sdkParams = new SDKParams();

        sdkParams.put("gameParams", gameParamInfo);

//设置为true，由游戏自己申请SDK所需权限
        sdkParams.put("game_had_request_permission", true);

//注册 SDK初始化及其API调用相关回调事件监听
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        // initSdk runs on the UI thread. An AliLackActivityException is only printed, and success
        // or failure comes back through eventReceiver.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
//执行初始化
                    UCGameSdk.defaultSdk().initSdk(mActivity, sdkParams);
                } catch (AliLackActivityException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * 登录
     *
     * @param params
     */
    public static void thirdLogin(final String params) {
        // Stored before the null check, so the later login result is sent keyed by this exact
        // string. The parsed table is only checked for null.
        loginParams = params;
        if (loginParams == null) {
            return;
        }
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null) {
            return;
        }

        // Login runs on the UI thread, and its result comes later through the login events. Thrown
        // exceptions are only printed, so then no result is sent.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SDKParams params = new SDKParams();
                    params.put("offline_login", false);
                    UCGameSdk.defaultSdk().login(mActivity, params);
                } catch (AliLackActivityException e) {
                    e.printStackTrace();
                } catch (AliNotInitException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 统计登录
     *
     * @param params
     */
    public static void thirdLoginStatistics(String params)
    {

        if (params == null) {
            return;
        }
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null) {
            return;
        }
        String playerId = hashtable.get("playerId");
        // Only third_user_id is kept; a missing key sets userId to null.
        userId = hashtable.get("third_user_id");
    }

    /**
     * 统计注册
     *
     * @param params
     */
    public static void thirdRegisterStatistics(String params)
    {
    }

    /**
     * 注销
     */
    public static void thirdSwitchAccount() {

    }

    /**
     * 统计支付
     *
     * @param params
     */
    public static void thirdPayStatistics(String params)
    {
    }

    /**
     * sdk内支付
     *
     * @param params
     */
    public static void on_pay_third(String params)
    {
        // Stored before the null check; it becomes the key of the pay result message.
        payParams = params;
        if (params == null)
        {
            return;
        }
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null)
        {
            return;
        }
        String wareId = hashtable.get("wareId");
        String wareName = hashtable.get("wareName");
        final String price = hashtable.get("price");
        final String transferData = hashtable.get("tranFerData");
        final String orderId = hashtable.get("orderId");
        String playerId = hashtable.get("playerId");
        String notifyUrl = hashtable.get("notifyUrl");
        // Kept in a static field so that PayResult can echo it back.
        payment = hashtable.get("payment");

        // With tranFerData "t", price "6", orderId "o" and userId "u", this gives
        // "callbackInfo=t&amount=6&cpOrderId=o&accountId=u". Each value is URL-encoded.
        final String preParams = String.format("callbackInfo=%s&amount=%s&cpOrderId=%s&accountId=%s",Uri.encode(transferData),Uri.encode(price),Uri.encode(orderId),Uri.encode(userId));

        // call.execute blocks, so the request runs on a new thread, because Android does not allow
        // network calls on the main thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Preorderurl + "?" + preParams;
                    Log.i("cxx", "url==" + url);
                    // 创建OkHttpClient对象
                    OkHttpClient client = new OkHttpClient();
                    // 创建一个GET请求
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    // 创建一个Call对象
                    Call call = client.newCall(request);
                    // 执行请求
                    Response response = call.execute();
// 请求成功后，可以通过 response.body().string() 获取响应内容
                    String result = response.body().string();
                    // The "data" value is parsed again as JSON to read "sign". A network or parse
                    // error goes to the catch below, which reports "1".
                    String data = new JSONObject(result).getString("data");
                    final String sign = new JSONObject(data).getString("sign");
                    final SDKParams sdkParams = new SDKParams();
                    sdkParams.put("callbackInfo", transferData);
                    sdkParams.put("amount", price);
                    sdkParams.put("cpOrderId", orderId);
                    sdkParams.put("accountId", userId);
                    sdkParams.put("signType", "MD5");
                    sdkParams.put("sign", sign);
                    // userId is checked only after the preorder request, so a request with an
                    // empty accountId still reaches the server before "1" is reported.
                    if(userId.equals(""))
                    {
                        ThirdActivity.PayResult("1");
                        return;
                    }



                    // pay runs on the UI thread. Its outcome arrives through the pay events, and
                    // only a thrown exception reports "1" here.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UCGameSdk.defaultSdk().pay(mActivity, sdkParams);
                            } catch (AliLackActivityException e) {
                                e.printStackTrace();
                                ThirdActivity.PayResult("1");
                            } catch (AliNotInitException e) {
                                e.printStackTrace();
                                ThirdActivity.PayResult("1");
                            }

                        }
                    });


                } catch (Exception e) {
                    // Any failure above, including a null userId at the equals check, reports code
                    // "1".
                    e.printStackTrace();
                    ThirdActivity.PayResult("1");
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * 额外调用
     *
     * @param params
     */
    public static void extra_interface(String params)
    {
        if (params == null)
        {
            return;
        }
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null)
        {
            return;
        }
        String playerId = hashtable.get("playerId"); // 用户id
        String gitCode = hashtable.get("gitCode");

        // Sets the crash report user id and attaches gitCode under "gitVersion"; the values are
        // passed on exactly as parsed.
        CrashReport.setUserId(playerId);
        CrashReport.putUserData(mContext, "gitVersion", gitCode);
    }

    /**
     * 额外调用返回结果
     *
     * @param params
     */
    public static void extra_interface_with_callback(String params)
    {
        if (params == null)
        {
            return;
        }
        Hashtable<String, String> hashtable = ParseParamString.parse(params, ";");
        if (hashtable == null)
        {
            return;
        }

        // Only activeLogout has an effect here: it saves params as the key for a later logout
        // message. realName is accepted and ignored.
        if (hashtable.containsKey("extraIntent"))
        {
            String extraIntent = hashtable.get("extraIntent");
            if (extraIntent == null)
            {
                return;
            }
            if (extraIntent.equals("realName"))
            {   // 快速实名认证

            } else if (extraIntent.equals("activeLogout"))
            {
                logoutParams = params;
            }
        }

    }

    private static void CallBackForCocos2dx(String jsonString, int callbackIndex) {

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops SDK events from reaching the static receiver once this activity is destroyed.
        unregisterSDKEventReceiver();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public static void loginResult(String openid, String token, String result, String msg) {
        // After a login success with sid "abc", the JSON holds openid "0", token "abc", result "0"
        // and msg "". It is posted after 500 ms through handler, which must already exist.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("openid", openid);
            jsonObject.put("token", token);
            jsonObject.put("result", result);
            jsonObject.put("msg", msg);
            loginParam = jsonObject.toString();

            Message message = new Message();
            message.what = MESSAGE_LOGIN_RESULT;
            handler.sendMessageDelayed(message, 500);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void PayResult(String ErrCode) {
        String result = "";
        // The callers here pass the literals "0" and "1": "0" gets the success text and "1" falls
        // through to the unknown-status text.
        if (ErrCode == "0") {
            result = "支付成功";
        } else if (ErrCode == "-2") {
            result = "支付取消";
        } else {
            result = "未知状态";
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Payment", payment);
            jsonObject.put("ErrCode", ErrCode);
            jsonObject.put("Result", result);
            payParam = jsonObject.toString();
            Log.e("支付结果", payParam);
            Message message = new Message();
            message.what = MESSAGE_PAY_RESULT;
            // Posted after 500 ms through the handler and sent keyed by payParams.
            handler.sendMessageDelayed(message, 500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出
     */
    public static void thirdExitGame() {


        // exit runs on the UI thread; the user's choice comes back as the exit or exit-canceled
        // event.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UCGameSdk.defaultSdk().exit(mActivity, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static void unregisterSDKEventReceiver() {
        if (eventReceiver != null) {
            UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
        }
    }

}
