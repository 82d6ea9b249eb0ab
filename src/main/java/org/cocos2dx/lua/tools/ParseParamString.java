package org.cocos2dx.lua.tools;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Parses the params strings that Lua sends: "key=value" pairs joined by a separator.
 */
public class ParseParamString {

    /**
     * Each part is split at its first "=", so a value such as a URL keeps its own "=". A part
     * without "=" is skipped. Null params give null.
     */
    public static Hashtable<String, String> parse(String params, String separator) {
        if (params == null) {
            return null;
        }
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        for (String part : params.split(Pattern.quote(separator))) {
            int index = part.indexOf('=');
            if (index < 0) {
                continue;
            }
            hashtable.put(part.substring(0, index), part.substring(index + 1));
        }
        return hashtable;
    }
}
