/*
 * Runs as a WorkManager job that downloads one file over HTTP into a cache file in the app's OBB
 * directory and renames it to the main OBB file name when done. A Range header starting at the
 * cache's current length lets an interrupted download resume. The input data supplies the URL and
 * the cache file name, and every other file in the OBB directory is deleted before the transfer.
 * State changes and progress go out as local broadcasts carrying ObbDownloadState codes and
 * DownloadProgressInfo, so listeners in the same process can follow the job. Each worker logs
 * under a tag numbered by a counter kept in shared preferences.
 */
package com.unity3d.mycity.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.mycity.MyCityApp;
import com.unity3d.mycity.utils.LogConsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFileService extends Worker {

    private final LogConsole lc;

    /**
     * Keys of the worker's input data; callers must set both.
     */
    public static String DATA_URL_KEY = "DATA_URL_KEY";
    public static String DATA_CACHE_FILENAME_KEY = "DATA_CACHE_FILENAME_KEY";

    /**
     * Actions of the local broadcasts; each intent also carries its payload under an extra key
     * equal to the action string.
     */
    public static String STATE_CHANGE_ACTION = "STATE_CHANGE_ACTION";
    public static String PROGRESS_ACTION = "PROGRESS_ACTION";

    public DownloadFileService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The tag is read before the counter is incremented, so the first worker logs with index 0
        // and the next with 1; the value persists across restarts.
        lc = new LogConsole(getIndexedName(MyCityApp.getInstance()), true);
        incrementIndex();
    }

    private static String getIndexedName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DownloadFileService.class.getName(), Context.MODE_PRIVATE);
        int ind = prefs.getInt("ind",0);
        return DownloadFileService.class.getName() + "[" + ind + "]";
    }
    /**
     * Reads the counter from the preferences file named after this class, adds one and stores it
     * with apply, which writes in the background.
     */
    private static void incrementIndex() {
        SharedPreferences prefs = MyCityApp.getInstance().getSharedPreferences(DownloadFileService.class.getName(), Context.MODE_PRIVATE);
        int ind = prefs.getInt("ind",0);
        ind++;
        prefs.edit().putInt("ind", ind).apply();
    }

    /**
     * Read timeout in milliseconds; when it expires, a SocketTimeoutException is thrown, which is
     * reported as a failed URL fetch.
     */
    private static final int REQUEST_TIMEOUT = 15000;
    /**
     * Becomes the version part of the destination name main.<VERSION>.<package>.obb.
     */
    private static final int VERSION = 15110;
    /**
     * Each read takes up to 131072 bytes (128 KiB).
     */
    private static final int CHUNK_BUFFER_SIZE = 1024*128;

    @NonNull
    @Override
    public Result doWork() {
        lc.log("start");
        doWorkInternal();
        lc.log("finish");
        return Result.success();
    }

    private void doWorkInternal(){
        notifyStateChange(ObbDownloadState.STATE_CONNECTING);
        Response response = null;
        try {
            String url = getInputData().getString(DATA_URL_KEY);
            String cacheFileName = getInputData().getString(DATA_CACHE_FILENAME_KEY);

            File obbDir = getApplicationContext().getObbDir();
            // mkdir creates only the last directory level, so the parent must already exist.
            if(obbDir == null || (!obbDir.exists() && !obbDir.mkdir())) {
                throw new Exception("can't create obb directory: " + obbDir);
            }
            File fileObb = new File(String.format("/%s/main.%s.%s.obb", obbDir, VERSION, getApplicationContext().getPackageName()));
            File cache = getDownloadCache(obbDir, cacheFileName);
            lc.log("cache file exists: " + cache.exists() + " at " + cache);
            // Example: a cache file of 40000 bytes makes the request send Range: bytes=40000-.
            long bytesStart = 0;
            if(cache.exists()) {
                bytesStart = cache.length();
            } else {
                if(!cache.createNewFile()) {
                    throw new Exception("can't create cache file: " + cache);
                }
            }

            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Range", "bytes=" + bytesStart + "-")
                    .build();
            response = client.newCall(request).execute();
            // 416 answers a range that starts at or past the file's end: the cache holds it all.
            final boolean rangeEnded = response.code() == 416;
            if(!response.isSuccessful() && !rangeEnded) {
                throw new Exception("status " + response.code() + " for url: " + url);
            }
            // contentLength is -1 when unknown, and that is treated as a missing file. bytesEnd is
            // the file's whole length: a 206 body holds only the bytes after bytesStart.
            long bytesEnd = rangeEnded ? bytesStart : response.body().contentLength();
            if(bytesEnd < 0) {
                throw new Exception("no file for url: " + url);
            }
            // Example: a 40000-byte cache and a 206 body of 60000 bytes give bytesEnd 100000.
            if(response.code() == 206) {
                bytesEnd += bytesStart;
            }
            // A cache file at least as long as the file is taken as complete. It is renamed
            // without reading the body.
            if(bytesStart >= bytesEnd) {
                lc.logWarning("cache file probably downloaded - moving it to destination " + fileObb);
                if(!cache.renameTo(fileObb)) {
                    throw new Exception(String.format("can't rename %s to %s", cache, fileObb));
                }
                notifyStateChange(ObbDownloadState.STATE_COMPLETED);
                return;
            }
            // A server that ignores the range sends the whole file, which then replaces the cache.
            if(response.code() != 206) {
                bytesStart = 0;
            }
            notifyStateChange(ObbDownloadState.STATE_DOWNLOADING);
            byte[] bytes = new byte[CHUNK_BUFFER_SIZE];
            InputStream is = response.body().byteStream();
            // The file is opened in append mode when resuming, so new bytes follow the cached data.
            FileOutputStream os = new FileOutputStream(cache, bytesStart > 0);
            try {
                int offset;
                // The loop ends when read returns -1 at the end of the stream or once the counted
                // bytes reach the expected total; each chunk is flushed and triggers one progress
                // broadcast.
                offset = is.read(bytes);
                while (offset > 0) {
                    os.write(bytes, 0, offset);
                    os.flush();

                    bytesStart += offset;
                    notifyProgress(bytesStart, bytesEnd);
                    if(bytesStart >= bytesEnd) {
                        break;
                    }

                    offset = is.read(bytes);
                }
            } finally {
                // Both streams are closed even when a read or write throws; the exception then
                // reaches the outer catch and the partial cache stays in place for the next
                // resume.
                os.close();
                is.close();
            }
            // A false result from renameTo is turned into an exception and ends as a STATE_FAILED
            // broadcast.
            if(!cache.renameTo(fileObb)) {
                throw new Exception(String.format("can't rename %s to %s", cache, fileObb));
            }
            notifyStateChange(ObbDownloadState.STATE_COMPLETED);
        } catch(SocketTimeoutException e) {
            lc.reportError(e);
            notifyStateChange(ObbDownloadState.STATE_FAILED_FETCHING_URL);
        } catch (Exception e) {
            lc.reportError(e);
            notifyStateChange(ObbDownloadState.STATE_FAILED);
        } finally {
            // Closing the response releases its connection on every path, including the early
            // return after the rename.
            if(response != null) {
                response.close();
            }
        }
    }

    private void notifyStateChange(ObbDownloadState state) {
        lc.log(state.toString());
        // The integer code from toInt is sent, so receivers compare state codes, not enum objects.
        Intent intent = new Intent(STATE_CHANGE_ACTION).putExtra(STATE_CHANGE_ACTION, state.toInt());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void notifyProgress(long downloaded, long total) {
        // The total comes first and the bytes received so far second; the last two values are
        // passed as 0.
        DownloadProgressInfo progressInfo = new DownloadProgressInfo(total, downloaded, 0, 0);
        Intent intent = new Intent(PROGRESS_ACTION).putExtra(PROGRESS_ACTION, progressInfo);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        lc.log("Download service stopped!");
    }

    /**
     * Keeps the file called name and deletes every other entry in obbDir, including an OBB file
     * finished earlier. If no file matches, it returns a File for that path without creating it.
     */
    private File getDownloadCache(File obbDir, String name) {
        File result = null;
        File[] files = obbDir.listFiles();
        for(File file : files) {
            if(file.getName().equals(name)) {
                result = file;
            } else {
                if(!file.delete()) {
                    lc.logError("can't delete old cache: " + file);
                }
            }
        }
        if(result == null) {
            result = new File(obbDir + "/" + name);
        }
        return result;
    }

}
