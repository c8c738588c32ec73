/*
 * Shows the loaded playlist in a list and lets the user play a track or read its tags. onCreate
 * registers for the playlist-loaded broadcast, binds AudioCacheService and then starts the load;
 * the receiver refills `items` and the adapter in the same order. A tap sends the item through
 * TrackResolver with the bound cache; ResolveListener hands the result to playResolved, which
 * starts AudioService and may queue a download. A long press reads tags on a worker thread and
 * posts one of three runnables to the UI thread. Those runnables fill the shared info fields, call
 * composeInfo and then show dialog 2 or a toast.
 */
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

	/**
	 * The file name passed to the playlist manager's load intent in onCreate.
	 */
	static final String PLAYLIST_FILE = "playlist.json";

	/**
	 * The cache file that the bound service is told to select as soon as it connects.
	 */
	static final String CACHE_FILE = "audio_cache.json";

	/**
	 * Set by ResolveListener.onFailed while play runs, and cleared before each resolve.
	 */
	String resolveError;
	/**
	 * The info fields are written only by the UI-thread runnables below and read by composeInfo.
	 */
	String infoItemName;
	String infoItemDetails;
	String infoTitle;
	String infoSubtitle;
	String infoDescription;
	String infoNotes;
	boolean infoDialogRequested;

	/**
	 * The message of dialog 2; composeInfo writes it and forgetInfo clears it.
	 */
	private String infoText;
	/**
	 * Null until the service connects and again after it disconnects, so every use checks for null
	 * first.
	 */
	private AudioCacheService cache;
	/**
	 * Kept parallel to the adapter, so a list position is also an index into this list.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// A binder that is not a LocalServiceBinder would throw ClassCastException here.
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
			// Both lists are cleared, so a second broadcast replaces the rows instead of
			// appending, and positions stay aligned.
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
			// Returning true consumes the long press, so no click follows it.
			return true;
		});
		final IntentFilter filter = new IntentFilter(
				Audio588467_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so a load that finishes quickly still
		// reaches it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoaded, filter);
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		startService(Audio588467_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration and binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoaded);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Activity keeps each dialog it builds until removeDialog is called, which is why the
		// runnables remove dialog 2 before showing it again.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoItemName).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		// Any other id gets the Activity default.
		return super.onCreateDialog(id);
	}

	private void play(final AudioItem item) {
		// Reset so that an error from an earlier tap is not shown again.
		resolveError = null;
		new TrackResolver(cache).resolve(item, new ResolveListener(this, item));
		// Only an error stored before resolve returns is shown here; a later onFailed only sets
		// the field.
		if (resolveError != null) {
			Toast.makeText(this, resolveError, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the tags of the item's local copy (cached, or the item's own file) off the main
	 * thread.
	 */
	private void showInfo(final AudioItem item) {
		// Every path of the worker thread below removes this progress dialog again.
		showDialog(3);
		final Uri uri = Uri.parse(item.uri);
		final boolean local = (uri.getScheme() == null) || "file".equals(uri.getScheme());
		// The cached copy is preferred over the item's own path.
		final String path = ((cache != null) && cache.isDownloaded(item.uri)) ? cache.getItemPath(item.uri)
				: (local ? uri.getPath() : null);
		new Thread(() -> {
			if ((path == null) || !new File(path).exists()) {
				runOnUiThread(new ShowItemInfo(this, item));
				return;
			}
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				// When all three tags are null the result is null, which ShowTrackInfo treats like
				// an item without tags.
				final TrackInfo info = ((title == null) && (artist == null) && (album == null)) ? null
						: new TrackInfo(title, artist, album);
				final ResultListener listener = new ShowTrackInfo(this, item);
				// The result is handed to the UI thread because it touches dialogs and the info
				// fields.
				runOnUiThread(() -> listener.onResult(info));
			} catch (RuntimeException e) {
				// An unreadable file makes setDataSource throw a RuntimeException, which ends here
				// in a toast.
				runOnUiThread(new ShowInfoFailure(this));
			} finally {
				try {
					// Runs in finally, so the retriever is released both on success and on
					// failure.
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void playResolved(final AudioItem item, final ResolvedTrack track) {
		// The resolved URI, not item.uri, is given to the player.
		startService(new Intent(this, AudioService.class).setData(Uri.parse(track.uri)));
		// The download is queued under item.uri, the same key that showInfo uses to look up the
		// cached copy.
		if (!track.cached && (cache != null)) {
			cache.enqueueDownload(item.uri);
		}
	}

	/** Forgets the text of the info shown before. */
	private void forgetInfo() {
		infoText = null;
	}

	/** Builds the text of dialog 2 from the info fields. */
	private void composeInfo() {
		// The fields are joined in this order, and null or empty ones are skipped. For example,
		// details "Live" and title "Song" with the rest empty give "Live\nSong", because trim
		// drops the trailing newline.
		final StringBuilder text = new StringBuilder();
		for (String field : new String[] {infoItemDetails, infoTitle, infoSubtitle, infoDescription, infoNotes}) {
			if ((field != null) && !field.isEmpty()) {
				text.append(field).append('\n');
			}
		}
		infoText = text.toString().trim();
	}

	/**
	 * Holds one item so a resolved track can be reported back for that item.
	 */
	private static final class ResolveListener implements TrackResolver.TaskListener {

		final Audio588467 activity;

		final AudioItem item;

		@Override
		public final void onResolved(ResolvedTrack resolvedTrack) {
			// Passes the item this listener was created for along with the resolved track.
			activity.playResolved(item, resolvedTrack);
		}

		ResolveListener(Audio588467 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onFailed(String error, int code) {
			// Only codes -3 and -1 store the error text; other codes are ignored.
			if(code == -3 || code == -1)
				activity.resolveError = error;
		}
	}

	/**
	 * Runs on the UI thread through the lambda that showInfo posts.
	 */
	private static final class ShowTrackInfo implements ResultListener {

		final Audio588467 activity;

		final AudioItem item;

		/**
		 * Closes dialog 3 and fills the info fields before showing dialog 2. A null trackInfo leaves
		 * title, subtitle and description empty, so only name and details remain.
		 */
		@Override
		public final void onResult(TrackInfo trackInfo) {
			// The progress dialog is closed before dialog 2 is built.
			activity.removeDialog(3);
			activity.forgetInfo();
			activity.infoItemName = item.name;
			if(trackInfo != null) {
				activity.infoTitle = trackInfo.title;
				activity.infoSubtitle = trackInfo.subtitle;
				activity.infoDescription = trackInfo.description;
			} else {
				activity.infoTitle = "";
				activity.infoSubtitle = "";
				activity.infoDescription = "";
			}
			// Notes are cleared on every result, including a non-null trackInfo.
			activity.infoNotes = "";
			activity.infoItemDetails = item.details;
			activity.composeInfo();
			activity.infoDialogRequested = true;
			// Drops dialog 2, so that showDialog(2) builds it anew with the current text.
			activity.removeDialog(2);
			activity.showDialog(2);
		}

		ShowTrackInfo(Audio588467 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Shows the same info dialog as the track-info result, but with only the item name and details
	 * filled in.
	 */
	private static final class ShowItemInfo implements Runnable {

		final Audio588467 activity;

		final AudioItem item;

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.forgetInfo();
			// Dialog 2 is dropped before it is shown, so it is rebuilt with the new text.
			activity.removeDialog(2);
			activity.infoItemName = item.name;
			activity.infoTitle = "";
			activity.infoSubtitle = "";
			activity.infoDescription = "";
			activity.infoNotes = "";
			activity.infoItemDetails = item.details;
			activity.composeInfo();
			activity.infoDialogRequested = true;
			activity.showDialog(2);
		}

		ShowItemInfo(Audio588467 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Closes the progress dialog and leaves the info fields and dialog 2 untouched.
	 */
	private static final class ShowInfoFailure implements Runnable {

		final Audio588467 activity;

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		ShowInfoFailure(Audio588467 activity) {
			this.activity = activity;
		}
	}
}
