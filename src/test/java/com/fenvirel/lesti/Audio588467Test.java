/*
 * Tests the Audio588467 screen under Start's host: setUp writes a three-entry playlist, launches
 * the screen, waits for the list to fill and gives the first entry's URI a cached file in
 * AudioCacheService. Taps are checked through the data source that AudioService's player receives,
 * and long presses through the dialog or toast that takes the progress dialog's place.
 */
package com.fenvirel.lesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio588467Test {

	/**
	 * Both URIs point at port 1 on the local host; the tests check only which source or queue
	 * state is chosen, not any fetched audio.
	 */
	private static final String CACHED = "http://localhost:1/cached.mp3";
	private static final String REMOTE = "http://localhost:1/remote.mp3";

	private final Application app = Start.app();
	private ListView list;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		Files.write(app.getFileStreamPath(Audio588467.PLAYLIST_FILE).toPath(), ("{\"entries\":["
				+ "{\"name\":\"Cached\",\"details\":\"in cache\",\"uri\":\"" + CACHED + "\"},"
				+ "{\"name\":\"Remote\",\"details\":\"not yet\",\"uri\":\"" + REMOTE + "\"},"
				+ "{\"name\":\"Silent\"}]}").getBytes(StandardCharsets.UTF_8));
		list = Start.launchScreen().findViewById(R.id.list);
		// The list only fills once the playlist manager has answered the screen's load, so setUp
		// waits for all three rows.
		Start.runUntil(() -> list.getCount() == 3);
		cache = (AudioCacheService) Start.service(new Intent(app, AudioCacheService.class));
		// A file name makes the cache report CACHED as downloaded, so TrackResolver answers with
		// its cache path instead of the URI.
		cache.cacheMap.setFileName(CACHED, "cached.mp3");
		cache.setItemPinned(CACHED, true);
	}

	/**
	 * Returns the source that AudioService's player was given, then clears the player so the next
	 * call waits for a fresh one.
	 */
	private String played() throws Exception {
		final AudioService player = (AudioService) Start.service(new Intent(app, AudioService.class));
		Start.runUntil(() -> player.player != null);
		final String played = shadowOf(player.player).getDataSource().toString();
		player.player = null;
		return played;
	}

	private Dialog longPress(final int position) throws Exception {
		// Calls the listener directly, passing the position as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Robolectric's removeDialog drops a dialog without dismissing it, so dialog 3 stays showing.
		Start.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| (ShadowToast.getTextOfLatestToast() != null));
		// Either the info dialog or, on failure, the progress dialog still on top while a toast is
		// showing.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsPlaylistItemNames() {
		assertEquals("Cached Remote Silent", list.getItemAtPosition(0) + " " + list.getItemAtPosition(1) + " "
				+ list.getItemAtPosition(2));
	}

	@Test
	public void tapPlaysCachedCopyOrUriAndQueuesUncached() throws Exception {
		// Item 0 is downloaded, so its cached path is what gets played.
		shadowOf(list).performItemClick(0);
		assertEquals(DataSource.toDataSource(app, Uri.parse(cache.getItemPath(CACHED))).toString(), played());
		// Item 1 has no cached copy: it is queued for download and its own URI is played.
		shadowOf(list).performItemClick(1);
		assertEquals(CacheItem.CacheItemState.QUEUED, cache.getItem(REMOTE).status);
		assertEquals(DataSource.toDataSource(app, Uri.parse(REMOTE)).toString(), played());
		// Item 2 has no uri, so TrackResolver fails, a toast appears and no service is started.
		shadowOf(list).performItemClick(2);
		assertEquals("This item names no track", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		// An empty file at the cached path is enough, because the shadow retriever answers from
		// metadata registered for that path.
		final File file = new File(cache.getItemPath(CACHED));
		file.getParentFile().mkdirs();
		file.createNewFile();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
		final AlertDialog info = (AlertDialog) longPress(0);
		assertEquals("Cached", shadowOf(info).getTitle());
		// The message is the item's details followed by title, artist and album, one per line.
		assertEquals("in cache\nDawn\nAna\nDays", shadowOf(info).getMessage());
		// The uncached item gets no tags, so its message is just its details.
		assertEquals("not yet", shadowOf((AlertDialog) longPress(1)).getMessage());
		// Making the retriever throw for that path turns the next long press into the
		// unable-to-get-track-info toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException());
		longPress(0);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
