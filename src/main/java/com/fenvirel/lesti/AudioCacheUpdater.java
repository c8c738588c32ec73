/*
 * Records a finished download in a cache file. The worker thread takes the map registered under
 * AUDIO_CACHE_FILENAME, or else reads that file, or else starts an empty map. It sets KEY's file
 * name, downloaded flag and DOWNLOADED status, writes the map back to the file, and broadcasts the
 * outcome. startForeground runs on each start, as in AudioCacheSaver.
 */
package com.fenvirel.lesti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file. Started in the foreground; replies SAVED, ERROR or CANCELLED with the extras it was
 * given.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set by onDestroy and read on the worker thread, which is why it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no reply.
        if (intent == null || !"com.fenvirel.lesti.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("com.fenvirel.lesti.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.fenvirel.lesti.extra.KEY");
        final String path = intent.getStringExtra("com.fenvirel.lesti.extra.PATH");
        // Starts as CANCELLED, so a service that is being destroyed replies without touching the
        // file.
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                // A map still registered under the name is the newest state of that file.
                final File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only the last path segment is kept, and getItemPath later joins it with the
                // cache folder. The file is therefore found again only if PATH lies in that
                // folder.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // A registered map is changed in place, so its statusListener, if any, hears about
                // the change.
                map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        final Intent reply = new Intent("com.fenvirel.lesti.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the receiver gets KEY, PATH and the file name
        // back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
