package com.fenvirel.lesti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the loaded playlist's items. A tap plays an item, a long press
 * shows its track info (dialog 3 while the tags are read, then dialog 2).
 */
public class Audio588467 extends Activity {

	static final String PLAYLIST_FILE = "playlist.json";

	static final String CACHE_FILE = "audio_cache.json";

	String resolveError;
	String infoItemName;
	String infoItemDetails;
	String infoTitle;
	String infoSubtitle;
	String infoDescription;
	String infoNotes;
	boolean infoDialogRequested;

	private String infoText;
	private AudioCacheService cache;
	private final List<AudioItem> items = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cache = ((LocalServiceBinder<AudioCacheService>) binder).getService();
			cache.selectCache(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver playlistLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			items.clear();
			items.addAll(Audio588467_PlaylistManager.getLoadedPlaylist().entries);
			adapter.clear();
			for (AudioItem item : items) {
				adapter.add(item.name);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView list = findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> play(items.get(position)));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			showInfo(items.get(position));
			return true;
		});
		final IntentFilter filter = new IntentFilter(
				Audio588467_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoaded, filter);
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		startService(Audio588467_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoaded);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoItemName).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	private void play(final AudioItem item) {
		resolveError = null;
		new TrackResolver(cache).resolve(item, new Audio588467$16(this, item));
		if (resolveError != null) {
			Toast.makeText(this, resolveError, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the tags of the item's local copy (cached, or the item's own file) off the main
	 * thread.
	 */
	private void showInfo(final AudioItem item) {
		showDialog(3);
		final Uri uri = Uri.parse(item.uri);
		final boolean local = (uri.getScheme() == null) || "file".equals(uri.getScheme());
		final String path = ((cache != null) && cache.isDownloaded(item.uri)) ? cache.getItemPath(item.uri)
				: (local ? uri.getPath() : null);
		new Thread(() -> {
			if ((path == null) || !new File(path).exists()) {
				runOnUiThread(new Audio588467$18(this, item));
				return;
			}
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final TrackInfo info = ((title == null) && (artist == null) && (album == null)) ? null
						: new TrackInfo(title, artist, album);
				final ResultListener listener = new Audio588467$17(this, item);
				runOnUiThread(() -> listener.onResult(info));
			} catch (RuntimeException e) {
				runOnUiThread(new Audio588467$19(this));
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void playResolved(final AudioItem item, final ResolvedTrack track) {
		startService(new Intent(this, AudioService.class).setData(Uri.parse(track.uri)));
		if (!track.cached && (cache != null)) {
			cache.enqueueDownload(item.uri);
		}
	}

	private void forgetInfo() {
		infoText = null;
	}

	private void composeInfo() {
		final StringBuilder text = new StringBuilder();
		for (String field : new String[] {infoItemDetails, infoTitle, infoSubtitle, infoDescription, infoNotes}) {
			if ((field != null) && !field.isEmpty()) {
				text.append(field).append('\n');
			}
		}
		infoText = text.toString().trim();
	}

	static void access$3300(final Audio588467 activity, final AudioItem item, final ResolvedTrack track) {
		activity.playResolved(item, track);
	}

	/** Builds the text of dialog 2 from the info fields. */
	static void access$5100(final Audio588467 activity) {
		activity.composeInfo();
	}

	/** Forgets the text of the info shown before. */
	static void access$5300(final Audio588467 activity) {
		activity.forgetInfo();
	}

	/** Drops dialog 2, so that showDialog(2) builds it anew with the current text. */
	static void access$5500(final Audio588467 activity) {
		activity.removeDialog(2);
	}
}
