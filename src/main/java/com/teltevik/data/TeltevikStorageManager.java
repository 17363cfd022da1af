package com.teltevik.data;

import android.content.Context;

import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.File;
import java.io.IOException;

/**
 * Where the backend sync keeps its documents and icons: folders under the app's files dir.
 */
public class TeltevikStorageManager {

    private final File mKeywordsDir;
    private final File mAssetsDir;

    private TeltevikStorageManager(File keywordsDir, File assetsDir) {
        mKeywordsDir = keywordsDir;
        mAssetsDir = assetsDir;
    }

    /**
     * Makes sure both folders exist. Throws IOException when the files dir is unavailable or a
     * folder cannot be created.
     */
    public static TeltevikStorageManager getInstance(Context context) throws IOException {
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            throw new IOException("The app's files dir is unavailable");
        }
        File keywordsDir = new File(filesDir.getAbsolutePath() + TeltevikServiceUtils.KEYWORDS_DIR);
        File assetsDir = new File(filesDir.getAbsolutePath() + TeltevikServiceUtils.ASSETS_DIR);
        makeDir(keywordsDir);
        makeDir(assetsDir);
        return new TeltevikStorageManager(keywordsDir, assetsDir);
    }

    private static void makeDir(File dir) throws IOException {
        // Checked again after mkdirs, since another thread may have made it meanwhile.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create dir: " + dir.getAbsolutePath());
        }
    }

    public File getKeywordsDir() {
        return mKeywordsDir;
    }

    public File getAssetsDir() {
        return mAssetsDir;
    }
}
