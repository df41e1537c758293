/*
 * Finds or creates the app's folder inside the shared Pictures directory, and throws IOException
 * when the folder is absent and cannot be made.
 */
package jp.solvolin.manga_kit.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * アプリが撮影・切り抜き・保存した画像を置く公開フォルダです<br>
 */
public class AppStorage {
    private static final String DIRECTORY_NAME = "MangaKit";

    /**
     * 公開画像フォルダ内のアプリ用フォルダを返します。無ければ作成します
     */
    public static File getAppDirectory() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIRECTORY_NAME);
        // mkdirs returns false for a folder that already exists, so isDirectory is checked first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }
}
