/*
 * Shows one playlist's tracks in a RecyclerView above a music control bar, and drives playback by
 * sending play, pause, stop, previous and next intents to the bound AudioService. The playlist is
 * built at once from bundled resource arrays or, when those arrays mark it expandable, loaded and
 * expanded by Audio610389_PlaylistManager, whose broadcasts replace the playlist field before
 * mergePlaylist and refreshAdapter pass it on. onStart binds the audio and cache services and
 * registers three local receivers, which onStop unbinds and unregisters again. Shuffle and repeat
 * modes are kept in shared preferences and copied into both the activity's and the service's
 * playlists.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and controls their playback
 * through the audio service.
 */
public class Audio610389 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * theme is enabled, and that answer decides whether a parent can be reached.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Obtained in onCreate, before onStart runs; each receiver that onStart registers through it
     * is unregistered through the same manager in onStop, so the two must stay paired.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 marks the color as not yet resolved; onCreate then replaces it with the theme's default
     * color. The share actions pass it to ColorHelper.getLabel to build their fallback text when
     * no track text is available.
     */
    int accentColor = -1;
    /**
     * Set from a real swatch color in onToolbarSwatchReady and used there as the background of the
     * music control bar; it keeps its default until that callback delivers a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTitleText. It is saved and restored across recreation, and
     * updateSeekBar, the Stopped state handler and the now-playing handler compare it with the
     * no-track string to decide whether the title may be replaced.
     */
    private String statusText;

    // Audio service:
    private AudioService service;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStop uses it to
     * decide whether unbindService must be called.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so a second onStart before the connection callback does
     * not request another bind; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Null while no receiver is registered; onStart creates and registers one only when it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart, before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Cache manager service:
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService rather than waiting for the connection callback, so it
     * is true as soon as the bind request was accepted; the disconnect callback and onStop reset
     * it.
     */
    private boolean cacheBound;
    /**
     * A new task is created on each cache service connection, since an AsyncTask can be executed
     * only once; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheControl cacheControl;
    // Set ringtone progress receiver:
    private SetRingtoneReceiver ringtoneReceiver;
    // Playlist manager:
    private Playlist playlist;
    /**
     * Receives the playlist manager's load, save, expand and error broadcasts; created and
     * registered in onStart only when null, and removed in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both auto play requests are consumed by onServiceConnected or by refreshAdapter, whichever
     * runs first with both a playlist and a service present.
     */
    private boolean autoPlayFirst; // request to auto play first track
    private int autoPlayTrack = -1; // request to auto play specified track
    /**
     * Derived from the bundled track types and files; it gates the playlist save in onStop and the
     * reload in onRestart, and is carried across recreation in the saved state bundle.
     */
    private boolean playlistExpandable; // true to expand the playlist
    /**
     * Set when the system asks for a retained non-configuration instance, which happens on a
     * configuration change, and cleared again on each onPause.
     */
    private boolean retainingState;
    /**
     * Set up in onCreate; several methods cast its adapter to TrackListAdapter, so no other
     * adapter type may be installed on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // UI controls:
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText and setTotalTimeText the first time text is set; the
     * blinker and stopBlinking do nothing while the current time view is still null.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Set to null in onStop and looked up again by updateSeekBar, so a bar from an earlier start
     * is not updated after the activity stops.
     */
    private SeekBar seekBar;
    /**
     * Only one of the two is visible at a time, as chosen by updatePlayControls; both route their
     * clicks to onClick.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Created on first use by showToast and then reused, with its text replaced for each new
     * message.
     */
    private Toast toast = null;
    private boolean needRefreshAction; // need to display refresh action?
    private MenuItem refreshItem; // keep track of the refresh action
    private boolean startProgress; // request to start refresh progress icon
    // Track info:
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog's loader is in flight;
     * it is saved as a Parcelable and restored by onCreate, and showTrackInfo, cancellation and
     * onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Loader task currently running, kept so cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoLoader infoLoader;
    /**
     * URI of the last live stream whose info request did not return OK. It is written from the
     * loader callback, hence volatile, and differsFromLastBad compares against it so that stream's
     * server is not queried again.
     */
    volatile String lastErrorHtml;
    /**
     * Inflated once in onCreateDialog and filled in onPrepareDialog each time the info dialog is
     * shown; onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState
     * while the dialog is showing and reapplied after layout in onPrepareDialog; showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed the info dialog's sections; in onPrepareDialog a null or
     * empty value hides that section's heading, divider line and text, except the title, which
     * falls back to a no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Ringtone request waiting for permission:
    private int pendingType = -1; // request code of the ringtone type
    private int pendingIndex = -1; // track index
    // Colors of the music controls:
    private int controlColor = 0xDFFFFFFF; // active controls and text
    private int inactiveColor = 0xDFFFFFFF; // inactive shuffle and repeat indicators
    /**
     * Display rotation read in onCreate; -1 until then, or if no display is returned.
     */
    private int lastRotation = -1;
    // Set to false to hide the related menu items:
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;
    // Flag for time view visibility while blinking:
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread's
     * looper, normally the main thread, where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * On connect the activity adopts the service's playlist when isSameAs says it is the same
     * list, so the rows show the service's current state; an empty or missing service playlist is
     * replaced by the activity's own, and any other list is left alone. Pending auto play requests
     * run afterwards.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The following steps check service for null before use rather than assume this cast
            // produced a live instance.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist swap below, so the seek bar reflects whichever playlist the
            // activity held when the connection arrived.
            updateSeekBar();
            // A service paused on this activity's playlist makes the current time blink at once,
            // so the paused state is visible on return.
            if ((service != null) && isPlayingPlaylist() &&
                    (service.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (service != null)) {
                Playlist saved = service.getPlaylist();
                if ((saved != null) && (saved.getSize() != 0)) {
                    // A non-empty service playlist that differs from this one is kept, so
                    // connecting never replaces a list the service is already holding.
                    if (playlist.isSameAs(saved)) {
                        // Use the service's playlist, which has the current state:
                        playlist = saved;
                        // Each place that hands a playlist to the service, or adopts its list,
                        // also zeroes startIndex; most also turn auto start off, and these calls
                        // are kept together.
                        service.startIndex = 0;
                        service.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(saved);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one; the activity's
                    // list is handed over with the same startIndex and auto start settings.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoStart(false);
                }
                // A specific track from the launching intent wins over the play-first request;
                // both flags are cleared afterwards so a request is carried out once only.
                if (autoPlayTrack >= 0) {
                    // Select specific track:
                    selectTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Select first track:
                    selectTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators come from getShuffleMode and getRepeatMode, which read stored
            // preferences first, not the modes of whichever playlist was just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service field keeps its last value, and bindPending
            // stays as it was.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it is pointed at the shared cache file, the per-activity
     * file is merged into it and deleted, and only then is a cache sync task started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio610389_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground and onPostExecute reach the
            // playlist, services and list through it.
            cacheSyncTask.owner = Audio610389.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last value here; code that uses it only checks it for null.
            cacheBound = false;
            cacheControl = null;
        }
    };

    // Toggles the current time view while blinking:
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the current time view has been looked up, so blinking before
            // any time text was set has no visible effect.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Update seek bar thru a Handler.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // -1 from getPosition stands for no position; the bar is given that value and
                    // the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while the service is
                    // playing, so pausing or stopping ends the loop and updateSeekBar starts it
                    // again later.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    // Use preferences to remember shuffle and repeat mode
    private SharedPreferences getPrefs() {
        // A fixed file name rather than the activity's own preferences file, which savePosition
        // and refreshAdapter use for scroll and playback data.
        return getSharedPreferences(
                "com.mivevo.lagubataknabasatriooffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored REPEAT_MODE value, defaulting to OFF; then the playlist's mode;
     * then the service's; then OFF. With preferences available the stored value decides, because
     * getString returns the stored name or the default and valueOf returns a constant or throws,
     * so the fallbacks apply only when getPrefs returns null. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as
     * default; the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes to the activity's own preferences: the first fully visible row, which refreshAdapter
     * scrolls back to, and, when a playlist exists, its playback state name and current index.
     * Nothing happens before layoutManager is created in onCreate.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example an empty list or a
            // row taller than the screen; that case is stored as 0, the top.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning, so the row is on disk before a
                    // refresh reloads the list.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Installs a TrackListAdapter on first use or swaps the current playlist into the existing
     * one, scrolls to the saved row and then handles auto play requests. A requested track is
     * selected only if isIdle() is true, or the service is paused holding a different playlist.
     * Example: autoPlayTrack 3 with the service paused on this same playlist leaves selection to
     * isIdle() alone, and autoPlayTrack becomes -1 either way.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter receives the activity three times, as context, click listener and context
        // menu listener.
        if (recyclerView.getAdapter() == null) {
            // First use of the adapter:
            int rowLayoutId = R.layout.audio_list_row_audio610389;
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, rowLayoutId));
        } else {
            // Update the adapter:
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePosition, or to the top when no row was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle auto play requests:
        if (playlist != null) {
            // Without a service nothing here is consumed, so both requests stay set until
            // onServiceConnected handles them.
            if (service != null) {
                if (autoPlayTrack >= 0) {
                    // Select specific track:
                    boolean isMatch = playlist.isSameAs(service.getPlaylist());
                    if (service.isIdle() || (service.isPaused() && (!isMatch))) {
                        selectTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    // Select first track:
                    boolean isMatch = playlist.isSameAs(service.getPlaylist());
                    if (service.isIdle() || (service.isPaused() && (!isMatch))) {
                        selectTrack(0);
                    }
                }
                // Cleared whether or not a track was selected, so a play-first request is tried
                // once per refresh with a service present.
                autoPlayFirst = false;
            }
        }
    }

    // Download playlist items from external source.
    private void expandPlaylist() {

        // Publishes an empty playlist carrying the key, modes and id, then starts the playlist
        // manager with the EXPAND action and the resource ids of the bundled arrays;
        // PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR broadcasts that follow.
        final String REFRESH_ACTION =
                "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.action.EXPAND";

        Intent intent = new Intent(REFRESH_ACTION, null, getApplicationContext(),
                Audio610389_PlaylistManager.class);

        // The key and playlistId match those of the static playlist built in onCreate, so both
        // describe this activity's list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio610389/playlist_1050993_898768_610389";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist empty = builder.build();

        // The empty playlist is handed over before the service is started, so it is in place when
        // the EXPAND request is processed.
        Audio610389_PlaylistManager.setCurrentPlaylist(empty);

        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610389_track_files);
        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610389_track_titles);
        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610389_track_descriptions);
        intent.putExtra(
                "com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610389_track_types);
        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME",
                "Audio610389_playlist.json");
        // Asks the manager to save the expanded list itself; the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Expands the refresh action view at once, or queues it through startProgress until
        // onCreateOptionsMenu has created the refresh item.
        startRefreshAnimation();

    }

    // Load and expand playlist if necessary.
    private void startLoad(long maxAgeMillis) {
        // Asks the playlist manager to load the saved JSON file no older than maxAgeMillis.
        // onCreate passes 0 when track info was open or loading and a day otherwise, onRestart a
        // day; a PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist.
        final String PLAYLIST_LOAD_ACTION =
                "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.action.LOAD";

        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, this,
                Audio610389_PlaylistManager.class);
        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME",
                "Audio610389_playlist.json");
        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610389_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // A parent activity is reachable only when the "material" theme check passes for this
        // activity.
        return themeChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Create play controls.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be obtained here, before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialized before any CacheSyncTask can run, since that task asks ConnectivityUtil
        // whether Wi-Fi and a network are available.
        ConnectivityUtil.init(this);

        setToolbarTitle(R.string.Audio610389_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady
            // looks up R.id.music_controls as a LinearLayout, so that id must end up on a
            // LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing the stub itself is hidden, so no empty area remains
            // where the controls would be.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control below sends its clicks to onClick, which dispatches on the view id; a
        // control missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Configure prev button:
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Configure next button:
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Configure shuffle button:
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Configure repeat button:
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so adapter updates need not
        // re-measure it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unresolved marker set at field declaration.
        if (accentColor == -1) {
            accentColor = ColorHelper.getDefaultThemeColor(this);
        }

        // Becomes true when the activity is recreated while track info was still loading; with
        // showingTrackInfo it makes the playlist load with a maximum age of 0.
        boolean wasSoonToShowInfo = false;
        if (savedInstanceState != null) {
            // The keys read here match those written in onSaveInstanceState; missing keys yield
            // false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasSoonToShowInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown again at once, so the title survives recreation
            // without waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initial requests to auto play the selected track:
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. Play-first starts off, so only an explicit track
            // from the intent auto plays.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading, no new load is started; on a fresh start the
        // expandable flags are derived here, otherwise they were restored from the bundle. A
        // running expansion restarts the refresh spinner.
        if (Audio610389_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean containsRemoteTrack = Playlist.isExpandable(
                        this, R.array.Audio610389_track_types, R.array.Audio610389_track_files);
                playlistExpandable = containsRemoteTrack;
                needRefreshAction = containsRemoteTrack;
            }
            // Add progress icon to menu item if expanding playlist:
            if (Audio610389_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Create list from bundled arrays or saved file:
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio610389_track_types, R.array.Audio610389_track_files);
            // Example of the age choice: returning with the info dialog open gives a maximum age
            // of 0 and forces a reload; otherwise a file saved up to 86,400,000 ms earlier is
            // accepted.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when coming back to track info, otherwise accept a day old playlist:
                long maxAgeOfPlaylist = (showingTrackInfo || wasSoonToShowInfo) ?
                        0 :
                        DateUtils.DAY_IN_MILLIS;
                startLoad(maxAgeOfPlaylist);
            } else {
                // No remote tracks - build static playlist:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // With no remote tracks the playlist is built synchronously from the four resource
                // arrays and shown at once; the same key is used by expandPlaylist.
                builder.key = "Audio610389/playlist_1050993_898768_610389";
                builder = builder.withResources(this,
                        R.array.Audio610389_track_files,
                        R.array.Audio610389_track_titles,
                        R.array.Audio610389_track_descriptions,
                        R.array.Audio610389_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // Modes come from getShuffleMode and getRepeatMode, so a static list starts in the
                // stored shuffle and repeat modes.
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads:
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation:
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // No display leaves lastRotation at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to derive the control colors from the toolbar theme;
        // onToolbarSwatchReady later passes a real title color.
        applyColors(-1); // use the toolbar theme's colors for icons and text
    }

    /**
     * Builds the two managed dialogs: the info dialog around trackInfoView, and an indeterminate
     * progress dialog whose cancel stops the loader. Their contents are set in onPrepareDialog,
     * which Android calls each time showDialog shows a managed dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DialogId.TRACK_INFO:
                // Inflated without a parent; the reference is kept so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Track info dialog is about to close!
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Track info dialog is about to close!
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DialogId.TRACK_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a loader runs: it is cancelled with
                        // interruption allowed, the pending item is dropped and removeDialog
                        // discards the cached dialog, so the next request builds a new one.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DialogId.TRACK_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled with interruption allowed and both references are dropped as the
        // activity is destroyed.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogId.TRACK_INFO:
                // Each of the artist, album, year, Shoutcast and description sections follows one
                // pattern: with non-empty text the heading, divider line and text view are shown
                // and the text set, otherwise all three are GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Update track info:
                    TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleField != null) {
                        // A null or empty title is replaced by the no-title string rather than
                        // hiding the title field.
                        titleField.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistField != null) {
                            artistField.setText(trackInfoArtist);
                            artistField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistField != null) {
                            artistField.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumField != null) {
                            albumField.setText(trackInfoAlbum);
                            albumField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumField != null) {
                            albumField.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearField != null) {
                            yearField.setText(trackInfoYear);
                            yearField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearField != null) {
                            yearField.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setText(trackInfoShoutcast);
                            shoutcastField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionField != null) {
                            descriptionField.setText(trackInfoDescription);
                            descriptionField.setVisibility(View.VISIBLE);
                            // Restore the scroll position:
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling before layout would be clamped to an empty range. Example:
                            // trackInfoScrollY 240 restores the description scrolled 240 pixels
                            // down.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionField != null) {
                            descriptionField.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DialogId.TRACK_GETTING_INFO:
                // Showing the progress dialog is what starts the fetch: a live stream goes to
                // RemoteTrackInfoLoader unless its URI failed last time, a bundled asset to
                // AssetTrackInfoLoader, and any other item to StreamTrackInfoLoader. Each path
                // ends in showTrackInfo, which removes this dialog.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.source.isLive()) {
                        // A stream whose previous request failed skips the server and goes
                        // straight to the info dialog with empty server details.
                        if (this.differsFromLastBad(item.uri)) {
                            // Get track info from the stream's server:
                            pendingItem = item;
                            TrackInfoLoader.Callback listener = new TrackInfoLoader.Callback() {
                                @Override
                                public final void onLoad(TrackInfoLoader.Status status, AudioItem loaded, LoadedTrack track) {
                                    // A failed result records this URI as the last bad one, but the
                                    // dialog is still shown, with empty server details.
                                    if (status != TrackInfoLoader.Status.OK) {
                                        // Remember the server that gave no status:
                                        lastErrorHtml = item.uri;
                                        track = LoadedTrack.empty();
                                    }
                                    showTrackInfo(item, track);
                                }
                            };
                            // The loader is stored in infoLoader before it starts, so a cancel
                            // that arrives at once can still stop it.
                            RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(listener, item);
                            infoLoader = remoteLoader;
                            remoteLoader.execute(new String[]{item.uri});
                        } else {
                            // No status page for this server:
                            showTrackInfo(item, LoadedTrack.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoLoader.Callback listener = new TrackInfoLoader.Callback() {
                            @Override
                            public final void onLoad(TrackInfoLoader.Status status, AudioItem loaded, LoadedTrack track) {
                                showTrackInfo(item, track);
                            }
                        };
                        // The listener ignores the status, so a failed asset or stream load still
                        // reaches showTrackInfo with whatever track the loader passes.
                        if (item.isAsset()) {// bundled asset
                            AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener, item);
                            infoLoader = assetLoader;
                            try {
                                String assetPath = item.uri;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder, or a playlist still loading, opens "a.mp3".
                                if (playlist != null && playlist.folder != null && !("".equals(playlist.folder))) {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }
                                // openFd throws an IOException when the asset cannot be opened;
                                // the catch below then clears the loader state and shows the
                                // dialog with empty info.
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetLoader.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                // Posted, so showTrackInfo runs after this onPrepareDialog call
                                // has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, LoadedTrack.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // External file - get the metadata:
                            StreamTrackInfoLoader streamLoader = new StreamTrackInfoLoader(listener, item);
                            infoLoader = streamLoader;
                            streamLoader.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog removes itself on a later pass of
                    // the handler, rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DialogId.TRACK_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when showShareAction is
     * false. The refresh item is kept only when needRefreshAction is set, and a spinner queued by
     * startRefreshAnimation before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class overload that also takes the inflater and a flag, here false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is about to show, so toggles made through the control bar buttons
     * are reflected. Example: SHUFFLE checks shuffle_mode_on; ONE_TRACK checks repeat_mode_single,
     * ALL_TRACKS repeat_mode_all, and OFF or any other mode repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * processed false passes the item on to the base class, which then decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = true;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save current position:
                savePosition();
                // Refresh the playlist by downloading resources from external source:
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text sources in order: the service's title, unless it is the no-track
                // placeholder, followed by a space and the URI when the track shows it; without a
                // service track, the playlist's current item through getNowPlayingText; with
                // neither, the app label.
                String nowPlaying = "";
                if ((service != null) && (service.hasTrack())) {
                    // Include title or track name:
                    String title = service.getTitle();
                    if ((title != null) && (title.length() > 0) &&
                            (!(title.equals(getString(R.string.no_track))))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    // Also include the track's URI if it shows:
                    AudioItem track = service.getCurrentItem();
                    if ((track != null) && track.isUriShown()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else {
                    // Indicate selected track:
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem selected = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(selected);
                    }
                }
                // An empty text here falls back to the listening_to string formatted with the
                // label for accentColor.
                if (nowPlaying.length() == 0) {
                    // Use app name instead:
                    nowPlaying = getString(R.string.listening_to,
                            ColorHelper.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            // Repeat choices need a playlist; without one the item is left to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            // Shuffle choices apply the mode with no toast and still leave processed false, so the
            // base class also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // Stop goes to the service through its stop action, and processed stays true even
            // without a service.
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                processed = true;
            }
        }
        return processed;
    }

    /**
     * Saves the scroll row and playback info on each pause; retainingState is cleared and set
     * again only when a retained instance is requested.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingState = false;
    }

    /**
     * For refreshable playlists the manager's last recorded status decides: EXPANDED starts a
     * fresh expansion and returns, SAVED loads the file accepting a day old copy, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistResult status = Audio610389_PlaylistManager.readStatus(this);
            if (status == PlaylistResult.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistResult.SAVED) {
                startLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, under the same keys. The info dialog's scroll offset
     * is stored only while the dialog shows; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current offset is taken from the live scroll view, so the field is refreshed just
        // before being saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a preference changed elsewhere applies
        // after returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 0. BIND_AUTO_CREATE creates the service if it is
        // not running; the connection callback arrives later, so service may still be null in code
        // that runs before it.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent intent = new Intent("com.mivevo.lagubataknabasatriooffline.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound the same way; its connection starts the cache sync task.
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a refused bind leaves it false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver to receive events from audio service:
        if (serviceReceiver == null) {
            // Registered with the default category, matching broadcasts that carry one of these
            // five audio service actions.
            IntentFilter filter = new IntentFilter("com.mivevo.lagubataknabasatriooffline.broadcast.STATE_CHANGED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Create broadcast receiver to receive events from the set ringtone
        // service:
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create broadcast receiver to receive events from the playlist manager:
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet this shows the disabled no-track state; onServiceConnected calls
        // updateSeekBar again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A refreshable playlist is saved unless the manager reports a save in progress, so a
        // second save is not requested on top of it.
        if (playlistExpandable) {
            if (!Audio610389_PlaylistManager.isSaving(this)) {
                // Save playlist (may include appended remote items):
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service:
        if (serviceBound) {
            // bindPending is cleared with serviceBound, so the next onStart requests a new bind.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Clean up the receivers:
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Make sure we can't get a stale seek bar:
        titleView = null;
        seekBar = null;

        // Also clears startProgress, so a queued spinner request does not survive the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color: the control bar background stays as it was, but titleColor is
        // still applied to the controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and asks it to play the playlist's
        // current index, or 0 without a playlist, with player type 0.
        if (id == R.id.play) {
            if (service != null) {
                // Make sure playlist is ready:
                service.setPlaylist(playlist);
                service.startIndex = 0;
                // Request playback of current track:
                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                // Request pause:
                Intent intent = new Intent(service.getPauseAction(), null,
                    this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                // Stop the service:
                Intent intent = new Intent(service.getStopAction(), null,
                        this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise they
            // move the local selection and redraw the rows, or toast when there is no playlist.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getPrevAction(), null,
                        this, service.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null,
                        this, service.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        selectTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track rows store their position as the menu item id and the action as the group id (see
        // onItemContextMenu). -1 marks an item not built that way.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id names the action; position, read from the item id, is the track row it
        // applies to.
        int id = item.getGroupId();
        switch (id) {
            case GroupId.TRACK_INFO:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        selected.source.isLive();
                        // Setting pendingItem and then showing the progress dialog starts the info
                        // fetch inside onPrepareDialog.
                        pendingItem = selected;
                        showDialog(DialogId.TRACK_GETTING_INFO);
                    }
                }
                break;
            case GroupId.RINGTONE:
                // Each sound type needs write settings access on Android 6.0 and later; without it
                // the user is asked first, and the request waits in pendingType and pendingIndex.
                if (showRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RequestCode.REQUEST_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettings(RequestCode.REQUEST_RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case GroupId.NOTIFICATION:
                if (showNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RequestCode.REQUEST_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettings(RequestCode.REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            case GroupId.ALARM:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RequestCode.REQUEST_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettings(RequestCode.REQUEST_ALARM_PERMISSION, position);
                    }
                }
                break;
            case GroupId.SHARE:
                if (showShare) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String nowPlaying = getNowPlayingText(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ColorHelper.getLabel(this, accentColor));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Plays a downloadable, non-live row through the cache: a play intent for this row,
            // with playlist id, manager prefix and title, is wrapped in a PendingIntent and handed
            // over with the download request.
            case GroupId.CACHE_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if ((selected != null) && selected.isDownloadable() && !selected.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestIds, because
                        // with flags 0 an existing PendingIntent that differs only in extras would
                        // be returned instead of a new one.
                        int requestCode = RequestIds.nextId();
                        Playlist current = playlist;
                        String title = selected.title;
                        // Intent that plays the track once it is downloaded:
                        Intent playIntent = new Intent("com.mivevo.lagubataknabasatriooffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYLIST_ID",
                                    current.playlistId);
                        }
                        playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio610389_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TITLE", title);
                        }
                        // A second PendingIntent, for loading this activity's playlist file,
                        // travels inside the play intent as an extra.
                        Intent loadIntent = Audio610389_PlaylistManager.createLoadIntent(this,
                                "Audio610389_playlist.json");
                        playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.nextId(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with autoplay set and the play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivevo.lagubataknabasatriooffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GroupId.CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    // Same as the play case, but the download starts without autoplay; live
                    // streams and rows that are not downloadable are ignored.
                    if ((selected != null) && selected.isDownloadable() && !selected.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selected.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivevo.lagubataknabasatriooffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case GroupId.CACHE_CANCEL:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // as for download and delete.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case GroupId.PLAY:
            case GroupId.PLAY_NOW:
                selectTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GroupId.PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if ((service != null) && (playlist != null) &&
                        playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;
            case GroupId.STOP:
                if ((service != null) && (playlist != null) &&
                        playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;
            case GroupId.RESTART:
                // Restart resets progress to 0. For the current track of this playlist the service
                // also seeks to 0; for any other row only the cache's stored progress is reset,
                // which needs the cache service. The rows redraw only when something changed.
                if ((service != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Rewind the current track:
                        service.startIndex = 0;
                        service.setAutoStart(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GroupId.CACHE_DELETE:
                // Deleting works with or without the bound cache service, falling back to a DELETE
                // intent carrying the track URI.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivevo.lagubataknabasatriooffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI",
                                    selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Each entry carries its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. An invalid position gives an empty menu, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GroupId.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // No item associated with position:
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && isPhoneCapable()) {
                menu.add(GroupId.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(GroupId.NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(GroupId.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(GroupId.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The result code is ignored: canWriteSettings is asked again, and when access is
            // granted the remembered request resumes; otherwise it is discarded.
            case RequestCode.REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Permission granted!
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        setRingtoneWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    // Permission denied
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is stored in statusText even when the title view is missing, so it is saved and
     * restored with the state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up once and kept; blinking relies on this field being set here.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only when a service exists, this activity has a playlist and isSameAs matches it with
     * the service's playlist; many UI updates are skipped otherwise.
     */
    private boolean isPlayingPlaylist() {
        if (service == null) {
            return false;
        }
        if ((playlist != null) && (playlist.isSameAs(service.getPlaylist()))) {
            return true;
        }
        return false;
    }

    /**
     * Looks the seek bar up again on each call. For this playlist it sets max to the duration,
     * shows position and total time, starts the one second progress loop when playing and attaches
     * a listener that seeks on user drags; otherwise it disables the bar and shows the no-track
     * state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((service != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    // Initialize the seek bar:
                    seekBar.setMax(service.getDuration());
                    // The title is replaced only when the title view has not been looked up, no
                    // status text exists, or the status is the no-track placeholder, so an error
                    // message stays.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(service.getTitle());
                    }
                    String position = "0:00";
                    int seekPosition = service.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        position = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);
                    String totalTime = "0:00";
                    int duration = service.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    // Started only while playing; progressUpdater keeps reposting itself until
                    // playback stops.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Set new position for service:
                            if (service != null) {
                                // isPlayingPlaylist is checked again on each drag, since the
                                // service may have switched playlists after the listener was
                                // attached.
                                if (isPlayingPlaylist()) {
                                    service.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // Initialize play and pause buttons:
                boolean isPlaying = service.isPlaying();
                updatePlayControls(isPlaying);
            } else {
                // Another playlist is playing, or none:
                seekBar.setEnabled(false);
                // Another playlist playing, or none, leaves the bar at 0 with the play button
                // showing and the time not blinking.
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Unlike updateSeekBar this keeps a found bar and leaves max, listener and total time as they
     * are.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Save tracks in playlist order.
    private void savePlaylist() {
        // Publishes the current playlist through setCurrentPlaylist before starting the SAVE
        // action, the same hand-over expandPlaylist uses for its empty list.
        Intent intent = new Intent(
                "com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.action.SAVE", null, this,
                Audio610389_PlaylistManager.class);
        intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME",
                "Audio610389_playlist.json");
        Audio610389_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            // Without a TelephonyManager the device counts as phone capable; only PHONE_TYPE_NONE
            // returns false.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    // Blink the current time while playback is paused.
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it ends the blinking and
        // leaves the time visible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            // Make sure time indicator is visible:
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // A playing state is downgraded when the service plays another list, so the play button
        // shows for this playlist; only one of play and pause is visible afterwards.
        if (isPlaying) {
            isPlaying = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text for an item. Example: title "Song", artist "A", no album and year "1990"
     * give "Song (A, 1990)", followed by a space and the URI if shown. An empty title uses the URI
     * alone, and a null item leaves the text empty before it is formatted into the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;
                // Include track metadata (artist, album, year) if available:
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Also include track's URI if it shows:
                if (item.isUriShown()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void selectTrack(int position) {
        // The playlist's current index is set even when no row item exists at that position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Play is requested only when the adapter has an item at the position and a service
        // exists; the playlist is handed over with the TRACK_INDEX extra.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            if (service != null) {
                // Set the playlist and track index so we can start:
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoStart(false);
                // Signal the service:
                Intent intent = new Intent(service.getPlayAction(), null,
                        this, service.getClass());
                intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView lets the following updateSeekBar set the new track's title.
                titleView = null;
                // Bind and prepare seek bar:
                if (!serviceBound) {
                    // When not bound, the same play intent is used for the bind;
                    // onServiceConnected then updates the seek bar.
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneType value to its label. Any other value throws IllegalArgumentException; for
     * example, 3 lies between NOTIFICATION 2 and ALARM 4 and is rejected.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneType.RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneType.NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneType.ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void setRingtone(int position, int type) {
        // Checks run in order, each stopping with a toast: external storage mounted, playlist
        // present, item at a valid index, not a live stream, and a phone radio for the ringtone
        // type. Passing all, the item, the playlist folder and the type go to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Cannot write to external storage:
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (item != null) {
                if (item.source.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && (type == RingtoneType.RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 this access needs no runtime grant, so the result stays true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Remembers the request, then shows a rationale. OK opens the system write settings screen for
     * this package, whose result arrives in onActivityResult; cancel, back or any other button
     * clears the remembered request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled!
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivevo.lagubataknabasatriooffline");
                                intent.setData(uri);
                                startActivityForResult(intent,
                                        RequestCode.REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, listener, cancelListener);
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRingtoneWithPermission(int type, int position) {
        // The request code given to requestPermissions is the sound's request code itself, 1, 2 or
        // 3, so onRequestPermissionsResult can tell the sound type from it. Example: NOTIFICATION
        // request 2 maps to RingtoneType.NOTIFICATION 2, and ALARM request 3 maps to
        // RingtoneType.ALARM 4.
        pendingType = type;
        pendingIndex = position;
        int permissionResult =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the dialog's OK button issues the request, using
            // pendingType as the code.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // Explain why the permission is needed before asking again:
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled!
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio610389.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, listener, cancelListener);
                return;
            } else {
                // The result will be received in onRequestPermissionsResult():
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The pending fields stay set, because the permission result reads pendingIndex to
                // pick the track.
                ActivityCompat.requestPermissions(this, permissions, type);
                return;
            }
        }
        // Permission granted!
        switch (type) {
            // An unknown type falls through without action; the pending fields are cleared either
            // way.
            case RequestCode.REQUEST_RINGTONE_PERMISSION:
                setRingtone(position, RingtoneType.RINGTONE);
                break;
            case RequestCode.REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(position, RingtoneType.NOTIFICATION);
                break;
            case RequestCode.REQUEST_ALARM_PERMISSION:
                setRingtone(position, RingtoneType.ALARM);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Empty grant arrays mean the request was interrupted and count as a denial. The track comes
     * from pendingIndex, and both pending fields are cleared after any code, the default one
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case RequestCode.REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneType.RINGTONE);
                }
                break;
            }
            case RequestCode.REQUEST_NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneType.NOTIFICATION);
                }
                break;
            }
            case RequestCode.REQUEST_ALARM_PERMISSION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneType.ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(code, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // With the refresh item present its action view expands now; otherwise startProgress
            // queues it for onCreateOptionsMenu.
            startProgress = false;
        } else {
            // Queue progress icon to start as soon as action bar is ready:
            startProgress = true;
        }
    }

    /**
     * Collapses the action view when the item exists and drops any queued start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cancel any pending requests:
        startProgress = false;
    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as known bad and is never queried. Example: with lastErrorHtml null, any
        // non-null URL gives true.
        return ((url != null) && (!(url.equals(lastErrorHtml))));
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Null or empty messages are ignored; one Toast is created and then reused, with its
            // text replaced for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the contrast color of the toolbar theme's color as control color; any other
     * value is used directly. Inactive color is the theme color blended with the control color, or
     * equal to the control color when no toolbar theme attribute resolves. If -1 is passed and no
     * theme resolves, controlColor keeps its previous value.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.contrastColor(ThemeUtils.resolveThemeColor(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        inactiveColor = controlColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeColor(this, themeId), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle and repeat start with the inactive color; updateShuffleIndicator and
            // updateRepeatIndicator later switch them to the control color when a mode is on.
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the shuffle icon with the inactive tint; SHUFFLE keeps the icon
            // and uses the control tint; any other mode gets the icon and inactive tint and
            // returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's playlist takes the mode and is shuffled for SHUFFLE; the service's
        // playlist takes it too, and the indicator, the stored PLAYLIST_MODE preference and an
        // optional toast follow.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's list unless it is the one already shuffled:
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one
            // icon with the control tint, ALL_TRACKS the plain repeat icon with the control tint;
            // any other mode returns early with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, then the activity's playlist, takes the mode; the indicator, the stored
        // REPEAT_MODE preference and an optional toast follow, so getRepeatMode returns the new
        // mode afterwards.
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    void showTrackInfo(final AudioItem item, final LoadedTrack track) {
        // Called from loader callbacks or the failed-asset path, possibly off the main thread;
        // loader state is cleared at once, and the dialog work is posted to the handler.
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DialogId.TRACK_GETTING_INFO);
                    // Format retrieved data for display:
                    if ((track != null) && (track != LoadedTrack.empty())) {
                        // With loaded data, a non-empty track name is added below the item title
                        // after two line separators, and the Shoutcast section lists online
                        // status, current and total listeners, peak, maximum and bitrate.
                        String newLine = System.getProperty("line.separator");
                        String trackName = track.getName();
                        boolean hasTrackName = (trackName.length() > 0);
                        // With a track name, the title reads the track title, two line
                        // separators, then the track name.
                        trackInfoTitle = (hasTrackName ? item.title + newLine + newLine +
                                track.getName() : item.title);
                        // A zero onlineStatus selects the offline string; any other value selects
                        // online.
                        trackInfoShoutcast = getString(track.onlineStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        track.currentListeners, track.totalListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    // Hand the loaded playlist to the audio service, keeping its current track.
    private void mergePlaylist(Playlist newList) {

        // Hands a loaded list to the service. When the service already has a list that does not
        // contain the activity's playlist, only a list isSameAs matches is merged, keeping the
        // service's current track; a differing list returns without changing the service. The new
        // list then takes the service's playback state and becomes its playlist.
        if ((service != null) && (newList != null)) {

            Playlist oldList = service.getPlaylist();
            if (oldList != null) {

                Playlist.prepare();
                if (!oldList.contains(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }

                    // Try to find and preserve current track:
                    int fallbackIndex = oldList.getCurrentIndex();
                    // Example: old index 4 still holds the service's current item, so 4 is kept.
                    // If not, the new list is searched for the current item, then for its URI; -1
                    // from both leaves the new list's index unchanged.
                    if ((fallbackIndex == -1) ||
                            (!(AudioItem.isSameTrack(oldList.getItem(fallbackIndex), service.getCurrentItem())))) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            fallbackIndex = newList.indexOf(currentItem);
                            if (fallbackIndex == -1) {
                                // Try URI match:
                                fallbackIndex = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            fallbackIndex = -1;
                        }
                    }

                    // An out-of-range index, including -1, leaves the new list's own current index
                    // in place.
                    if (newList.isValidIndex(fallbackIndex)) {
                        newList.setCurrentIndex(fallbackIndex);
                    }

                }

                // Reflect current player state in merged object:
                newList.playbackState = service.getPlaybackState();

            }

            // startIndex is zeroed as in the other places that hand a playlist to the service.
            service.setPlaylist(newList);
            service.startIndex = 0;
        }
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static class DialogId {
        static final int TRACK_INFO = 2;
        static final int TRACK_GETTING_INFO = 3;
    }
    /**
     * Context menu group ids, one per row action; onItemContextMenu adds entries with five of
     * them, and onContextItemSelected dispatches on all of them.
     */
    private class GroupId {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int CACHE_PLAY = 11;
        static final int CACHE_DOWNLOAD = 12;
        static final int CACHE_CANCEL = 13;
        static final int PLAY = 14;
        static final int PLAY_NOW = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESTART = 18;
        static final int CACHE_DELETE = 19;
    }
    /**
     * The three sound codes double as runtime permission request codes; the write settings code is
     * used with startActivityForResult.
     */
    private class RequestCode {
        static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
        static final int REQUEST_RINGTONE_PERMISSION = 1;
        static final int REQUEST_NOTIFICATION_PERMISSION = 2;
        static final int REQUEST_ALARM_PERMISSION = 3;
    }
    /**
     * Values passed to SetRingtoneService as the ringtone type, and mapped to labels by
     * getTypeLabel.
     */
    private class RingtoneType {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 4;
    }

    /**
     * Registered in onStart for the set ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivevo.lagubataknabasatriooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivevo.lagubataknabasatriooffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, merge it
     * into the service and refresh the rows; NOT_LOADED starts an expansion; an ERROR with
     * ERROR_EXPANDING stops the spinner; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the previous one, in which case the service is then switched
                // to the new list outright.
                boolean playFirst = ((service != null) && ((service.getPlaylist() == null) ||
                        (service.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610389_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Apply saved modes:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; the EXPANDED branch does not save,
                    // since expandPlaylist asked for saving after expanding.
                    savePlaylist();
                    if (playFirst) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((service != null) && isPlayingPlaylist() &&
                            (service.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playFirst = ((service != null) && ((service.getPlaylist() == null) ||
                        (service.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio610389_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Use saved properties:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the LOADED branch, no seek bar update or blinking follows here; the
                    // spinner is stopped whether or not a playlist was available.
                    if (playFirst) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                // Download or refresh of remote resource is complete:
                stopRefreshAnimation();
            } else if ("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivevo.lagubataknabasatriooffline.Audio610389.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistResult constant.
                    PlaylistResult status = PlaylistResult.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stopped expanding list from remote resource:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds a different playlist or no
            // service is present.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivevo.lagubataknabasatriooffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.extra.STATE");
                intent.getIntExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button, resets the time and titles the track; Stopped
                // resets the bar and clears a real title; Playing refreshes the seek bar; Paused
                // shows the play button and blinks the time. The rows redraw afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (service != null) {
                            setTitleText(service.getTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        // Start with seek bar at the beginning:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                (!(statusText.equals(getString(R.string.no_track))))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivevo.lagubataknabasatriooffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar:
                if (seekBar != null) {
                    // A missing position extra reads as 0, moving the bar to the start.
                    int position = intent.getIntExtra(
                            "com.mivevo.lagubataknabasatriooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivevo.lagubataknabasatriooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update title text:
                String text = intent.getStringExtra(
                        "com.mivevo.lagubataknabasatriooffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; while stopped, a real status title
                // is cleared to an empty string instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (service != null) {
                    if ((service.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!(statusText.equals(getString(R.string.no_track))))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mivevo.lagubataknabasatriooffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivevo.lagubataknabasatriooffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivevo.lagubataknabasatriooffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist,
         * services and list through it.
         */
        Audio610389 owner;

        /**
         * True only with a bound cache service and a non-empty path whose mapped file exists on
         * disk.
         */
        private boolean isFileReady(String filePath) {
            return ((owner.cacheService != null) && (filePath != null) &&
                    (filePath.length() > 0) && (new File(owner.cacheService.getFilePath(filePath)).exists()));
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateDisplay = false;
            // Runs on a worker thread over the playlist, stopping early once cancelled, and does
            // nothing without both a playlist and a bound cache service. The result tells
            // onPostExecute whether any cache entry changed.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean wifiReady = ConnectivityUtil.isWifi();
                boolean isOnline = ConnectivityUtil.isOnline();
                if (owner.service != null) {
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.service.getPlaylist());
                    // When the service plays another list, isCurrent is compared against an empty
                    // item.
                    AudioItem serviceItem = (playingPlaylist ? owner.service.getCurrentItem() :
                            AudioItem.empty());
                    int count = owner.playlist.getSize();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem playerItem = owner.playlist.getItem(index);
                        if (playerItem != null) {
                            String url = playerItem.uri;
                            boolean isCurrent = playerItem.isCurrent(serviceItem);
                            if (owner.cacheService.isCached(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                // Kept-offline entries lose their download flag unless Wi-Fi is up
                                // and the file exists; DOWNLOADED entries get the flag under that
                                // same condition, and otherwise their status drops to NONE.
                                if (item.keepOffline) {
                                    if (!((wifiReady) && (isFileReady(item.filePath)))) {
                                        owner.cacheService.setDownloadFlag(url, false);
                                        updateDisplay = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if ((wifiReady) && (isFileReady(item.filePath))) {
                                        owner.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    updateDisplay = true;
                                }
                                CacheItem.Status state = item.status;
                                // QUEUED entries start downloading only when online and the track
                                // is downloadable and not live; PLAYING or STREAMING entries that
                                // are no longer the current track become STOPPED.
                                if ((isOnline) && (state == CacheItem.Status.QUEUED)) {
                                    if (playerItem.isDownloadable() && !(playerItem.source.isLive())) {
                                        owner.cacheService.downloadFile(playerItem.uri);
                                    }
                                } else if (((state == CacheItem.Status.PLAYING) ||
                                        (state == CacheItem.Status.STREAMING)) &&
                                        (!playingPlaylist || !isCurrent)) {
                                    // Not the current track any more:
                                    owner.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    updateDisplay = true;
                                }
                            }
                            // Reflect the player's state in the current item's cache status:
                            if (playingPlaylist && (isCurrent)) {
                                // The current track's cache status follows the player: STREAMING
                                // or PLAYING while playing, PAUSED while paused.
                                CacheItem.Status status;
                                if (owner.service.isPlaying()) {
                                    if (owner.service.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else if (owner.service.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status, and nothing is marked as changed for it.
                                    continue;
                                }
                                owner.cacheService.setStatus(url, status);
                                updateDisplay = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the offline flags and DOWNLOADED statuses are brought
                    // in line, using the same Wi-Fi and file checks as above.
                    int count = owner.playlist.getSize();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.keepOffline) {
                                    if ((wifiReady) && (isFileReady(cacheItem.filePath))) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloadFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if ((wifiReady) && (isFileReady(cacheItem.filePath))) {
                                        owner.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                updateDisplay = true;
                            }
                        }
                    }
                }
            }
            // Boxed, because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(updateDisplay);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && needUpdate.booleanValue() && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
