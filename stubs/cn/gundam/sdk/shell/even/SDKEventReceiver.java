// Stand-in for the UC game SDK (sign-in and billing service): the base of the game's event receiver,
// whose @Subscribe methods UCGameSdk calls.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
