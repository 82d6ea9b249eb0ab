package org.cocos2dx.lua.tools;

/**
 * This build's settings.
 */
public class ByConfig {
    //渠道
    public static final String BY_CHANNEL = "uc";
}
