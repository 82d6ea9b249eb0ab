package org.cocos2dx.lua;

import com.util.luajava.LuaCallJavaInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.cocos2dx.lua.thirdsdk.ThirdActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Lua engine's part. Robolectric creates BuglyApplication from the manifest and
 * sets up ThirdActivity; each line `method|arg|arg` of the calls file (-Dcalls) is then called as a
 * public static method of ThirdActivity, and its return value and the messages sent to Lua are
 * printed. Run it with `mvn -q test -Dtest=LuaConsole -Dcalls=FILE [-Dport=8765]`.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaConsole extends GameHarness {

    @Override
    protected int port() {
        return Integer.getInteger("port", 8765);
    }

    @Test
    public void run() throws Exception {
        System.out.println("studio server stand-in on " + url(""));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            String[] parts = line.split("\\|", -1);
            Object[] args = Arrays.copyOfRange(parts, 1, parts.length);
            Method method = find(parts[0], args.length);
            System.out.println("> " + line);
            if (method == null) {
                System.out.println("  no public static method " + parts[0] + " with " + args.length + " arguments, skipped");
                continue;
            }
            LuaCallJavaInterface.messages.clear();
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) {
                System.out.println("  returns " + result);
            }
            runFor(50);
            synchronized (LuaCallJavaInterface.messages) {
                for (String[] message : LuaCallJavaInterface.messages) {
                    System.out.println("  SendMessage(" + message[0] + ", " + message[1] + ")");
                }
            }
        }
    }

    private static Method find(String name, int argumentCount) {
        for (Method method : ThirdActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount
                    && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }
}
