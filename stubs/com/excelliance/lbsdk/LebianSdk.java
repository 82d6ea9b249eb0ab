// Stand-in for the Lebian update and distribution service, which is not reached from here.
package com.excelliance.lbsdk;

import android.content.Context;

public class LebianSdk {
    private static boolean privacyChecked;

    /** The user has passed the privacy check, so the service may start its work. */
    public static void setPrivacyChecked(Context context) {
        privacyChecked = true;
    }
}
