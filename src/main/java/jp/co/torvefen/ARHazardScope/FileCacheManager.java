package jp.co.torvefen.ARHazardScope;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Process-wide singleton. The first getInstance(path) fixes the root, and later path arguments are
 * ignored. The total size is an in-memory counter, recomputed only at construction and by
 * clearAllCache.
 */
public class FileCacheManager {
    private static final String TAG = "FileCacheManager";
    HttpGetForMapTileFromCacheSettingHandler mapTileHandler;

    private static FileCacheManager fileCacheManager = null;

    public final String LOCAL_CACHE_ROOT_DIRECTORY;
    /**
     * 200 MiB = 209,715,200 bytes, which fits in int arithmetic before widening to long.
     */
    private final long FILE_CACHE_MAX_SIZE = 200 * 1024 * 1024;
    private long cacheTotalSize = 0;


    private FileCacheManager(String path) {
        // Tile names are appended to this root by plain concatenation, so the path must end with a
        // separator.
        LOCAL_CACHE_ROOT_DIRECTORY = path;

        File newDir = new File(LOCAL_CACHE_ROOT_DIRECTORY);

        // if cache root dir does not exist, create dir
        if (!newDir.exists()) {
            // mkdir creates only the last level, so the parent must already exist.
            newDir.mkdir();
            Log.i(TAG, "create cache dir : " + LOCAL_CACHE_ROOT_DIRECTORY);
        } else {
            // if dir exists, initialize cacheTotalSize by calculation
            cacheTotalSize = calcCacheTotalSize(newDir);
            Log.i(TAG, "init getCacheTotalSize : " + cacheTotalSize);
        }
    }


    public static FileCacheManager getInstance() {
        // Throws IllegalStateException until getInstance(path) has created the instance.
        return getInstance("");
    }

    public static FileCacheManager getInstance(String path) {
        if (fileCacheManager == null) {
            if (path == "" || path == null) {
                throw new IllegalStateException("FileCacheManager Should Init with path String first");
            } else {
                fileCacheManager = new FileCacheManager(path);
            }
        }

        return fileCacheManager;
    }


    // Below are utility functions for interaction with HTTPGetForMapTile
    // Parsing Method for FilePath String
    public static String parsePathToIdentifierString(String filePath) {
        // Assumes a leading '/'. Example: "/xyz/std/12/2001/20.png" becomes "12_2001_20.png".
        String[] filePathEach = filePath.substring(1, filePath.length()).split("/");  // remove first '/'

        if (filePathEach.length != 5 || !filePathEach[0].equals("xyz") || !filePathEach[1].equals("std") || !filePathEach[4].endsWith(".png")) {
            throw new IllegalArgumentException("Parameter should be in this format... /xyz/std/ZZ/XX/YY.png");
        }
        return String.format("%s_%s_%s", filePathEach[2], filePathEach[3], filePathEach[4]);
    }

