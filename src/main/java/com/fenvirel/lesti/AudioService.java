/*
 * Plays one track at a time. Each start that carries a data URI releases the current MediaPlayer
 * and prepares a new one asynchronously, and it starts playing once prepared. The static playlist
 * field is replaced by the playlist manager's callbacks.
 */
package com.fenvirel.lesti;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the track URI it is started with, and keeps the playlist that the playlist
 * manager hands it.
 */
public class AudioService extends Service {

	/**
	 * Static and volatile, because it is set from outside any service instance and may be set from
	 * another thread.
	 */
	static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && (intent.getData() != null)) {
			// The previous player is released first, so a new track replaces the old one.
			release();
			player = new MediaPlayer();
			player.setOnPreparedListener(MediaPlayer::start);
			try {
				player.setDataSource(this, intent.getData());
				player.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				release();
			}
		}
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding is not supported.
		return null;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
