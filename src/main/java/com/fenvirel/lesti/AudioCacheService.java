/*
 * Keeps an in-memory audio cache map for the selected cache file and drives downloads, loads,
 * saves and cross-file updates by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services with intents. Their replies arrive as local broadcasts at four
 * inner receivers, which update the map and bookkeeping fields and re-broadcast results as
 * AudioCache.broadcast actions. The current map, a static registry of maps by file name, a set of
 * pending download URIs and an active-download counter are shared by these paths. When the counter
 * returns to zero, unsaved changes are saved and the foreground notification is removed. onCreate
 * must run first, since it creates the broadcast manager and registers the receivers.
 */
package com.fenvirel.lesti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each public AudioCacheApi method forwards to the current cacheMap; when cacheMap is null, as it
 * is after onDestroy, it returns an empty string, false or CacheItem.empty(), or does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the current cacheMap belongs to, set only by selectCache. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no name is given, and each download carries it so the
     * downloader's replies can be matched against it.
     */
    String currentFileName= "";
    /**
     * Assigned in onCreate; every broadcast method below dereferences it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so the registry is shared by all instances and outlives the service. It is created
     * lazily by registerCacheMap. startSaver registers a map here before starting the saver, whose
     * intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // cache maps by cache file name
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs whose downloads are in flight: added by download() and by each DOWNLOADING reply,
     * removed on a finished, cancelled or failed reply. The field is set back to null whenever the
     * last entry is removed, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;
    private int activeDownloadCount;

    /**
     * Called after the local STATUS_CHANGE broadcast whenever it is non-null.
     */
    private CacheStatusListener externalStatusListener;
    /**
     * File name whose save is in flight, or empty; a second save of the same name is dropped until
     * the saver replies.
     */
    private String savingFileName;
    /**
     * File name whose load is in flight, or empty; repeated loads of it are dropped, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR replies for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * A file queued to load once the running save ends; each saver reply loads and clears it when
     * it is non-empty, and loadCache clears it when that file is loaded directly.
     */
    private String pendingFileName= "";

    /**
     * Time of the last status change or load, compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the running save. It becomes lastSaveTime only when that save succeeds, so
     * changes made while the save runs still count as unsaved.
     */
    private long saveStartTime;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Receives deletion results reported by an AudioCacheMap: success is broadcast as DELETED with
     * the key and path, failure as an ERROR carrying a localized message that names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener= new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String fileName, String absolutePath, boolean is_done) {
            if (is_done){
                broadcastDeleted(fileName, absolutePath);
            }else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, absolutePath));
            }
        }
    };

    /**
     * Created with the instance, before onCreate, with the delete listener but no status listener;
     * onCreate attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to every map this service selects. Stamping lastChangeTime before broadcasting
     * makes each status change count as unsaved, so saveIfChanged writes the map once downloads go
     * idle.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);

            if (externalStatusListener != null){
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Records a per-file flag under the key "notfound_" plus the file name in the private
     * "AudioCacheService" preferences; apply writes it asynchronously. A null or empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName== null || fileName.length() <= 0) return;
        final SharedPreferences prefs= context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs== null) return;
        final SharedPreferences.Editor editor= prefs.edit();
        if (editor== null) return;
        editor.putBoolean("notfound_"+ fileName, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound; an empty name or a missing key gives false.
     */
    static boolean isNotFound(Context context, String fileName){
        if (fileName.length() <= 0) return false;
        final SharedPreferences prefs= context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs== null) return false;
        return prefs.getBoolean("notfound_"+ fileName, false);
    }

    /**
     * Adds or replaces the map for a name, or removes the entry when the map is null; a null or
     * empty name changes nothing.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap){
        if (fileName== null || fileName.length() == 0) return;
        if (cacheMaps== null){
            cacheMaps= new ConcurrentHashMap<>();
        }
        if (cacheMaps== null){
            return;
        }
        if (cacheMap!= null) {
            cacheMaps.put(fileName, cacheMap);
        }
        else{
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for an
     * unregistered name.
     */
    public static AudioCacheMap getCacheMap(String fileName){
        return fileName== null || fileName.length()== 0 || cacheMaps== null ? null : cacheMaps.get(fileName);
    }

    /**
     * Starts the AudioCacheLoader service for the file; its outcome comes back through
     * AudioCacheLoaderReceiver, which clears loadingFileName. loadingFileName is set before the
     * service starts, so a second request for the same file is dropped until a reply arrives.
     */
    final void loadCache(String fileName){
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        final Intent intent= new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fenvirel.lesti.extra.FILENAME", fileName);
        loadingFileName= fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Saves the current cacheMap under the given name, which may differ from currentFileName;
     * startSaver then also registers the map under that name.
     */
    final void saveCache(String fileName){
        startSaver(fileName, cacheMap);
    }

    /**
     * Shared by saveCache and saveIfChanged. The map is registered under the name before the saver
     * starts, and saveStartTime is taken here so a successful reply marks everything up to this
     * moment as saved. ContextCompat starts the saver with startForegroundService on Android O and
     * later.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap){
        if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        final Intent intent= new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.fenvirel.lesti.extra.FILENAME", fileName);
        savingFileName= fileName;
        saveStartTime= System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Each broadcast method below builds an intent with one AudioCache.broadcast action and
     * CATEGORY_DEFAULT and sends it only within the app through LocalBroadcastManager; since the
     * intent carries that category, a listener's IntentFilter must also list CATEGORY_DEFAULT to
     * match.
     */
    final void broadcastLoaded(String fileName){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the source URI in FROM_URI and the local file path in TO_PATH, as ALREADY_IN_CACHE,
     * DELETED and DOWNLOADED also do.
     */
    final void broadcastDownloading(String fromURI, String absolutePath){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.FROM_URI", fromURI);
        intent.putExtra("com.fenvirel.lesti.extra.TO_PATH", absolutePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in the FILE extra and the state as its enum name, so a listener can rebuild it
     * with CacheItemState.valueOf.
     */
    final void broadcastStatusChange(String fromURI, CacheItem.CacheItemState state) {
        final Intent intent = new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.STATUS", state.name());
        intent.putExtra("com.fenvirel.lesti.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save, so the action alone does not tell which
     * one was cancelled.
     */
    final void broadcastCancelled(String fileName){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR with an empty FILE extra and no ERROR_MESSAGE, sent for failed loads and
     * saves and for downloader errors that arrive without a message.
     */
    final void broadcastError(){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the text in ERROR_MESSAGE and the key in FILE; delete failures are reported this
     * way.
     */
    final void broadcastErrorMessage(String fileName, String message){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvirel.lesti.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromURI, String absolutePath){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.FROM_URI", fromURI);
        intent.putExtra("com.fenvirel.lesti.extra.TO_PATH", absolutePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String absolutePath){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.FROM_URI", fromURI);
        intent.putExtra("com.fenvirel.lesti.extra.TO_PATH", absolutePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String absolutePath){
        final Intent intent= new Intent();
        intent.setAction("com.fenvirel.lesti.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.lesti.extra.FROM_URI", fromURI);
        intent.putExtra("com.fenvirel.lesti.extra.TO_PATH", absolutePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current cache file. If no map is registered for it, a new empty map is
     * created and registered, the previous current map is replaced without merging, and a load is
     * requested. Otherwise the registered map gets this service's listeners and, when proxyitems
     * is true and it is a different object, merges in the previous current map before replacing
     * it. Example: a first call registers new map A and starts a load; the LOADED reply calls this
     * again, finds A registered, and skips the merge because A is already current.
     */
    final void selectCache(String fileName, boolean proxyitems){
        AudioCacheMap cacheMap= getCacheMap(fileName);
        if (cacheMap== null){
            this.cacheMap= new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cacheMap.statusListener =cacheStatusListener;
            registerCacheMap(fileName, this.cacheMap);
            loadCache(fileName);
        }
        else{
            cacheMap.deleteListener =deleteListener;
            cacheMap.statusListener =cacheStatusListener;
            if (proxyitems){
                if (this.cacheMap!= null && cacheMap!= this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap= cacheMap;
        }
        currentFileName= fileName;
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromURI){
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Creates the set on first use; adding a URI already present leaves a single entry.
     */
    private void trackPendingDownload(String fromURI){
        if (pendingDownloads== null){
            pendingDownloads= new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so each notification built from it keeps the last content text and
     * progress set on it; download() resets the text to empty, and PROGRESS replies set the file
     * name and byte counts. The "audio_cache" channel it names is created in onCreate on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder== null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate; PROGRESS replies post through it.
     */
    private NotificationManager notificationManager;

    /**
     * Bumps the counter for each download handed off; calling startForeground again with the same
     * id replaces the notification instead of adding one, and PROGRESS updates reuse that id too.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns false, and changes nothing, when there is no map or URI, or when the item is not
     * marked downloaded. An empty local path returns true with nothing changed.
     */
    public final boolean deleteItem(final String fromURI){
        if (cacheMap== null || fromURI== null || fromURI.length()== 0 || !cacheMap.isDownloaded(fromURI)) return false;
        final String localPath= cacheMap.getItemPath(fromURI);
        if (localPath== null || localPath.length()== 0) return true;
        final File file= new File(localPath);
        // A local file that is already gone only clears the downloaded flag and resets the status
        // to READY; no DELETED broadcast is sent.
        if (!file.exists()){
            cacheMap.setDownloaded(fromURI, false);
            cacheMap.setStatus(fromURI, CacheItem.CacheItemState.READY);
            return true;
        }
        // Deletion runs asynchronously in FileDeleteTask, so true here means the deletion was
        // started, not finished. The callback clears the flag, resets the status and broadcasts
        // DELETED on success, or broadcasts an ERROR naming the path on failure.
        final FileDeleteTask fileDeleteTask= new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onComplete(boolean is_done) {
                if (is_done) {
                    cacheMap.setDownloaded(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemState.READY);
                    broadcastDeleted(fromURI, localPath);
                }else{
                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, localPath));
                }
            }
        });
        fileDeleteTask.execute(localPath);
        return true;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String fromURI) {
        return
                cacheMap!= null ? cacheMap.getItem(fromURI) : CacheItem.empty();
    }

    public final boolean hasItem(String fromURI) {
        return
                cacheMap!= null && cacheMap.hasItem(fromURI);
    }

    /**
     * Returns true when the URI is already pending, with nothing else done; when a downloaded
     * item's file still exists, setting READY and broadcasting ALREADY_IN_CACHE; or once the
     * download is handed to FileDownloader. Returns false for no map, a null or empty URI, or no
     * network. An item flagged downloaded whose file is missing falls through and is downloaded
     * again.
     */
    public final boolean download(final String fromURI, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        if (isPending(fromURI)) return true;
        if (cacheMap!= null && fromURI!= null && fromURI.length()> 0) {
            if (!overwrite && cacheMap.isDownloaded(fromURI)) {
                final String absolutePath= cacheMap.getItemPath(fromURI);
                final File fi= new File(absolutePath);
                if (fi.exists()){
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromURI, absolutePath);
                    return true;
                }
            }
            // With no network nothing is changed and false is returned; the status becomes QUEUED
            // only once a download will start.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromURI, CacheItem.CacheItemState.QUEUED);
                // Creates the cache directory and any missing parents before the item path is
                // handed to the downloader.
                final File dir= new File(cacheMap.getCachePath());
                dir.mkdirs();
                // The item gets a generated file name from the map before TO_PATH is read back
                // from the map.
                final String opaqueFilename= cacheMap.createFileName(fromURI);
                this.cacheMap.setFileName(fromURI, opaqueFilename);
                final Intent fileDownloader= new Intent(this, FileDownloader.class);
                fileDownloader.putExtra("com.fenvirel.lesti.extra.FROM_URI", fromURI);
                fileDownloader.putExtra("com.fenvirel.lesti.extra.TO_PATH", cacheMap.getItemPath(fromURI));
                fileDownloader.putExtra("com.fenvirel.lesti.extra.ACCEPT_HEADER", "audio/*");
                fileDownloader.putExtra("com.fenvirel.lesti.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download and comes back in each reply, so
                // the receiver can tell whether a reply belongs to the map now in use, even after
                // selectCache has switched files.
                fileDownloader.putExtra("com.fenvirel.lesti.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloader.putExtra("com.fenvirel.lesti.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloader.putExtra("com.fenvirel.lesti.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader receives OVERWRITE false whatever overwrite was; the argument
                // only decides whether the cache check above is skipped.
                fileDownloader.putExtra("com.fenvirel.lesti.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownloader.putStringArrayListExtra("com.fenvirel.lesti.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification is raised, and the counter bumped, only here, where
                // a download is handed to the downloader. Every other return leaves both alone.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(fileDownloader);
                // The URI is marked pending right after the downloader starts;
                // LocalBroadcastManager delivers replies later on the main thread, so the mark is
                // in place before any reply for this download is handled.
                trackPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }

    public final String getItemName(String fromURI) {
        return
                cacheMap!= null ? cacheMap.getItemName(fromURI) : "";
    }

    public final String getItemPath(String fromURI) {
        return
                cacheMap!= null ? cacheMap.getItemPath(fromURI) : "";
    }

    public final boolean isDownloaded(String fromURI) {
        return
                cacheMap!= null && cacheMap.isDownloaded(fromURI);
    }

    public final String getCachePath() {
        return
                cacheMap!= null ? cacheMap.getCachePath() : "";
    }

    /**
     * The pinned flag is stored as the map's downloaded flag, the same one download() and
     * deleteItem check.
     */
    public final void setItemPinned(String fromURI, boolean pinned){
        if (cacheMap!= null){
            cacheMap.setDownloaded(fromURI, pinned);
        }
    }

    public final void setItemProgress(String fromURI, int progress){
        if (cacheMap!= null){
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setItemStatus(String fromURI, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    public final void setItemStatusWithProgress(String fromURI, int progress, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatusWithProgress(fromURI, progress, status);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Always saves under currentFileName, whatever name the last save used.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Example: a status change at 2000 ms after a save started at 1500 ms counts as unsaved.
     * When the saver's SAVED reply arrives, lastSaveTime is set to the time that save started.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles the downloader's replies. isCurrent tells whether a reply's AUDIO_CACHE_FILENAME is
     * the current file; a reply for another file still updates the current map when that map holds
     * the URI. Each reply carries one action, so at most one branch below runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action= intent.getAction();
            final String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = fileName!= null && fileName.equals(currentFileName);
            if ("com.fenvirel.lesti.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                final String fromURI= intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI");
                // Ignored when the URI is empty, or when the reply belongs to another file and the
                // current map does not know the URI.
                if (fromURI== null || fromURI.length()== 0 || !isCurrent && !cacheMap.hasItem(fromURI)) {
                    return;
                }
                final String absolutePath= intent.getStringExtra("com.fenvirel.lesti.extra.TO_PATH");
                cacheMap.setStatus(fromURI, CacheItem.CacheItemState.DOWNLOADING);
                // Marks the URI pending even when this service did not start the download, so its
                // later DOWNLOADED, CANCELLED or ERROR reply also lowers the counter.
                trackPendingDownload(fromURI);
                AudioCacheService.this.broadcastDownloading(fromURI, absolutePath);
            }
            if ("com.fenvirel.lesti.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                final String fromURI= intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI");
                if (fromURI== null || fromURI.length()== 0) {
                    return;
                }
                if (isCurrent || cacheMap.hasItem(fromURI)) {
                    final String absolutePath= intent.getStringExtra("com.fenvirel.lesti.extra.TO_PATH");
                    cacheMap.setDownloaded(fromURI, true);
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemState.DOWNLOADED);
                    // The autoplay intent is fired only when the reply's AUTOPLAY extra is true;
                    // one already cancelled by its creator is ignored.
                    if (intent.getBooleanExtra("com.fenvirel.lesti.extra.AUTOPLAY", false)){
                        PendingIntent autoplayIntent= intent.getParcelableExtra("com.fenvirel.lesti.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent!= null) {
                            try{
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException exc){
                            }
                        }
                    }
                    // Read before the URI leaves pendingDownloads, since isPending would be false
                    // afterwards.
                    boolean actDec= isCurrent || isPending(fromURI);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromURI, absolutePath);
                    // activeDownloadCount goes up once per download handed to the downloader by
                    // download(), and down once per finished, cancelled or failed download. It
                    // is held at zero so extra completions cannot push it negative. Only at zero
                    // are unsaved changes saved and the foreground notification removed.
                    if (actDec) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Worked case: a download for another file that was pending, and whose URI the
                // current map holds, lowers the counter above and leaves the pending set, so the
                // updater's SAVED reply later only announces DOWNLOADED. If the current map lacks
                // the URI, the block above is skipped, the URI stays pending, and that SAVED reply
                // lowers the counter instead.
                if (!isCurrent) {
                    // the download belongs to another cache file: let the updater record it there
                    final String absolutePath= intent.getStringExtra("com.fenvirel.lesti.extra.TO_PATH");
                    // The updater is started only when the file name, URI and path are all
                    // non-empty; otherwise the other file is not updated.
                    if (fileName != null && !fileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && absolutePath != null && !absolutePath.isEmpty()) {
                        final Intent updIntent = new Intent("com.fenvirel.lesti.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, so AUTOPLAY and
                            // AUTOPLAY_INTENT go with the request; the file name, KEY and PATH are
                            // then set from the values checked above.
                            updIntent.putExtras(intent.getExtras());
                        }
                        updIntent.putExtra("com.fenvirel.lesti.extra.AUDIO_CACHE_FILENAME", fileName);
                        updIntent.putExtra("com.fenvirel.lesti.extra.KEY", fromURI);
                        updIntent.putExtra("com.fenvirel.lesti.extra.PATH", absolutePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                    }
                }
                return;
            }
            if ("com.fenvirel.lesti.FileDownloader.broadcast.PROGRESS".equals(action)){
                final String fromURI= intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI");
                if (fromURI== null || fromURI.length()== 0 || !isCurrent && !cacheMap.hasItem(fromURI)) {
                    return;
                }
                // Missing byte counts default to 0.
                long currentBytes= intent.getLongExtra("com.fenvirel.lesti.extra.PROGRESS_BYTES", 0);
                long totalBytes= intent.getLongExtra("com.fenvirel.lesti.extra.TOTAL_BYTES", 0);
                // Reduces the path to its last segment for the notification text, splitting at the
                // last '/' or, if there is none, the last backslash; for example
                // "/data/cache/a1.mp3" becomes "a1.mp3", and a path with neither separator is kept
                // whole.
                String to_path= intent.getStringExtra("com.fenvirel.lesti.extra.TO_PATH");
                if (to_path == null) {
                    to_path = "";
                } else {
                    int pos= to_path.lastIndexOf('/');
                    if (pos< 0){
                        pos= to_path.lastIndexOf('\\');
                    }
                    if (pos>= 0){
                        to_path= to_path.substring(pos+ 1);
                    }
                }

                // Byte counts are narrowed to int for setProgress; the shared builder keeps this
                // text and progress for the next notification built from it.
                final Notification notification = getNotificationBuilder()
                        .setContentText(to_path)
                        .setProgress((int) totalBytes, (int) currentBytes, false)
                        .build();

                // Posting under the foreground notification's id updates it in place; the item's
                // progress in the map is not changed here.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }
            if ("com.fenvirel.lesti.FileDownloader.broadcast.CANCELLED".equals(action)){
                final String fromURI= intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI");
                if (fromURI== null || fromURI.length()== 0) {
                    return;
                }
                if (isCurrent || cacheMap.hasItem(fromURI)) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemState.CANCELLED);
                }
                // The CANCELLED status is recorded even for a URI that is not tracked. The counter
                // is lowered only for current or pending downloads, those of other cache files too.
                if (!isCurrent && !isPending(fromURI)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromURI);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            if ("com.fenvirel.lesti.FileDownloader.broadcast.ERROR".equals(action)){
                final String fromURI= intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI");
                if (fromURI== null || fromURI.length()== 0) {
                    return;
                }
                // The ERROR status is set only for the current file or for a URI the current map
                // holds.
                if (isCurrent || cacheMap.hasItem(fromURI)) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemState.ERROR);
                }
                final String message= intent.getStringExtra("com.fenvirel.lesti.extra.ERROR_MESSAGE");
                // An empty or absent message falls back to the generic broadcastError, which
                // carries no URI.
                if (message!= null && message.length()> 0) {
                    final Intent errorIntent= new Intent();
                    errorIntent.setAction("com.fenvirel.lesti.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The downloader's message goes out in the ERROR_MESSAGE extra and the URI in
                    // the FILE extra, as broadcastErrorMessage sends them.
                    errorIntent.putExtra("com.fenvirel.lesti.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.fenvirel.lesti.extra.FILE", fromURI);
                    AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                }
                else{
                    AudioCacheService.this.broadcastError();
                }
                // As for DOWNLOADED, the counter falls only for replies of the current file or for
                // pending URIs.
                if (isCurrent || isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader replies. A reply with MERGE_AND_DELETE folds another cache file into the
     * current one; otherwise only replies for loadingFileName or currentFileName have any effect.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action= intent.getAction();

            if ("com.fenvirel.lesti.AudioCacheLoader.broadcast.LOADED".equals(action)){
                final String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // Merge case: the map registered for the loaded file merges in the current map,
                // becomes current, and is registered under currentFileName; the loaded file's
                // stored copy is deleted, flagged not found and removed from the registry. A reply
                // for the current file itself is ignored, and one whose map is not registered
                // changes nothing and broadcasts nothing.
                if (intent.getBooleanExtra("com.fenvirel.lesti.extra.MERGE_AND_DELETE", false)) {
                    if (fileName.equals(currentFileName)) {
                        return;
                    }
                    final boolean is_done;
                    AudioCacheMap cm= getCacheMap(fileName);
                    if (cm== null){
                        is_done= false;
                    }
                    else {
                        if (cm != null) {
                            cm.deleteListener = deleteListener;
                            cm.statusListener = cacheStatusListener;
                            if (cm != cacheMap) {
                                if (cacheMap != null) {
                                    cm.merge(cacheMap);
                                }
                            }
                            cacheMap = cm;
                            registerCacheMap(currentFileName, cacheMap);
                        }
                        // getFileStreamPath resolves the name in the app's private files
                        // directory; the deletion runs asynchronously with an empty callback.
                        final File fi= getFileStreamPath(fileName);
                        final String absolutePath= fi.getAbsolutePath();
                        if (fi.exists()){
                            FileDeleteTask fileDeleteTask= new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean is_done) {
                                }
                            });
                            fileDeleteTask.execute(absolutePath);
                        }
                        markNotFound(AudioCacheService.this, fileName);
                        if (fileName.length() > 0){
                            if (cacheMaps!= null){
                                cacheMaps.remove(fileName);
                            }
                        }
                        is_done= true;
                    }
                    // Stamping lastChangeTime marks the merged map unsaved, so the next
                    // saveIfChanged writes it.
                    if (is_done) {
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                    return;
                }
                // A LOADED reply ends the load of its file. Only one for currentFileName is
                // selected here.
                if (fileName.equals(loadingFileName)) {
                    loadingFileName = "";
                }
                // A LOADED reply for a file that is no longer current clears the loading state but
                // neither selects nor announces it.
                if (fileName.equals(currentFileName)) {
                    // With proxyitems true, items held in the map current before this call are
                    // merged into the registered one when the two differ.
                    AudioCacheService.this.selectCache(fileName, true);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Marks the loaded state as changed so it is saved once downloads go idle.
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // Only a cancel for the file being loaded is passed on.
            if ("com.fenvirel.lesti.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                final String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
                if (fileName== null || !fileName.equals(loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                loadingFileName= "";
                return;
            }
            if ("com.fenvirel.lesti.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                final String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
                // With MERGE_AND_DELETE the missing file is only flagged through markNotFound,
                // with no broadcast and loadingFileName untouched.
                if (intent.getBooleanExtra("com.fenvirel.lesti.extra.MERGE_AND_DELETE", false)){
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // Otherwise only the file being loaded produces a generic ERROR and ends the load.
                if (fileName== null || !fileName.equals(loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                loadingFileName= "";
                return;
            }
            if ("com.fenvirel.lesti.AudioCacheLoader.broadcast.ERROR".equals(action)){
                final String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
                // Errors while loading a file for merging are dropped with no broadcast and no
                // state change.
                if (intent.getBooleanExtra("com.fenvirel.lesti.extra.MERGE_AND_DELETE", false)){
                    return;
                }
                if (fileName== null || !fileName.equals(loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                loadingFileName= "";
                return;
            }
        }
    }

    /**
     * Handles saver replies, acting only on those for savingFileName. Each of SAVED, CANCELLED and
     * ERROR clears savingFileName and then starts any queued pendingFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action= intent.getAction();

            if ("com.fenvirel.lesti.AudioCacheSaver.broadcast.SAVED".equals(action)){
                final String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
                if (fileName== null || !fileName.equals(savingFileName)) {
                    return;
                }
                lastSaveTime = saveStartTime;
                // Success is passed on as AudioCache SAVED with the file name.
                final Intent notifyIntent= new Intent();
                notifyIntent.setAction("com.fenvirel.lesti.AudioCache.broadcast.SAVED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra("com.fenvirel.lesti.extra.FILENAME", fileName);
                AudioCacheService.this.broadcastManager.sendBroadcast(notifyIntent);
                savingFileName= "";
                if (pendingFileName!= null && pendingFileName.length()> 0){
                    loadCache(pendingFileName);
                    pendingFileName= "";
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so its changes still count as
            // unsaved.
            if ("com.fenvirel.lesti.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                final String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
                if (fileName== null || !fileName.equals(savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                savingFileName= "";
                if (pendingFileName!= null && pendingFileName.length()> 0){
                    loadCache(pendingFileName);
                    pendingFileName= "";
                }
                return;
            }
            // A failed save also leaves lastSaveTime unchanged; listeners get only the generic
            // ERROR.
            if ("com.fenvirel.lesti.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
                if (fileName== null || !fileName.equals(savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                savingFileName= "";
                if (pendingFileName!= null && pendingFileName.length()> 0){
                    loadCache(pendingFileName);
                    pendingFileName= "";
                }
                return;
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded into another cache file; KEY carries
     * the source URI and PATH the local path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action= intent.getAction();
            if ("com.fenvirel.lesti.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.fenvirel.lesti.extra.KEY");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }
                final String absolutePath= intent.getStringExtra("com.fenvirel.lesti.extra.PATH");
                // Autoplay fires here for a download whose reply went to the updater, using the
                // extras copied from the downloader's reply.
                if (intent.getBooleanExtra("com.fenvirel.lesti.extra.AUTOPLAY", false)){
                    PendingIntent autoplayIntent= intent.getParcelableExtra("com.fenvirel.lesti.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent!= null) {
                        try{
                            autoplayIntent.send();
                        }
                        catch(PendingIntent.CanceledException exc){
                        }
                    }
                }
                // When the URI is not pending, DOWNLOADED is announced without touching the
                // counter; see the worked case in FileDownloaderReceiver.
                if (!isPending(fromURI)) {
                    AudioCacheService.this.broadcastDownloaded(fromURI, absolutePath);
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromURI);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                AudioCacheService.this.broadcastDownloaded(fromURI, absolutePath);
                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            // CANCELLED and ERROR from the updater only release a pending URI and lower the
            // counter; nothing is broadcast.
            if ("com.fenvirel.lesti.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                final String fromURI= intent.getStringExtra("com.fenvirel.lesti.extra.KEY");
                if (fromURI== null || fromURI.length()<= 0 || !isPending(fromURI)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromURI);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            if ("com.fenvirel.lesti.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                final String fromURI= intent.getStringExtra("com.fenvirel.lesti.extra.KEY");
                if (fromURI== null || fromURI.length()<= 0 || !isPending(fromURI)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromURI);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
        }
    }

    /**
     * Each bind returns a new LocalServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager= LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on earlier versions the builder's own
        // settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map; it is replaced by a fresh one when null
        // or when it is the shared AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }
        this.cacheMap.statusListener =this.cacheStatusListener;

        if (downloaderReceiver== null){
            final IntentFilter downloaderFilter= new IntentFilter("com.fenvirel.lesti.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fenvirel.lesti.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fenvirel.lesti.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fenvirel.lesti.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fenvirel.lesti.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver= new FileDownloaderReceiver();
            if (downloaderReceiver!= null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver== null){
            final IntentFilter saverFilter= new IntentFilter("com.fenvirel.lesti.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenvirel.lesti.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenvirel.lesti.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver= new AudioCacheSaverReceiver();
            if (saverReceiver!= null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver== null){
            final IntentFilter loaderFilter= new IntentFilter("com.fenvirel.lesti.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenvirel.lesti.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenvirel.lesti.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenvirel.lesti.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver= new AudioCacheLoaderReceiver();
            if (loaderReceiver!= null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName= "";
            }
        }
        if (updaterReceiver== null){
            final IntentFilter updaterFilter= new IntentFilter("com.fenvirel.lesti.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenvirel.lesti.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenvirel.lesti.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver= new AudioCacheUpdaterReceiver();
            if (updaterReceiver!= null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no reply is handled during teardown; saveIfChanged then
     * runs while cacheMap is still set, and startSaver registers the map in the static registry
     * before the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!= null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver= null;
        }
        if (saverReceiver!= null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver= null;
            savingFileName= "";
        }
        if (loaderReceiver!= null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver= null;
            loadingFileName= "";
        }
        if (updaterReceiver!= null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver= null;
        }

        saveIfChanged();

        // The listeners are detached because the maps may stay in the static cacheMaps after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap registered : cacheMaps.values()) {
                registered.statusListener = null;
                registered.deleteListener = null;
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

/**
 * Dispatches on the intent's action; START and SET_ITEM do nothing. START_NOT_STICKY means the
 * system does not recreate the service after killing it unless start intents are still pending.
 */
@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action= intent.getAction();
        if (action.equals("com.fenvirel.lesti.AudioCache.action.START")){
            /* stub */
        }
        else if (action.equals("com.fenvirel.lesti.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
            // An absent or empty name falls back to currentFileName; if that is also empty,
            // startSaver returns without saving.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName= currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the start of the
            // last successful save.
            if (intent.getBooleanExtra("com.fenvirel.lesti.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.fenvirel.lesti.AudioCache.action.LOAD_CACHE")){
            String fileName= intent.getStringExtra("com.fenvirel.lesti.extra.FILENAME");
            if ((fileName== null || fileName.length()== 0) && currentFileName!= null && currentFileName.length()> 0){
                fileName= currentFileName;
            }
            // loadCache drops an empty name and one that is already loading.
            loadCache(fileName);
        }
        else
        if (action.equals("com.fenvirel.lesti.AudioCache.action.SET_ITEM")){
        }
        else
        if (action.equals("com.fenvirel.lesti.AudioCache.action.DOWNLOAD")){
            // A missing FROM_URI gives null, for which download() returns false without doing
            // anything; missing flags default to false.
            download(intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI"), intent.getBooleanExtra("com.fenvirel.lesti.extra.OVERWRITE", false), intent.getBooleanExtra("com.fenvirel.lesti.extra.AUTOPLAY", false), intent.getParcelableExtra("com.fenvirel.lesti.extra.AUTOPLAY_INTENT"));
        }
        else
        if (action.equals("com.fenvirel.lesti.AudioCache.action.DELETE")){
            // deleteItem returns false for a null URI; otherwise the outcome arrives later as a
            // DELETED or ERROR broadcast.
            deleteItem(intent.getStringExtra("com.fenvirel.lesti.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true; // onRebind
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
