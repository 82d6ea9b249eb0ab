package org.cocos2dx.lua.account;

import android.app.Activity;

import java.io.File;

/**
 * The account files of the game. The account now lives in the shared folder (FileSdcard); the old
 * version kept it in the app's own external files folder.
 */
public class AccountFileService {
    private static final String ACCOUNT_FILE = "acc.data";

    private final Activity activity;

    public AccountFileService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Deletes the old version's account file when it is there. The shared folder's copy stays.
     */
    public void deleteOldAccount() {
        File file = new File(activity.getExternalFilesDir(null), ACCOUNT_FILE);
        if (file.exists()) {
            file.delete();
        }
    }
}
