/*
 * Before each Robolectric test it starts the local StudioServer, points BaseActivity's IP lookup
 * at it, clears the messages recorded for Lua, resets the SDK singleton's paid and exit flags, and
 * builds a ThirdActivity; after each test the server stops. Subclasses call ThirdActivity's static
 * methods and then poll with runUntil or awaitMessage, because answers come from background work
 * or from messages posted to the main looper.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import com.sun.net.httpserver.HttpServer;
import com.util.luajava.LuaCallJavaInterface;

import cxx.mobi.server.StudioServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lua.thirdsdk.ThirdActivity;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android does (the manifest's Application, then ThirdActivity) beside the
 * studio-server stand-in, and plays the Lua side's wait for answers.
 */
public abstract class GameHarness {
    protected HttpServer server;
    protected ActivityController<ThirdActivity> controller;
    protected ThirdActivity activity;

    /**
     * Port 0 lets the system pick a free port; url reads the real port back from the server, so
     * tests never hard-code it.
     */
    protected int port() {
        return 0;
    }

    @Before
    public void launch() throws IOException {
        server = StudioServer.start(port());
        BaseActivity.ipUrl = url(StudioServer.IP_INFO_PATH) + "?";
        // Reset so a lookup result from an earlier test does not carry over into this one.
        BaseActivity.ipJosn = "";
        // messages is static and shared by every test in the JVM, so it is emptied before each
        // test.
        LuaCallJavaInterface.messages.clear();
        // The SDK is a singleton whose flags outlive a test; each test starts unpaid and with exit
        // confirmed.
        UCGameSdk.defaultSdk().setPaid(false);
        UCGameSdk.defaultSdk().setExitConfirmed(true);
        controller = Robolectric.buildActivity(ThirdActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets background work and the handler's delayed messages run, about 20 ms each step. */
    protected static void runFor(int steps) {
        for (int i = 0; i < steps; i++) {
            // idleFor moves Robolectric's clock on by 100 ms, which runs delayed messages, and the
            // real 20 ms sleep lets other threads run; runFor(50) is about 1 s real time and 5 s
            // of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs until done, 10 s at most, and tells whether it is. */
    protected static boolean runUntil(BooleanSupplier done) {
        // 500 steps of about 20 ms give the 10 s cap; done is checked once more after the loop, so
        // a condition met on the last step still counts.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            runFor(1);
        }
        return done.getAsBoolean();
    }

    /** The last message sent to Lua under this key, or null. */
    protected static String message(String key) {
        String value = null;
        // Locked because background threads may add messages during the loop; each later match
        // overwrites the value, so the newest one wins.
        synchronized (LuaCallJavaInterface.messages) {
            for (String[] message : LuaCallJavaInterface.messages) {
                if (key.equals(message[0])) {
                    value = message[1];
                }
            }
        }
        return value;
    }

    protected static String awaitMessage(String key) {
        runUntil(() -> message(key) != null);
        // Null if no message arrived before runUntil gave up.
        return message(key);
    }

    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected static File shared(String name) {
        // Same folder that FileSdcard reads and writes, so tests can seed or check the shared
        // files.
        return new File(Environment.getExternalStorageDirectory(), "com.cxx/share/" + name);
    }

    protected static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    protected static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            // A missing file gives null, so polling predicates can compare against it without
            // throwing.
            return null;
        }
    }
}
