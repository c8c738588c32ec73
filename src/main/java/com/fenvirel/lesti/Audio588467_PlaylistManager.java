/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by intents
 * with the actions below. onHandleIntent dispatches each action and keeps the last loaded or
 * expanded playlist in a static field shared with the rest of the app. Each outcome is reported
 * with a local broadcast. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static helpers can query progress from any context. A cancel intent is
 * handled in onStartCommand on the calling thread, which flags the current loader and expander so
 * the worker can see that work was cancelled.
 */
package com.fenvirel.lesti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588467_PlaylistManager extends IntentService {
	
	// Intent/Broadcast actions
	private static final String ACTION_LOAD =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.action.SAVE";

	// Intent/Broadcast extras
	private static final String EXTRA_STATUS =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.fenvirel.lesti" +
			".PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.fenvirel.lesti" +
			".Audio588467.PlaylistManager.broadcast.ERROR";

	/**
	 * Also serves as the broadcast and extras prefix returned by getPackagePrefix.
	 */
	private static final String PREFS_NAME = "com.fenvirel.lesti.Audio588467.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE work on whatever is stored
	 * here.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * The volatile fields below are written by onStartCommand on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio588467_PlaylistManager() {
		super("Audio588467_PlaylistManager");
	}

	/**
	 * Example: "com.fenvirel.lesti.Audio588467.PlaylistManager."
	 */
	public static String getPackagePrefix() {

		return PREFS_NAME + '.';

	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age; an intent lacking the extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(final Context context,
		final String filename) {

		Intent result = new Intent(ACTION_LOAD, null, context, Audio588467_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		//noinspection MagicNumber
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;

	}
	
	/**
	 * Returns null when cancelled, failed, stale, not found or on an IO error. A FAILED loader
	 * state returns null with the status ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAged) {
		
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
 		
		if (loader != null) {
			
			try {

				// Get the time before
				long now = System.currentTimeMillis();
			
				// Start loading the playlist
                loader.load(this, filename);
				
				// If the load was cancelled, the result stays null and the status stays LOADING;
				// onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled()) {

					final boolean loadFailed =
							loader.state == Playlist.PlaylistLoader.LoaderState.FAILED;

					if (!loadFailed) {
						// Calculate the age of the playlist file
						// in milliseconds
                        long age = now - loader.timestamp;
		
						// Check the age
						if (maxAged <= 0) {
							result = new Playlist(loader, this, (byte) 0);
							setStatus(PlaylistStatus.FRESH);
							// AudioService receives the playlist here, before onHandleIntent
							// stores it and broadcasts it.
							AudioService.onPlaylistLoaded(result);
						} else {
							// The time is taken before the load starts. Example: now 10000, file
							// timestamp 4000 and max age 5000 give an age of 6000, which is STALE;
							// a timestamp later than now gives a negative age and is STALE too.
							if ((age < 0L) || (age > maxAged)) {
								setStatus(PlaylistStatus.STALE);
							} else {
								result = new Playlist(loader, this, (byte) 0);
								setStatus(PlaylistStatus.FRESH);
								AudioService.onPlaylistLoaded(result);
							}	
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

			} catch (FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Reads the status another instance or thread last committed; a missing key gives UNKNOWN,
	 * while a stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences storedPrefs =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((storedPrefs != null) && storedPrefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(storedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
		
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
				
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		this.broadcastManager =
				android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {

		// Don't cancel saving - data would be left in bad state
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& ((this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) ||
				(this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null)
				&& ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
				(this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			this.expander.cancel();
		}

		super.onDestroy();

	}
	
	/**
	 * IntentService queues intents for one worker thread, so a cancel is acted on here at once
	 * rather than after the work queued ahead of it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any pending or running work
				// except a save.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
			
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				
				// Falls back to one day when the extra is absent.
				long maxAgeMS =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist newlyLoaded = loadPlaylist(filename, maxAgeMS);

				// Cancellation is checked after the load returns, whether it came from a cancel
				// intent or from the loader or expander itself, and it takes precedence over a
				// result.
				if (this.cancelled ||
						((this.loader != null) && this.loader.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (newlyLoaded != null) {
					
					if (newlyLoaded != null) {
						
						Intent broadcastReady = new Intent();
						broadcastReady.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastReady.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers calling
						// getLoadedPlaylist see the new playlist.
						loadedPlaylist = newlyLoaded;
						broadcastReady.putExtra(EXTRA_FILENAME, filename);		
						broadcastReady.putExtra(EXTRA_PLAYLIST_ID, newlyLoaded.id);
						this.broadcastManager.sendBroadcast(broadcastReady);
						
					}

				} else {
					
					Intent broadcastNotReady = new Intent();
					broadcastNotReady.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastNotReady.addCategory(Intent.CATEGORY_DEFAULT);
					// The status can be STALE, NOT_FOUND or ERROR_LOADING.
					broadcastNotReady.putExtra(EXTRA_STATUS, this.status.name());		
					broadcastNotReady.putExtra(EXTRA_FILENAME, filename);		
					this.broadcastManager.sendBroadcast(broadcastNotReady);
					
				}	
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist; a later SAVE or LOAD replaces the static field,
				// not this local.
				Playlist origPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;

				String origPlaylistId = null;

				if (origPlaylist != null) {

					origPlaylistId = origPlaylist.id;

					// Missing resource-id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int fileArrayResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionArrayResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is ruled out here; a null filename can still enable
					// saving, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand =
						(!"".equals(filename)); // Don't save if the filename is an empty string

					if (saveAfterExpand) {
						saveAfterExpand =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (this.cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);

					} else if (origPlaylist != null) {

						Resources res = getResources();

						if (res != null) {

							this.expander =
								new Playlist.PlaylistExpander(
									origPlaylist.id, origPlaylist.name);

							if (this.expander != null) {

								String[] filesArray = res.getStringArray(fileArrayResId);
								String[] titlesArray = res.getStringArray(titleArrayResId);
								String[] descriptionsArray = res.getStringArray(descriptionArrayResId);
								String[] trackTypesArray = res.getStringArray(trackTypeArrayResId);

								this.expander.entries = origPlaylist.entries;
								this.expander.options = origPlaylist.options;
								this.expander.metadata = origPlaylist.metadata;
								this.expander.extras = origPlaylist.extras;

								expandedPlaylist = this.expander.expand(
									filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
							}

						}

					}

					// The expander can be cancelled while expand runs; that outcome wins over a
					// built playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, which is also stored and
						// broadcast below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent broadcastReady = new Intent();
							broadcastReady.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastReady.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastReady.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastReady);

						}

						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED and
						// later SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}

				} else {
					// No loaded playlist to expand, so the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves the shared playlist; a null playlist or filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand

			}

		}

	}
	
	/**
	 * Wraps the playlist in a new loader kept in this.loader; with the status at SAVING, onDestroy
	 * leaves that loader running.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String toFile) {
		
		if ((playlistToSave == null) || (toFile == null) || "".equals(toFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFile, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlistToSave);
		
		if (this.loader == null) {
			return;
		}
 		
		try {
		
			this.loader.save(this, toFile);
		
			setStatus(PlaylistStatus.SAVED);
		
			Intent broadcastReady = new Intent();
			broadcastReady.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastReady.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastReady.putExtra(EXTRA_FILENAME, toFile);		
			this.broadcastManager.sendBroadcast(broadcastReady);
		
		} catch (IOException e) {
			
			e.printStackTrace();
		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFile, null);
		
		}				
		
	}
	
	/**
	 * The field feeds broadcastError and onDestroy, and the preference feeds readStatus; callers
	 * set the status before broadcasting, because each broadcast reads it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		
		this.status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
		
	}
	
	private void writeStatus(final String prefName, final PlaylistStatus prefVal) {
		
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(prefName, prefVal.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}

		}
		
	}
	
	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
		
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		
		loadedPlaylist = playlist;
		
	}
	
	/**
	 * The status extra is taken from the field, so it reflects the most recent setStatus call; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
		    broadcastError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		    broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastError);
		
	}
	
}
