package cxx.mobi.tools;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions that are not granted yet and tells the listener how the user answered.
 */
public class RequestPermissionHandler {
    private RequestPermissionListener listener;
    private int requestCode;

    /**
     * With nothing left to ask, onSuccess is called at once.
     */
    public void requestPermission(Activity activity, String[] permissions, int requestCode, RequestPermissionListener listener) {
        List<String> needed = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            listener.onSuccess();
            return;
        }
        this.listener = listener;
        this.requestCode = requestCode;
        activity.requestPermissions(needed.toArray(new String[0]), requestCode);
    }

    /**
     * onSuccess when every asked permission was granted, else onFailed.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (listener == null || requestCode != this.requestCode) {
            return;
        }
        RequestPermissionListener pending = listener;
        listener = null;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                pending.onFailed();
                return;
            }
        }
        pending.onSuccess();
    }

    public interface RequestPermissionListener {
        void onSuccess();

        void onFailed();
    }
}