    // Return file in cacheRoot dir
    // Helper method for checking if file exists is locally
    public File getMapTileFromFilePath(String filePath) {
        String identifierString;

        try {
            identifierString = parsePathToIdentifierString(filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        // The cache is flat: every tile sits directly in the root as Z_X_Y.png.
        File mapTile = new File(LOCAL_CACHE_ROOT_DIRECTORY + identifierString);

        // Return null if retrieved file is not actually a file
        // for some reason, directory name can be same format as file path format /xyz/std/ZZ/XX/YY.png
        // ex) /xyz/std/12/2001/20
        if (!(mapTile.exists() && mapTile.isFile() && mapTile.getName().endsWith(".png"))) {
            mapTile = null;
        }
        return mapTile;
    }


    // get last modified time of local File from path, returns -1 if no such file
    public long getFileModifiedTimeFromPath(String filePath) {
        File mapTile = getMapTileFromFilePath(filePath);
        if (mapTile == null) {
            // -1 separates "no tile" from File.lastModified, which returns 0 on error.
            return -1;
        }
        return mapTile.lastModified();
    }


    // totalCacheSize in byte
    public long getCacheTotalSize() {
        return cacheTotalSize;
    }

    // return the total size of cache in MB format
    public String getCacheTotalSizeInMB() {
        // Integer division truncates, so 1.9 MiB shows as "1".
        long totalSizeInMB = cacheTotalSize / (1024 * 1024);
        return "" + totalSizeInMB;
    }

    public void clearAllCache() {
        // delete all files in cacheRoot
        File newDir = new File(LOCAL_CACHE_ROOT_DIRECTORY);
        for (File file : newDir.listFiles()) {
            // Only top-level regular files are deleted. Subdirectory contents stay and are still
            // counted in the recalculated total.
            if (file.isFile()) file.delete();
        }
        cacheTotalSize = calcCacheTotalSize(newDir);
    }

    // Intended to pre-check if cache size will excess, before real download
    public boolean checkCacheSizeWillExcessBeforeDownload(long tileSize) {
        // Reaching the limit exactly counts as exceeding it. Example: 209,715,000 + 200 =
        // 209,715,200 returns true.
        if ((getCacheTotalSize() + tileSize) >= FILE_CACHE_MAX_SIZE) {
            return true;
        }
        return false;
    }

    // Add downloaded tile size to total cache size
    public void addCacheSizeToTotalCache(long tileSize) {
        // Only grows. Each written tile must be reported here, or the limit check undercounts.
        cacheTotalSize += tileSize;
        Log.i("FileCacheM", "Cache Added : " + tileSize + " TotalSize : " + cacheTotalSize);
    }


    // method for handling download task
    public void downloadTilesFromCacheSetting(String[] urlArr) throws IOException{
        // Each call replaces the reference, so cancelDownloadProcess reaches only the latest task.
        mapTileHandler = new HttpGetForMapTileFromCacheSettingHandler(urlArr);
        mapTileHandler.execute();
    }

    // method for cancel current download going:
    public void cancelDownloadProcess() {
        // Only a RUNNING task is cancelled; a PENDING one still runs. cancel(true) also interrupts
        // the worker thread.
        if (mapTileHandler!=null && mapTileHandler.getStatus() == AsyncTask.Status.RUNNING) {
            mapTileHandler.cancel(true);
        }
    }

    /**************************
     *    private functions   *
     **************************/

    // method for recursively calculating total file size under root directory
    private long calcCacheTotalSize(File root) {
        long totalSize = 0;
        File[] fileList = root.listFiles();

        // listFiles returns null for a missing path, a non-directory, or an I/O error. An existing
        // directory that hits an I/O error counts as 0 bytes.
        if (fileList == null) {
            String message = null;

            if (!root.exists()) message = root + " does not exist";
            else if (!root.isDirectory()) message = root + " is not a directory";
            if (message != null)
                throw new IllegalArgumentException(message);

            return totalSize;
        }

        // recursively calculate total caache size
        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            if (file.isDirectory()) {
                totalSize += calcCacheTotalSize(file);
            } else {
                totalSize += file.length();
            }
        }

        return totalSize;
    }

    public void printFilesList(File root) {
        if (root == null) {
            root = new File(LOCAL_CACHE_ROOT_DIRECTORY);
        }

        File[] fileList = root.listFiles();

        if (fileList == null) {
            String message = null;

            if (!root.exists()) message = root + " does not exist";
            else if (!root.isDirectory()) message = root + " is not a directory";

            if (message != null) {
                throw new IllegalArgumentException(message);
            }
        }

        int totalFileCount = 0;

        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            if (file.isDirectory()) {
                printFilesList(file);
            } else {
                Log.i("FileCahceManager", "printFileList : " + file.toString());
                totalFileCount++;
            }
        }

        Log.i("FileCahceManager", "Finish printFile... totalFileCount " + totalFileCount);
    }
}
