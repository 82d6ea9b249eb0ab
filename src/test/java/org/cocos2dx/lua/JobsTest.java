/*
 * Robolectric tests, one per feature the Lua side uses. Each calls ThirdActivity's static methods
 * as Lua would, then checks the message sent back, the log, the shared files or the activity
 * state. PAY and initParams build the semicolon-separated params strings, and initParams points
 * the preorder URL at the local server. crashReport throws in a new thread and returns the last
 * line logged under CrashReport that starts with "crash report".
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import cn.uc.gamesdk.UCGameSdk;

import java.io.File;
import java.security.Permission;

import org.cocos2dx.lua.thirdsdk.ThirdActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** One test for each job of the game's Java side, as Lua calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends GameHarness {
    /**
     * The pay tests expect tranFerData, price and orderId back as callbackInfo, amount and
     * cpOrderId in the preorder request, and payment echoed as Payment. The whole string is also
     * the key of the answer.
     */
    static final String PAY = "wareId=1;price=6;tranFerData=t1;orderId=o1;payment=p1";

    String initParams() {
        // GAME_ID 77 is positive, which the SDK's initSdk needs before it reports success.
        return "APP_ID=1;GAME_ID=77;PREORDER_URL=" + url("/preorder");
    }

    static String crashReport() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join waits until the thread has died and its uncaught exception has been handled, so the
        // report is in the log before it is read.
        thread.join();
        String report = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReport")) {
            // Later lines overwrite earlier ones, so the newest report is returned; the result is
            // null if there is none.
            report = item.msg.startsWith("crash report") ? item.msg : report;
        }
        return report;
    }

    /**
     * Checks the manifest wiring: the Application class, the launcher activity, and that the
     * activity set itself as BaseActivity.activity.
     */
    @Test
    public void launchCreatesBuglyApplicationAndLauncherActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BuglyApplication);
        assertEquals("org.cocos2dx.lua", activity.getPackageName());
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("org.cocos2dx.lua");
        assertEquals(ThirdActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(activity, BaseActivity.activity);
    }

    /**
     * The extra data holds crash type 0, the exception class, its message and the stack, joined by
     * " | ".
     */
    @Test
    public void crashReportCarriesTheFourCrashFields() throws Exception {
        assertTrue(crashReport().contains("extra data: cxx:crashType->0 | errorType->java.lang.IllegalStateException"
                + " | errorMessage->boom | errorStack->java.lang.IllegalStateException: boom"));
    }

    /**
     * ThirdActivity logs Init Succ only when the SDK sends its init-success event.
     */
    @Test
    public void initThirdSdkInitialisesTheUcSdk() {
        ThirdActivity.initThirdSdk(initParams());
        assertTrue(logged("ThirdActivity", "Init Succ"));
    }

    /**
     * The lookup runs in the background, so the test polls until the value is not empty, then
     * checks the server's exact JSON.
     */
    @Test
    public void ipInfoIsTheServersAnswerForTheChannel() {
        ThirdActivity.initThirdSdk(initParams());
        assertTrue(runUntil(() -> !BaseActivity.getIPInfo().isEmpty()));
        assertEquals("{\"ip\":\"127.0.0.1\",\"channel\":\"uc\"}", BaseActivity.getIPInfo());
    }

    /**
     * versionName 1.0 comes from the test build's manifest; the JSON is the LoginInfo that
     * initThirdSdk fills.
     */
    @Test
    public void phoneInfoDescribesThisDevice() throws Exception {
        ThirdActivity.initThirdSdk(initParams());
        JSONObject info = new JSONObject(BaseActivity.getPhoneInfo());
        assertEquals("org.cocos2dx.lua", info.getString("packageName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
    }

    /**
     * The SDK's login event carries a random id, which comes back as a non-empty token; openid 0
     * and result 0 with an empty msg mean success.
     */
    @Test
    public void loginAnswersTheSessionIdAsToken() throws Exception {
        ThirdActivity.initThirdSdk(initParams());
        ThirdActivity.thirdLogin("cb=login");
        JSONObject answer = new JSONObject(awaitMessage("cb=login"));
        assertEquals("0", answer.getString("openid"));
        assertFalse(answer.getString("token").isEmpty());
        assertEquals("0", answer.getString("result"));
        assertEquals("", answer.getString("msg"));
    }

    /**
     * thirdLoginStatistics runs before init and stores third_user_id; the preorder request logged
     * under the cxx tag must carry u7 as accountId.
     */
    @Test
    public void loginStatisticsUserIdIsThePayRequestsAccountId() {
        ThirdActivity.thirdLoginStatistics("third_user_id=u7;playerId=p7");
        ThirdActivity.initThirdSdk(initParams());
        ThirdActivity.on_pay_third(PAY);
        assertNotNull(awaitMessage(PAY));
        assertTrue(logged("cxx", "?callbackInfo=t1&amount=6&cpOrderId=o1&accountId=u7"));
    }

    /**
     * launch leaves the SDK unpaid, so the pay-failed event answers ErrCode 1 with the
     * unknown-state text and echoes p1.
     */
    @Test
    public void unpaidOrderAnswersUnknownState() throws Exception {
        ThirdActivity.thirdLoginStatistics("third_user_id=u8;playerId=p8");
        ThirdActivity.initThirdSdk(initParams());
        ThirdActivity.on_pay_third(PAY);
        assertEquals("{\"Payment\":\"p1\",\"ErrCode\":\"1\",\"Result\":\"未知状态\"}", awaitMessage(PAY));
    }

    /**
     * Tags crash reports with the player id and git code without any SDK init.
     */
    @Test
    public void crashTaggingSetsUserIdAndGitVersion() throws Exception {
        ThirdActivity.extra_interface("playerId=p9;gitCode=g9");
        String report = crashReport();
        assertTrue(report.contains("user id: p9"));
        assertTrue(report.contains("gitVersion=g9"));
    }

    /**
     * Event 23 is the account switch; it answers the pending activeLogout call, keyed by its full
     * params string, with {}.
     */
    @Test
    public void accountSwitchAnswersTheActiveLogoutCall() {
        ThirdActivity.initThirdSdk(initParams());
        ThirdActivity.extra_interface_with_callback("extraIntent=activeLogout;cb=10");
        UCGameSdk.defaultSdk().dispatch(23, "switched");
        assertEquals("{}", awaitMessage("extraIntent=activeLogout;cb=10"));
    }

    /**
     * Events 13 and 14 each finish the activity; a new activity is built so that 14 is tested on
     * one that is not finishing yet.
     */
    @Test
    public void sdkLogoutEventsFinishTheActivity() {
        ThirdActivity.initThirdSdk(initParams());
        UCGameSdk.defaultSdk().dispatch(13);
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(ThirdActivity.class).setup().get();
        UCGameSdk.defaultSdk().dispatch(14);
        assertTrue(activity.isFinishing());
    }

    /**
     * The security manager allows everything but records and refuses System.exit, so the JVM keeps
     * running; status 0 shows exit(0) was asked for. It is removed in finally so later tests are
     * not affected.
     */
    @Test
    public void confirmedExitEndsTheProcess() {
        ThirdActivity.initThirdSdk(initParams());
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit refused in the test");
            }
        });
        try {
            ThirdActivity.thirdExitGame();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }

    /**
     * Even with null params, init reads acc.data from the shared folder in the background;
     * saveAccount updates the value at once and the file shortly after.
     */
    @Test
    public void accountIsReadAtInitAndSavedToTheSharedFolder() throws Exception {
        write(shared("acc.data"), "old13");
        ThirdActivity.initThirdSdk(null);
        assertTrue(runUntil(() -> "old13".equals(BaseActivity.getAccount())));
        ThirdActivity.saveAccount("new13");
        assertEquals("new13", BaseActivity.getAccount());
        assertTrue(runUntil(() -> "new13".equals(read(shared("acc.data")))));
    }

    /**
     * readFile answers with the file's text under the file name as key.
     */
    @Test
    public void luaFileIsWrittenAndReadBack() {
        ThirdActivity.writeFile("text14", "lua14.txt");
        assertTrue(runUntil(() -> "text14".equals(read(shared("lua14.txt")))));
        ThirdActivity.readFile("lua14.txt");
        assertEquals("text14", awaitMessage("lua14.txt"));
    }

    /**
     * The backup file is named after the package, with .bak added.
     */
    @Test
    public void backupIsReadAtInit() throws Exception {
        write(shared("org.cocos2dx.lua.bak"), "bak15");
        ThirdActivity.initThirdSdk(null);
        assertTrue(runUntil(() -> "bak15".equals(BaseActivity.getCxxFile())));
    }

    /**
     * Only the copy in the app's own external files folder is deleted; the shared folder's copy
     * must stay.
     */
    @Test
    public void oldAccountFileIsDeleted() throws Exception {
        File old = new File(activity.getExternalFilesDir(null), "acc.data");
        write(old, "old16");
        write(shared("acc.data"), "shared16");
        ThirdActivity.initThirdSdk(null);
        ThirdActivity.deleteOldAccount();
        assertTrue(runUntil(() -> !old.exists()));
        assertEquals("shared16", read(shared("acc.data")));
    }

    @Test
    public void orientationFollowsLua() {
        ThirdActivity.landscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        ThirdActivity.portrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void notificationsAreEnabledByDefault() {
        assertEquals("true", ThirdActivity.isNotificationEnabled());
    }

    @Test
    public void gotoSettingOpensTheAppsNotificationSettings() {
        ThirdActivity.gotoSetting("ACTION=NOTIFICATION");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("org.cocos2dx.lua", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    /**
     * Neither permission is granted in Robolectric, so both are asked for; answering code 123 with
     * both granted must lead to the account and the backup being read.
     */
    @Test
    public void grantedPermissionsReadAccountAndBackup() throws Exception {
        write(shared("acc.data"), "acc20");
        write(shared("org.cocos2dx.lua.bak"), "bak20");
        ThirdActivity.requestPermission("PERMISSIONS=android.permission.CAMERA,android.permission.RECORD_AUDIO");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        activity.onRequestPermissionsResult(123, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(runUntil(() -> "acc20".equals(BaseActivity.getAccount()) && "bak20".equals(BaseActivity.getCxxFile())));
    }

    /**
     * After destroy, event 23 must not answer the pending call; runFor(40) gives an answer time to
     * appear if one were coming.
     */
    @Test
    public void destroyedActivityNoLongerGetsSdkEvents() {
        ThirdActivity.extra_interface_with_callback("extraIntent=activeLogout;cb=21");
        ThirdActivity.initThirdSdk(initParams());
        controller.pause().stop().destroy();
        UCGameSdk.defaultSdk().dispatch(23, "switched");
        runFor(40);
        assertNull(message("extraIntent=activeLogout;cb=21"));
    }
}
