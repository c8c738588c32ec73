/*
 * Saves a registered cache map. onStartCommand calls startForeground before handing the intent to
 * IntentService. The worker thread then looks up the map that AudioCacheService holds under
 * FILENAME and writes it as JSON to the app file of the same name. The outcome is broadcast
 * locally.
 */
package com.fenvirel.lesti;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file. Started in the foreground; replies
 * SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy and read on the worker thread, which is why it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a service started in the foreground shows while it works, on the
     * channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, so the notification is up for as
        // long as work remains.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a name with no registered map is reported as ERROR and nothing
        // is written.
        String result = "ERROR";
        // Cancellation is checked only once, before writing, so a write that has begun runs to the
        // end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        final Intent reply = new Intent("com.fenvirel.lesti.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.fenvirel.lesti.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
