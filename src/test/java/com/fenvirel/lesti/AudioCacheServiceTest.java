/*
 * Exercises AudioCacheService under Start's Robolectric host against a loopback HTTP server that
 * can hold a download after its first 65536 bytes. Most tests first select a cache file of their
 * own, then drive the service through started action intents, the bound AudioCacheApi or direct
 * AudioCacheMap calls, and wait with Start.runUntil for broadcasts that Heard records or for an
 * item's status. The volatile gate is shared between the test thread, which replaces and releases
 * it, and the server's handler thread, which waits on it.
 */
package com.fenvirel.lesti;

import static com.fenvirel.lesti.CacheItem.CacheItemState.CANCELLED;
import static com.fenvirel.lesti.CacheItem.CacheItemState.DOWNLOADED;
import static com.fenvirel.lesti.CacheItem.CacheItemState.DOWNLOADING;
import static com.fenvirel.lesti.CacheItem.CacheItemState.ERROR;
import static com.fenvirel.lesti.CacheItem.CacheItemState.QUEUED;
import static com.fenvirel.lesti.CacheItem.CacheItemState.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every extra the cache service reads or broadcasts.
	 */
	private static final String EXTRA = "com.fenvirel.lesti.extra.";
	private static final byte[] BODY = new byte[100000];

	private final Application app = Start.app();
	private final Heard heard = new Heard("com.fenvirel.lesti.AudioCache.broadcast.", "LOADED",
			"STATUS_CHANGE", "CANCELLED", "ERROR", "ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "SAVED");
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private HttpServer server;
	private String uri;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// A nonzero last byte means a file of the right length whose second part was never written
		// still differs from BODY.
		BODY[99999] = 7;
		// Port 0 lets the system pick a free port, which the uri below reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Paths ending in .html get a one-byte text/html reply; any other path gets 100000 bytes
		// of audio/mpeg.
		server.createContext("/", exchange -> {
			final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, page ? 1 : BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 65536 bytes are flushed before the wait, so the client sees the
				// download under way while the gate holds the rest.
				out.write(BODY, 0, page ? 1 : 65536);
				out.flush();
				// With the default gate of count zero this returns at once; a test holds the
				// download by installing a gate of one and releases it with countDown.
				gate.await(10, TimeUnit.SECONDS);
				// For a page the remaining length is zero, so nothing more is sent.
				out.write(BODY, 65536, page ? 0 : BODY.length - 65536);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		server.start();
		// A path of its own, so no file that an earlier test or run left in the cache folder
		// under a reused port has this URI's name.
		uri = "http://localhost:" + server.getAddress().getPort() + "/" + UUID.randomUUID() + "/track.mp3";
		// Start keeps one instance per service class, so this is the same service the action
		// intents reach.
		service = (AudioCacheService) Start.service(new Intent(app, AudioCacheService.class));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private AudioCacheApi api() {
		@SuppressWarnings("unchecked")
		final LocalServiceBinder<AudioCacheApi> binder = (LocalServiceBinder<AudioCacheApi>) service.onBind(null);
		return binder.getService();
	}

	private Intent action(final String name) {
		// An explicit intent to AudioCacheService carrying one of its action names.
		return new Intent("com.fenvirel.lesti.AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	private void select(final String fileName) throws InterruptedException {
		// Waits for at least one broadcast after the switch, then clears the record so each test
		// starts from an empty list.
		final int before = heard.intents.size();
		service.selectCache(fileName, false);
		Start.runUntil(() -> heard.intents.size() > before);
		heard.intents.clear();
	}

	private Notification notification() {
		return shadowOf(notifications).getNotification(R.id.audio_download_notification);
	}

	private void downloaded(final String fileName) throws InterruptedException {
		select(fileName);
		api().enqueueDownload(uri);
		// SAVED follows the download's completion, once the map recording it has been written.
		Start.runUntil(() -> heard.last("SAVED") != null);
	}

	/** Starts a download that the server holds after its first bytes. */
	private void holdDownload(final String fileName) throws InterruptedException {
		select(fileName);
		gate = new CountDownLatch(1);
		api().enqueueDownload(uri);
		// DOWNLOADING is only reached after the first bytes arrive, so the server is now parked on
		// the gate.
		Start.runUntil(() -> api().getItem(uri).status == DOWNLOADING);
	}

	@Test
	public void downloadLandsInCacheWithProgressThenAutoplays() throws Exception {
		select("download.json");
		gate = new CountDownLatch(1);
		final Intent play = new Intent(app, AudioService.class).setData(Uri.parse(uri));
		app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
		// While the download is held, its notification's text is the cache file name made for this
		// URI.
		final String name = service.cacheMap.createFileName(uri);
		Start.runUntil(() -> (notification() != null)
				&& name.equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
		gate.countDown();
		Start.runUntil(() -> heard.last("SAVED") != null);
		assertArrayEquals(BODY, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		final List<String> states = new ArrayList<>();
		heard.intents.stream().filter(i -> i.hasExtra(EXTRA + "STATUS")).forEach(i -> states.add(i.getStringExtra(EXTRA + "STATUS")));
		// Each status change is broadcast once, in order, with no repeats from the held download.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
		assertEquals(service.getItemPath(uri), heard.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(notification());
		// Reading the map file back shows the download was saved to the selected cache file, not
		// only kept in memory.
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("download.json"), 8).isDownloaded(uri));
		// The AUTOPLAY_INTENT was sent on completion, so AudioService got the URI and started
		// playing it.
		final MediaPlayer player = ((AudioService) Start.service(play)).player;
		assertEquals(DataSource.toDataSource(app, play.getData()), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	@Test
	public void downloadOfCachedUriIsAlreadyInCache() throws Exception {
		downloaded("again.json");
		// Asking again for a downloaded URI still returns true but answers ALREADY_IN_CACHE and
		// leaves the item READY.
		assertTrue(api().download(uri, false, false, null));
		Start.runUntil(() -> heard.last("ALREADY_IN_CACHE") != null);
		assertEquals(READY, api().getItem(uri).status);
		assertNull(notification());
	}

	@Test
	public void htmlPageIsRefused() throws Exception {
		select("page.json");
		api().enqueueDownload(uri + ".html");
		Start.runUntil(() -> heard.last("ERROR") != null);
		// The refusal names the content type that the server sent.
		assertTrue(heard.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(ERROR, api().getItem(uri + ".html").status);
		assertNull(notification());
	}

	@Test
	public void downloaderStoppedMidwayCancels() throws Exception {
		holdDownload("stop.json");
		// Destroying the downloader while it waits on the gate, then releasing the gate, must end
		// in CANCELLED with no partial file left.
		Start.service(new Intent(app, FileDownloader.class)).onDestroy();
		gate.countDown();
		Start.runUntil(() -> api().getItem(uri).status == CANCELLED);
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertNull(notification());
	}

	@Test
	public void downloadOfAnotherCacheFileStoppedMidwayEnds() throws Exception {
		holdDownload("left.json");
		// Switching the current cache file away from the one holding the download before it is
		// stopped.
		select("right.json");
		Start.service(new Intent(app, FileDownloader.class)).onDestroy();
		gate.countDown();
		Start.runUntil(() -> notification() == null);
		// Even though its item is no longer in the current map, the URI stops being pending and
		// the notification clears.
		assertFalse(service.isPending(uri));
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		downloaded("delete.json");
		final File file = new File(service.getItemPath(uri));
		// Deleting a downloaded URI removes its file and returns the item to READY; a second
		// delete then returns false.
		app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
		Start.runUntil(() -> heard.last("DELETED") != null);
		assertFalse(file.exists());
		assertEquals(READY, api().getItem(uri).status);
		assertFalse(api().isDownloaded(uri));
		assertFalse(api().deleteItem(uri));
	}

	@Test
	public void savedMapLoadsBackWithItemsQueuedMeanwhile() throws Exception {
		select("saved.json");
		api().setItemStatus("first", QUEUED);
		// The first save writes the map with item first, and the SAVED broadcast is cleared away.
		app.startService(action("SAVE_CACHE"));
		Start.runUntil(() -> heard.last("SAVED") != null);
		heard.intents.clear();
		app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// Runs until every started intent has been handed on; the ONLY_IF_CHANGED save then must
		// broadcast no SAVED, as checked below.
		Start.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		AudioCacheService.registerCacheMap("saved.json", null);
		service.selectCache("saved.json", false);
		// An item set after selecting, while the file is still loading, must survive the loaded
		// map replacing the current one.
		api().setItemStatus("second", QUEUED);
		Start.runUntil(() -> heard.last("LOADED") != null);
		assertNull(heard.last("SAVED"));
		// first came from the file and second from the meantime, so the load merges rather than
		// overwrites.
		assertTrue(api().hasItem("first") && api().hasItem("second"));
		// Loading a file that does not exist is answered with ERROR.
		app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
		Start.runUntil(() -> heard.last("ERROR") != null);
	}

	@Test
	public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
		// Writes a second cache file holding one downloaded item.
		final AudioCacheMap other = new AudioCacheMap(8, null);
		other.setStatus("theirs", DOWNLOADED);
		other.write(app.getFileStreamPath("other.json"));
		select("mine.json");
		api().setItemStatus("mine", QUEUED);
		// The loader merges other.json into the current map and then deletes that file.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.json")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		Start.runUntil(() -> !app.getFileStreamPath("other.json").exists());
		assertTrue(api().hasItem("theirs") && api().hasItem("mine"));
		// LOADED names the merged file, which the service now reports as not found.
		assertEquals("other.json", heard.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheService.isNotFound(app, "other.json"));
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
		holdDownload("earlier.json");
		select("later.json");
		gate.countDown();
		// The download finishes after later.json is selected, so it is recorded in earlier.json,
		// not in the current map.
		Start.runUntil(() -> heard.last("DOWNLOADED") != null);
		assertFalse(api().hasItem(uri));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("earlier.json"), 8).isDownloaded(uri));
		assertNull(notification());
	}

	@Test
	public void mapPastItsSizeDeletesOldestFile() throws Exception {
		select("full.json");
		final File file = new File(service.getCachePath(), "oldest.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		service.cacheMap.setFileName("oldest", file.getName());
		// With a default size N, oldest plus N new items is N+1 entries, one past the limit, so
		// oldest is evicted first.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			api().setItemStatus("item" + i, QUEUED);
		}
		Start.runUntil(() -> heard.last("DELETED") != null);
		assertFalse(file.exists() || api().hasItem("oldest"));
		// Eviction deletes the oldest item's file and broadcasts its path.
		assertEquals(file.getPath(), heard.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void boundApiAnswersFromMap() {
		final AudioCacheApi api = api();
		// Status, progress and pin go through the API; the file name is set on the map directly,
		// and that name alone makes isDownloaded hold.
		api.setItemStatusWithProgress("song", 40, DOWNLOADING);
		api.setItemPinned("song", true);
		service.cacheMap.setFileName("song", "song.mp3");
		assertTrue(api.hasItem("song") && api.isDownloaded("song"));
		assertEquals(40, api.getItem("song").progress);
		assertEquals(DOWNLOADING, api.getItem("song").status);
		assertEquals("song.mp3", api.getItemName("song"));
		assertEquals(new File(api.getCachePath(), "song.mp3").getPath(), api.getItemPath("song"));
		assertFalse(api.hasItem("other"));
	}

	@Test
	public void mergeTakesOtherItemsAndEvictsOldest() {
		final List<String> deleted = new ArrayList<>();
		// A map of size 2 whose callback records the key of each deletion it is asked for.
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key));
		final AudioCacheMap other = new AudioCacheMap(2, null);
		map.setStatus("a", READY);
		map.setStatus("b", READY);
		other.setStatus("b", DOWNLOADED);
		other.setStatus("c", QUEUED);
		// Merging adds c and overwrites b with DOWNLOADED, which makes three items for a size of
		// 2, so a, the oldest, is dropped.
		map.merge(other);
		assertFalse(map.hasItem("a"));
		assertEquals(DOWNLOADED, map.getItem("b").status);
		assertEquals(QUEUED, map.getItem("c").status);
		// Dropping a asked the callback for no deletion.
		assertTrue(deleted.isEmpty());
	}

	@Test
	public void pendingUriCountsOnce() throws Exception {
		holdDownload("pending.json");
		// Enqueueing a URI whose download is already pending still returns true.
		assertTrue(api().enqueueDownload(uri));
		gate.countDown();
		Start.runUntil(() -> heard.last("SAVED") != null);
		// The notification clears after the single download, so the second enqueue did not start
		// another one.
		assertNull(notification());
	}

	@Test
	public void repliesForOtherFilesAreIgnored() throws Exception {
		select("current.json");
		// Replies from the saver and loader that name a file other than the selected one.
		for (String reply : new String[] {"AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"}) {
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fenvirel.lesti." + reply)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "other.json"));
		}
		// Local broadcasts are delivered on the main looper, so it is run before checking.
		shadowOf(Looper.getMainLooper()).idle();
		// Neither reply was turned into a SAVED or LOADED broadcast by the service.
		assertNull(heard.last("SAVED"));
		assertNull(heard.last("LOADED"));
	}
}
