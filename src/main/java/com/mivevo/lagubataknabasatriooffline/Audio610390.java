/*
 * Shows a playlist of audio tracks with transport controls and keeps it in step with two bound
 * services: AudioService, which plays the tracks, and AudioCacheService, which tracks downloads.
 * onCreate either builds the playlist directly from array resources or, when Playlist.isExpandable
 * says so, asks Audio610390_PlaylistManager to load or expand it. PlaylistManagerReceiver then
 * installs the result and hands it to the service through syncServicePlaylist. onStart binds both
 * services and registers three local broadcast receivers, which onStop unbinds and unregisters
 * again, so the services and receivers are only live between those two calls. Context-menu actions
 * are routed by menu group id, and shuffle and repeat modes live in a private preferences file
 * that is copied into both the local and the service playlist on every change.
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivevo.lagubataknabasatriooffline.Playlist.AdvanceReason;
import com.mivevo.lagubataknabasatriooffline.Playlist.PlaylistSource;
import com.mivevo.lagubataknabasatriooffline.Playlist.RepeatMode;
import com.mivevo.lagubataknabasatriooffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons wired up in onCreate and as both item
 * listeners of TrackListAdapter, so a tap on a row arrives in onItemClick and a long-press arrives
 * in onItemContextMenu.
 */
