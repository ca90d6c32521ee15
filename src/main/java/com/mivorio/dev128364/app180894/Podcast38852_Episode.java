/*
 * Shows one episode of a shared podcast playlist and drives its playback, download and cache state
 * through two bound services, AudioService and AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them, so the service fields are set by the connection callbacks and cleared again in onStop.
 * User actions from the play and pause buttons, the seek bar, the options menu and the context
 * menu reach the services as intents or direct calls. The receivers and the connection callbacks
 * push state back into the status text, the seek bar, the play/pause buttons and the menu item
 * visibility. The shown episode is identified by playlist plus trackIndex, and most incoming
 * events are filtered by comparing their URI with getCurrentFile().
 */
package com.mivorio.dev128364.app180894;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Playback only happens for an item whose trackIndex is valid in the current playlist; every
 * handler below first resolves that item and quietly returns when it is missing.
 */
public class Podcast38852_Episode extends MivorioActivity {
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Static, so the flag is shared by every instance; it gates the download items in both the
	 * options menu and the context menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * The four menu item fields are filled in onCreateOptionsMenu and stay null until the menu is
	 * first built, so every use checks them for null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	private ProgressBar downloadProgress;
	private int toolbarColor;
	/**
	 * Toggled by blinkTask on each run; it decides whether the next run shows or hides the
	 * current-time text.
	 */
	private boolean statusBlinkOn;
	private TextView statusText;
	/**
	 * audioConnected is set once onServiceConnected has a service instance, and audioBinding marks
	 * a bind that was requested but may still be pending; onStop unbinds when either is set.
	 */
	private boolean audioConnected;
	private boolean audioBinding;
	/**
	 * Stays -1 until onCreate finds this activity's class name in the activity_000_classes array;
	 * it is then that entry's position.
	 */
	int parentIndex = -1;
	/**
	 * -1 means no episode is shown yet; showTrack sets it only after the playlist yields an item
	 * for the index.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	/**
	 * Used as the default mode by the play button and context item 15; onStart replaces it with
	 * the preference value from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * cacheBinding and cacheBound play the same pending/connected roles for the cache service as
	 * the two audio flags do for AudioService.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	/**
	 * Static helper shared by all instances; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private boolean showShareItem = true; 
	/**
	 * Obtained in onCreate; onStart and onStop register and unregister the receivers through it,
	 * so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; the DELETED
	 * handler uses it to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and the colour of the time, status, track and date texts;
	 * applyColorTheme overwrites it from the theme or from the toolbar swatch.
	 */
	private int iconColor = 0xDFFFFFFF; 

	/**
	 * Starts playback of the shown episode in the preferred mode held in playerType.
	 */
	private class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playWithType(playerType);

