/*
 * Plays one playlist at a time in a MediaPlayer and reports to the app through local broadcasts.
 * Commands arrive as service start actions (PLAY, PAUSE, STOP, PREV, NEXT) and through the binder.
 * Playlists arrive from managers through the static hooks, which post to the main thread and reach
 * the running service through instance. Every state change goes through setState, which updates
 * the playlist, broadcasts the change, drives the position ticks and switches the foreground
 * notification. A PLAY for a playlist not yet held fires the request's load intent, and the saved
 * track starts when that playlist arrives.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, in the background and in the foreground while
 * a track plays. Screens bind to it for its state and start it with its actions; it reports through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into playlist.playbackState by setState and sent by name in STATE_CHANGED.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.mivevo.lagubataknabasatriooffline.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 610389;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the static playlist hooks; read and written on the main thread. */
    private static AudioService instance;
    /**
     * Bound to the main looper, so the static hooks and the position ticks all run on the main
     * thread, whatever thread calls them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Track to start when a playlist requested for a PLAY arrives (see setAutoStart). */
    public int startIndex;
    /**
     * Set by a PLAY that had to load its playlist. It is cleared when a matching playlist arrives
     * or the load intent is cancelled.
     */
    private boolean autoStart;
    /**
     * null matches any delivered playlist.
     */
    private String autoStartPlaylistId;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept from the last PLAY that carried it and sent with every state broadcast.
     */
    private int playerType;

    /**
     * The chain ends at the first tick after the state leaves Playing. setState also removes
     * pending ticks before restarting them, so only one chain runs at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A manager loaded a playlist: it may be the one a PLAY waits for, or a newer copy of ours. */
    static void onPlaylistLoaded(final Playlist playlist) {
        post(playlist);
    }

    /** A manager expanded a playlist; handled as onPlaylistLoaded (a list without tracks is ignored). */
    static void onPlaylistExpanded(final Playlist playlist) {
        post(playlist);
    }

    /**
     * Both hooks share this path. The swap happens on the main thread like the rest of the
     * service's state, and a playlist delivered while no service runs is dropped.
     */
    private static void post(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((instance != null) && (playlist != null))
                    instance.refreshPlaylist(playlist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static hooks can reach the service; onDestroy clears it only if it still
        // points to this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8 on. Low importance with vibration off keeps
        // the player notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is honoured only while playing; a PAUSE during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREV.equals(action) && (playlist != null)) {
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // The system does not recreate the service after killing it, so playback needs a new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first, so none runs against a released player.
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist held, resuming it when paused on it and leaving it alone
     * when it already plays. Without a playlist for the request (none, or another screen's), the
     * request's PLAYLIST_LOAD_INTENT has the manager load it and the track starts once it arrives.
     */
    private void onPlayRequest(Intent intent) {
        // A PLAY without PLAYER_TYPE keeps the previous type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String owner = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without PLAYLIST_ID is served by whatever playlist is held.
        if ((playlist == null) || ((owner != null) && !owner.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            // Saved for refreshPlaylist, which starts this track once the requested playlist
            // arrives.
            startIndex = index;
            autoStart = true;
            autoStartPlaylistId = owner;
            // The request's title is shown while the playlist loads.
            broadcastText(intent.getStringExtra(EXTRA_TITLE));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // An invalid or missing index (-1) falls back to the current track, or else to the first.
        // For example, index 7 in a five-track list whose current track is 2 plays track 2.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        // A matching index is not enough: the item at that index must still be the loaded track,
        // because the playlist may have been replaced.
        boolean sameTrack = (index == playlist.getCurrentIndex())
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index));
        if (sameTrack && (state == PlaybackState.Paused)) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || (state == PlaybackState.Stopped)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /** Takes over a playlist a manager delivered, as described at onPlaylistLoaded. */
    private void refreshPlaylist(Playlist list) {
        // Empty lists are ignored, so a list without tracks can neither replace a playable list
        // nor satisfy a pending PLAY.
        if (list.getSize() == 0)
            return;
        // A pending PLAY takes the first list whose id matches its own, or any list when it named
        // none.
        if (autoStart && ((autoStartPlaylistId == null) || autoStartPlaylistId.equals(list.playlistId))) {
            autoStart = false;
            setPlaylist(list);
            list.setCurrentIndex(list.isValidIndex(startIndex) ? startIndex : 0);
            playCurrent();
        } else if ((list != playlist) && list.isSameAs(playlist)) {
            if (currentItem != null) {
                int index = list.indexOf(currentItem);
                // The track is looked up by item first, then by its uri alone when the item is not
                // found.
                list.setCurrentIndex((index != -1) ? index : list.indexOf(currentItem.uri));
            }
            list.shuffleMode = playlist.shuffleMode;
            list.repeatMode = playlist.repeatMode;
            list.playbackState = state;
            playlist = list;
        }
    }

    private void playCurrent() {
        // Any previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        if (item == null) {
            // With no playlist or no current item, playback stops and the service stops itself.
            stopPlayback();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the source is opened; through setState this already puts the
        // service in the foreground with its notification.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastText(getTitle());
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder. For example, folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns, because the player
                    // keeps its own reference to the file.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation is asynchronous, so network sources do not block the main thread;
            // onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Runtime failures such as an illegal player state or a bad uri also become an error
            // broadcast.
            fail(item, e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, playCurrent finds no item and stops.
        if (playlist != null)
            playlist.advance(Playlist.AdvanceReason.TRACK_END);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem, "MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item, String reason) {
        // Stopping first means the Stopped broadcast comes before the error broadcast. The message
        // is prefixed with the track title when a track is known.
        stopPlayback();
        broadcastError(((item != null) ? item.title + ": " : "") + reason);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // The service stops itself; a screen still bound to it keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist, so anything reading the playlist sees the same state as the
        // service.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Any pending tick is dropped. Entering Playing restarts the chain with an immediate
        // position broadcast.
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            positionUpdater.run();
        // Stopped removes the notification. Paused leaves the foreground but keeps a notification,
        // which the user can dismiss because it is not ongoing when paused. Preparing and Playing
        // hold the foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Title, play/pause, next and stop; a tap opens the screen that owns the playlist (its
     * playlistId is the screen's class name).
     */
    private Notification buildNotification() {
        boolean paused = (state == PlaybackState.Paused);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(getString(R.string.app_name))
                .setOngoing(!paused)
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.audio_play : R.string.audio_pause),
                        serviceIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), serviceIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop),
                        serviceIntent(ACTION_STOP));
        if ((playlist != null) && (playlist.playlistId != null)) {
            // playlistId is used as the class name of the screen to open. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing pending intent that has request code 0.
            Intent open = new Intent().setClassName(this, playlist.playlistId)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // Each call uses a different Intent action, so the pending intents stay distinct despite
        // sharing request code 0.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The -1 that getPosition returns when nothing is prepared is sent to receivers as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
        broadcast(intent);
    }

    private void broadcastText(String text) {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist that a PLAY request waits for starts playing when it arrives. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Nothing playing, preparing or paused, so a new track may start without interrupting one. */
    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Whether the current track comes over the network (a remote file or a live stream). */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isDownloadable();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its uri when untitled), or the no-track text. */
    public String getTitle() {
        if (currentItem == null)
            return getString(R.string.no_track);
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** Position in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // player is read only in Playing or Paused, where it has been prepared; in other states it
        // may be null or not ready.
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))
                ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        int duration = ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))
                ? player.getDuration() : -1;
        // Durations of zero or less become -1; for example, a live stream reporting 0 gives -1.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int position) {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) {
            // Seeks are ignored while preparing or stopped. The new position is broadcast at once
            // instead of waiting for the next tick.
            player.seekTo(position);
            broadcastPosition();
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these defaults are returned, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