public class Audio610390 extends AndromoActivity
    implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio610390_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isEnabled(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 is the one handleWriteSettingsPermission passes when it opens the
			// system WRITE_SETTINGS screen. resultCode is not consulted here; instead the grant is
			// read back through canWriteSettings.
			case 50:
				// Returning from the WRITE_SETTINGS permission screen.
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					// Retry the pending ringtone request, which still needs the
					// WRITE_EXTERNAL_STORAGE permission check.
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						handleStoragePermission(
								pendingPermissionRequest, pendingPermissionTrack);
					}
				} else {
					// If permission has been denied, cancel any pending ringtone request.
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the view id. Play, pause and stop do nothing while the service is unbound.
		// Prev and next fall back to moving the local playlist cursor when the service is not
		// playing this playlist.
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Handing over the playlist before sending PLAY makes TRACK_INDEX refer to this
				// activity's list. startIndex is reset to 0 everywhere this class hands a playlist
				// to the service.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Start the service playing that track. If the track is already
				// playing, this command will be ignored.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				// With no playlist the index falls back to 0, the first track.
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause the current track.
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				// Stop the current track.
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isPlayingThisPlaylist is true only with a non-null audioService, so the service
			// calls inside this branch need no separate null check.
			if (isPlayingThisPlaylist()) {
				// Play the previous track in the current playlist.
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					// No track is playing this playlist, so just go back to previous
					// track in the playlist.
					playlist.previous();

					// Update the list if it is visible.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Play the next track in the current playlist.
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					// No track is playing this playlist, so just advance to next
					// track in the playlist.
					playlist.advance(AdvanceReason.MANUAL);

					// Update the list if it is visible.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
			// The starting point is read from the preference file rather than from the playlist,
			// so the button always acts on what was last saved.
			ShuffleMode mode = getSavedShuffleMode();

			String toastText;
			if (mode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(mode, toastText);
		} else if (id == R.id.indicator_repeat) {
			String toastText;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a saved
			// ONE_TRACK is replaced by ALL_TRACKS with the repeating-all toast. Any other value
			// returns without changing anything.
			RepeatMode mode = getSavedRepeatMode();
			switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					toastText = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					toastText = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					toastText = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}

			setRepeatMode(mode, toastText);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem clickedItem;
		Intent intent;

		int id = item.getItemId();

		// An item id of -1 carries no track index, so the item is left to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(1, id);
					} else {
						handleWriteSettingsPermission(1, id);
					}
				}
				return true;
			case 2:
				// Notification
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, id);
					} else {
						handleWriteSettingsPermission(2, id);
					}
				}
				return true;
			case 3:
				// Alarm
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, id);
					} else {
						handleWriteSettingsPermission(3, id);
					}
				}
				return true;
			case 4:
				// Share
				if (shareMenuEnabled) {
					intent = null;

					// Shares one plain-text line describing the clicked track through ACTION_SEND,
					// using the same label buildTrackLabel gives the options-menu share. Each
					// missing piece shows its own toast and sends nothing.
					if (playlist != null) {
						clickedItem = playlist.getItem(id);
						if (clickedItem != null) {
							String status = buildTrackLabel(clickedItem);

							if (status.length() == 0) {
								status = getString(R.string.listening_to,
										ColorHelper.getLabel(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 6:
				// Track Info
				if (playlist != null) {
					clickedItem = playlist.getItem(id);

					if (clickedItem != null) {
						clickedItem.source.isLive();
						pendingItem = clickedItem;
						showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 11:
				// Play and download
				if (playlist == null)
					return true;

				clickedItem = playlist.getItem(id);
				// An index without an item, an item not marked downloadable and a live stream are
				// all skipped silently.
				if ((clickedItem == null) || !clickedItem.isDownloadable()
						|| clickedItem.source.isLive())
					return true;

				// The play intent is wrapped in a PendingIntent so AudioCacheService can start
				// playback on its own later. It also carries the playlist id, the manager prefix
				// and a second PendingIntent made from the manager's load intent. Each
				// PendingIntent gets a fresh request id from RequestIds because, with flags 0, an
				// intent differing only in extras under the same request code would return the
				// existing PendingIntent with its old extras.
				int requestId = RequestIds.nextId();
				Playlist currentPlaylist = playlist;
				String title = clickedItem.title;

				// Intent that starts the given track on the audio service.
				Intent playIntent = new Intent("com.mivevo.lagubataknabasatriooffline.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TRACK_INDEX", id);
				playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYLIST_ID",
							currentPlaylist.playlistId);
				}
				playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYLIST_MANAGER_PREFIX",
						Audio610390_PlaylistManager.getPrefix());
				if ((title != null) && !title.isEmpty()) {
					playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TITLE", title);
				}

				Intent loadIntent = Audio610390_PlaylistManager.createLoadIntent(this,
						"Audio610390_playlist.json");
				playIntent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestIds.nextId(), loadIntent, 0));

				// Wrap this intent into a pending intent for the download service.
				PendingIntent playPendingIntent = PendingIntent.getService(this,
						requestId, playIntent, 0);

				if (playPendingIntent != null) {
					// With the cache service bound, the download goes through its method directly.
					// Otherwise an explicit DOWNLOAD intent starts AudioCacheService with the same
					// uri and the autoplay PendingIntent, so the action also works before binding
					// completes.
					if (cacheService != null)
						cacheService.download(clickedItem.uri, false, true, playPendingIntent);
					else {
						intent = new Intent("com.mivevo.lagubataknabasatriooffline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI", clickedItem.uri);
						intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY", true);
						intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY_INTENT",
								playPendingIntent);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 12:
				// Download
				if (playlist == null)
					return true;

				clickedItem = playlist.getItem(id);
				if ((clickedItem == null) || !clickedItem.isDownloadable()
						|| clickedItem.source.isLive())
					return true;

				// This is the same bound-or-intent split as play-and-download, but with AUTOPLAY
				// false and no play intent attached.
				if (cacheService != null)
					cacheService.downloadFile(clickedItem.uri);
				else {
					intent = new Intent("com.mivevo.lagubataknabasatriooffline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI", clickedItem.uri);
					intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;
			case 13:
				// Cancel download
				if ((playlist == null) || (cacheService == null))
					return true;

				clickedItem = playlist.getItem(id);
				if (clickedItem == null)
					return true;

				cacheService.cancelDownload(clickedItem.uri);
				return true;
			case 14:
			case 15:
				// Play
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause (only when this track is playing)
				if ((audioService == null) || (playlist == null))
					return true;

				// Pause, stop and reset act on the service only when it holds this same playlist
				// and the clicked index is its current track. That way a long-press on a row that
				// is not playing never touches the track that is.
				boolean playing = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);

				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

					startService(intent);
				}
				return true;
			case 17:
				// Stop (only when this track is playing)
				if ((audioService == null) || (playlist == null))
					return true;

				playing = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);

				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				return true;
			case 18:
				// Reset the playback position of the track
				if ((audioService == null) || (playlist == null))
					return true;

				// reset records whether any saved position was cleared, so the list is redrawn
				// only then. The cached progress is zeroed whether or not the track is playing, as
				// long as the cache service is bound.
				boolean reset = false;

				playing = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);

				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(id), 0);

					reset = true;
				} else if (cacheService != null) {
					// Not playing on the audio service, so only the cached state needs updating.
					cacheService.setProgress(playlist.getUri(id), 0);

					reset = true;
				}

				if (reset) {
					// If a reset took place, update the list if it is visible.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				return true;
			case 19:
				// Delete downloaded track
				if (playlist == null)
					return true;

				clickedItem = playlist.getItem(id);
				if (clickedItem == null)
					return true;

				// A bound cache service deletes the file directly; otherwise AudioCacheService is
				// started with a DELETE intent for the same uri.
				if (cacheService != null) {
					cacheService.deleteCachedFile(clickedItem.uri);
				} else {
					intent = new Intent("com.mivevo.lagubataknabasatriooffline.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI", clickedItem.uri);

					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtil.init(this);

		setToolbarTitle(R.string.Audio610390_activity_title);

		// The controls come from a ViewStub. If inflation yields nothing, the stub is hidden, and
		// every later lookup of a control id tolerates null.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme color as not yet chosen; it is replaced by the default from
		// ColorHelper.
		if (themeColor == -1)
			themeColor = ColorHelper.getDefaultThemeColor(this);

		// Set when a track-info request was in flight at the last save; the recreated progress
		// dialog restarts it through onPrepareDialog.
		boolean restartedTrackInfoRequest = false;
		if (savedInstanceState != null) {
			// Check whether we were showing track info.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Last remote URI that returned a bad response for track info.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means the progress dialog was up when the state was saved. The
			// activity's managed-dialog restore shows it again, and onPrepareDialog restarts the
			// loader from this item.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restartedTrackInfoRequest = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Setting the title here restores the text shown before recreation, before the service
			// connection refreshes it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we should automatically start playing a particular
		// track when we finish loading.
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. refreshList or onServiceConnected consumes a
			// non-negative index once and then sets it back to -1.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded through it, and any other
		// playlist is built immediately from the four array resources. When the manager is already
		// busy, only the refresh action state is restored and the playlist arrives later through
		// PlaylistManagerReceiver.
		if (!Audio610390_PlaylistManager.isLoading(this)) {
			// Check whether we should expand the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio610390_track_types,
					R.array.Audio610390_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; force a reload while track info is
				// being shown or requested.
				long maxAgeMillis = (((showingTrackInfo) || restartedTrackInfoRequest) ?
						0 : DateUtils.DAY_IN_MILLIS);

				loadPlaylist(maxAgeMillis);
			} else {
				// Create a new audio list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio610390/playlist_1050993_898768_610390";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Audio610390_track_files,
						R.array.Audio610390_track_titles,
						R.array.Audio610390_track_descriptions,
						R.array.Audio610390_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				// The playlist id is this activity's class name, the same id expandPlaylist gives
				// the playlists it seeds.
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// The playlist manager is already loading the playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio610390_track_types,
						R.array.Audio610390_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress restarts the refresh progress, or defers it until
			// the options menu exists.
			if (Audio610390_PlaylistManager.isExpanding(this))
				updateRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this activity is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the accent from the toolbar theme;
		// onToolbarSwatchReady may call it again later with a real color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case AUDIO_DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Backing out of the progress dialog cancels the running loader and clears
				// pendingItem, so onSaveInstanceState no longer stores a request to restart.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			case AUDIO_DIALOG_SHOWING_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog can fill its sections and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
		}

		if (dialog == null)
			dialog = super.onCreateDialog(id);

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuItemEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If the playlist supports manual refreshing, put the refresh
		// button in the action bar.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If we are expanding the playlist, show the refresh progress now.
			if (startProgressWhenReady)
				updateRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			// The scroll position is saved first so refreshList can return to it once the expanded
			// playlist arrives.
			case R.id.refresh:
				// Save the current list state before expanding the playlist.
				savePlaylistState();

				// Expand the playlist now.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;
			case R.id.share:
				// The text comes from the service's title when it has a track, otherwise from the
				// playlist's current item. If both are missing, it falls back to a listening-to
				// line built from ColorHelper.getLabel.
				String status = "";

				AudioItem currentItem;
				if ((audioService != null) && audioService.hasTrack()) {
					String audioStatus = audioService.getTitle();

					// A title equal to the no_track placeholder counts as empty, so the
					// placeholder itself is never shared.
					if ((audioStatus == null) || (audioStatus.length() <= 0) ||
							(audioStatus.equals(getString(R.string.no_track))))
						audioStatus = "";
					else
						audioStatus = getString(R.string.listening_to, audioStatus);

					status = audioStatus;
					currentItem = audioService.getCurrentItem();
					// The uri is appended after a space only for items that allow it to be shown.
					if ((currentItem != null) && currentItem.isUriShown()) {
						if (status.length() > 0)
							status += " ";

						status += currentItem.uri;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						currentItem = playlist.getCurrentItem();
						status = buildTrackLabel(currentItem);
					}
				}

				if (status.length() == 0) {
					status = getString(R.string.listening_to,
							ColorHelper.getLabel(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);

				startActivity(intent);
				break;
			default:
				result = false;
		}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == AUDIO_DIALOG_SHOWING_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title string instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View headingView, lineView;
				TextView textView;

				// The artist, album, year, trackInfoShoutcast and description sections all follow
				// this pattern: heading, divider and text become visible together when the value
				// is non-empty and are all set to GONE otherwise, so a section never shows
				// half-filled.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// before layout the scroll view has no content height to scroll
							// within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == AUDIO_DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			// pendingItem is null when a progress dialog comes back without a request to serve.
			// Its removal is posted so it runs after onPrepareDialog and showDialog have returned.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}

			// A live item is queried remotely unless its uri equals lastErrorHtml, the last uri
			// that gave a bad response; in that case the info dialog opens at once with empty
			// loaded data.
			if (item.source.isLive()) {
				if (differsFromLastBad(item.uri)) {
					pendingItem = item;

					TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
						@Override
						public void onLoad(TrackInfoLoader.Status status, AudioItem item,
										   LoadedTrack track) {
							pendingTask = null;
							pendingItem = null;

							// A bad response only closes the progress dialog and remembers the
							// uri, so the next request for the same stream skips the network. Any
							// other status opens the info dialog, with the loaded data only when
							// the status is OK.
							if (status == TrackInfoLoader.Status.BAD_RESPONSE) {
								if (handler != null) {
									final String uri = item.uri;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
											lastErrorHtml = uri;
										}
									});
								}
							} else {
								if (status == TrackInfoLoader.Status.OK)
									showTrackInfo(item, track);
								else
									showTrackInfo(item, LoadedTrack.empty());
							}
						}
					};

					RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback, item);
					pendingTask = loader;

					loader.execute(item.uri);
				} else {
					showTrackInfo(item, LoadedTrack.empty());
				}
			} else {
				pendingItem = item;

				TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
					@Override
					public void onLoad(TrackInfoLoader.Status status,
									   AudioItem item, LoadedTrack track) {
						pendingTask = null;
						pendingItem = null;

						// The callback does all its dialog work through the handler, so it runs on
						// the thread that created the handler whichever thread the loader calls
						// back on.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);

									if (status == TrackInfoLoader.Status.OK)
										showTrackInfo(item, track);
									else
										showTrackInfo(item, LoadedTrack.empty());
								}
							});
						}
					}
				};

				// Assets are read through an AssetFileDescriptor. openFd throws an IOException for
				// a missing asset or for one stored compressed in the package; the catch clears
				// the pending request and closes the progress dialog so it does not stay up.
				if (item.isAsset()) {
					AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback, item);
					pendingTask = loader;

					try {
						String fileName = item.uri;

						// For folder "audio" and uri "track1.mp3" the asset path becomes
						// "audio/track1.mp3". A null or empty folder, or a playlist still loading,
						// leaves the uri unchanged.
						String folder = (playlist != null) ? playlist.folder : null;
						if ((folder != null) && !"".equals(folder))
							fileName = folder + "/" + fileName;

						AssetFileDescriptor descriptor = getAssets().openFd(fileName);
						loader.execute(descriptor);
					} catch (IOException e) {
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				} else {
					StreamTrackInfoLoader loader = new StreamTrackInfoLoader(callback, item);
					pendingTask = loader;

					loader.execute(item.uri);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getSavedShuffleMode();
				int checkedId = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);

				MenuItem item = submenu.findItem(checkedId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null) {
				int checkedId = R.id.repeat_mode_off;

				RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = submenu.findItem(checkedId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Request codes 1, 2 and 3 are the group numbers passed to handleStoragePermission and map
		// to ringtone, notification and alarm. An empty grantResults, which the platform delivers
		// for an interrupted request, counts as denied.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Once the permission has been requested, cancel the pending ringtone request, if any.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from stopped, an expandable playlist is refreshed from the manager's last
		// outcome: expanded again if it last expanded, or reloaded with a one-day limit if it last
		// saved. Any other status is left alone.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistResult status = Audio610390_PlaylistManager.getStatus(this);
			if (status == PlaylistResult.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistResult.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance stays true from a configuration-change retain until the next onPause
		// clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AudioItem item = pendingItem;
		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}

		// Save the last remote URI that returned a bad response for track info.
		outState.putString("LastBad7Html", lastErrorHtml);

		// Remember that we were showing track info.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			View view = trackInfoView;
			if (view != null) {
				View scrollView = view.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Remember the current Y scroll position.
					trackInfoScrollY =  scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Remember whether we should start showing progress spinner
		// when action becomes available.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// Remember whether we need the refresh action.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Remember our current playlist expanding state.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Remember current status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binding uses the START action with BIND_AUTO_CREATE, which creates the service if
		// needed. serviceBindPending prevents a second bind before the first connects, and onStop
		// clears both flags after unbinding.
		playerType = PodcastPreferences.getPlayerType(this);

		// If the service is not yet bound, bind to it, starting it if needed.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			Intent intent = new Intent("com.mivevo.lagubataknabasatriooffline.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// cacheBound takes bindService's return value, so a bind that fails is attempted again on
		// the next onStart.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// All receivers go through the local broadcast manager, so only broadcasts sent inside the
		// app with LocalBroadcastManager reach them. Each null check keeps a receiver from being
		// registered twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivevo.lagubataknabasatriooffline.broadcast.STATE_CHANGED");
			filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivevo.lagubataknabasatriooffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the service connects this shows the idle state; onServiceConnected calls it again
		// once audioService is set.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio610390_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int primaryColor) {
		// A statusBarColor of -1 leaves the controls' background unchanged. The primary color,
		// which may itself be -1, goes on to applyThemeColors, which then falls back to the
		// toolbar theme.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	public void onItemClick(int index) {
		// A negative index means the adapter had no valid position for the tap, so nothing is
		// played.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		// Each entry is added with its action as the group id and the track index as the item id,
		// which is how onContextItemSelected recovers both. Track info is offered only when the
		// index has an item, and the ringtone entry also needs a device with telephony.
		if ((playlist == null) || !playlist.isValidIndex(index))
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled) {
			if (hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	// Brings the cached state of the playlist's tracks in line with the
	// downloaded files and the audio service.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * owner must be set before execute, as cacheConnection does. doInBackground reads the
		 * activity's playlist, both services and cachedFileExists through it on a background
		 * thread.
		 */
		Audio610390 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;

			if ((owner.playlist == null) || (owner.cacheService == null))
				return new Boolean(result);

			boolean hasWifi = ConnectivityUtil.isWifi();
			boolean hasMobile = ConnectivityUtil.isMobileAllowed();

			CacheItem cacheItem;
			boolean isPlaying;
			boolean isPlaylistCurrent;
			AudioItem currentTrack;

			if (owner.audioService != null) {
				isPlaylistCurrent = owner.playlist.isSameAs(
						owner.audioService.getPlaylist());

				// If the playlist is current, find the track that is the
				// active track.
				if (isPlaylistCurrent)
					currentTrack = owner.audioService.getCurrentItem();
				else
					currentTrack = AudioItem.empty();

				int count = owner.playlist.getSize();

				for (int i = 0; i < count; ++i) {
					// If the current task has been cancelled,
					// exit immediately.
					if (isCancelled())
						break;

					AudioItem item = owner.playlist.getItem(i);
					if (item == null)
						continue;

					String uri = item.uri;
					isPlaying = item.isCurrent(currentTrack);
					if (owner.cacheService.isReady(uri)) {
						cacheItem = owner.cacheService.getItem(uri);
						// A kept-offline entry loses its download flag unless the device is on
						// wifi and the file exists. For example, on mobile data the flag is
						// cleared even when the file is present.
						if (cacheItem.keepOffline) {
							if (!(hasWifi && owner.cachedFileExists(cacheItem.filePath))) {
								owner.cacheService.setDownloadFlag(uri, false);

								result = true;
							}
						} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
							if (hasWifi && owner.cachedFileExists(cacheItem.filePath))
								owner.cacheService.setDownloadFlag(uri, true);
							else
								owner.cacheService.setStatus(uri, CacheItem.Status.NONE);

							result = true;
						}

						CacheItem.Status status = cacheItem.status;
						// Queued items are downloaded only when mobile data is allowed, and never
						// for live or non-downloadable items. A PLAYING or STREAMING entry that is
						// not the service's current track on this playlist is set to STOPPED.
						if (hasMobile && (status == CacheItem.Status.QUEUED)) {
							if (item.isDownloadable() && !item.source.isLive())
								owner.cacheService.downloadFile(item.uri);
						} else if ((status == CacheItem.Status.PLAYING) ||
								(status == CacheItem.Status.STREAMING)) {
							if (!isPlaylistCurrent || !isPlaying) {
								owner.cacheService.setStatus(uri,
										CacheItem.Status.STOPPED);

								result = true;
							}
						}
					}

					// If the track is playing, keep its status up-to-date.
					if (isPlaylistCurrent && isPlaying) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								result = true;
							} else {
								owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								result = true;
							}
						} else if (owner.audioService.isPaused()) {
							owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
							result = true;
						}
					}
				}
			} else {
				// Without the audio service, only the keepOffline and DOWNLOADED corrections run,
				// under the same wifi and file-exists rules. The continue statements skip entries
				// that need no change, so those do not set result.
				int count = owner.playlist.getSize();

				for (int i = 0; i < count; ++i) {
					// If the current task has been cancelled,
					// exit immediately.
					if (isCancelled())
						break;

					AudioItem item = owner.playlist.getItem(i);
					if (item == null)
						continue;

					String uri = item.uri;
					if (owner.cacheService.isReady(uri)) {
						cacheItem = owner.cacheService.getItem(uri);

						if (cacheItem.keepOffline) {
							if (hasWifi && owner.cachedFileExists(cacheItem.filePath))
								continue;

							owner.cacheService.setDownloadFlag(uri, false);
						} else {
							if (cacheItem.status != CacheItem.Status.DOWNLOADED)
								continue;

							if (hasWifi && owner.cachedFileExists(cacheItem.filePath))
								owner.cacheService.setDownloadFlag(uri, true);
							else
								owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
						}

						result = true;
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task or a pass that changed nothing leaves the list as it is.
			if (isCancelled() || !((Boolean)result).booleanValue())
				return;

			if (owner.recyclerView != null) {
				// Update the list if it is visible.
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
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

			// Every broadcast is ignored while the service is on a different playlist, so these
			// controls only follow this screen's own playlist.
			if (!isPlayingThisPlaylist())
				return;

			// Respond to changes to playback state.
			if ("com.mivevo.lagubataknabasatriooffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.extra.STATE");
				intent.getIntExtra("com.mivevo.lagubataknabasatriooffline.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a state name it does not know
				// and NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);

						// Blink the current time while paused.
						if (blinkTask != null)
							blinkTask.start();

						break;
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTitle());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and current time and clears the title, unless
					// the title already shows the no_track placeholder, so a stopped player shows
					// an empty title line.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();
						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
				}

				// The list is redrawn after every state change so the rows' playing indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivevo.lagubataknabasatriooffline.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null; the next refreshPlaybackUi
				// looks it up again.
				if (seekBar != null) {
					// Extract the current position in the intent.
					int position = intent.getIntExtra("com.mivevo.lagubataknabasatriooffline.extra.SEEK_POSITION", 0);

					// Update the seek bar.
					seekBar.setProgress(position);

					// Update the text field.
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivevo.lagubataknabasatriooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. A non-empty text is
				// replaced by an empty string while the service is stopped and the title has
				// already moved off the placeholder, which keeps the blank title that Stopped
				// left.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// A stopped player keeps its cleared status text.
					if ((audioService != null) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				// Set the new value as our status text.
				setTrackTitle(nowPlaying);
			} else if ("com.mivevo.lagubataknabasatriooffline.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivevo.lagubataknabasatriooffline.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivevo.lagubataknabasatriooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivevo.lagubataknabasatriooffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// synced is computed before playlist is replaced, so it compares the service's
			// playlist with the previous local one. It is true when the service has no playlist or
			// holds one that isSameAs the old local list.
			if ("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean synced = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist currentPlaylist = Audio610390_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// The saved modes override whatever the loaded data held, so the modes stay as
					// last chosen on this screen.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up this playlist with the audio service's playlist.
					syncServicePlaylist(playlist);

					// Trigger the list to be updated.
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Writes the reloaded list back with the modes just applied.
					savePlaylist();

					// Hand the reloaded playlist to the playback service.
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					// If the service is paused on this playlist, the current time starts blinking,
					// as it does on connect.
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			} else if (
					"com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it from the resources.
				expandPlaylist();
			} else if (
					"com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean synced = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist currentPlaylist = Audio610390_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up this playlist with the audio service's playlist.
					syncServicePlaylist(playlist);

					// Trigger the list to be updated.
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Hand the expanded playlist to the playback service.
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops after any expansion broadcast, including one where
				// the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistResult.valueOf throws on an unknown name. Only an expansion error
				// changes the screen, by stopping the refresh animation.
				String status = intent.getStringExtra(
						"com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistResult result = PlaylistResult.valueOf(status);
					switch (result) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	// Dialog IDs
	static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Ids of the two managed dialogs shared by showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog; they must stay distinct.
	 */
	static final int AUDIO_DIALOG_SHOWING_TRACK_INFO = 2;

	// Theme checker
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog's scroll view. It is saved across recreation and applied
	 * again by onPrepareDialog, and showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the info dialog, set by showTrackInfo and read by onPrepareDialog; a null or
	 * empty value hides its section. They go into the instance state so a recreated dialog shows
	 * the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingItem is the track whose info is being fetched and pendingTask is the loader fetching
	 * it. Both are cleared by the loader callbacks, showTrackInfo, cancelling the dialog and
	 * onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoLoader pendingTask;

	/**
	 * Uri of the last live stream whose info request got a bad response. Requests for that same
	 * uri skip the network, and the value survives recreation through the instance state.
	 */
	volatile String lastErrorHtml;

	boolean showingTrackInfo;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private String statusText;

	private LocalBroadcastManager broadcastManager;
	private boolean refreshPending;
	/**
	 * True when the playlist comes through the manager rather than being built in place. It gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
	 * a refresh that started before that item existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	private boolean retainingInstance;

	int themeColor = -1;

	/**
	 * Null whenever the refresh item has been removed or the menu has not been created yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The list this screen shows. It is null until built or delivered, and may be replaced by the
	 * service's copy on connect or by a manager result.
	 */
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick successive messages replace its text instead of queuing.
	 */
	private Toast toast = null;

	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheSyncTask cacheSyncTask;

	private TextView titleView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Defaults until applyThemeColors replaces them. accentTint colors the active controls and
	 * dimTint the shuffle and repeat indicators when they are off.
	 */
	private int accentTint = 0xDFFFFFFF;
	private int dimTint = 0xDFFFFFFF;
	private int toolbarColor;

	// Interface to the audio service, only valid while bound.
	private AudioService audioService;

	// Is the audio service bound?
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	// IDs used for handling ringtone permission request and canceled context menu action.
	private int pendingPermissionRequest = -1;
	/**
	 * -1 in both means no request is waiting; otherwise the request holds 1, 2 or 3 and the track
	 * field holds a playlist index.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Switches for the context menu entries: onItemContextMenu adds, and onContextItemSelected
	 * acts on, each entry only while its flag is true. shareMenuItemEnabled controls the
	 * options-menu share instead.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuItemEnabled = true;

	// Visibility state of the blinking current time text.
	private boolean blinkState = false;

	/**
	 * Created with the activity, so posts run on the main thread. The loader callbacks and
	 * showTrackInfo route all dialog work through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotationValue = -1;
	/**
	 * -1 means no track was requested through the launching intent's AutoPlayTrack extra.
	 */
	private int autoPlayTrackIndex = -1;

	// Represents the state of the cache service.
	private boolean cacheBound;

	// Interface to the cache service, only valid after call to bindService.
	private AudioCacheService cacheService;

	private AudioCacheControl serviceBinding;

	/**
	 * Builds the share text: the title, then the non-empty artist, album and year in parentheses
	 * separated by commas, then the uri when the item shows it, all wrapped in listening_to. For
	 * title "Song", artist "Band" and album "Best" the inner text is "Song (Band, Best)". With no
	 * title the uri alone is used, and a null item gives an empty inner text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String buf = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";

					if (haveArtist) {
						title = title + artist;
						if (haveAlbum)
							title = title + ", " + album;
						if (haveYear)
							title = title + ", " + year;
					} else if (haveAlbum) {
						title = title + album;
						if (haveYear)
							title = title + ", " + year;
					} else if (haveYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if (item.isUriShown()) {
					if (title.length() > 0)
						title = title + " ";

					title = title + item.uri;
				}

				buf = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					buf = item.uri;
			}
		}

		return getString(R.string.listening_to, buf);
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so this returns true; from API 23
	 * on, the per-app system setting decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);

		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService
				(Context.TELEPHONY_SERVICE);

		// Devices without a phone (e.g. wifi-only tablets) report PHONE_TYPE_NONE.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Resolves the stored path through the cache service. It returns false while the service is
	 * unbound or the path is null or empty, and CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String filePath) {
		return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
				&& new File(cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Records the request, then finishes at once when WRITE_EXTERNAL_STORAGE is already granted,
	 * or else asks for it, showing an explanatory dialog first when the platform says a rationale
	 * is due. On the asking path the request stays pending, and onRequestPermissionsResult, which
	 * receives the request number as its request code, completes or clears it.
	 */
	private void handleStoragePermission(int request, int item) {
		// Keep track of what we've requested so that we can retry the operation
		// once the permission is granted.
		pendingPermissionRequest = request;
		pendingPermissionTrack = item;

		if (android.support.v4.content.ContextCompat.checkSelfPermission
				(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Show system permission dialog.
										ActivityCompat.requestPermissions(Audio610390.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);

										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Clear out the stored permission request and item.
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface i) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
			}

			return;
		}

		// We have both permissions, so finish setting the ringtone.
		switch (request) {
			case 1:
				setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(item, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Clear the pending ringtone request.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * WRITE_SETTINGS cannot be granted through the runtime permission dialog, so after the user
	 * confirms, the system's per-app settings screen is opened for this package with request code
	 * 50, which onActivityResult recognizes.
	 */
	private void handleWriteSettingsPermission(int request, int item) {
		// Keep track of what we've requested so that we can retry the operation
		// when we return from the WRITE_SETTINGS permission allow screen.
		pendingPermissionRequest = request;
		pendingPermissionTrack = item;

		// Ask for the WRITE_SETTINGS permission, which is needed to set the
		// ringtone, notification sound, or alarm sound.
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						Uri packageUri = Uri.parse("package:com.mivevo.lagubataknabasatriooffline");
						intent.setData(packageUri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear out the stored permission request and item.
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface i) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument; dismissing
	 * with back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Looks up the seek bar each time and does nothing without one. When the service is not
	 * playing this playlist it shows the idle state. Otherwise it copies the duration, position,
	 * times and title from the service, schedules progressUpdater one second out while playing,
	 * and installs a listener that seeks only on user drags.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				// This playlist is not playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Show the play button.
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				// Indicate to the user that no song has been selected.
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				// This playlist is playing.
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Set the maximum length on the seek bar.
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// Set the title to display the current track.
					if ((titleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}

					// Set the current position of the seek bar.
					int position = audioService.getPosition();
					// -1 means the service has no position yet, so the bar and time show zero.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					// Playlist has been defined, but no track is playing.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// Set the position on the service.
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							// Update the text field.
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
	 * own preferences under listIndex, which refreshList scrolls back to. It also stores the
	 * playback state name and the current index. commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Get the first completely visible list position.
			int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (startIndex == -1) {
				// Nothing is visible, so just save the top list position.
				startIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Save the vertical position of the list view.
					editor.putInt("listIndex", startIndex);

					// Also save the player state if a playlist is loaded.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String value) {
		// statusText is kept even when the view is missing, so the text still reaches the instance
		// state and the checks against no_track.
		statusText = value;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(value);
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Shows one of play and pause. Pause appears only when playing was requested and the
		// service holds this playlist, so play stays visible while another playlist plays.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon with the dim tint and SHUFFLE applies the accent tint. Any
	 * other mode falls back to the dim icon.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tint;

			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = dimTint;
					break;
				case SHUFFLE:
					tint = accentTint;
					break;
				default:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, and both repeating modes use the accent tint. OFF
	 * and any unknown mode use the plain icon with the dim tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int tint;

			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = dimTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = accentTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					tint = accentTint;
					break;
				default:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * the mode is SHUFFLE. The service's list is not shuffled a second time when isIdenticalTo
	 * reports it identical to the local one. The mode is then stored as PLAYLIST_MODE, and a toast
	 * appears only for non-empty text.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioPlaylist;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		else
			audioPlaylist = null;

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if ((mode == ShuffleMode.SHUFFLE) &&
					((playlist != null) ? !audioPlaylist.isIdenticalTo(playlist) : true))
				audioPlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Pushed to the service through its setter and to the local playlist's field, then stored as
	 * REPEAT_MODE. The options menu passes a null toast text, so menu choices change the mode
	 * silently.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * A named file used for the shuffle and repeat modes, separate from the getPreferences file,
	 * which is private to this activity and holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivevo.lagubataknabasatriooffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored, and valueOf throws if the stored name is not
	 * a ShuffleMode constant. The fallbacks to the playlist or the service run only when the
	 * preferences object is null.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(mode);
		}

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same rule as the shuffle reader: OFF when nothing is stored, and the fallbacks apply only
	 * without a preferences object.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(mode);
		}

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * When the service already holds a playlist, the new list takes over the service's current
	 * track and playback state before replacing it. Nothing is replaced when the service's list
	 * neither contains the local playlist nor isSameAs the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();

				if (!audioPlaylist.contains(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist))
						return;

					// The current track may have changed before the playlists were synced.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.isSameTrack(
							audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Fall back to looking the track up by URI.
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Make sure the player states also match.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The playlist goes to the manager through a static setter rather than an intent extra, so
	 * setCurrentPlaylist has to run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent
				("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.action.SAVE", null, this,
						Audio610390_PlaylistManager.class);

		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME",
				"Audio610390_playlist.json");

		// Hand the current playlist to the manager before starting it.
		Audio610390_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The outcome is handled in PlaylistManagerReceiver, where a loaded playlist is installed and
	 * a missing one leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// Start the service to load the saved playlist, reloading it if it is
		// older than the given age.
		Intent intent = new Intent
				("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.action.LOAD", null, this,
						 Audio610390_PlaylistManager.class);

		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME",
				"Audio610390_playlist.json");
		intent.putExtra
				("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built without the resource arrays but with the same key,
	 * source, modes and id as onCreate's in-place build. It then passes the four array resource
	 * ids so the manager fills the list and, with SAVE_AFTER_EXPANDING, writes it to the playlist
	 * file. updateRefreshAction starts the spinner or defers it until the menu exists.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivevo.lagubataknabasatriooffline.Audio610390.PlaylistManager.action.EXPAND",
				 null, getApplicationContext(), Audio610390_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio610390/playlist_1050993_898768_610390";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();

		Audio610390_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio610390_track_files);
		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio610390_track_titles);
		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio610390_track_descriptions);
		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio610390_track_types);
		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.FILENAME",
				"Audio610390_playlist.json");

		intent.putExtra("com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the position saved by savePlaylistState. A pending auto-play index is used here only if
	 * the service is bound and either idle or paused on another playlist, and it is cleared even
	 * when playback does not start.
	 */
	private void refreshList() {
		// Skip the refresh if the list view does not exist yet.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio610390));
		} else {
			TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		// Scroll to the saved position if there is one.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start a requested track unless the service is already busy with
		// this playlist.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isIdle() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else {
				if (!refreshPending)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isIdle() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			refreshPending = false;
		}
	}

	private void updateRefreshAction() {
		// Expanding the refresh item's action view shows the progress. Without the item, the
		// request is remembered so onCreateOptionsMenu can start it later.
		boolean startWhenReady = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			// The menu item is available, so nothing is left to start later.
			startWhenReady = false;
		}

		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Also clears any deferred start, so a menu created later does not begin spinning.
	 */
	private void stopRefreshAnimation() {
		// Reset the refresh menu item to its initial state.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

    /**
     * Needs currentTimeView to have been found already. Before that the time stays as it is.
     */
    private void stopBlinking() {
        // Visibility is forced back on because the blinker may have stopped while the time was
        // hidden.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Sameness is decided by Playlist.isSameAs, not by object identity; the result is false
	 * whenever the service is unbound or there is no playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null uri returns false, so an item without a uri is treated like the last bad one and
	 * skips the remote request.
	 */
	private boolean differsFromLastBad(String uri) {
		return (uri != null) && !uri.equals(lastErrorHtml);
	}

	/**
	 * May be called from a loader callback, so all UI work is posted to the handler. With loaded
	 * info the title gains the loaded name after two line separators, and the stats text lists
	 * online status, listeners, peak, maximum and bitrate on separate lines. With
	 * LoadedTrack.empty() only the item title is used and the stats text is empty.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);

					if ((info != null) && (info != LoadedTrack.empty())) {
						String crlf = System.getProperty("line.separator");

						// Construct the text from the item information and
						// the received information.
						String infoTitle = info.getName();
						// For item title "A" and loaded name "B" the title becomes "A", two line
						// separators, then "B"; an empty name leaves just "A".
						if (infoTitle.length() > 0)
							infoTitle = item.title + crlf + crlf + infoTitle;
						else
							infoTitle = item.title;

						trackInfoTitle = infoTitle;

						// Any non-zero onlineStatus reads as online.
						String shoutcast = getString(info.onlineStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
										+ crlf;

						shoutcast += (getString(R.string.metadata_current_listeners,
								info.currentListeners, info.totalListeners) + crlf);
						shoutcast += (getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf);
						shoutcast += (getString(R.string.metadata_max_listeners, info.maxListeners) + crlf);
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";
					}

					// Album, artist and year are always cleared, so only the title, stats and
					// description sections can appear.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Flag that the track info dialog is showing.
					showingTrackInfo = true;

					showDialog(AUDIO_DIALOG_SHOWING_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Null or empty messages are ignored. One Toast is reused so quick mode changes replace the
	 * text rather than stacking.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the accent becomes the contrast color of the toolbar theme's color when the theme
	 * defines one; otherwise the previous accentTint stays. dimTint is the toolbar color blended
	 * with the accent when a toolbar theme exists, and equals the accent otherwise.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			// See whether this activity's theme has defined a toolbar theme.
			int toolbarAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarAttr != 0) {
				primaryColor = ThemeUtils.contrastColor(ThemeUtils.resolveThemeColor(this, toolbarAttr));
				this.accentTint = primaryColor;
			}
		} else
			this.accentTint = primaryColor;

		this.dimTint = this.accentTint;
		int toolbarAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarAttr != 0) {
			this.dimTint = ThemeUtils.blendColor(ThemeUtils.resolveThemeColor(this, toolbarAttr),
					this.accentTint);
		}

		// The transport buttons, the title and both times get the accent; the shuffle and repeat
		// indicators get the dim tint.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.accentTint);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentTint);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.dimTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.dimTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.accentTint);
	}

	private static String getEventName() {
		// Lowercasing the fixed word gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. Any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getSetAsLabel(int type) {
		int labelId;

		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			labelId = R.string.alarm_sound;
		}

		return getString(labelId);
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index with an item, an
	 * item that is not a live stream, and, for ringtones, a phone; each failure shows a toast and
	 * stops. Only then is SetRingtoneService started with the item, the playlist folder and the
	 * type.
	 */
	private void setAsRingtone(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSetAsLabel(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ?
				playlist.getItem(index) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();

			return;
		}

		if (item.source.isLive()) {
			String message = getString(R.string.unable_to_set_live_stream,
					getSetAsLabel(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		} else {
			if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				return;
			}
		}

		// Start an intent service to set the ringtone.
		Intent intent = new Intent(this,
				SetRingtoneService.class);

		intent.putExtra("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivevo.lagubataknabasatriooffline.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	private void playTrack(int index) {
		// The local current index is set even when the service is unbound, so the list shows the
		// choice. The play command is only sent when the service is bound and the adapter has an
		// item at that index.
		if (playlist != null) {
			// Make the track to play the current track of the playlist.
			playlist.setCurrentIndex(index);
		}

		// Get the item that the user wants to start playing.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ?
				adapter.getItem(index) : null);

		if (audioItem == null || (audioService == null))
			return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);

		// Start the service playing that track. If the track is already
		// playing, this command will be ignored.
		Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

		intent.putExtra("com.mivevo.lagubataknabasatriooffline.extra.TRACK_INDEX", index);
		startService(intent);

		// Drop the cached title view so that it is looked up again.
		titleView = null;

		// If the service is not bound, the same play intent is used to bind, and
		// onServiceConnected refreshes the screen; otherwise the screen is refreshed at once.
		if (!serviceBound) {
			serviceBindPending = true;

			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	// Handler for blinking current time.
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkState ? View.VISIBLE : View.INVISIBLE);

				blinkState = !blinkState;
			}
		}
	});

	// Handler for updating progress.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						// Update the text field.
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Update the seek bar again in another second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder binding = (ServiceBinder)binder;
			audioService = (AudioService)binding.serviceRef.get();

			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null)
						blinkTask.start();
				}
			}

			// Make sure the service and this activity work on the same playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist audioPlaylist = audioService.getPlaylist();

				if ((audioPlaylist != null) && (audioPlaylist.getSize() != 0)) {
					if (playlist.isSameAs(audioPlaylist)) {
						// Use the service's copy of the playlist.
						playlist = audioPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						// Set the new list as the model data for the list view.
						TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
						if (listAdapter != null)
							listAdapter.setPlaylist(audioPlaylist);
					}
				} else {
					// The service has no playlist, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A pending auto-play index takes priority over a pending refresh; either one
				// starts playback once and is then cleared.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);

					// Clear the index.
					autoPlayTrackIndex = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);

					refreshPending = false;
				}
			}

			// The indicators are redrawn from the saved modes now that the service's playlist may
			// have changed.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; audioService is set to null in onDestroy.
			serviceBound = false;
		}
	};

	// Connection used by activity to bind to cache service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder binding = (ServiceBinder)binder;

			cacheService = (AudioCacheService)binding.serviceRef.get();

			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio610390_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio610390.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheBound is cleared so the next onStart binds again.
			cacheBound = false;
			serviceBinding = null;
		}
	};
}
