/*
 * Robolectric tests drive the playlist manager service by starting intents on the test
 * application, then wait for its reply broadcasts and check three things: the loaded playlist, the
 * playlist held by AudioService, and the status the manager stores. Most tests first write JSON
 * playlist files into the app's file area. They then start a load, expand, save or cancel action
 * and call Start.runUntil until the expected reply appears in the Heard instance. Status queries
 * read a value kept in shared preferences, so one test sets that value directly. The last test
 * checks loader and expander cancellation without the service.
 */
package com.fenvirel.lesti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action names are built from PREFIX and extra keys from EXTRA, and the two prefixes differ,
	 * so an extra named with PREFIX would not be found.
	 */
	private static final String PREFIX = "com.fenvirel.lesti.Audio588467.PlaylistManager.";
	private static final String EXTRA = "com.fenvirel.lesti.PlaylistManager.extra.";

	private final Application app = Start.app();
	/**
	 * Heard is built with the broadcast prefix and the five reply names that handle and the tests
	 * look up with last.
	 */
	private final Heard heard = new Heard(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
			"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");

	private void write(final String name, final String text) throws Exception {
		Files.write(app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The timestamp is set age milliseconds in the past, so playlist(120000) is two minutes old
	 * and a negative age dates the playlist in the future. The two entries pair a local path with
	 * an http URL, which the save test compares after a round trip.
	 */
	private static String playlist(final long age) {
		return "{\"id\":\"p1\",\"name\":\"Mix\",\"timestamp\":" + (System.currentTimeMillis() - age)
				+ ",\"entries\":[{\"name\":\"One\",\"uri\":\"/a.mp3\"},{\"name\":\"Two\",\"uri\":\"http://h/b.mp3\"}]}";
	}

	/** Hands the intent to the manager and gives the broadcast whose action ends with the name. */
	private Intent handle(final Intent intent, final String reply) throws Exception {
		// Clearing first means last(reply) cannot return a reply left over from an earlier call.
		heard.intents.clear();
		app.startService(intent);
		Start.runUntil(() -> heard.last(reply) != null);
		return heard.last(reply);
	}

	private Intent action(final String name) {
		return new Intent(PREFIX + "action." + name, null, app, Audio588467_PlaylistManager.class);
	}

	private static List<String> names(final Playlist playlist) {
		final List<String> names = new ArrayList<>();
		playlist.entries.forEach(item -> names.add(item.name));
		return names;
	}

	private PlaylistStatus status() {
		return Audio588467_PlaylistManager.readStatus(app);
	}

	@Test
	public void loadBringsPlaylistFromFiles() throws Exception {
		write("list.json", playlist(0));
		final Intent loaded = handle(Audio588467_PlaylistManager.createLoadIntent(app, "list.json"), "PLAYLIST_LOADED");
		assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("[One, Two]", names(Audio588467_PlaylistManager.getLoadedPlaylist()).toString());
		assertEquals(PlaylistStatus.FRESH, status());
		// assertSame shows that loading hands the very same object to AudioService rather than a
		// copy.
		assertSame(Audio588467_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
	}

	@Test
	public void loadRulesOnAgeNameAndContent() throws Exception {
		// With a 60000 ms maximum age, a file 120000 ms old and one dated 60000 ms ahead are both
		// STALE, 1000 ms old is FRESH, and unparsable text gives ERROR_LOADING.
		final String[][] cases = {
			{playlist(120000), "PLAYLIST_NOT_LOADED", "STALE"},
			{playlist(-60000), "PLAYLIST_NOT_LOADED", "STALE"},
			{playlist(1000), "PLAYLIST_LOADED", "FRESH"},
			{"not a playlist", "PLAYLIST_NOT_LOADED", "ERROR_LOADING"},
		};
		for (String[] c : cases) {
			write("aged.json", c[0]);
			final Intent intent = Audio588467_PlaylistManager.createLoadIntent(app, "aged.json");
			handle(intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), c[1]);
			assertEquals(c[2], status().name());
		}
		// A missing file is reported as NOT_FOUND through PLAYLIST_NOT_LOADED, while an empty
		// filename produces an ERROR broadcast instead.
		assertEquals("NOT_FOUND", handle(Audio588467_PlaylistManager.createLoadIntent(app, "none.json"),
				"PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", handle(Audio588467_PlaylistManager.createLoadIntent(app, ""),
				"ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAddsItemPerFileAndSavesCopy() throws Exception {
		write("base.json", playlist(0));
		handle(Audio588467_PlaylistManager.createLoadIntent(app, "base.json"), "PLAYLIST_LOADED");
		final Playlist original = Audio588467_PlaylistManager.getLoadedPlaylist();
		heard.intents.clear();
		// Framework string arrays supply the resource ids for files, titles, descriptions and
		// track types; only the length of the file array is checked against the entry count.
		app.startService(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.organizationTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
		// The expand reply comes before the save reply, so waiting for PLAYLIST_SAVED means both
		// are already in heard.
		Start.runUntil(() -> heard.last("PLAYLIST_SAVED") != null);
		assertEquals("p1", heard.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		final String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		final Playlist expanded = Audio588467_PlaylistManager.getLoadedPlaylist();
		// One entry is appended per file after the two loaded ones, and the original playlist
		// keeps its two entries, so expanding builds a new playlist.
		assertEquals(2 + files.length, expanded.entries.size());
		assertEquals(files[0], expanded.entries.get(2).uri);
		assertEquals(2, original.entries.size());
		assertSame(expanded, AudioService.playlist);
		assertEquals(PlaylistStatus.SAVED, status());
		handle(Audio588467_PlaylistManager.createLoadIntent(app, "expanded.json"), "PLAYLIST_LOADED");
		assertEquals(names(expanded), names(Audio588467_PlaylistManager.getLoadedPlaylist()));
	}

	@Test
	public void expandWithoutPlaylistFails() throws Exception {
		Audio588467_PlaylistManager.setLoadedPlaylist(null);
		assertEquals("ERROR_EXPANDING", handle(action("EXPAND"), "ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesLoadedPlaylist() throws Exception {
		write("orig.json", playlist(0));
		handle(Audio588467_PlaylistManager.createLoadIntent(app, "orig.json"), "PLAYLIST_LOADED");
		final Playlist saved = Audio588467_PlaylistManager.getLoadedPlaylist();
		handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"), "PLAYLIST_SAVED");
		handle(Audio588467_PlaylistManager.createLoadIntent(app, "copy.json"), "PLAYLIST_LOADED");
		final Playlist copy = Audio588467_PlaylistManager.getLoadedPlaylist();
		assertEquals(saved.id + saved.name + names(saved), copy.id + copy.name + names(copy));
		assertEquals(saved.entries.get(1).uri, copy.entries.get(1).uri);
		// SAVE without a FILENAME extra fails with ERROR_SAVING.
		assertEquals("ERROR_SAVING", handle(action("SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelReachingRunningLoadEndsIt() throws Exception {
		// A pipe holds the loader in its read until the cancel has reached the manager.
		final File pipe = app.getFileStreamPath("pipe.json");
		// A read on a FIFO blocks until a writer opens it, and the host needs the mkfifo command.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		Audio588467_PlaylistManager.setLoadedPlaylist(null);
		heard.intents.clear();
		app.startService(Audio588467_PlaylistManager.createLoadIntent(app, "pipe.json"));
		// Waiting for LOADING ensures the cancel arrives while the loader is still blocked in its
		// read.
		Start.runUntil(() -> status() == PlaylistStatus.LOADING);
		app.startService(action("CANCEL"));
		// No pending started service means the cancel intent has been delivered.
		Start.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		// Opening and closing the pipe for writing ends the blocked read at end of file. The
		// daemon flag keeps the thread from holding the JVM open.
		final Thread writer = new Thread(() -> {
			try {
				new FileOutputStream(pipe).close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		writer.setDaemon(true);
		writer.start();
		Start.runUntil(() -> heard.last("ERROR") != null);
		assertEquals("CANCELLED_LOADING", heard.last("ERROR").getStringExtra(EXTRA + "STATUS"));
		// The playlist was cleared before loading, and the cancelled load leaves it null.
		assertNull(Audio588467_PlaylistManager.getLoadedPlaylist());
	}

	@Test
	public void statusQueriesReadStoredStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, status());
		// Each case gives a stored status followed by the results of isExpanding,
		// isLoadingOrExpanding and isSavingOrExpanding; for example, LOADING gives false true
		// false.
		final String[][] cases = {{"EXPANDING", "true true true"}, {"LOADING", "false true false"},
			{"SAVING", "false false true"}, {"SAVED", "false false false"}};
		for (String[] c : cases) {
			// commit writes synchronously, so readStatus sees the value on the next line.
			app.getSharedPreferences("com.fenvirel.lesti.Audio588467.PlaylistManager", 0).edit()
					.putString("STATUS", c[0]).commit();
			assertEquals(c[0], status().name());
			assertEquals(c[1], Audio588467_PlaylistManager.isExpanding(app) + " "
					+ Audio588467_PlaylistManager.isLoadingOrExpanding(app) + " "
					+ Audio588467_PlaylistManager.isSavingOrExpanding(app));
		}
	}

	@Test
	public void cancelledLoaderAndExpanderStop() throws Exception {
		write("cancelled.json", playlist(0));
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The loader is marked CANCELLED before load is called, and it still reports cancelled
		// afterwards.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(app, "cancelled.json");
		assertTrue(loader.isCancelled());
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "n");
		expander.entries = new Playlist(loader, app, (byte) 0).entries;
		expander.cancel();
		// The cancelled expander builds no entries for file f, while a fresh expander given the
		// same input adds one.
		assertTrue(expander.expand(new String[] {"f"}, new String[0], new String[0], new String[0]).build().entries.isEmpty());
		assertFalse(new Playlist.PlaylistExpander("p", "n").expand(new String[] {"f"}, new String[0],
				new String[0], new String[0]).build().entries.isEmpty());
	}
}
