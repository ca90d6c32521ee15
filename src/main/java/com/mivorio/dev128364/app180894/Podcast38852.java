/*
 * Shows a podcast episode list in a RecyclerView and lets the user play, stream, download, delete,
 * share or inspect each episode, or set it as a ringtone, notification or alarm sound. onCreate
 * builds the playlist from resource arrays or asks Podcast38852_PlaylistManager to load it.
 * onStart binds AudioService and AudioCacheService and registers four local broadcast receivers,
 * and onStop saves state, unbinds and unregisters them. The playlist, audioService and
 * audioCacheService fields are shared by the click handlers, the receivers and the background
 * CacheSyncTask. The pendingPermission fields carry a ringtone-type request across dialogs and
 * permission results until it runs or is dropped.
 */
package com.mivorio.dev128364.app180894;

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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity passes itself to PlaylistAdapter as both the episode click listener and the context
 * menu listener, so openEpisode and onCreateEpisodeMenu are driven by taps on list rows.
 */
public class Podcast38852 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.OnEpisodeContextListener
{
	// Member variables
	private static boolean cacheEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Filled when the audio service binding connects and cleared in onDestroy; nearly every
	 * handler checks it for null before use.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * onStart starts and binds the cache service only while both of these flags are false, and
	 * onStop resets both, so each start is matched by one unbind.
	 */
	private boolean cacheServiceBound;

	private boolean cacheServiceStarted;

	private AudioCacheService audioCacheService;

	private AudioCacheServiceReceiver cacheReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds only the most recently started sync task; each startCacheSyncTask call replaces it,
	 * and onStop cancels the one held here.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState captures
	 * it, onPrepareDialog restores it, and a new track info result resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * These track info strings are written by setTrackInfoFields, drawn by onPrepareDialog and
	 * carried through saved instance state, so the dialog can be rebuilt after recreation without
	 * fetching again.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The episode whose info is being fetched for the waiting dialog. onCreate treats a restored
	 * non-null value as a pending request.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running info fetch. Cancelling the waiting dialog or destroying the activity cancels it,
	 * and showTrackInfoDialog clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a stream URL in differsFromLastBadHtml, which then skips the live metadata
	 * fetch for that URL; it is restored from saved instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * When true, the playlist comes from the playlist manager's file: onStop saves it and
	 * onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks for track 0 to start once both the playlist and the audio service exist; the connection
	 * callback and refreshAdapter clear it after acting.
	 */
	private boolean pendingAutoPlay;

	private boolean retainingInstance;

	protected RecyclerView playlistView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The toolbar refresh item, kept so the spinner can be swapped in and out; it is null before
	 * the menu exists or when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when a spinner is requested before the menu exists; onCreateOptionsMenu starts the
	 * spinner once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioCacheApi cacheItems;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private int toolbarColor;

	private String statusText;

	/**
	 * -1 means the screen index has not been looked up yet; onCreate fills it, and share messages
	 * use it for the app name fallback.
	 */
	int screenIndex = -1;

	/**
	 * Group 1 is ringtone, 2 is notification and 3 is alarm, with -1 meaning no request. The item
	 * is the playlist index, and both survive dialog and permission callbacks until the sound is
	 * set or the request is dropped.
	 */
	private int pendingPermissionGroup = -1;

	private int pendingPermissionItem = -1;

	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused so that quick repeat-mode taps replace its text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;

	private int savedSeekPosition = -536870913;

	private int savedSeekTarget = -536870913;

	/**
	 * bindService runs only when neither flag is set. onStop unbinds if either is set, which also
	 * releases a bind that never connected.
	 */
	private boolean serviceBound = false;

	private boolean serviceBindRequested = false;

	/**
	 * When these three flags are false, context menu groups 1 to 3 do nothing.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	/**
	 * Adds the share entry to every episode context menu and lets group 4 run.
	 */
	private boolean shareEnabled = true;

	/**
	 * Controls whether the toolbar share item is shown as an action or removed.
	 */
	private boolean showShareOption = true;

	/**
	 * Flipped on each timeBlinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread; info task callbacks
	 * use it to touch dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * played once, by whichever of the connection callback or refreshAdapter first finds both the
	 * playlist and the service, and then reset.
	 */
	private int autoPlayTrack = -1;

	// Service connections

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called on the main thread when the bind completes. It reconciles the activity's playlist
		// with the service's playlist, starts a cache sync and then handles any auto-play request.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get a handle to the service so we can interact with it directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// With no playlist yet, reconciliation waits for PlaylistManagerReceiver, which calls
			// syncServicePlaylist and refreshAdapter once the playlist arrives.
			if (playlist != null && audioService != null) {
				// If the audio service isn't playing anything, use the current playlist.

				Playlist currentPlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist, the activity adopts the
				// service's instance only when it is the same playlist, so both share one object
				// and its current index. A different playlist keeps playing untouched.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						// This player type value is set wherever this class gives the service a
						// playlist or a play command.
						audioService.playerType = 2;
						audioService.setUseAudioCache(true);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// An idle service, or one with an empty playlist, takes over this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseAudioCache(true);
				}

				// Runs the sync again now that the service's current item and playback state can
				// be applied to the cache states.
				startCacheSyncTask();

				// An explicit track from the intent takes precedence over pendingAutoPlay. For
				// example, autoPlayTrack 3 plays index 3 and resets the field to -1, so a later
				// reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					// Play the track requested in the intent for this activity.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The goto-current-track menu item depends on audioService, so the menu is rebuilt now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connects to the download cache service. It loads the cache files, gives the adapter access
	 * to download states and starts a sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheServiceBound = true;

