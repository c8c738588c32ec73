/*
 * Keeps cache entries keyed by source URI in a LinkedHashMap in insertion order, so the first
 * entry is the oldest, and updating an existing key keeps its place. Each insertion goes through
 * put, which removes entries from the front while the count exceeds size, deletes each removed
 * entry's file and tells deleteListener. Setters create a missing entry through item(), so any
 * setter can cause an eviction. Lookups and setters are synchronized on the map. read and write
 * convert it to and from a JSON array of objects with uri, file, status, progress and downloaded.
 */
package com.fenvirel.lesti;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by URI, oldest first. Past its size the oldest item goes and its
 * downloaded file is deleted. The files lie in one cache folder under java.io.tmpdir, which
 * Android points at the app's cache directory, so no Context is needed.
 */
public class AudioCacheMap {

    /**
     * Called after an eviction; the first argument receives the URI key, and is_done is the result
     * of File.delete.
     */
    public interface CacheDeleteListener {
        void onDeleted(String fileName, String absolutePath, boolean is_done);
    }

    /**
     * Its size is 0, so any put evicts the new entry at once and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus only when the status really changes.
     */
    CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    /**
     * The maximum number of entries; 0 or less keeps none.
     */
    private final int size;
    private final String cachePath;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        this.cachePath = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public String getCachePath() {
        return cachePath;
    }

    public synchronized boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    public synchronized CacheItem getItem(String fromURI) {
        final CacheItem item = items.get(fromURI);
        // An unknown URI reads as a fresh item that is not stored, so its name is "" and it is not
        // downloaded.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String fromURI) {
        return getItem(fromURI).downloaded;
    }

    public synchronized String getItemName(String fromURI) {
        return getItem(fromURI).fileName;
    }

    /**
     * The absolute path of the item's file, or "" when the item has no file name.
     */
    public synchronized String getItemPath(String fromURI) {
        final String fileName = getItemName(fromURI);
        return fileName.length() > 0 ? new File(cachePath, fileName).getAbsolutePath() : "";
    }

    /**
     * A name that hides the URI but keeps its extension. Example: "http://h/a.mp3" gives a UUID
     * followed by ".mp3".
     */
    public String createFileName(String fromURI) {
        final int dot = fromURI.lastIndexOf('.');
        final String ext = dot > fromURI.lastIndexOf('/') ? fromURI.substring(dot) : "";
        // nameUUIDFromBytes is deterministic, so the same URI always maps to the same file name.
        return UUID.nameUUIDFromBytes(fromURI.getBytes(StandardCharsets.UTF_8)) + ext;
    }

    public synchronized void setFileName(String fromURI, String fileName) {
        item(fromURI).fileName = fileName;
    }

    public synchronized void setDownloaded(String fromURI, boolean downloaded) {
        item(fromURI).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromURI, int progress) {
        item(fromURI).progress = progress;
    }

    public synchronized void setStatus(String fromURI, CacheItem.CacheItemState status) {
        final CacheItem item = item(fromURI);
        // Setting the same status twice notifies the listener only once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromURI, status);
            }
        }
    }

    public synchronized void setStatusWithProgress(String fromURI, int progress, CacheItem.CacheItemState status) {
        // Progress is set first, so a status listener already sees the new progress.
        setProgress(fromURI, progress);
        setStatus(fromURI, status);
    }

    /**
     * Takes in every item of other; where both hold a URI, other's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // The other map's CacheItem objects are stored as they are, so both maps share them, and
        // an eviction can drop entries that were just merged.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    private CacheItem item(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            // Creating an entry goes through put and can therefore evict the oldest one.
            put(fromURI, item);
        }
        return item;
    }

    private void put(String fromURI, CacheItem item) {
        items.put(fromURI, item);
        final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // For example, with size 2 holding a and b, putting c makes 3 entries, so a is removed.
        // Re-putting b adds nothing and nothing is evicted.
        while (items.size() > size && oldest.hasNext()) {
            final Map.Entry<String, CacheItem> e = oldest.next();
            // The path is taken before the removal, because getItemPath looks the entry up and
            // would give "" once it is gone.
            final String path = getItemPath(e.getKey());
            oldest.remove();
            final File file = new File(path);
            // An entry with no file name, or whose file is already missing, is dropped without a
            // listener call.
            if (path.length() > 0 && file.exists()) {
                final boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(e.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * Reads a map written by write; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(File file, int size) throws IOException, JSONException {
        final AudioCacheMap map = new AudioCacheMap(size, null);
        final JSONArray array;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read in one go, with its length cast to int.
            final byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        }
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.fileName = o.getString("file");
            // An unknown status name throws IllegalArgumentException from valueOf.
            item.status = CacheItem.CacheItemState.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
            item.downloaded = o.getBoolean("downloaded");
            // Loading goes through put, so a file with more entries than size keeps only the last
            // size of them.
            map.put(o.getString("uri"), item);
        }
        return map;
    }

    synchronized void write(File file) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("file", item.fileName)
                    .put("status", item.status.name()).put("progress", item.progress)
                    .put("downloaded", item.downloaded));
        }
        // Replaces the whole file with the current entries.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
