/*
 * Robolectric tests of the edge cases the jobs rely on: param parsing, init without params, the
 * SDK's failure events, the pay failure branches, a null account, a missing file, refused or empty
 * permission requests, settings without an action, notifications turned off and a cancelled exit.
 * initParams lets a test pick the path the preorder URL points to.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageManager;

import cn.uc.gamesdk.UCGameSdk;

import com.util.luajava.LuaCallJavaInterface;

import cxx.mobi.tools.LoginInfo;

import java.util.Hashtable;

import org.cocos2dx.lua.thirdsdk.ThirdActivity;
import org.cocos2dx.lua.tools.ParseParamString;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends GameHarness {
    static final String PAY = JobsTest.PAY;

    String initParams(String preorderPath) {
        return "APP_ID=1;GAME_ID=77;PREORDER_URL=" + url(preorderPath);
    }

    @Test
    public void paramsSplitAtTheFirstEqualsAndSkipPartsWithout() {
        Hashtable<String, String> params = ParseParamString.parse("URL=http://h/p?a=1;alone;K=v", ";");
        assertEquals("http://h/p?a=1", params.get("URL"));
        assertEquals("v", params.get("K"));
        assertEquals(2, params.size());
    }

    @Test
    public void initWithoutParamsStartsLoginInfoAndIpLookupOnly() {
        LoginInfo.info = null;
        ThirdActivity.initThirdSdk(null);
        assertNotNull(LoginInfo.info);
        assertTrue(runUntil(() -> !BaseActivity.getIPInfo().isEmpty()));
        assertFalse(logged("ThirdActivity", "Init Succ"));
        assertThrows(NumberFormatException.class, () -> ThirdActivity.initThirdSdk("APP_ID=1"));
    }

    @Test
    public void loginFailedEventAnswersResultOne() throws Exception {
        ThirdActivity.initThirdSdk(initParams("/preorder"));
        ThirdActivity.thirdLogin("cb=fail");
        awaitMessage("cb=fail");
        LuaCallJavaInterface.messages.clear();
        UCGameSdk.defaultSdk().dispatch(5, "denied");
        JSONObject answer = new JSONObject(awaitMessage("cb=fail"));
        assertEquals("1", answer.getString("result"));
        assertEquals("登录失败", answer.getString("msg"));
    }

    @Test
    public void paidOrderAnswersSuccess() throws Exception {
        UCGameSdk.defaultSdk().setPaid(true);
        ThirdActivity.thirdLoginStatistics("third_user_id=u1;playerId=p1");
        ThirdActivity.initThirdSdk(initParams("/preorder"));
        ThirdActivity.on_pay_third(PAY);
        assertEquals("{\"Payment\":\"p1\",\"ErrCode\":\"0\",\"Result\":\"支付成功\"}", awaitMessage(PAY));
    }

    @Test
    public void payWithoutUserIdAnswersOneAfterThePreorder() throws Exception {
        UCGameSdk.defaultSdk().setPaid(true);
        ThirdActivity.thirdLoginStatistics("third_user_id=;playerId=p1");
        ThirdActivity.initThirdSdk(initParams("/preorder"));
        ThirdActivity.on_pay_third(PAY);
        assertEquals("1", new JSONObject(awaitMessage(PAY)).getString("ErrCode"));
    }

    @Test
    public void preorderAnswerThatIsNotJsonAnswersOne() throws Exception {
        ThirdActivity.thirdLoginStatistics("third_user_id=u1;playerId=p1");
        ThirdActivity.initThirdSdk(initParams("/no-such-path"));
        ThirdActivity.on_pay_third(PAY);
        assertEquals("1", new JSONObject(awaitMessage(PAY)).getString("ErrCode"));
    }

    @Test
    public void nullAccountKeepsTheOldOne() {
        ThirdActivity.saveAccount("kept");
        assertTrue(runUntil(() -> "kept".equals(read(shared("acc.data")))));
        ThirdActivity.saveAccount(null);
        runFor(10);
        assertEquals("kept", BaseActivity.getAccount());
        assertEquals("kept", read(shared("acc.data")));
    }

    @Test
    public void readingAMissingFileSendsNothing() {
        ThirdActivity.readFile("missing.txt");
        runFor(20);
        assertNull(message("missing.txt"));
    }

    @Test
    public void refusedPermissionReadsTheAccountButNotTheBackup() throws Exception {
        write(shared("acc.data"), "acc-refused");
        write(shared("org.cocos2dx.lua.bak"), "bak-refused");
        ThirdActivity.requestPermission("PERMISSIONS=android.permission.CAMERA");
        activity.onRequestPermissionsResult(123, new String[]{"android.permission.CAMERA"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(runUntil(() -> "acc-refused".equals(BaseActivity.getAccount())));
        runFor(20);
        assertNotEquals("bak-refused", BaseActivity.getCxxFile());
    }

    @Test
    public void emptyPermissionListSucceedsAtOnce() throws Exception {
        write(shared("org.cocos2dx.lua.bak"), "bak-empty");
        BaseActivity.DANGEROUS_PERMISSIONS = new String[0];
        ThirdActivity.requestPermission("GAME=1");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(runUntil(() -> "bak-empty".equals(BaseActivity.getCxxFile())));
    }

    @Test
    public void settingsWithoutActionAndNotificationsOff() {
        ThirdActivity.gotoSetting("OTHER=1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("false", ThirdActivity.isNotificationEnabled());
    }

    @Test
    public void cancelledExitLeavesTheActivityRunning() {
        ThirdActivity.initThirdSdk(initParams("/preorder"));
        UCGameSdk.defaultSdk().setExitConfirmed(false);
        ThirdActivity.thirdExitGame();
        assertFalse(activity.isFinishing());
    }
}
