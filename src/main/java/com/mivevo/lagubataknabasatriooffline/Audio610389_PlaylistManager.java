package com.mivevo.lagubataknabasatriooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the app-wide current playlist in the background.
 * <p>
 * The current status is persisted in shared preferences and can be read with
 * {@link #readStatus(ContextWrapper)}; results are reported through local broadcasts.
 * A CANCEL action stops a running load or expansion.
 * </p>
 */
public class Audio610389_PlaylistManager extends IntentService {

  /** The single current playlist. */
	private static Playlist currentPlaylist;

	/** Playlist load request. Requests should include a filename extra. */
	public static final String ACTION_LOAD = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.action.LOAD";

	/** Cancels both loading and expanding processes. */
	public static final String ACTION_CANCEL = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.action.CANCEL";

  /**
   * Playlist save request. Requests should include a filename extra.
   */
	public static final String ACTION_SAVE = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.action.SAVE";

  /**
   * Expands the current playlist from string-array resources. Requests may include a filename for saving after
   * expanding.
   */
	public static final String ACTION_EXPAND = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.action.EXPAND";

  /**
   * Prefix shared by the actions and broadcasts of this service.
   */
	public static final String BROADCAST_PREFIX = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.";

  /**
   * Category added to every broadcast.
   */
	public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

  /**
   * Broadcast action sent once the current playlist has been expanded.
   */
	public static final String BROADCAST_EXPANDED = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /** Broadcast action sent when an existing playlist has been successfully loaded and is ready to use. */
	public static final String BROADCAST_LOADED = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /** Broadcast action that notifies the UI that a playlist could not be loaded. */
	public static final String BROADCAST_NOT_LOADED = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /** Broadcast action sent when an operation on the playlist failed or was cancelled. */
	public static final String BROADCAST_ERROR = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.ERROR";

  /**
   * Broadcast action sent once a playlist has been saved.
   */
	public static final String BROADCAST_SAVED = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Loader of the current load or save operation.
   */
	private volatile Playlist.PlaylistLoader loader;

  /** Builder of the current expansion. */
	private volatile Playlist.PlaylistBuilder expander;

  /** Set once a cancel request has arrived. */
	private volatile boolean cancelled;

  /** Manages sending of local broadcasts to the UI. */
	private LocalBroadcastManager broadcastManager;

  /**
   * Current status, also persisted in shared preferences.
   */
	private volatile PlaylistResult status = PlaylistResult.UNKNOWN;

	/**
	 * This prefs file holds the single "STATUS" key. setStatus writes it and readStatus reads it.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager";

	/**
	 * Creates a new IntentService.
	 */
	public Audio610389_PlaylistManager() {
		super("Audio610389_PlaylistManager");
	}

  /**
   * Returns an intent that can be passed to {@link Context#startService(Intent)} to cause a playlist to be loaded into the app's "current" playlist, without an age limit.
   *
   * @param context The context to pass to the Intent constructor.
   * @param filename Name of the playlist file to be loaded.
   */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio610389_PlaylistManager.class);
		i.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME", filename);
		// An age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent uses
		// a default of 86400000 ms, which is one day.
		i.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

  /**
   * Loads the named playlist file and records the outcome as the current status.
   *
   * @param filename Name of the playlist file to load.
   * @param ageLimitMillisecs Maximum age in milliseconds of the saved playlist; 0 or less means no limit.
   * @return The loaded playlist, or <code>null</code> if it is missing, stale, unreadable or the load was cancelled.
   */
	private Playlist loadPlaylist(String filename, long ageLimitMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null. A failure is recorded as ERROR_LOADING;
				// a cancel leaves the status to onHandleIntent.
				if (loader.isFailed()) {
					setStatus(PlaylistResult.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				long age = now - loader.timestamp;
				// With a limit, a negative age (timestamp in the future) also counts as stale.
				// Example: limit 86400000 and age 90000000 give STALE and a null result.
				if ((ageLimitMillisecs > 0) && ((age < 0) || (age > ageLimitMillisecs))) {
					setStatus(PlaylistResult.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistResult.FRESH);
					// AudioService is notified only for a fresh load.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistResult.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistResult.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last status persisted in the shared preferences, or UNKNOWN if none has been stored.
	 */
	static PlaylistResult readStatus(ContextWrapper context) {
		PlaylistResult retval = PlaylistResult.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistResult
			// name.
			retval = PlaylistResult.valueOf(prefs.getString(
					"STATUS", PlaylistResult.UNKNOWN.name()));
		}
		return retval;
	}

	public static String getActionPrefix() {
		return BROADCAST_PREFIX;
	}

  /**
   * Sets the application-wide, single current playlist.
   *
   * @param playlist The new current playlist.
   */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

  /**
   * Writes the indicated playlist to a file, then notifies the UI of success or failure.
   *
   * @param playlist The playlist to be saved.
   * @param filename Name of the playlist file to be created.
   */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING and creates no
		// loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistResult.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistResult.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistResult.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_SAVED);
				broadcast.addCategory(BROADCAST_CATEGORY);
				broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistResult.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

  /**
   * Updates the status field and saves its value in the shared preferences, so that other components (such as the main UI) can determine the current saving/loading/expanding state.
   *
   * @param aStatus The current status.
   */
	private void setStatus(final PlaylistResult aStatus) {
		// The field is updated first because broadcastError copies it into the STATUS extra.
		// commit() writes synchronously, so a readStatus call afterwards sees the new value.
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", aStatus.name());
				ed.commit();
			}
		}
	}

  /**
   * Sends an ERROR broadcast carrying the current status.
   *
   * @param filename Filename of the playlist whose operation raised the error, or <code>null</code>.
   * @param playlistId ID of the affected playlist, or <code>null</code>.
   */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

  /**
   * Returns the current playlist.
   */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the manager is currently expanding the current playlist, based on the persisted task status.
	 * 
	 * @param context Context to use for getting the shared preferences.
	 * @return <code>true</code> if an expansion process is in progress when the method is called
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistResult.EXPANDING);
	}

	/**
	 * Returns whether a loading or expanding task is currently running, based on the persisted task status.
	 * 
	 * @param context Context to use for getting the shared preferences.
	 * @return <code>true</code> if a playlist is being loaded or expanded when the method is called
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistResult status = readStatus(context);
		return ((status == PlaylistResult.LOADING) || (status == PlaylistResult.EXPANDING));
	}

	/**
	 * Returns whether the manager is currently saving or expanding the current playlist, based on the persisted task status.
	 * 
	 * @param context Context to use for getting the shared preferences.
	 * @return <code>true</code> if a save or expansion process is in progress when the method is called
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistResult status = readStatus(context);
		return ((status == PlaylistResult.SAVING) || (status == PlaylistResult.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load or expansion that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// During SAVING the loader is not marked cancelled, so a save in progress is left to
		// finish.
		if (status != PlaylistResult.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistResult.LOADING);
			String filename = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME");
			// The default limit is one day. createLoadIntent overrides it with 0, meaning no
			// limit.
			long ageLimitMillisecs = intent.getLongExtra(
					"com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			Playlist playlist;
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistResult.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, ageLimitMillisecs);
				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistResult.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_LOADED);
						broadcast.addCategory(BROADCAST_CATEGORY);
						// The current playlist is replaced only after a successful load.
						Audio610389_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOT_LOADED);
					broadcast.addCategory(BROADCAST_CATEGORY);
					// The STATUS extra tells why nothing was loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistResult.EXPANDING);
			Playlist playlist = null;
			// A local snapshot keeps a concurrent setCurrentPlaylist from changing the source
			// during expansion.
			final Playlist rawPlaylist = currentPlaylist;
			Resources resources = null;
			String[] filenames = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			if (rawPlaylist != null) {
				// Missing resource IDs default to 0. getStringArray then throws
				// Resources.NotFoundException.
				int filenamesResId = intent.getIntExtra(
						"com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						"com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistResult.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylist.id);
				} else if (rawPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the raw playlist's id and playlistId, plus
						// its metadata. Its tracks come only from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(rawPlaylist.id,
								rawPlaylist.playlistId);
						if (expander != null) {
							filenames = resources.getStringArray(filenamesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.name = rawPlaylist.name;
							expander.author = rawPlaylist.author;
							expander.description = rawPlaylist.description;
							expander.comment = rawPlaylist.comment;
							playlist = expander.addTracks(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes priority over a built playlist.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistResult.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylist.id);
				} else if (playlist != null) {
					setStatus(PlaylistResult.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_EXPANDED);
						broadcast.addCategory(BROADCAST_CATEGORY);
						Audio610389_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistResult.ERROR_EXPANDING);
					broadcastError(null, rawPlaylist.id);
				}
			} else {
				setStatus(PlaylistResult.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if its arguments are invalid.
			setStatus(PlaylistResult.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME"));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation itself is handled in onStartCommand().
		}
	}

	/**
	 * Cancels loading and/or expansion processes, if running, and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, while onHandleIntent runs queued on the
				// worker thread. Handling cancel here reaches a running job at once instead of
				// waiting behind it in the queue.
				this.cancelled = true;
				// Cancel any loading operation in progress.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel any expansion in progress.
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels a loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
