package org.cocos2dx.lua.account;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes UTF-8 text files in the shared folder on external storage, which other games of
 * the studio can read too.
 */
public class FileSdcard {
    private static final String SHARE_FOLDER = "/com.cxx/share/";

    private static File getFile(String name) {
        return new File(Environment.getExternalStorageDirectory().getPath() + SHARE_FOLDER, name);
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    public static String readFile(String name) throws IOException {
        InputStream in = new FileInputStream(getFile(name));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Makes the folder when needed and replaces an older file.
     */
    public static void writeFile(String text, String name) throws IOException {
        File file = getFile(name);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
