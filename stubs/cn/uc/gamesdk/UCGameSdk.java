// Stand-in for the UC game SDK (sign-in and billing service), which is not reached from here. Its
// answers are events sent to the registered receivers' @Subscribe methods. The SDK's own screens
// (login failure, logout, account switch) are played by calling dispatch.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class UCGameSdk {
    private static final UCGameSdk sdk = new UCGameSdk();

    private final CopyOnWriteArraySet<SDKEventReceiver> receivers = new CopyOnWriteArraySet<SDKEventReceiver>();
    private boolean initialised;
    private boolean paid;
    private boolean exitConfirmed = true;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Sends an event to each receiver method that subscribes to it, with as many args as it takes. */
    public void dispatch(int event, Object... args) {
        for (SDKEventReceiver receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || subscribe.event() != event) {
                    continue;
                }
                method.setAccessible(true);
                try {
                    method.invoke(receiver, Arrays.copyOf(args, method.getParameterTypes().length));
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
        Object gameParams = params.get("gameParams");
        if (gameParams instanceof ParamInfo && ((ParamInfo) gameParams).getGameId() > 0) {
            initialised = true;
            dispatch(1);
        } else {
            dispatch(2, "invalid game id");
        }
    }

    private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (!initialised) {
            throw new AliNotInitException("sdk not initialised");
        }
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        // In this stub login shows no screen and cannot fail once initialised: it sends event 4
        // with a random UUID straight away, unlike the UC SDK, which shows its own login screen.
        dispatch(4, UUID.randomUUID().toString());
    }

    /** Unpaid unless a test has called setPaid(true). */
    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        if (!paid) {
            dispatch(8, "order not paid");
            return;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        dispatch(7, bundle);
    }

    /** The exit dialog's answer: confirmed unless a test has called setExitConfirmed(false). */
    public void exit(Activity activity, SDKParams params) {
        // No exit dialog is shown in this stub, unlike the UC SDK; event 15 or 16 is sent at once,
        // depending on the exitConfirmed flag.
        dispatch(exitConfirmed ? 15 : 16, exitConfirmed ? "exit" : "cancel");
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setExitConfirmed(boolean exitConfirmed) {
        this.exitConfirmed = exitConfirmed;
    }
}
