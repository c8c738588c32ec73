/*
 * Reads one cache file per intent on IntentService's worker thread using AudioCacheMap.read.
 * Unless the service is being destroyed, it registers the map with AudioCacheService, and then it
 * broadcasts the outcome locally.
 */
package com.fenvirel.lesti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file into a map and registers it under the file's name. Replies LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCacheSize());
            // A map that is read after cancellation is reported as CANCELLED and is never
            // registered.
            result = cancelled ? "CANCELLED" : "LOADED";
            if (!cancelled) {
                AudioCacheService.registerCacheMap(fileName, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.fenvirel.lesti.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.fenvirel.lesti.extra.FILENAME", fileName);
        // The flag is sent back unchanged, defaulting to false, so the receiver knows how to treat
        // the loaded map.
        reply.putExtra("com.fenvirel.lesti.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.fenvirel.lesti.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