			getActivityTitleForAnalytics();
		}
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();
	
	/**
	 * Sends a pause for the shown episode; pausePlayback ignores the click unless the service
	 * holds this list and track.
	 */
	private class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Checked against the layout variant name "material" through the shared helper.
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38852_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Finds the seek bar lazily and caches it; onStop clears the cached field, so after a restart
	 * it is looked up again.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its own label from
	 * state.getLabel.
	 */
	private void showCacheState(CacheItem.CacheState state) {
		if(statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if(statusText != null) {
			// For example, a track that has just been stopped shows an empty status line rather
			// than a stopped label.
			if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Asks the cache service for the file's state and falls back to defaultState when the answer
	 * is NONE or no cache service is bound. For example, NONE with a default of PLAYING yields
	 * PLAYING, while DOWNLOADED is returned as it is.
	 */
	private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState defaultState) {
		CacheItem.CacheState state;
		
		if(audioCacheService != null) {
			state = audioCacheService.getItemState(file);
		} else {
			state = CacheItem.CacheState.NONE;
		}
		
		return state != CacheItem.CacheState.NONE ? state : defaultState;
	}
	
	/**
	 * Writes free text into the same status view that showCacheState uses, so whichever call runs
	 * last decides what the user sees.
	 */
	private void setStatusMessage(String message) {
		if(statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if(statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * startService keeps the service running after this screen unbinds, and the bind follows only
	 * when there is no live connection yet.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		
		if(!audioConnected) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// With a live connection onServiceConnected will not fire again, so the seek bar is
			// refreshed straight away.
			updateSeekBar();
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or the index
	 * yields no item.
	 */
	private String getCurrentFile() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				return item.uri;
			}
		}
		
		return "";
	}
	
	private boolean isCurrentFile(String file) {
		// Empty and null names are rejected first; otherwise an event without a file would match
		// the empty string returned when no item is shown.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * Chooses how to start the shown episode. Playable or blocked items, and items already in the
	 * cache, are played at once. Local or non-cacheable items are left alone. Uncached items are
	 * either streamed, when the type is STREAM, or queued for download with autoplay. Each play
	 * path sends the seek bar position as SEEK_TO and also stores it in the cache, so the episode
	 * resumes where the bar stands.
	 */
	private void playWithType(PlayerType type) {
		if(playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// The playlist and its settings are handed to an already bound service before the intent
		// is sent, so that TRACK_INDEX in the intent refers to this list.
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoAdvance(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null) {
			return;
		}

		if(item.isPlayable() || item.isBlocked()) {
			Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev128364.app180894.extra.TRACK_INDEX", trackIndex);
			// The player type value 2 is the same one the STATE_CHANGED receiver requires before
			// it reacts to a broadcast.
			intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev128364.app180894.extra.SEEK_TO", position);
			if(audioCacheService != null) {
				audioCacheService.setItemPosition(item.uri, position);
			}
			showCacheState(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
		} else if(item.isLocalFile() || !item.isCacheable()) {
			// nothing to do
		} else if(audioCacheService != null) {
			boolean isCached = audioCacheService.isCached(item.uri);
			if(isCached) {
				Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev128364.app180894.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev128364.app180894.extra.SEEK_TO", position);
				audioCacheService.setItemPosition(item.uri, position);
				// A cached item shows STREAMING only when the service is already streaming this
				// same file; otherwise it shows PLAYING.
				showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
				startAudioService(intent);
			} else {
				if(type == PlayerType.STREAM) {
					Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev128364.app180894.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev128364.app180894.extra.SEEK_TO", position);
					audioCacheService.setItemPosition(item.uri, position);
					// The reverse of the cached case: the status shows PLAYING only when the
					// service is playing this file locally, and STREAMING otherwise.
					showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
					startAudioService(intent);
				} else if(canDownload(item.uri)) {
					String fromUri = item.uri;
					if(fromUri != null && fromUri.length() > 0) {
						if(StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setItemPosition(item.uri, getSeekPosition());
							// The play PendingIntent plays the file once the download finishes; a
							// false return means the download could not be queued.
							if(!audioCacheService.downloadFileWithOptions(fromUri, false, true, Podcast38852.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) { 
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		} else {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}
	
	private void pausePlayback() {
		// Pauses only when the service holds this same playlist at this same index, so a pause on
		// this screen cannot stop a different episode.
		if(audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
			return;
		}

		if(audioCacheService != null) {
			// The cache entry is marked PAUSED before the intent is sent, so the saved state
			// already reflects the pause when the service acts on it.
			audioCacheService.setItemState(getCurrentFile(), CacheItem.CacheState.PAUSED);
		}
		
		Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}
	
	/**
	 * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		
		setIntent(intent);
		
		// The playlist manager's current list replaces the held one only when it is non-null, so
		// an empty manager keeps the list already on screen.
		Playlist playlist = Podcast38852_PlaylistManager.getCurrentPlaylist();
		if(playlist != null) {
			this.playlist = playlist; 
		}
		
		// This extra uses the plain key "TRACK_INDEX"; the service intents use the
		// package-prefixed key instead.
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if(trackIndex != -1) {
			showTrack(trackIndex);
		}
	}
	
	/**
	 * Has no effect before the cache service binds; cacheConnection calls it again once the
	 * binding is up.
	 */
	private void updateStatus(String file) {
		if(audioCacheService != null) {
			showCacheState(audioCacheService.getItemState(file));
		}
	}
	
	/**
	 * Only positive positions are applied, so a stored 0 leaves the bar and the time text as they
	 * are.
	 */
	private void restoreProgress(String file) {
		if(audioCacheService != null) {
			int position = audioCacheService.getItemPosition(file);
			if(position > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				}
			}
		}
	}
	
	/**
	 * Makes track the shown episode and fills every part of the screen from its item, then
	 * refreshes the status, the download progress, the bar range, the saved position, the menu
	 * items and the play state. Nothing changes when the playlist is null or the index has no
	 * item.
	 */
	private void showTrack(int track) {
		if(playlist == null) {
			return;
		}
		
		AudioItem trackItem = playlist.getItem(track);
		if(trackItem == null) {
			return;
		}
		
		trackIndex = track;
		
		String title = trackItem.title;
		String desc = trackItem.description;
		String artist = "";
		String date = "";
		
		// A date DateParser can read is shown relative to now with a resolution of one minute, in
		// abbreviated form, such as an episode from two hours ago; an unreadable date is shown as
		// its raw text.
		if(trackItem.date != null && trackItem.date.length() > 0) {
			Date parsedDate = DateParser.parse(trackItem.date);
			Date currentDate = new Date();
			
			if(parsedDate != null) {
				// 1000 * 60L is one minute in milliseconds, so spans shorter than a minute are not
				// shown in seconds.
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), 1000 * 60L, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();  
			} else {
				date = trackItem.date;
			}
		}
		
		TextView titleView = (TextView) findViewById(R.id.title_text);
		if(titleView != null) {
			titleView.setText(title);
		}
		
		TextView trackView = (TextView) findViewById(R.id.track_text);
		String trackCaption = "";
		if(trackIndex != -1 && playlist != null) {
			// The caption counts from one: index 0 of a 12-item list gives the arguments 1 and 12.
			trackCaption = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(trackView != null) {
				trackView.setText(trackCaption);
				trackView.setVisibility(View.VISIBLE);
			}
		} else {
			if(trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}
		
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if(date != null && date.length() > 0) {
			if(dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if(dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		
		TextView descView = (TextView) findViewById(R.id.description_text);
		if(descView != null) {
			// A null description is replaced by the no_description string, while an empty one is
			// shown as it is.
			descView.setText(desc != null ? desc : getString(R.string.no_description));
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		// artist is still the empty string set above, so this branch sets the artist heading, line
		// and text to GONE.
		if(artist != null && artist.length() > 0) {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if(artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if(artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		updateStatus(trackItem.uri);
		CacheItem.CacheState cacheStatus = getCacheStatus(trackItem.uri);
		// The download bar stays only for a file that is downloading; the progress broadcasts show
		// it again.
		if(cacheStatus != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// The bar range comes from the item duration times 1000, so a duration of 1800 gives a max
		// of 1800000. A non-positive duration leaves the previous range, and updateSeekBar
		// replaces it with the service's duration when the service has this track loaded.
		if(trackItem.duration > 0) {
			setTotalTimeText(FormatUtils.formatDuration(trackItem.duration));
			if(getSeekBar() != null) {
				seekBar.setMax(trackItem.duration * 1000);
			}
		}
		restoreProgress(trackItem.uri);

		updateGotoItemVisibility();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ContentHelper.getLabel(Podcast38852_Episode.this, parentIndex)).append(")");
	}
	
	/**
	 * Brings the buttons, the blink and the status in line with the service's current playback
	 * state; it repeats the STATE_CHANGED handling for the case where no broadcast has arrived,
	 * such as right after showTrack.
	 */
	private void syncWithService() {
		if(audioService != null) {
			setPlayPauseVisibility(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if(state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				// While playing, a cache state other than NONE (for example DOWNLOADED) is shown
				// instead of the plain PLAYING label.
				CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
				showCacheState(cacheStatus);
			} else if(state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				showCacheState(CacheItem.CacheState.PAUSED);
			} else if(state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
				showCacheState(cacheStatus);
			} else if(state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					// Buffering is shown only for a cacheable item that is not yet in the cache,
					// because a cached file is read locally.
					if(trackItem != null && trackItem.isCacheable() && (audioCacheService == null || !audioCacheService.isCached(trackItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * The buttons container's click target is switched along with the icons, so tapping the area
	 * pauses while playing and plays while not.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if(downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike resolveCacheStatus there is no fallback: NONE is returned when no cache service is
	 * bound.
	 */
	private CacheItem.CacheState getCacheStatus(String file) {
		if(audioCacheService != null) {
			return audioCacheService.getItemState(file);
		}

		return CacheItem.CacheState.NONE;
	}

	private boolean canDownload(String file) {
		if(audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheState status = audioCacheService.getItemState(file);
	
		// NONE, STOPPED, CANCELLED, ERROR and the other remaining states all allow a download.
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}
	
	/**
	 * Queued files do not count; isQueuedOrDownloading below covers both states.
	 */
	private boolean isDownloading(String file) {
		if(audioCacheService == null) {
			return false;
		}
		
		return audioCacheService.getItemState(file) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if(audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheState status = audioCacheService.getItemState(file);
	
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isCurrentTrack() {
		// True when the playlist's own current index is the one shown; the service is not
		// consulted.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isPlaylistActive() {
		// True when the service holds this same list, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isPlayingCurrent() {
		// The strictest of the three checks: same list in the service and the service's track
		// index equal to the shown one.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		
		// The time text is written through setCurrentTimeText, which also finds the view when it
		// has not been looked up.
		setCurrentTimeText("0:00");
	}
	
	private void updateSeekBar() {
		// The bar is always looked up again here rather than taken from the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar == null || audioService == null) {
			return;
		}
		
		boolean isThisTrack = this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		// Values are taken from the service only when it has a track loaded and that track is this
		// list's shown index; otherwise the position stored in the cache is shown.
		if(audioService.hasLoadedTrack() && isThisTrack) {
			seekBar.setMax(audioService.getDuration());

			int position = audioService.getCurrentPosition();
			if(position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			if(duration > 0) {
				setTotalTimeText(FormatUtils.formatTime(duration));
			} else {
				setTotalTimeText("0:00");
			}
			
			if(audioService.isPlaying()) {
				// Starts the one-second progress loop; progressUpdater keeps reposting itself
				// while playback goes on.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;

			if(this.playlist != null) {
				item = playlist.getItem(trackIndex);
			}

			if(audioCacheService != null && item != null) {
				int position = audioCacheService.getItemPosition(item.uri);
				if(position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				// Without a cache service or an item the bar goes back to 0, but the time text is
				// left as it was.
				seekBar.setProgress(0);
			}
		}
		
		// A new listener replaces the old one on each call. A user drag seeks the service only
		// when it holds this list and track, but the time text and the cached position are updated
		// in either case, so a later play starts from the dragged spot.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Called when the user starts changing the position.
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            // Called when the position changes; only user changes are applied.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// Changes made by code, such as the setProgress calls in this class, arrive with
            	// fromUser false and are ignored, so they never loop back into seekTo.
            	if(!fromUser || audioService == null) {
            		return;
            	}
            	
        		boolean isThisTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        		if(isThisTrack) {
        			audioService.seekTo(progress);
        		}

        		setCurrentTimeText(FormatUtils.formatTime(progress));

        		if(audioCacheService != null) {
        			audioCacheService.setItemPosition(getCurrentFile(), progress);
        		}
            }
            
            // Called when the user stops changing the position.
            public void onStopTrackingTouch (SeekBar sb) {
            }
        });

        // The AND with isThisTrack keeps the pause button hidden while the service is playing some
        // other episode.
        setPlayPauseVisibility(audioService.isPlaying() && isThisTrack);
}

	/**
	 * Refreshes the bar from the service once a second. Each run reposts itself only while
	 * playing, so a pause or stop ends the loop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
			public void run() {
				// The loop also ends when onStop has cleared seekBar or audioService.
				if(seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused())) {
					return;
				}
				
				// The service may have moved on to another track; in that case the bar is left
				// unchanged but the loop keeps running while playback continues.
				boolean isThisTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if(isThisTrack) {
					int position = audioService.getCurrentPosition();
					if(position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
	};
		
	/**
	 * Both time setters find their view on first use and do nothing when the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if(totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if(currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is taken from the playlist manager only when none is held, so one adopted
		// in onServiceConnected survives a stop and restart.
		if(playlist == null) {
			playlist = Podcast38852_PlaylistManager.getCurrentPlaylist();
		}
		
		// An already chosen index wins over the launch intent's TRACK_INDEX extra, so returning to
		// the screen keeps the episode the user moved to.
		if(playlist != null) {
			if(trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if(intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made on the preferences screen applies when the user
		// comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The binding flag is raised before bindService so that a second onStart cannot bind again
		// while the first connection is pending.
		if(!audioConnected && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.START", null, getApplicationContext(), AudioService.class);

			intent.putExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
			
		// The cache service is also started, not only bound, and BIND_NOT_FOREGROUND keeps the
		// binding from raising its priority to this activity's foreground level. When the service
		// is already bound, the cache files are requested again instead.
		if(!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
		} else if (cacheBound && audioCacheService != null) {
			// The same two cache file names are checked for in the LOADED broadcast, which then
			// refreshes the menu items.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Podcast38852_cache.dat");
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so every start registers a fresh one.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev128364.app180894.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.PROGRESS"); 
			filter.addAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.CANCELLED"); 
			filter.addAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
	
		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.ALREADY_IN_CACHE"); 
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.DELETED"); 
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs after the bind requests are made; with the service not yet connected it returns
		// early, and onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the cache state before the binding is dropped, while audioCacheService can still
		// be passed in.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbinding is done while a bind is still pending as well, which also cancels a connection
		// that has not yet arrived.
		if(audioConnected || audioBinding) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBinding = false;
			audioService = null;
		}

		if(cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
	
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached status and seek bar views are dropped so they are looked up again after the
		// next start.
		statusText = null;
		seekBar = null;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers the receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38852_activity_title);
		
		// The controls layout is inflated into the music_controls stub; setInflatedId(-1) asks for
		// no replacement id, and the stub is hidden if nothing is inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play, pause and button area views all open the same audio context menu on a long
			// press.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Finds this activity's entry in the parent class list: with prefix "<package>." a list
		// holding "Podcast38852" at position 3 matches the full class name and sets parentIndex to
		// 3. The outer loop stops at the first array with a match.
		if(parentIndex == -1) {
			String myClassName = "com.mivorio.dev128364.app180894.Podcast38852";
			int[] classArrays = { R.array.activity_000_classes };
			
			for(int arrayId : classArrays) {
				String[] classes = getResources().getStringArray(arrayId);
				String prefix = getPackageName() + ".";
				int i = 0;
				
				for(String className : classes) {
					if(myClassName.equals(prefix + className)) {
						parentIndex = i;
						break;
					}
					
					i++;
				}

				if(parentIndex != -1) {
					break;
				}
			}
		}
		
		// Bundle.getInt returns 0 when "Track" is missing; the value written in
		// onSaveInstanceState is used for restoring the episode.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Only taken when a playlist is held but no index was restored; the playlist is reloaded
		// from the manager before the intent's track is shown.
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
	
				playlist = Podcast38852_PlaylistManager.getCurrentPlaylist();				
				
				showTrack(track);
			}
		}
		
		// onDelayedAdLoad makes the same call again later.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyColorTheme to take the icon colour from the toolbar theme attribute.
		applyColorTheme(-1);
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int accent) {
		// -1 means no toolbar colour was found, so the backgrounds keep their layout colours; the
		// accent is applied either way.
		if(color != -1) {
			toolbarColor = color;

			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if(v != null) {
				v.setBackgroundColor(toolbarColor);
			}
			v = (LinearLayout) findViewById(R.id.episode_header);
			if(v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(accent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate to show the same episode after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so updateGotoItemVisibility and updateMenuItems can change their
		// visibility without the menu being rebuilt.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is either forced into the toolbar with its own icon or removed from the menu
		// entirely.
		if(showShareItem) {
			MenuItem itemShare = menu.findItem(R.id.share);
			if(itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current is offered only when the service holds this list, the list has a current
		// track, and that track is not the one shown.
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(matches && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete are all hidden unless downloads are enabled and both the
		// cache service and the playlist are present.
		if(downloadsEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem trackItem = playlist.getItem(trackIndex);
			// cacheable already excludes cached files, so download and cancel can only be visible
			// for a file that is not in the cache, while delete needs the file to be cached.
			boolean cacheable = trackItem != null && trackItem.isCacheable() && !audioCacheService.isCached(fromUri);
			
			if(downloadItem != null) {
				downloadItem.setVisible(cacheable && canDownload(fromUri));
			}

			if(cancelDownloadItem != null) {
				// Cancel is shown for queued as well as downloading files.
				cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(fromUri));
			}

			if(deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Compares the wanted visibility with the current one and rebuilds the menu only on a change,
	 * so frequent broadcasts do not keep invalidating it.
	 */
	private void updateGotoItemVisibility() {
		if(gotoTrackItem == null) {
			return;
		}
		boolean visible = gotoTrackItem.isVisible();
		boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack(); 
		if(visible != show) {
			gotoTrackItem.setVisible(show);
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu and invalidates the menu only when
	 * an item changes; the invalidation makes onPrepareOptionsMenu recompute every item.
	 */
	private void updateMenuItems() {
		if(audioCacheService != null && playlist != null) {
			String fromUri = getCurrentFile();
			AudioItem trackItem = playlist.getItem(trackIndex);
			boolean cacheable = trackItem != null && trackItem.isCacheable() && !audioCacheService.isCached(fromUri);
			boolean optionsChanged = false;
			
			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean show = cacheable && canDownload(fromUri);
				if(visible != show) {
					downloadItem.setVisible(show);
					optionsChanged = true;
				}
			}

			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel is tied to DOWNLOADING alone; onPrepareOptionsMenu, which the
				// invalidation triggers, also counts queued files.
				boolean show = cacheable && isDownloading(fromUri);
				if(visible != show) {
					cancelDownloadItem.setVisible(show);
					optionsChanged = true;
				}
			}

			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = audioCacheService.isCached(getCurrentFile());
				if(visible != show) {
					deleteItem.setVisible(show);
					optionsChanged = true;
				}
			}
		
			if(optionsChanged) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without a cache service or a playlist, every visible download item is hidden, again
			// with a single invalidation at most.
			boolean optionsChanged = false;
			
			if(downloadItem != null) {
				if(downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					optionsChanged = true;
				}
			}

			if(cancelDownloadItem  != null) {
				if(cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					optionsChanged = true;
				}
			}

			if(deleteItem != null) {
				if(deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					optionsChanged = true;
				}
			}

			if(optionsChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Preferences and share only record an action inside the switch; both are carried out
		// after it, and every other handled item returns straight away.
		String pendingAction = null;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if(playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if(currentTrack != -1) {
					showTrack(currentTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if(audioCacheService != null) {
				// Without a bound cache service the same request goes out as a DOWNLOAD intent to
				// AudioCacheService, with AUTOPLAY false.
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev128364.app180894.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.delete:
			if(audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if(audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.preferences:
			pendingAction = "PREFS";
			break;
		case R.id.rewind:
			// Rewinds whatever track the service is on when it holds this list, and resets the
			// stored position of the playlist's current item. The bar is reset only when that
			// track is the one shown here.
			if(isPlaylistActive()) {
				audioService.seekTo(0);
				
				if(audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						audioCacheService.setItemPosition(currentItem.uri, 0);
					}
				}
				if(getSeekBar() != null) {
					if(isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			// A stop is sent only when the service holds this list, so another list's playback is
			// not stopped from this screen.
			if(isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.share:
			pendingAction = "SHARE";
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		if("PREFS".equals(pendingAction)) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		} else if("SHARE".equals(pendingAction)) {
			String shareSubject = getTitle().toString();

			// With no playlist the subject stays the activity title; otherwise it starts empty and
			// stays empty when the index yields no item.
			if(playlist != null) {
				shareSubject = "";

				AudioItem trackItem = playlist.getItem(trackIndex);
				if(trackItem != null) {
					String title = trackItem.title;
					String artist = trackItem.artist;
					String album = trackItem.album;
					String date = trackItem.date;

					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					// Builds "title (details) uri": for title T, artist A, no album and a readable
					// date D this gives "T (A, D) uri". Without an artist the album or the date
					// leads, and an unreadable date is left out.
					if(hasArtist || hasAlbum || hasDate) {
						title += " (";
						if(hasArtist) {
							title += artist;
							if(hasAlbum) {
								title += ", " + album;
							}
							if(hasDate) {
								Date parsedDate = DateParser.parse(date);
								if(parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),  DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if(hasAlbum) {
							title += album;
							if(hasDate) {
								Date parsedDate = DateParser.parse(date);
								if(parsedDate != null) {
									title += ", " + DateUtils.formatDateTime(Podcast38852_Episode.this, parsedDate.getTime(),  DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if(hasDate) {
							Date parsedDate = DateParser.parse(date);
							if(parsedDate != null) {
								title += DateUtils.formatDateTime(this, parsedDate.getTime(),  DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
				
					title += " " + trackItem.uri;
					
					shareSubject = title;
				}
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The subject is placed in the listening_to string and sent as plain text through the
			// system share chooser.
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
			startActivity(shareIntent);
		}
		
		return true;
	}

	/**
	 * Takes the service instance from the binder's serviceReference, then reconciles playlists: a
	 * service with no or an empty list gets this one, an equal list is shared, and a different
	 * list is replaced only when it is not preparing, playing or paused. Without a local list, the
	 * service's list is adopted when it belongs to this screen.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the service; cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            
            audioService = (AudioService) binder.serviceReference.get();

			// A cleared reference leaves audioConnected false, so the next start binds again.
			if(audioService == null) {
				return;
			}

			audioConnected = true;

			// Runs before the playlist is reconciled, so the bar reflects whatever the service
			// already holds.
			updateSeekBar(); 
			
			if(playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if(playlist.isSameAs(servicePlaylist)) {
						// The service's instance is kept so that this screen sees the same current
						// index and state the service changes.
						playlist = servicePlaylist;
					} else {
						// A list the service is preparing, playing or paused on is not replaced,
						// so opening this screen does not break other playback.
						if(servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();
				
				// A paused track that is the one shown and matches the service's item stops the
				// time blink, so a paused position is shown steadily.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null && AudioItem.areSame(currentItem, audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				playlist = audioService.getPlaylist();
				// The service's list is adopted only when it was set with player type 2 and names
				// this class as its detail activity, or its class name part is contained in this
				// class name; otherwise playlist goes back to null.
				if(playlist != null && playlist.size() > 0 && audioService.playerType == 2) {
					String episodeClassName = Podcast38852_Episode.this.getClass().getName();
					if(episodeClassName.equals(playlist.detailActivityClass) || episodeClassName.contains(playlist.classNamePart)) {
						showTrack(playlist.getCurrentIndex());
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}
        }

        // Called when the service process goes away; audioBinding is not cleared, so onStop still
        // unbinds.
        public void onServiceDisconnected(ComponentName arg0) {
            audioConnected = false;
			audioService = null;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the service; cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            
            // cacheBound is set even when the reference is cleared, so onStop still unbinds; every
            // use of audioCacheService checks it for null.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
			
			cacheBound = true;

			if(audioCacheService != null) {
				// The load answers with a LOADED broadcast naming one of these files, which
				// AudioCacheServiceReceiver turns into a menu refresh.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.requestLoad("Podcast38852_cache.dat");

				AudioItem trackItem = null;
				
				if(playlist != null) {
					trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						updateStatus(trackItem.uri);
						
						// The stored position is restored only when the service is not on this
						// track; otherwise the live position from updateSeekBar is kept.
						boolean isCorrectItem = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						if(!isCorrectItem){
							restoreProgress(trackItem.uri);
						}
					}

					updateMenuItems();
				}
			}
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
			audioCacheService = null;
        }
    };

	/**
	 * Reacts to playback broadcasts from AudioService: state changes, position updates, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev128364.app180894.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev128364.app180894.extra.PLAYER_TYPE", 0);
				AudioItem current = intent.getParcelableExtra("com.mivorio.dev128364.app180894.extra.CURRENT_ITEM"); 
				
				// A state change is applied only for player type 2, with a current item that
				// matches the playlist's item at the shown index; any other broadcast resets this
				// screen to the not-playing look.
				boolean handle = playerType == 2 && 
					playlist != null && 
					current != null && 
					playlist.getCurrentIndex() == trackIndex && 
					AudioItem.areSame(current, playlist.getCurrentItem());
				
				if(handle) {
					// STATE must be the exact name of a PlaybackState constant, since Enum.valueOf
					// throws for any other string and for null.
					setPlayPauseVisibility(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

					AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
					if(playState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
						showCacheState(cacheStatus);
					} else if(playState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						showCacheState(CacheItem.CacheState.PAUSED);
					} else if(playState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
						showCacheState(cacheStatus);
					} else if(playState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if(playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if(trackItem != null && trackItem.isCacheable() && (audioCacheService == null || !audioCacheService.isCached(trackItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					// After a Playing change the go-to-current item is refreshed and the handler
					// returns; the other states fall through to the end.
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItemVisibility();
						return;
					}	
				} else {
					// The broadcast is about another track or list, so this episode is shown as
					// stopped with the time blinking.
					resetProgress();
					setPlayPauseVisibility(false);
					startBlinking();
				}
			} else if("com.mivorio.dev128364.app180894.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FILE");
				// Position updates are taken only for the shown file, and each one is also stored
				// in the cache so playback can resume there.
				if(isCurrentFile(file)) {
					int pos = intent.getIntExtra("com.mivorio.dev128364.app180894.extra.SEEK_POSITION", 0);
					
					if(getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatTime(pos));
					}

					if(audioCacheService != null) {
						audioCacheService.setItemPosition(file, pos);
					}
				}
			} else if("com.mivorio.dev128364.app180894.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the now-playing text is not shown on this screen
			} else if("com.mivorio.dev128364.app180894.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.mivorio.dev128364.app180894.extra.TRACK_INDEX", -1);
				// A track change is followed only while the service holds this list; the screen
				// then shows the new index.
				if(newIndex != trackIndex && isPlaylistActive()) {
					showTrack(newIndex);
				}
			} else if("com.mivorio.dev128364.app180894.broadcast.ERROR".equals(action)) {
				if(audioService != null) {
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}	

	/**
	 * Reacts to cache service broadcasts; apart from LOADED, each one is applied only when its
	 * file equals the shown episode's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev128364.app180894.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FILENAME");
				// These are the two file names requested in onStart and in cacheConnection.
				if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38852_cache.dat"))) {
					updateMenuItems();
				}
			} else if("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev128364.app180894.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheState(CacheItem.CacheState.DOWNLOADED);

					// store the playback position together with the downloaded state
					if(fromUri != null && audioCacheService != null && playlist != null) {
						int position = -1;
						// While this track is playing, its live position is stored together with
						// the new state; otherwise only the state is changed.
						if(isPlayingCurrent()) {
							position = audioService.getCurrentPosition();
						}
						
						if(position != -1) {
							audioCacheService.setItemPositionAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if("com.mivorio.dev128364.app180894.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if(handler != null) {
						// The deleted message stays for 4500 ms, and then the status is rebuilt
						// from the playback state, or from the cache state when nothing is playing
						// or paused, and the menu is refreshed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(audioService != null) {
									if(audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if(audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else {
										if(audioCacheService != null) {
											showCacheState(audioCacheService.getItemState(getCurrentFile()));
										}
									}
								} else {
									if(audioCacheService != null) {
										showCacheState(audioCacheService.getItemState(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast38852_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.mivorio.dev128364.app180894.AudioCache.broadcast.CANCELLED".equals(action)) {
				// This action carries the file URI in the FILENAME extra, unlike the FROM_URI
				// extra of the other download actions.
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FILENAME");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if("com.mivorio.dev128364.app180894.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FILE");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.ERROR_MESSAGE");
					// A non-empty error message from the service is shown in the error_message
					// text; otherwise only the ERROR label is shown.
					if(message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}	
			} else if("com.mivorio.dev128364.app180894.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FILE");
				if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String stateName = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.STATUS");
					if(stateName != null) {
						// STATUS must be the exact name of a CacheState constant, because
						// Enum.valueOf throws for any other string.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName); 
						showCacheState(state);
						updateMenuItems();
					}
				}	
			}
		}
	}	

	/**
	 * Follows the downloader's progress, cancel and error broadcasts for the shown episode's URI
	 * and mirrors them in the status text and the download bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev128364.app180894.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev128364.app180894.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev128364.app180894.extra.TOTAL_BYTES", 0);

					// A positive total gives a text like "x of y" and a determinate bar; with no
					// total only the bytes received so far are shown.
					if(total > 0) {
						setStatusMessage(FormatUtils.formatBytesProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// ProgressBar takes int values, so both long byte counts are converted to
						// kilobytes by FormatUtils.toKilobytes first.
						int kbProgress = FormatUtils.toKilobytes(progress);
						int kbTotal = FormatUtils.toKilobytes(total);
						
						if(downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if(downloadProgress != null) {
							downloadProgress.setMax(kbTotal);
							downloadProgress.setProgress(kbProgress);
							// The bar is hidden once the downloaded amount reaches the total, even
							// before the DOWNLOADED broadcast arrives.
							downloadProgress.setVisibility(kbProgress < kbTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if("com.mivorio.dev128364.app180894.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if("com.mivorio.dev128364.app180894.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}	
			} 
		}
	}

	/**
	 * Each run flips the current-time text between visible and invisible; BlinkTimer decides when
	 * it runs.
	 */
	private Runnable blinkTask = new Runnable() {
		@Override
		public void run() {
			if(currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(blinkTask);

	private void stopBlinking() {
		if(blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	/**
	 * Needs currentTimeText to have been looked up already, and forces it visible so each blink
	 * cycle starts from a shown state.
	 */
	private void startBlinking() {
		if(blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) { 
    	super.onCreateContextMenu(menu, view, menuInfo);
    	if(menu == null) {
    		return;
    	}
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	// The menu has only its title when there is no cache service or playlist. A cacheable,
    	// uncached item gets download, cancel, stream, pause and stop choices, while any other
    	// item gets play, pause and stop.
    	if(audioCacheService != null && playlist != null) {
    		AudioItem trackItem = playlist.getItem(trackIndex);
    		if(trackItem != null && trackItem.isCacheable() && !audioCacheService.isCached(getCurrentFile())) {
    			if(downloadsEnabled && canDownload(getCurrentFile())) {
    				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
    				addMenuItem(menu, 12, R.string.audio_context_menu_download);
    			}
    			if(isQueuedOrDownloading(getCurrentFile())) {
    				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
    			}

    			// Streaming is offered unless the file is streaming, downloading, downloaded,
    			// playing or paused.
    			boolean playOk = true;

    			if(playOk && audioCacheService != null) {
    				CacheItem.CacheState status = audioCacheService.getItemState(getCurrentFile());
    				playOk = status != CacheItem.CacheState.STREAMING && 
    						 status != CacheItem.CacheState.DOWNLOADING && 
    						 status != CacheItem.CacheState.DOWNLOADED && 
    						 status != CacheItem.CacheState.PLAYING &&
    						 status != CacheItem.CacheState.PAUSED;
    			}

    			if(playOk) {
    				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
    			}

    			if(isPlayingCurrent() && audioService.isPlaying()) {
    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    			}
    	
    			if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
    				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    			}
    		} else if(audioService == null) {
    			// With no service isPlayingCurrent() is false, so the OR stops at its first part
    			// and play is always offered here.
    			if(!isPlayingCurrent() || !audioService.isPlaying()) {
    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
    			}
    		} else {
    			if(!isPlayingCurrent() || !audioService.isPlaying()) {
    				addMenuItem(menu, 15, R.string.audio_context_menu_play);
    			}

    			if(isPlayingCurrent() && audioService.isPlaying()) {
    				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    			}

    			if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
    				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    			}
    		}
		
    		// Rewind is offered only when the bar has a position past 0.
    		if(seekBar != null) {
    			if(seekBar.getProgress() > 0) {
    				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    			}
    		}

    		if(audioCacheService.isCached(getCurrentFile())) {
    			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    		} 
    	}
    }
    
    /**
     * Adds an item only when no item with that id exists yet, so the menu never lists the same
     * action twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
    	if(menu.findItem(itemId) == null) {
    		menu.add(Menu.NONE, itemId, Menu.NONE, resId);
    	}
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem trackItem;
		
		switch(item.getItemId()) {
		// 11 downloads and then plays through the pending intent; without a bound cache service
		// the same request goes out as a DOWNLOAD intent with AUTOPLAY true and the pending intent
		// as AUTOPLAY_INTENT.
		case 11:
			if(playlist != null) {
				trackItem = playlist.getItem(trackIndex);
				if(trackItem != null) {
					int requestCode = IdGenerator.nextId();
					
					PendingIntent intent = Podcast38852.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
					
					if(audioCacheService != null) {
						audioCacheService.downloadFileWithOptions(getCurrentFile(), false, true, intent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", getCurrentFile());
						downloadIntent.putExtra("com.mivorio.dev128364.app180894.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev128364.app180894.extra.AUTOPLAY_INTENT", intent);
						startService(downloadIntent);
					}

					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			if(audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev128364.app180894.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13:
			if(audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 14:
			// 14 always streams, whatever play mode is stored in playerType.
			playWithType(PlayerType.STREAM);

			getActivityTitleForAnalytics();

			break;
		case 15:
			// 15 plays in the mode read from the preferences in onStart.
			playWithType(playerType);

			getActivityTitleForAnalytics();

			break;
		case 16:
			if(isPlayingCurrent()) {
				pausePlayback();
			}
			break;
		case 17:
			if(isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev128364.app180894.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		// 18 mirrors the rewind option: the service seeks to 0, the playlist's current item
		// position is reset in the cache, and the bar is reset only for the track the service is
		// playing.
		case 18:
			if(isPlaylistActive()) {
				audioService.seekTo(0);
				
				if(audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						audioCacheService.setItemPosition(currentItem.uri, 0);
					}
				}
				if(getSeekBar() != null) {
					if(isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;
		case 19:
			if(audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * An argument of -1 means the colour is resolved from the toolbar_theme attribute; if the
	 * theme lacks it, the previous iconColor stays. Any other value is used as it is, and the
	 * colour is then applied to the play and pause icons and the time, status, track and date
	 * texts.
	 */
	private void applyColorTheme(int iconColorArg) {
		if(iconColorArg == -1) {
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeAttr != 0) {
				int themeVal = ThemeUtils.resolveThemeValue(this, themeAttr);
				iconColorArg = ThemeUtils.getColorFromValue(themeVal);
				iconColor = iconColorArg;
			}
		} else {
			iconColor = iconColorArg;
		}
		
		ImageView img = (ImageView) findViewById(R.id.play);
		if(img != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with iconColor.
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}	

		img = (ImageView) findViewById(R.id.pause);
		if(img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}	
		
		TextView txt = (TextView) findViewById(R.id.time_current);
		if(txt != null) {
			txt.setTextColor(iconColor);
		}		

		txt = (TextView) findViewById(R.id.status_text);
		if(txt != null) {
			txt.setTextColor(iconColor);
		}	

		txt = (TextView) findViewById(R.id.time_total);
		if(txt != null) {
			txt.setTextColor(iconColor);
		}
		
		txt = (TextView) findViewById(R.id.track_text);
		if(txt != null) {
			txt.setTextColor(iconColor);
		}		

		txt = (TextView) findViewById(R.id.date_text);
		if(txt != null) {
			txt.setTextColor(iconColor);
		}		
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Repeats the ad request made in onCreate, into the same contentAdLayout container.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
