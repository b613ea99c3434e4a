/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread. It
 * records each phase in a private shared-preferences file and reports each outcome through
 * in-process local broadcasts. Load reads a file through a Playlist.PlaylistLoader, optionally
 * rejects it by age, and stores the result in the static currentPlaylist. Expand takes that static
 * playlist, adds tracks from four resource string arrays through a Playlist.PlaylistBuilder, and
 * replaces it. Save writes currentPlaylist to a named file. A cancel action is caught in
 * onStartCommand on the main thread, so it can flag whichever job onHandleIntent is running.
 */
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
 * Intents are handled one at a time, in arrival order, on the IntentService worker thread.
 * onStartCommand and onDestroy run on the main thread and touch the same fields, which is why
 * those fields are volatile.
 */
public class Audio610390_PlaylistManager extends IntentService {

    // Prefix of the actions and broadcasts handled by this service.
    private static final String PREFIX = "com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.";
    // Prefix of the extras used by this service.
    private static final String EXTRA_PREFIX = "com.mivevo.lagubataknabasatriooffline.PlaylistManager.";

    /**
     * Assigned in onCreate and used by every broadcast, so no broadcast may be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    // NOTE: used for expanding tracks
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives any one service instance within the process and is shared with the
     * static accessors. It is written by a successful load, a successful expand, and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced by each load and each save, so a cancel from onStartCommand or onDestroy marks the
     * loader currently in use.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * In-memory copy of the last value passed to setStatus, used as the EXTRA_STATUS of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistResult status = PlaylistResult.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL. Nothing here clears it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;


    public Audio610390_PlaylistManager() {
        super("Audio610390_PlaylistManager");
    }

    /**
     * Builds an explicit load intent but does not start it; the caller passes it to startService.
     * Because the max age is 0, the file is accepted however old it is, unlike an intent without
     * the extra, which gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio610390_PlaylistManager.ACTION_LOAD, null,
                context, Audio610390_PlaylistManager.class);
        result.putExtra(Audio610390_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(Audio610390_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L); // NOTE: zero disables the age check
        return result;
    }

    // Loads the playlist from the given file; returns null if it is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(String mp3ListFilename, long maxAgeMillis) {
        // A new loader for each load lets a cancel reach the one doing this read.
        storage = new Playlist.PlaylistLoader();
        Playlist result = null;
        PlaylistResult resultStatus = PlaylistResult.UNKNOWN;

        if (this.storage != null) {
            try {
                // The current time is taken before the read, so the file age is measured from when
                // loading began.
                long now = System.currentTimeMillis();
                storage.load(this, mp3ListFilename);
                // Returns null. A failure is recorded as ERROR_LOADING; a cancel leaves the
                // status to onHandleIntent, which reports the load as cancelled.
                if (storage.isFailed())
                    this.setStatus(PlaylistResult.ERROR_LOADING);
                if (storage.isCancelled() || storage.isFailed()) {
                    return result;
                }
                // The loader's timestamp is treated as the file's modification time in
                // milliseconds, on the same clock as currentTimeMillis.
                long fileModTime = storage.timestamp;
                // NOTE: if no maximum file age is provided, do not check age of local mp3-list file
                long fileAge = now - fileModTime;
                // Example: maxAgeMillis 86,400,000 (one day) and a file written 90,000,000 ms
                // before now gives an age above the limit, so the result is STALE. A negative age,
                // from a timestamp later than now, is also STALE. A limit of 0 or less skips both
                // checks.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    this.setStatus(PlaylistResult.STALE);
                    return null;
                }
                result = storage.toPlaylist(this);
                this.setStatus(PlaylistResult.FRESH);
                // AudioService is told about the playlist before onHandleIntent sets
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                resultStatus = PlaylistResult.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                resultStatus =  PlaylistResult.ERROR_LOADING;
            }
            // Reached only from the two catch blocks; every other path returns earlier.
            this.setStatus(resultStatus);
        }
        return result;
    }

    /**
     * Reads the value setStatus stores, so any component can poll progress without binding. It
     * returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistResult getStatus(ContextWrapper context) {
        final String PREF_FILENAME = "com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager";
        PlaylistResult status = PlaylistResult.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(Audio610390_PlaylistManager.STATUS_KEY)) {
                status = PlaylistResult.valueOf(settings.getString(Audio610390_PlaylistManager.STATUS_KEY, PlaylistResult.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The broadcast action constants are private and built from this prefix plus "broadcast.", so
     * outside code can rebuild them from it.
     */
    public static String getPrefix() {
        return Audio610390_PlaylistManager.PREFIX;
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE operate on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio610390_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Updates both the field and the preferences file. commit writes synchronously, so getStatus
     * callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistResult s) {
        this.status = s;
        // save current status to shared preferences
        final String PREF_FILENAME = "com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager";
        SharedPreferences settings = this.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Audio610390_PlaylistManager.STATUS_KEY, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller calls setStatus just before this. The
     * filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio610390_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio610390_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio610390_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio610390_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio610390_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio610390_PlaylistManager.getStatus(context) == PlaylistResult.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistResult status = Audio610390_PlaylistManager.getStatus(context);
        return (status == PlaylistResult.LOADING || status == PlaylistResult.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistResult status = Audio610390_PlaylistManager.getStatus(context);
        return (status == PlaylistResult.SAVING || status == PlaylistResult.EXPANDING);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this manager reach only receivers registered in the same process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels only a loader that is still loading or saving, and leaves it alone while the status
     * is SAVING, so a save under way can finish. An expander that has started or is building is
     * cancelled either way.
     */
    @Override
    public void onDestroy() {
        // NOTE: stop any loading or expanding still in progress
        if (this.status != PlaylistResult.SAVING) {
            if (this.storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (expander.isStarted() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Any action other than load, expand or save does nothing, including ACTION_CANCEL, which is
     * handled in onStartCommand and then reaches this queue.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audio610390_PlaylistManager.ACTION_LOAD.equals(action)) {
                // NOTE: handle ACTION_LOAD
                this.setStatus(PlaylistResult.LOADING);
                String sourceFilename = intent.getStringExtra(Audio610390_PlaylistManager.EXTRA_FILENAME);
                // The extra defaults to one day when absent; createLoadIntent passes 0 to turn the
                // check off.
                long maxAgeMillis = intent.getLongExtra(Audio610390_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any loader is made, with ERROR_LOADING in
                // the error broadcast.
                if (sourceFilename == null || "".equals(sourceFilename)) {
                    this.setStatus(PlaylistResult.ERROR_LOADING);
                    this.broadcastError(sourceFilename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(sourceFilename, maxAgeMillis);
                    // Cancellation is checked before the playlist result, so a cancelled load
                    // reports CANCELLED_LOADING, not the not-loaded broadcast.
                    if (this.cancelled || (this.storage != null && this.storage.isCancelled())) {
                        this.setStatus(PlaylistResult.CANCELLED_LOADING);
                        this.broadcastError(sourceFilename, null);
                    } else if (null != this.expander && this.expander.isCancelled()) {
                        this.setStatus(PlaylistResult.CANCELLED_LOADING);
                        this.broadcastError(sourceFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio610390_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            Audio610390_PlaylistManager.currentPlaylist = playlist;

                            broadcastIntent.putExtra(Audio610390_PlaylistManager.EXTRA_FILENAME, sourceFilename);
                            broadcastIntent.putExtra(Audio610390_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // NOTE: broadcast "playlist not loaded" message
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audio610390_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist came back: STALE, NOT_FOUND
                        // or ERROR_LOADING as set in loadPlaylist, or still LOADING if the loader
                        // ended without any of those.
                        notLoadedIntent.putExtra(Audio610390_PlaylistManager.EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(Audio610390_PlaylistManager.EXTRA_FILENAME, sourceFilename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (Audio610390_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // NOTE: handle ACTION_EXPAND
                this.setStatus(PlaylistResult.EXPANDING);

                Playlist playlist = null;
                // populate partial playlist from the resource arrays, then broadcast result
                Playlist partialPlaylist = Audio610390_PlaylistManager.currentPlaylist;
                Resources resources;
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING.
                if (partialPlaylist == null) {
                    playlist = null;
                    this.setStatus(PlaylistResult.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    String playlistId = partialPlaylist.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray is called on all of them. The default of 0 is not a valid
                    // resource id.
                    int filesResId = intent.getIntExtra(Audio610390_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio610390_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio610390_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio610390_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio610390_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this check. If the flag is set, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Audio610390_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Covers a cancel that arrived before the expand started; the builder is then
                    // never created.
                    if (this.cancelled) {
                        playlist = null;
                        this.setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        this.broadcastError(null, partialPlaylist.id);
                    } else if (partialPlaylist == null) {
                        playlist = null;
                    } else if ((resources = this.getResources()) != null) {
                        // populate expander with files, titles, descriptions and track types
                        if (null != (this.expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.playlistId))) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder begins from the partial playlist's tracks, source,
                            // description and metadata, and addTracks adds the entries read from
                            // the resource arrays.
                            this.expander.tracks = partialPlaylist.tracks; // incomplete playlist
                            this.expander.source = partialPlaylist.source;
                            this.expander.description = partialPlaylist.description;
                            this.expander.metadata = partialPlaylist.metadata;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } // else leave playlist as null
                    }
                    // Picks up a cancel made by onStartCommand while build was running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistResult.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        // NOTE: broadcast "playlist expanded" message
                        if (playlist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(Audio610390_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio610390_PlaylistManager.currentPlaylist = playlist;

                            expandIntent.putExtra(Audio610390_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(expandIntent);
                        }
                        // The save runs after the expanded broadcast. Its SAVED or ERROR_SAVING
                        // status then replaces EXPANDED in preferences.
                        if (saveAfterExpanding) {
                           this.savePlaylist(playlist, filename);
                        }
                    } else if (!this.cancelled) {
                        this.setStatus(PlaylistResult.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (Audio610390_PlaylistManager.ACTION_SAVE.equals(action)) {
                // NOTE: handle ACTION_SAVE
                this.setStatus(PlaylistResult.SAVING);
                // Saves the static playlist. A null playlist or a null or empty filename ends in
                // ERROR_SAVING.
                this.savePlaylist(Audio610390_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio610390_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }
	
	/**
	 * Runs on the main thread for each startService call, before the intent is queued. That lets a
	 * cancel mark the loader and builder the worker thread is using right now. The cancel intent
	 * is still handed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio610390_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service once the queue empties; the flags set above are what
                // stop the current job.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader and writes it. On success it sends PLAYLIST_SAVED with
     * the filename. Bad input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistResult.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage != null) {
                try {
                    storage.save(this, filename);
                    this.setStatus(PlaylistResult.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Audio610390_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(Audio610390_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(savedIntent);
                    // Returning here skips the error path that follows.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistResult.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    // Broadcasts
    private static final String ACTION_PLAYLIST_LOADED = Audio610390_PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = Audio610390_PlaylistManager.PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = Audio610390_PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when known.
     */
    private static final String ACTION_ERROR = Audio610390_PlaylistManager.PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = Audio610390_PlaylistManager.PREFIX + "broadcast.PLAYLIST_SAVED";

    // Actions
    private static final String ACTION_LOAD = Audio610390_PlaylistManager.PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = Audio610390_PlaylistManager.PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = Audio610390_PlaylistManager.PREFIX + "action.SAVE";
    /**
     * Handled only in onStartCommand.
     */
    private static final String ACTION_CANCEL = Audio610390_PlaylistManager.PREFIX + "action.CANCEL";

    // Keys
    private final static String STATUS_KEY = "STATUS";

    // Extra-Keys
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistResult name, as in preferences.
     */
    private static final String EXTRA_STATUS = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME"; // used in ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
    /**
     * This and the next three ids are read only by ACTION_EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = Audio610390_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; // used in ACTION_LOAD

}
