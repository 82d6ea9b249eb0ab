// Stand-in for the Lua side of the engine, which is not here: each message that Java sends to Lua
// is kept in order, where the start prints it and the tests read it.
package com.util.luajava;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LuaCallJavaInterface {
    /** Each message as {key, value}, in the order sent. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void SendMessage(String key, String value) {
        Log.i("LuaCallJavaInterface", key + " -> " + value);
        messages.add(new String[]{key, value});
    }
}
