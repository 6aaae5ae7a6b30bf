/*
 * Resolves the SDK's working directory and maps image URLs to cache files. getFileDir recomputes
 * the directory on every call, picking a laohulib folder on external storage when it is mounted
 * and the parent of the app's files directory otherwise, so the static field only holds the last
 * result.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.util.Md5Util;

import java.io.File;

public class FileManager {

    private static String sFileDir = "";
    
    private static void initFileDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Both choices end with a separator so file names can be appended directly.
            sFileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/laohulib/";
            createNewDir(sFileDir);
        } else {
            sFileDir = context.getFilesDir().getParent() + File.separator;
        }
    }

    public static String getFileDir(Context context) {
        initFileDir(context);
        return sFileDir;
    }

    public static void createNewDir(String filepath) {
        // A null path throws; missing parent directories are created before the directory itself.
        if (null == filepath) {
            throw new IllegalArgumentException("createNewDir dirPath is Null");
        }
        File newfile = new File(filepath);
        if (!newfile.exists()) {
            File dir = newfile.getParentFile();
            if (null != dir && !dir.exists()) {
                dir.mkdirs();
            }
            newfile.mkdir();
        }
    }

    public static boolean modifyFileName(String oldpath, String url) {
        File file = new File(oldpath);
        // The new name is the MD5 of the URL inside the cache directory; the rename result is
        // returned as is.
        String newPath = getImagePath(url);
        File newFile = new File(newPath);
        return file.renameTo(newFile);
    }

    /**
     * 获取图片的路径
     * 
     * @param url
     * @return
     */
    public static String getImagePath(String url) {
        String md5Url = Md5Util.md5(url);
        return CacheManager.getCacheDir() + md5Url;

    }

    public static boolean checkLocalFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        } else {
            File file = new File(filePath);
            // File.length returns 0 for a missing file, so a nonexistent path and an empty file
            // both count as absent.
            if (file.length() == 0) {
                return false;
            } else {
                return true;
            }
        }
    }

}
