// Stand-in for the UC game SDK (sign-in and billing service): the game's screen orientation.
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    LANDSCAPE
}