			// The LOADED broadcast for either of these file names reruns the sync task and redraws
			// the list.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Podcast38852_cache.dat");

			// Turns on cache use only when the service is playing this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setUseAudioCache(true);
			}

			// playlistView is set in onCreate before onStart can bind, so it is not null here.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheApi(audioCacheService);
			}

			// Start the cache sync task.
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// The adapter loses its cache interface, so rows stop showing download state until the
			// service reconnects.
			cacheServiceBound = false;
			cacheItems = null;
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

			if (playlistAdapter != null) {
				playlistAdapter.setCacheApi(null);
			}
		}
	};

	/**
	 * Each run flips the current time view's visibility. Starting from timeBlinkOn false, the
	 * first run hides the view and the next run shows it. It does nothing when the view is
	 * missing.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {

			if (Podcast38852.this.currentTimeView == null) {
				return;
			}

			if (Podcast38852.this.timeBlinkOn) {
				Podcast38852.this.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				Podcast38852.this.currentTimeView.setVisibility(View.INVISIBLE);
			}

			Podcast38852.this.timeBlinkOn = !Podcast38852.this.timeBlinkOn;
		}
	});

	/**
	 * Copies the service's playback position into the seek bar and time label. It posts itself
	 * again one second later only while the service is playing, so pausing or stopping ends the
	 * loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int currentPosition = audioService.getCurrentPosition();

			// A position of -1 means the service has no position, so the label shows "0:00"
			// instead of a formatted time.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeView(FormatUtils.formatTime(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeView("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Create a pending intent to send the audio service a PLAY action
	 *
	 * @param context   The current activity.
	 * @param playlist  The new playlist to play.
	 * @param trackIndex The index of the track to play.
	 *
	 * @return A new pending intent that can be used to start the service.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle, int requestCode) {
		// The play intent also carries a nested pending intent for loading the playlist file, and
		// that one gets its own fresh id.
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, episodeTitle);
		// With flags 0, getService returns an existing PendingIntent when the request code and
		// intent match, and that PendingIntent keeps its old extras. Callers therefore pass a
		// fresh request code for each track, from IdGenerator.nextId().
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the explicit PLAY intent for AudioService. The title extra is added only when
	 * non-empty and the playlist id only when a playlist is given.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle) {
		Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev128364.app180894.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYLIST_MANAGER_PREFIX", Podcast38852_PlaylistManager.getActionPrefix());
		if (episodeTitle != null && !episodeTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev128364.app180894.extra.TITLE", episodeTitle);
		}

		// Lets the service have the playlist manager load this playlist when needed.
		Intent playlistLoadIntent = Podcast38852_PlaylistManager.createLoadIntent(context, "Podcast38852_playlist.json");
		// A fresh request code keeps this load PendingIntent from matching, and reusing the extras
		// of, one made for an earlier play intent.
		PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), playlistLoadIntent, 0);
		intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

		return intent;
	}

	/**
	 * Builds the share text. The title is followed by a parenthesised list of the non-empty album,
	 * artist and date, joined by commas, and then by the URI. For title T, artist A, no album and
	 * no date, the label is "T (A) " followed by the URI, which is then placed into the
	 * listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String dateStr = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = dateStr != null && dateStr.length() > 0;

				if (hasAlbum || hasArtist || hasDate) {
					String temp = title + " (";

					if (hasAlbum) {
						temp += album;

						if (hasArtist) {
							temp += ", " + artist;
						}

						if (hasDate) {
							Date date = DateParser.parse(dateStr);
							// Dates are parsed by DateParser and shown as an abbreviated date with
							// no time.
							temp += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						temp += artist;

						if (hasDate) {
							Date date = DateParser.parse(dateStr);
							temp += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date date = DateParser.parse(dateStr);
						temp += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					temp = temp + ")";
					title = temp;
				}

				// A space separates the title part from the appended URI.
				if (title.length() > 0) {
					title += " ";
				}

				title += audioItem.uri;
				label = title;
			} else {
				// Without a title the label is just the URI, or stays empty when the URI is empty
				// too.
				String filePath = audioItem.uri;

				if (filePath != null && filePath.length() > 0) {
					label = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Sets the chosen episode as a ringtone, notification or alarm sound once the storage write
	 * permission is granted. If it is missing, a rationale dialog or the system request is shown,
	 * and onRequestPermissionsResult finishes the job with the group number as the request code.
	 */
	private void saveWithStoragePermission(int permissionGroup, int permissionItem) {
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = permissionItem;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
			boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRequest) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The default label sits with BUTTON_NEGATIVE, so any button other than
						// positive drops the pending request.
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is the permission group, which
								// onRequestPermissionsResult maps back to the sound type.
								ActivityCompat.requestPermissions(Podcast38852.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener negativeListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, negativeListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
			}

			// The pending fields are kept here because the dialog or the permission result still
			// needs them.
			return;
		} else {
			// Permission groups: 1 = ringtone, 2 = notification, 3 = alarm
			switch (permissionGroup) {
				// Group numbers map to RingtoneManager types; any other group does nothing and
				// simply clears the request.
				case 1:
					setTrackAsSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(permissionItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
		}

		// Cleared once the sound has been handed to setTrackAsSound, so a later result cannot
		// repeat it.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than the
	 * given age. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and onCreate passes zero while track info is showing or pending.
	 */
	private void requestPlaylistLoad(long allowedAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.action.LOAD", null, this, Podcast38852_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.FILENAME", "Podcast38852_playlist.json");
		intent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMillisecs);
		startService(intent);
	}

	/**
	 * Receives the result of an info task and switches from the waiting dialog to the info dialog
	 * on the main thread. The task fields are cleared first, so cancelling the waiting dialog
	 * afterwards has nothing to cancel.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {

		// Clear the task field before showing the track info dialog.

		trackInfoTask = null;

		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 3 = waiting for track info, 2 = track info
					removeDialog(3);
					setTrackInfoFields(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist and stores its name under
	 * "REPEAT_MODE". A toast appears only for a non-empty message, so options menu changes, which
	 * pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// The preference file named here is read under the same name elsewhere; commit writes
		// synchronously.
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev128364.app180894.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (messageText != null && messageText.length() > 0) {
			if (messageText != null && messageText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(messageText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Fills the track info strings. Real metadata, meaning non-null and not the
	 * TrackMetadata.empty() instance, adds the stream's song title and a block of server status
	 * and listener lines. Artist, album and year are always set empty, so onPrepareDialog hides
	 * those sections.
	 */
	private void setTrackInfoFields(AudioItem audioItem, TrackMetadata metadata) {
		String shoutcast;

		if (metadata != null && metadata != TrackMetadata.empty()) {

			String NEWLINE = System.getProperty("line.separator");

			// Always use the name from the playlist, followed by the stream's song title if any.
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + NEWLINE + NEWLINE + metadata.getSongTitle() : audioItem.title;

			// A non-zero serverStatus selects the online text, and zero selects offline.
			shoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += NEWLINE;
			shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			shoutcast += NEWLINE + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			shoutcast += NEWLINE + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcast += NEWLINE + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id passed to
	 * onClick.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reports whether the cache service's file for a name exists on storage. It is false with no
	 * bound cache service or an empty name, and CacheSyncTask calls it from its background thread.
	 */
	private boolean hasCachedFile(String fileName) {
		if (audioCacheService == null) {
			return false;
		}

		if (fileName == null || fileName.length() <= 0) {
			return false;
		}

		String path = audioCacheService.getFilePath(fileName);

		return new File(path).exists();
	}

	// Returns true if the given URL differs from the last URL that got a bad HTML response.
	private boolean differsFromLastBadHtml(String streamingUrl) {
		// A null URL counts as matching, so no live metadata fetch is started for it.
		if (streamingUrl == null) {
			return false;
		}

		if (streamingUrl.equals(lastBadHtml)) {
			return false;
		}

		return true;
	}

	/**
	 * On Android M and later, changing system sounds needs the write settings permission. After
	 * confirmation this opens the system screen for this package with request code 50, and
	 * onActivityResult resumes the pending request if it was granted.
	 */
	private void requestWriteSettingsPermission(int permissionGroup, int permissionItem) {

		pendingPermissionGroup = permissionGroup;

		pendingPermissionItem = permissionItem;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev128364.app180894"));
						startActivityForResult(intent, 50);
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener negativeListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface arg0) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(message, positiveListener, negativeListener);
	}

	/**
	 * Reconciles this playlist with the one the service holds and then hands it to the service.
	 * When the service holds a different playlist it returns early, and the service is left alone.
	 */
	private void syncServicePlaylist(Playlist thisPlaylist) {
		if (audioService == null || thisPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();

			// Field-by-field comparison of the activity's playlist field with the service's
			// playlist; a null field makes the instanceof test false.
			boolean sameName = playlist == servicePlaylist || playlist instanceof Playlist
					&& StringUtils.equal(servicePlaylist.name, playlist.name) && StringUtils.equal(servicePlaylist.id, playlist.id) && StringUtils.equal(servicePlaylist.sortOrder, playlist.sortOrder)
					&& StringUtils.equal(servicePlaylist.folder, playlist.folder) && StringUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) && StringUtils.equal(servicePlaylist.detailActivityClass, playlist.detailActivityClass)
					&& StringUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) && StringUtils.equal(servicePlaylist.timestamp, playlist.timestamp)
					&& StringUtils.equal(servicePlaylist.items, playlist.items) && StringUtils.equal(servicePlaylist.playOrder, playlist.playOrder);

			if (!sameName) {
				if (!servicePlaylist.isSameAs(thisPlaylist)) {
					return;
				}

				// The service's index is kept only if its item is the one actually playing.
				// Otherwise, for example, when index 2 holds a different item than the current
				// one, the items are searched for an equal item and then by URI, giving -1 when
				// nothing matches.
				int trackIndex = servicePlaylist.getCurrentIndex();

				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						trackIndex = -1;

						if (thisPlaylist.items != null && currentItem != null) {
							int originalItemCount = thisPlaylist.items.size();

							for (int index = 0; index < originalItemCount; ++index) {
								if (currentItem.equals(thisPlaylist.items.get(index))) {
									trackIndex = index;
									break;
								}
							}
						}

						if (trackIndex == -1) {
							trackIndex = thisPlaylist.indexOf(currentItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}

				// An index of -1 or one out of range leaves the playlist's current index
				// unchanged.
				if (thisPlaylist.isValidIndex(trackIndex)) {
					thisPlaylist.setCurrentIndex(trackIndex);
				}
			}

			// The playback state is copied so list rows and the context menu reflect what the
			// service is doing.
			thisPlaylist.state = audioService.getState();
		}

		audioService.setPlaylist(thisPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * The text is kept in statusText for saved instance state. The view is looked up on first use
	 * and again after onStop clears it, and when missing only the field is updated.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts playback of one episode. It needs both an adapter item at that index and a connected
	 * service, and silently does nothing otherwise. The saved position from the cache is sent as
	 * SEEK_TO, so a position of 42000 resumes there and a negative position starts from the
	 * beginning.
	 */
	private void playTrackAt(int trackIndex) {

		// Update the playlist for the adapter.

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {

			// Update the playlist member variable in the AudioService and set
			// the player type

			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseAudioCache(true);

			// Create an intent with which to call AudioService.play()

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev128364.app180894.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null) {
				int playTime = audioCacheService.getItemPosition(audioItem.uri);

				if (playTime >= 0) {
					intent.putExtra("com.mivorio.dev128364.app180894.extra.SEEK_TO", playTime);
				}
			}

			// startService makes playback outlive the binding, which onStop releases.
			this.startService(intent);

			// Look up the track title view again the next time it is needed.

			trackTitleView = null;

			// Binds only if the connection is not up yet; the connection callback then reconciles
			// playlists as usual.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist and an item exist, the item is not a
	 * live stream, and for ringtones that the device has telephony. Each failure shows its own
	 * toast. SetRingtoneService then does the work and reports through SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (!isExternalStorageMounted()) {

			String soundName = getSoundTypeName(soundType);

			String message = getString(R.string.unable_to_set_no_external_storage, soundName);

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist != null) {
			AudioItem theAudioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (theAudioItem != null) {

				if (theAudioItem.type.isLiveStream()) {
					String soundName = getSoundTypeName(soundType);

					String message = getString(R.string.unable_to_set_live_stream, soundName);

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {

					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.mivorio.dev128364.app180894.SetRingtoneService.AUDIO_ITEM", theAudioItem);

				intent.putExtra("com.mivorio.dev128364.app180894.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

				intent.putExtra("com.mivorio.dev128364.app180894.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int soundTypeResId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				soundTypeResId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(soundTypeResId);
	}

	private static String getEventPrefix() {
		// Produces "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getRepeatMode() {
		// PlaylistManagerReceiver applies this to every loaded or expanded playlist, which
		// replaces the repeat mode the playlist had.
		return Playlist.RepeatMode.OFF;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38852_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Hand the playlist to the PlaylistManager and ask it to expand the playlist from the resources.
	 */
	private void refreshPlaylistFromResources() {
		// Builds an empty playlist shell with this screen's name and settings and stores it as the
		// manager's current playlist. It then asks the manager to fill it from the four parallel
		// resource arrays and save it. The manager replies with PLAYLIST_EXPANDED, or ERROR with
		// ERROR_EXPANDING, and both stop the spinner started here.
		Intent refreshIntent = new Intent("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38852_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast38852/podcast_playlist_12";
		expander.sortOrder = Playlist.SortOrder.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClass = "com.mivorio.dev128364.app180894.Podcast38852_Episode";
		Playlist thisPlaylist = expander.build();
		Podcast38852_PlaylistManager.setCurrentPlaylist(thisPlaylist);
		refreshIntent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38852_track_files);
		refreshIntent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38852_track_titles);
		refreshIntent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38852_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38852_track_types);
		refreshIntent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.FILENAME", "Podcast38852_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshSpinner();
	}

	/**
	 * Set the adapter to the recycler view, based on the playlist and the cache
	 * interface, restore the scroll position and play the track if auto-play is on.
	 */
	private void refreshAdapter() {
		// The first call creates the adapter with this activity as both listeners; later calls
		// swap in the current playlist and cache interface.
		if (playlistView == null) { return; }

		if (playlistView.getAdapter() == null) {
			// Initialize the adapter for this list.
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService);
			playlistView.setAdapter(playlistAdapter);
		} else {
			// Update the adapter's playlist.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);

				if (audioCacheService != null) { playlistAdapter.setCacheApi(audioCacheService); }
			}
		}

		// Scrolls to the list position stored by saveScrollAndState.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

				// The && binds tighter, so auto-play runs when the service is stopped, or paused
				// on another playlist. A service paused on this playlist is not restarted, but
				// autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
					playTrackAt(0);
				}
			} else { return; }

			pendingAutoPlay = false;
		}
	}

	/**
	 * The result is SEQUENTIAL as set on its first line; callers copy it into each playlist they
	 * build or load.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// The "listIndex" preference is written by saveScrollAndState and defaults to the top of
		// the list.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setCurrentTimeView(String timeStr) {
		// Looked up lazily, so the view is found again after the layout changes.
		if (currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Stores the first fully visible row, the playback state and the current track in the
	 * activity's preferences.
	 */
	private void saveScrollAndState() {

		// Save the position in the list for restoration after orientation change,
		// return to activity, etc.

		if (layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 is returned when no row is fully visible, for example with an empty list, so the
			// list restores to the top.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M the permission is granted at install, so it always counts as writable.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * AsyncTask.execute queues tasks to run one after another, so overlapping calls from the
	 * connection callbacks and LOADED broadcasts run in turn.
	 */
	private void startCacheSyncTask() {
		cacheSyncTask = new CacheSyncTask();

		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony, and only PHONE_TYPE_NONE blocks setting
		// a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, since setting a sound needs write access; read-only media is
		// rejected.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	private void startRefreshSpinner() {
		// Without a menu yet, the request is remembered in progressWhenReady and started by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}

		// Also clears a pending request, so a spinner asked for before the menu existed never
		// appears.
		progressWhenReady = false;
	}

	/**
	 * Save the playlist to disk in the background.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.action.SAVE", null, this, Podcast38852_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.FILENAME", "Podcast38852_playlist.json");
		// The manager saves the playlist stored in its static current playlist, so that field must
		// be set before the service starts.
		Podcast38852_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void openEpisode(int episodeIndex) {
		// Negative indexes, which the adapter may pass for rows without an episode, are ignored.
		if (episodeIndex < 0) { return; }

		Intent intent = new Intent(this, Podcast38852_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", episodeIndex);
		// The detail activity reads the playlist from the manager's static field, and the launch
		// waits for any ad to finish through AdLoader.runAfterAd.
		Podcast38852_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.runAfterAd(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int episodeIndex) {
		// Each entry's item id is the episode index, which onContextItemSelected reads back; the
		// group id picks the action.
		if (playlist == null || !playlist.isValidIndex(episodeIndex)) { return; }

		AudioItem audioItem = playlist.getItem(episodeIndex);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Menu groups: 11 = download and play, 12 = download, 13 = cancel download,
		// 14 = stream, 15 = play, 16 = pause, 17 = stop, 18 = rewind, 19 = delete, 4 = share

		if (audioCacheService != null) {
			// A remote, non-local item that is not yet cached gets the download-oriented branch,
			// and everything else gets the playback branch.
			boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri);

			if (isDownloadable) {

				if (cacheEnabled) {

					// See if the file can still be downloaded.

					CacheItem.CacheState cacheState = audioCacheService.getItemState(audioItem.uri);

					// Download options appear only when the item is not queued, downloading,
					// downloaded or playing. A streaming item gets "download" but not "download
					// and play".
					boolean notCached = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED
							&& cacheState != CacheItem.CacheState.PLAYING;

					if (notCached) {
						if (audioCacheService.getItemState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, episodeIndex, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(12, episodeIndex, 0, R.string.audio_context_menu_download);
					}
				}

				boolean isCaching = audioCacheService.getItemState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;

				if (isCaching) {
					menu.add(13, episodeIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState state = audioCacheService.getItemState(audioItem.uri);
				// Stream is offered unless the item is streaming, downloading, downloaded or
				// playing.
				boolean notDoingOrAboutToStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING;

				if (notDoingOrAboutToStream) {
					menu.add(14, episodeIndex, 0, R.string.audio_context_menu_stream);
				}

				// See if the current item is playing or paused.

				boolean isCurrentPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(episodeIndex);
				boolean isPlaying = isCurrentTrack && audioService.isPlaying();

				if (isPlaying) {
					menu.add(16, episodeIndex, 0, R.string.audio_context_menu_pause);
				}

				// Stop appears for the current track while it is playing or paused, and rewind
				// only once its position is past zero. For other tracks, rewind depends on the
				// resume position saved in the cache.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, episodeIndex, 0, R.string.audio_context_menu_stop);

					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					int offset = audioCacheService.getItemPosition(audioItem.uri);

					if (offset > 0) {
						menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// Add the options that don't require a file to be downloaded.

				boolean isCurrentPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(episodeIndex);
				// This branch uses playlist.state, which syncServicePlaylist copies from the
				// service, instead of asking the service directly.
				AudioService.PlaybackState playbackState = playlist.state;

				boolean isCurrentlyPlaying = isCurrentTrack && playbackState == AudioService.PlaybackState.Playing;

				if (!isCurrentlyPlaying) {
					menu.add(15, episodeIndex, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack) {
					// Pause is offered while preparing as well as playing.
					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing;

					if (isPlaying) {
						menu.add(16, episodeIndex, 0, R.string.audio_context_menu_pause);
					}

					boolean isStopped = playbackState == AudioService.PlaybackState.Stopped;

					if (!isStopped) {
						menu.add(17, episodeIndex, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Rewind, if there is any time played yet.

					int offset = audioCacheService.getItemPosition(audioItem.uri);

					if (offset > 0) {
						menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Add the delete option.

				if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
					menu.add(19, episodeIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added even when no cache service is bound, in which case it is the only entry.
		if (shareEnabled) {
			menu.add(4, episodeIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 = write settings request
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					saveWithStoragePermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Prev and next move the service only when it plays this
	 * playlist; otherwise they just move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Update the playlist member variable in the AudioService and set
					// the player type.

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					// Create an intent with which to call AudioService.play()

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev128364.app180894.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 2);
					this.startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

					this.startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					this.startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
					return;
				}

				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, with a toast naming the new mode.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the episode index set in onCreateEpisodeMenu, and -1 goes to the
		// superclass.
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			int groupId = item.getGroupId();

			// Group 6 shows the track info.
			if (groupId != 6) {
				switch (groupId) {
					case 1: {
						// Set as ringtone
						if (this.ringtoneEnabled) {
							// Each sound group first needs the write settings permission on
							// Android M and later, then the storage permission.
							if (canWriteSettings()) {
								saveWithStoragePermission(1, itemIndex);
							} else {
								requestWriteSettingsPermission(1, itemIndex);
							}
						}

						break;
					}
					case 2: {
						// Set as notification sound
						if (this.notificationEnabled) {
							if (canWriteSettings()) {
								saveWithStoragePermission(2, itemIndex);
							} else {
								requestWriteSettingsPermission(2, itemIndex);
							}
						}

						break;
					}
					case 3: {
						// Set as alarm sound
						if (this.alarmEnabled) {
							if (canWriteSettings()) {
								saveWithStoragePermission(3, itemIndex);
							} else {
								requestWriteSettingsPermission(3, itemIndex);
							}
						}

						break;
					}
					case 4: {
						// Share
						if (shareEnabled) {
							Intent intent = null;

							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemIndex);

								if (audioItem != null) {
									String messageText = this.buildTrackLabel(audioItem);

									// If the label comes out empty, the share text names the app
									// instead.
									if (messageText.length() == 0) {
										messageText = this.getString(R.string.listening_to, ContentHelper.getAppName(this, this.screenIndex));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, messageText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								this.startActivity(intent);
							}
						}

						break;
					}
					case 11: {
						// Download and play
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							// Only remote items that are not live streams can be downloaded.
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								int requestCode = IdGenerator.nextId();

								// The pending play intent lets the cache service start playback
								// once the download completes, using a fresh request code as
								// createPlayPendingIntent needs.
								PendingIntent pendingPlayIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);

								if (pendingPlayIntent != null) {
									if (audioCacheService != null) {
										// When bound, the cache service is called directly;
										// otherwise it is started with a DOWNLOAD intent carrying
										// the same URI and auto-play pending intent.
										audioCacheService.downloadFileWithOptions(audioItem.uri, false, true, pendingPlayIntent);
									} else {
										Intent cacheIntent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

										cacheIntent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev128364.app180894.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev128364.app180894.extra.AUTOPLAY_INTENT", pendingPlayIntent);

										this.startService(cacheIntent);
									}

									getEventPrefix();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}

						break;
					}
					case 12: {
						// Download
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev128364.app180894.extra.AUTOPLAY", false);
									this.startService(intent);
								} else {
									audioCacheService.downloadFile(audioItem.uri, false);
								}
							}
						}

						break;
					}
					case 13: {
						// Cancel download
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null) {
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}

						break;
					}
					case 14:
					// Stream and play both go through playTrackAt; the cache settings decide how
					// the service fetches the audio.
					case 15: {
						// Stream or play
						playTrackAt(itemIndex);

						getEventPrefix();
						getActivityTitleForAnalytics();

						break;
					}
					case 16: {
						// Pause
						if (audioService != null && playlist != null) {
							// Pause and stop act only when the service is playing this playlist
							// and the item is its current track.
							boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setUseAudioCache(true);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								this.startService(intent);
							}
						}

						break;
					}
					case 17: {
						// Stop
						if (audioService != null && playlist != null) {
							boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setUseAudioCache(true);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								this.startService(intent);
							}
						}

						break;
					}
					case 18: {
						// Rewind
						if (audioService != null && playlist != null) {
							boolean rewound = false;
							boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setUseAudioCache(true);
								// The current track is rewound in the service and its saved cache
								// position reset, while other tracks only have their saved
								// position reset. Either way the list is redrawn.
								audioService.seekTo(0);

								if (audioCacheService != null) {
									audioCacheService.setItemPosition(playlist.getTrackUri(itemIndex), 0);
								}

								rewound = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getTrackUri(itemIndex), 0);
								rewound = true;
							}

							if (rewound) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();

								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}

						break;
					}
					case 19: {
						// Delete the downloaded file
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null) {
								// Without a bound cache service the delete goes through a DELETE
								// intent, and the DELETED broadcast later shows a toast.
								if (audioCacheService == null) {
									Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", audioItem.uri);
									this.startService(intent);
								} else {
									this.audioCacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}

						break;
					}
					default: {
						return super.onContextItemSelected(item);
					}
				}
			} else if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);

				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores dialog and refresh state, reads the auto-play extra and then
	 * builds or requests the playlist. Playback waits for the service connection started in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38852_activity_title);
		this.playlistView = (RecyclerView) findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		if (screenIndex == -1) {
			// Resolved once; a value restored earlier is kept.
			screenIndex = ContentHelper.getScreenIndex(this);
		}

		boolean trackInfoPending = false;

		// These keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBadHtml");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A restored pending item means the waiting dialog was up, so the playlist load below
			// is forced fresh.
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable playlist is loaded from file and a fixed one is
		// built here. When the manager is busy, its broadcast delivers the playlist later.
		if (!Podcast38852_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefreshAction = true;
				boolean forceRefresh = showingTrackInfo || trackInfoPending;
				// Allow a saved playlist up to a day old.
				requestPlaylistLoad(forceRefresh ? 0L : 86400000L);
			} else {
				// Builds the playlist synchronously from four parallel string arrays, where index
				// i of each describes episode i.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast38852/podcast_playlist_12";
				expander.status = Playlist.PlaylistExpander.ExpandStatus.RUNNING;

				Resources resources = getResources();
				String[] filenames = resources.getStringArray(R.array.Podcast38852_track_files);
				String[] titles = resources.getStringArray(R.array.Podcast38852_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Podcast38852_track_descriptions);
				String[] trackTypeNames = resources.getStringArray(R.array.Podcast38852_track_types);
				expander.items = null;
				expander.status = Playlist.PlaylistExpander.ExpandStatus.RUNNING;

				populate:
				{
					// The arrays are used only when all exist and have equal lengths. For example,
					// three files with only two track types leaves items null, so the playlist has
					// no episodes.
					if (filenames != null && titles != null && descriptions != null && trackTypeNames != null && filenames.length == titles.length && filenames.length == descriptions.length
							&& filenames.length == trackTypeNames.length) {
						expander.items = new ArrayList<AudioItem>(filenames.length);

						for (int index = 0, count = filenames.length; index < count; ++index) {
							if (expander.status == Playlist.PlaylistExpander.ExpandStatus.CANCELLED) {
								break populate;
							}

							String filename = filenames[index];
							// valueOf throws IllegalArgumentException when a track type name
							// matches no TrackType constant.
							AudioItem.TrackType mediaType = AudioItem.TrackType.valueOf(trackTypeNames[index]);
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.file = filename;
							builder.title = titles[index];
							builder.description = descriptions[index];
							builder.type = mediaType;
							AudioItem item = builder.build();
							expander.items.add(item);
						}
					}

					// Reached after a full loop or a mismatch, but skipped when the loop breaks on
					// CANCELLED, which leaves the timestamp unset and the status RUNNING.
					expander.timestamp = System.currentTimeMillis();
					expander.status = Playlist.PlaylistExpander.ExpandStatus.DONE;
				}

				expander.sortOrder = Playlist.SortOrder.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClass = "com.mivorio.dev128364.app180894.Podcast38852_Episode";
				this.playlist = expander.build();
				// The service is usually not bound yet, so auto-play is handled later by the
				// connection callback.
				this.refreshAdapter();
			}
		} else {
			// Without saved state the refresh flags are worked out here; with saved state they
			// were already restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast38852_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Make the hardware volume keys control the music volume.

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into the contentAdLayout container; onDelayedAdLoad repeats this call.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);

		WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowService.getDefaultDisplay();

		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			case 2: {
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}

			// Cancelling the waiting dialog cancels the running fetch and removes the dialog, so
			// the next request builds a new one.
			case 3: {
				// Waiting for track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Adjust the share button.

		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Get reference to the menu item, so its animation can be
		// started and stopped.

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}

	// Clean up.

	@Override
	public void onDestroy() {
		// Cancels the fetch so its callback does not show a dialog on a destroyed activity;
		// unbinding already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;

		// handled ends false for unrecognised items and for the shuffle entries, which then go to
		// the superclass.
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Opens the detail screen for the service's current track, but only when the
				// service plays this playlist and an index is set.
				boolean hasTrack = false;
				int currentTrackIndex = -1;

				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					currentTrackIndex = playlist.getCurrentIndex();
					hasTrack = isCurrentPlaylist && currentTrackIndex != -1;
				}

				if (hasTrack) {
					Intent intent = new Intent(this, Podcast38852_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast38852_PlaylistManager.setCurrentPlaylist(playlist);
					this.startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before refreshing, so the list returns to the same
				// row once the new playlist arrives.
				saveScrollAndState();
				refreshPlaylistFromResources();
				getEventPrefix();
				getActivityTitleForAnalytics();
			}

			break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Prefers the service's now-playing title, skipping the no_track placeholder, followed
			// by the current item's URI. Without a now-playing track it uses the local current
			// item's label, and as a last resort the app name.
			case R.id.share: {
				String messageText = "";

				if (audioService != null && audioService.hasNowPlaying()) {
					String title = audioService.getNowPlayingTitle();

					if (title != null && title.length() > 0) {
						final String NOT_A_TRACK = this.getString(R.string.no_track);

						if (!title.equals(NOT_A_TRACK)) {
							messageText = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (messageText.length() > 0) {
							messageText += " ";
						}

						messageText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					messageText = buildTrackLabel(audioItem);
				}

				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, ContentHelper.getAppName(this, this.screenIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);

				break;
			}

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, so the scroll position and player state are stored before the
		// activity can be stopped or killed.
		this.saveScrollAndState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs each time the dialog is shown. Each section is hidden when its text is null or
		// empty and shown with the text otherwise.
		if (id == 2) {
			// Fill in the track info dialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView itemView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (itemView != null) {
					String title = trackInfoTitle;

					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}

					itemView.setText(title);
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				String info = trackInfoArtist;

				if (info == null || info.length() <= 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}

					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}

					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				info = trackInfoAlbum;

				if (info == null || info.length() <= 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}

					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}

					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				info = trackInfoYear;

				if (info == null || info.length() <= 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}

					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}

					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				info = trackInfoShoutcast;

				if (info == null || info.length() <= 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}

					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}

					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				info = trackInfoDescription;

				if (info == null || info.length() <= 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}

					if (rule != null) {
						rule.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}

					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(info);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the restored offset
						// can take effect. A missing scroll view ends the method, since
						// description is the last section.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView == null) {
							return;
						}

						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// Start loading the track info.
			final AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose URL matches lastBadHtml skips the network fetch and gets
					// empty metadata, showing only the title and description.
					if (differsFromLastBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfoDialog(audioItem, metadata);
							}
						};
						StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
						return;
					}

					this.showTrackInfoDialog(audioItem, TrackMetadata.empty());
					return;
				}

				this.pendingTrackInfoItem = audioItem;
				TrackInfoTask.Listener taskCompletedCallback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						showTrackInfoDialog(audioItem, metadata);
					}
				};

				if (audioItem.isAsset()) {
					AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(taskCompletedCallback);
					trackInfoTask = assetTrackInfoTask;

					try {
						String fileName = audioItem.uri;
						String folder = this.playlist.folder;
						// For folder "audio" and file "ep1.mp3" the asset path is "audio/ep1.mp3";
						// a null or empty folder uses the file name alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfoDialog(audioItem, TrackMetadata.empty());
								}
							});
						}

						return;
					}
				}

				final UrlTrackInfoTask urlTrackInfoTask = new UrlTrackInfoTask(taskCompletedCallback);
				this.trackInfoTask = urlTrackInfoTask;
				urlTrackInfoTask.execute(new String[]{audioItem.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the waiting dialog is dismissed
			// after this method returns.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto current track option is visible only if the service
		// is playing this playlist and there is a current track.

		boolean isPlayable = false;

		// The menu is invalidated when the service connects and when a playlist loads, so this
		// visibility check runs again then.
		MenuItem gotoOptionMenuItem = menu.findItem(R.id.goto_current_track);

		if (gotoOptionMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				isPlayable = isCurrentPlaylist && currentTrackIndex != -1;
			}

			gotoOptionMenuItem.setVisible(isPlayable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean granted;

		// Request codes: 1 = ringtone, 2 = notification, 3 = alarm
		switch (requestCode) {
			case 1: {
				// The request code is the permission group from saveWithStoragePermission. An
				// empty result array, as when the request is interrupted, counts as denied.
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (granted) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (granted) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (granted) {
					setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the outcome.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the activity, an expandable playlist is rebuilt from resources when the
		// manager last expanded it, and reloaded when it was last saved. Other statuses do
		// nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistManagerStatus status = Podcast38852_PlaylistManager.readStatus(this);

			if (status == PlaylistManagerStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (status == PlaylistManagerStatus.SAVED) {
				// The playlist exists - load it.
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * These keys must match the reads in onCreate exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when set, so onCreate reads null when there was no pending fetch.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBadHtml", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The offset is read from the live scroll view only while the dialog is up; otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshed on every start, so changes made in the preferences screen take effect on
		// return.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// START binds without asking for playback; the connection callback then reconciles
		// playlists.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and also bound, so it keeps running downloads after onStop
		// unbinds. The two bind flags are distinct bits, so adding them equals combining them.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;

			Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);

			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE + Context.BIND_NOT_FOREGROUND);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.requestLoad("Podcast38852_cache.dat");
		}

		// Register the local broadcast receivers.

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev128364.app180894.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast38852_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if a bind was even requested, so a connection still pending is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Detach the cache from the adapter.

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

		if (adapter != null) {
			adapter.setCacheApi(null);
		}

		// Asks the cache service to write its state before the binding goes away.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so they are looked up again on the next start, and a pending
		// spinner request is cancelled.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// A primary color of -1 is ignored, keeping the previous toolbar color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		// Asks the shared helper, passing this activity and "material".
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// Uses the audio_main layout, which holds the recycler, time and title views looked up
		// elsewhere.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev128364.app180894.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev128364.app180894.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the results of playlist manager requests. Loaded and expanded playlists become the
	 * activity's playlist, a missing file triggers expansion from resources, and expansion errors
	 * stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

			// Whether the audio service should be switched over to the new playlist.
			boolean updateService = true;

			if (loaded) {
				// Decided against the old playlist before it is replaced. With no service the
				// update is skipped, a service with no playlist is updated, and one playing a
				// different playlist is left alone.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast38852_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Repeat and shuffle are reset for the loaded playlist, which is then synced
					// with the service, shown and saved again.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				return;
			}

			if ("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				refreshPlaylistFromResources();
				return;
			}

			if ("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast38852_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					// Like the loaded case but without saving here, since the expand request asked
					// the manager to save after expanding.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshSpinner();
				return;
			}

			if (!"com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev128364.app180894.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name with no matching
					// constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts by redrawing the list, announcing deleted downloads and
	 * showing error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev128364.app180894.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update the view.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			boolean statusChanged = "com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev128364.app180894.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);

			if (statusChanged) {
				String trackUrl = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");

				if (trackUrl != null && trackUrl.length() > 0 && playlist != null) {
					playlist.indexOf(trackUrl);
				}

				return;
			}

			if ("com.mivorio.dev128364.app180894.AudioCache.broadcast.DELETED".equals(action)) {
				String trackUrl = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");

				// The toast appears only when the deleted URI belongs to this playlist.
				if (trackUrl != null && trackUrl.length() > 0 && playlist != null && playlist.indexOf(trackUrl) != -1) {
					Toast.makeText(Podcast38852.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}

				return;
			}

			if ("com.mivorio.dev128364.app180894.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FILENAME");

				// Either cache file finishing its load reruns the sync against the new cache data
				// and redraws the list.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38852_cache.dat"))) {
					startCacheSyncTask();
					RecyclerView.Adapter adapter = Podcast38852.this.playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				return;
			}

			if (!"com.mivorio.dev128364.app180894.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev128364.app180894.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast38852.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Updates the list, seek bar, time label and status text from playback broadcasts, but only
	 * while the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!Podcast38852.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev128364.app180894.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev128364.app180894.extra.STATE");
				intent.getIntExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev128364.app180894.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null after onStop, so position updates do nothing until it is set
				// again.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev128364.app180894.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					String timeString = FormatUtils.formatTime(seekPosition);

					setCurrentTimeView(timeString);
				}

				return;
			}

			if ("com.mivorio.dev128364.app180894.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if (!"com.mivorio.dev128364.app180894.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev128364.app180894.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.ERROR_MESSAGE");

				// A non-null error message replaces the status text, which is also kept for saved
				// instance state.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the download and playback states in the audio cache in line with the
	 * files on storage and the audio service's current track.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs off the main thread and reads the activity's playlist and audioService fields
		 * directly, and the audioCacheService field once, at the start. When no audio service is
		 * bound, only the file checks are done and no playback state is touched.
		 */
		public CacheSyncTask() {
		}

		/**
		 * Walks the playlist and fixes each cached item's flags and state. A downloaded flag whose
		 * file is gone is cleared. A DOWNLOADED state gains the flag when the file exists and
		 * drops to NONE when it does not. Queued downloads start when the network is up, and the
		 * current item takes its state from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = Podcast38852.this.playlist;
			AudioCacheService audioCacheService = Podcast38852.this.audioCacheService;
			boolean changed = false;

			if (currentPlaylist != null && audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// Read-only storage still counts, since the check only needs the files to exist.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean networkAvailable = ConnectivityUtils.isNetworkAvailable(Podcast38852.this);

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, each item is compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);

							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);

								// For example, an item flagged downloaded while storage is
								// unmounted gets its flag cleared and marks the list as changed.
								if (cacheItem.downloaded) {
									if (!(storageReadable && hasCachedFile(cacheItem.fileName))) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && hasCachedFile(cacheItem.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadFile(audioItem.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;

								// The current item becomes STREAMING or PLAYING while the service
								// plays and PAUSED while it is paused. Any other service state
								// leaves the item unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								audioCacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file and flag checks run, and no playback state
					// is touched.
					int count = playlist.size();
					changed = false;

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									if (storageReadable && hasCachedFile(cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageReadable && hasCachedFile(cacheItem.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && playlistView != null) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
