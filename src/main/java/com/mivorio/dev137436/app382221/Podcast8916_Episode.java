/*
 * Shows one podcast episode from the playlist that Podcast8916_PlaylistManager holds, with play
 * and pause controls, a seek bar, and download, cache and share actions. onStart binds an audio
 * playback service and an audio cache service and registers three broadcast receivers; onStop asks
 * the cache to save its file and releases all of them. User actions become intents or direct calls
 * to those services, and the services answer with broadcasts that update the status text, seek bar
 * and menus. Most handlers act only when an event's url equals getCurrentUri, the url of the track
 * at trackIndex.
 */
package com.mivorio.dev137436.app382221;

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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast8916_Episode extends MivorioActivity {
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Stays -1 until onCreate finds this screen's position in the activity_000_classes array;
	 * showTrack reads it to build an analytics category string.
	 */
	int activityIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private Playlist playlist;
	/**
	 * -1 means no track is shown. showTrack sets it only after finding an item at the requested
	 * index, and onCreate restores it from the "Track" key written by onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private boolean showShare = false;
	/**
	 * serviceBound becomes true only once the connection delivers a non-null service.
	 * serviceBindRequested stops onStart from starting a second bind while one is pending. onStop
	 * clears both after unbinding, and the cache pair below follows the same pattern.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Reloaded from PodcastPreferences in every onStart. The Play button and MENU_PLAY pass it to
	 * playTrack, where STREAM makes an uncached item stream instead of being downloaded.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast from the cache.
	 */
	private final Handler handler = new Handler();
	private TextView totalTimeText;
	private TextView currentTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;
	private TextView statusText;
	/**
	 * Flipped on each blink tick; when true, the next tick makes the current-time text visible.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
	/**
	 * These stay null until onCreateOptionsMenu inflates the menu, so every method that touches
	 * them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Default tint for the player controls and texts until applyTint sets one derived from the
	 * theme or the toolbar swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static and only ever true in this class; it gates the download entries in the context menu
	 * and in onPrepareOptionsMenu.
	 */
	private static boolean allowDownload = true;

	/**
	 * Also installed on the whole buttons area by updatePlayPauseVisibility whenever playback is
	 * not running, so tapping anywhere there starts the shown track.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Single instances are kept so that updatePlayPauseVisibility can swap the same two objects on
	 * the buttons area each time the play state changes.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private int swatchColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the same resource array that onCreate searches when it computes activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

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
		// Asks the shared static checker, passing the fixed key "material".
		return parentChecker.check(this, "material");
	}

	/**
	 * On connect, reconciles this screen's playlist with the service's. If the service has no
	 * playlist or an empty one, ours is installed. If it has a different one, ours replaces it
	 * only when the service is not Preparing, Playing or Paused. If it is the same list, the
	 * service's instance is adopted so both share one current index and state. Without a playlist
	 * of our own, the service's list is adopted when its player type is 2 and this class matches
	 * its owner.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// When the binder yields a null service, nothing is marked bound and the rest of the
			// setup is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null) {
				serviceBound = true;
				// Runs before the playlists are reconciled, so the seek bar takes the service's
				// position here only if the playlists already matched.
				syncWithService();
				if (playlist != null) {
					// Only hand our playlist to the service when it has none
					// or its own playlist is idle.
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service playlist counts as none, so ours is installed by the else
					// branch below.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (!playlist.isSameAs(servicePlaylist)) {
							if ((servicePlaylist.state != AudioService.PlaybackState.Preparing)
									&& (servicePlaylist.state != AudioService.PlaybackState.Playing)
									&& (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
								// Stopped or not playing at all
								audioService.setPlaylist(playlist);
								// Sets the same player type value that this screen sends as
								// PLAYER_TYPE; the STATE_CHANGED handler ignores broadcasts that
								// carry any other value.
								audioService.playerType = 2;
							}
						} else {
							// Replacing our instance with the service's lets getCurrentIndex and
							// the state checks below see the service's live progress.
							playlist = servicePlaylist;
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Forces onPrepareOptionsMenu to run again, so the goto-current-track item
					// reflects the reconciled playlist.
					supportInvalidateOptionsMenu();
					// Resumes the blinking time display when the service is paused on the same
					// item this screen shows.
					if (audioService != null) {
						if ((playlist.getCurrentIndex() == trackIndex)
								&& (audioService.state == AudioService.PlaybackState.Paused)) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null) {
								if (playlistItem.isSameAs(audioService.getCurrentItem())) {
									// Paused, same track
									startBlinking();
								}
							}
						}
					}
				} else {
					// No playlist set
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if ((audioService.getPlayerType() == 2)) {
							// Matches when the full class name equals the playlist's owner class
							// or contains its owner prefix, so a playlist started from a related
							// screen can be adopted.
							String className = Podcast8916_Episode.this
									.getClass().getName();
							if (className.equals(servicePlaylist.ownerClassName)
									|| className.contains(servicePlaylist.ownerPrefix)) {
								// Adopt the service's playlist when it matches this activity
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Only clears the reference; every later use is null-checked and falls back to its
		// no-service path.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Set before the null check, unlike the audio connection, so onStop unbinds the cache
			// even when the reference came back null.
			cacheBound = true;
			if (audioCacheService != null) {
				// Loading the persisted cache file is requested on every connect; its completion
				// arrives as a LOADED broadcast naming this file, which shows the cache again.
				audioCacheService.queueFile("Podcast8916_cache.dat");
				// Shows whatever the cache already holds right away; the LOADED broadcast repeats
				// this once the requested file has been read.
				showCachedState();
			}

		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Shows the shown track's status and resume point as the cache holds them, and its menu items.
	 */
	private void showCachedState() {
		// Without a playlist nothing changes, not even the menu items.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				updateStatusForFile(item.url);
				if (audioService != null) {
					// The saved position is restored only when the service is not on this track of
					// this playlist. When it is, syncWithService owns the seek bar, and an older
					// saved value would overwrite the live position.
					boolean onShownTrack = false;
					boolean playlistMatch = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist != null && playlist.isSameAs(servicePlaylist)) {
						playlistMatch = true;
					}
					if (playlistMatch
							&& audioService.currentTrack == trackIndex) {
						onShownTrack = true;
					}
					if (!onShownTrack) {
						restoreProgress(item.url);
					}
				} else {
					restoreProgress(item.url);
				}
			}
			// Runs even when no item exists at trackIndex, so the download, cancel and delete
			// entries stay in step with the cache.
			refreshMenuItems();
		}
	}

	/**
	 * Looks the view up lazily; onStop clears the field, so the first call after a restart finds
	 * it again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Toggles the current time display on and off while paused
	private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
		public void run() {
			// Does nothing until setCurrentTime or stopBlinking has already used the current-time
			// text.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Uses the cache's status for uri but falls back to defaultValue when the cache is unbound or
	 * reports NONE. For example, with no cache bound and PLAYING as the default, the result is
	 * PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String uri,
			CacheItem.CacheStatus defaultValue) {
		CacheItem.CacheStatus cacheStatus;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(uri);
		} else {
			cacheStatus = CacheItem.CacheStatus.NONE;
		}
		if (cacheStatus == CacheItem.CacheStatus.NONE) {
			cacheStatus = defaultValue;
		}
		return cacheStatus;
	}

	private void applyTint(int tintColor) {
		// -1 means derive the tint from the toolbar theme
		if (tintColor == -1) {
			int tintTheme = ThemeHelper.resolveAttribute(this, R.attr.toolbar_theme);
			// When the theme attribute resolves to 0, the previous tintColor is kept and applied
			// again.
			if (tintTheme != 0) {
				int toolbarColor = ThemeHelper.getThemeColor(this, tintTheme);
				this.tintColor = ThemeHelper.getContrastColor(toolbarColor);
			}
		} else {
			this.tintColor = tintColor;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps only the icon's shape and fills it with the tint colour.
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.tintColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.tintColor);
		}
	}

	/**
	 * Always starts the service with the intent so it receives the action. It binds through the
	 * same intent only when not bound; otherwise it resyncs the seek bar right away, and during a
	 * pending bind that sync happens in onServiceConnected.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			syncWithService();
		}
	}

	/**
	 * Adds an entry only when no item with that id is in the menu yet, so each id appears at most
	 * once.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id,
			int resource) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resource);
		}
	}

	/**
	 * Looks the status view up lazily because onStop clears the field.
	 */
	private void updateStatus(CacheItem.CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show empty text; every other status shows its own description.
			if (cacheStatus == CacheItem.CacheStatus.STOPPED
					|| cacheStatus == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getDescription(this));
			}
		}
	}

	/**
	 * Shows a play status and stores it for the file, as pausePlayback stores PAUSED, so the
	 * STATE_CHANGED that follows (which shows the cache's status) shows it too.
	 */
	private void updatePlayStatus(String url, CacheItem.CacheStatus cacheStatus) {
		if (audioCacheService != null) {
			audioCacheService.putWithStatus(url, cacheStatus);
		}
		updateStatus(cacheStatus);
	}

	/**
	 * Hands this playlist to the service in playlist mode, then takes one of four paths for the
	 * shown item. Radio streams and stream playlists play directly, and cached items play locally.
	 * Uncached cacheable items stream when playType is STREAM and otherwise are queued for
	 * download with autoplay. Unsupported or non-cacheable items that are not streams change
	 * nothing beyond the playlist hand-off.
	 */
	private void playTrack(PlayerType playType) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			// The playlist is handed over before the item is checked, so even an unplayable item
			// leaves the service pointing at this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistMode(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isRadioStream() || item.isStreamPlaylist()) {
					Intent svc = new Intent(
							"com.mivorio.dev137436.app382221.audio.action.PLAY",
							null,
							this.getApplicationContext(),
							com.mivorio.dev137436.app382221.AudioService.class);
					// TRACK_INDEX tells the service which playlist entry to play; the same three
					// extras go out in each PLAY path of this method.
					svc.putExtra("com.mivorio.dev137436.app382221.extra.TRACK_INDEX", trackIndex);
					svc.putExtra("com.mivorio.dev137436.app382221.extra.PLAYER_TYPE", 2);
					// The service starts at the seek bar's millisecond position, which is also
					// saved in the cache so returning to this track restores it. With no seek bar
					// in the layout the position is 0.
					int seekTo = getSeekPosition();
					svc.putExtra("com.mivorio.dev137436.app382221.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.url, seekTo);
					}
					// updatePlayStatus writes PLAYING into the cache before showing it, so a later
					// STATE_CHANGED that reads the cache's status shows the same text.
					updatePlayStatus(item.url, CacheItem.CacheStatus.PLAYING);
					startAudioService(svc);
				} else if (!item.isUnsupported() && item.isCacheable()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.url)) {
							// Already cached - play it locally
							Intent svc = new Intent(
									"com.mivorio.dev137436.app382221.audio.action.PLAY",
									null,
									this.getApplicationContext(),
									com.mivorio.dev137436.app382221.AudioService.class);
							svc.putExtra(
									"com.mivorio.dev137436.app382221.extra.TRACK_INDEX", trackIndex);
							svc.putExtra(
									"com.mivorio.dev137436.app382221.extra.PLAYER_TYPE",
									2);
							int seekTo = getSeekPosition();
							svc.putExtra("com.mivorio.dev137436.app382221.extra.SEEK_TO",
									seekTo);
							audioCacheService.putInt(item.url, seekTo);
							if (audioService != null) {
								// Shows STREAMING only when the service is already on this same
								// file and still streaming it; every other case shows PLAYING.
								if (this.isCurrentFile(audioService.getCurrentItem().url)) {
									if (audioService.isStreaming()) {
										updatePlayStatus(item.url, CacheItem.CacheStatus.STREAMING);
									} else {
										updatePlayStatus(item.url, CacheItem.CacheStatus.PLAYING);
									}
								} else {
									updatePlayStatus(item.url, CacheItem.CacheStatus.PLAYING);
								}
							} else {
								updatePlayStatus(item.url, CacheItem.CacheStatus.PLAYING);
							}
							startAudioService(svc);
						} else if (playType == PlayerType.STREAM) {
							Intent svc = new Intent(
									"com.mivorio.dev137436.app382221.audio.action.PLAY",
									null,
									this.getApplicationContext(),
									com.mivorio.dev137436.app382221.AudioService.class);
							svc.putExtra(
									"com.mivorio.dev137436.app382221.extra.TRACK_INDEX", trackIndex);
							svc.putExtra(
									"com.mivorio.dev137436.app382221.extra.PLAYER_TYPE",
									2);
							int seekTo = getSeekPosition();
							svc.putExtra("com.mivorio.dev137436.app382221.extra.SEEK_TO",
									seekTo);
							audioCacheService.putInt(item.url, seekTo);
							if (audioService != null) {
								if (this.isCurrentFile(audioService.getCurrentItem().url)) {
									// Shows PLAYING only when the service is on this same file and
									// reports it fully buffered; every other case shows STREAMING.
									if (audioService.isFullyBuffered()) {
										updatePlayStatus(item.url, CacheItem.CacheStatus.PLAYING);
									} else {
										updatePlayStatus(item.url, CacheItem.CacheStatus.STREAMING);
									}
								} else {
									updatePlayStatus(item.url, CacheItem.CacheStatus.STREAMING);
								}
							} else {
								updatePlayStatus(item.url, CacheItem.CacheStatus.STREAMING);
							}
							startAudioService(svc);
						} else if (isDownloadable(item.url)) {
							// Download it
							String url = item.url;
							// Reached only for cacheable, uncached items outside STREAM mode, and
							// only when isDownloadable allows it; an item already queued,
							// downloading, downloaded or playing does nothing here.
							if ((url != null) && (url.length() > 0)) {
								if (ConnectivityHelper.isExternalStorageAvailable()) {
									// Stores the seek bar's position under the item's url before
									// the download is queued with autoplay.
									audioCacheService.putInt(item.url, getSeekPosition());
									boolean ok = audioCacheService.download(url,
											false, true);
									if (!ok) {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// A cacheable item cannot be played, streamed or downloaded while the
						// cache service is unbound, so only a toast appears.
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Swaps which of play and pause is visible and binds the whole buttons area to the opposite
	 * action: while playing a tap anywhere pauses, otherwise it plays.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			if (playing) {
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache is unbound. Otherwise it is true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, STREAMING, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String url) {
		boolean canDownloadFile = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(url);
			canDownloadFile = ((status != CacheItem.CacheStatus.QUEUED)
					&& (status != CacheItem.CacheStatus.DOWNLOADING)
					&& (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING));
		}
		return canDownloadFile;
	}

	/**
	 * Renders the item at track and sets trackIndex only if that item exists, so an index with no
	 * item leaves the screen as it was. It fills title, position, date, description, status and
	 * saved position, sets the seek bar range from the duration, refreshes the menus, and then
	 * mirrors the service's state like the STATE_CHANGED handler.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				trackIndex = track;
				String titleText = item.title;
				String trackText;
				String descriptionText = item.description;
				// Stays empty in this method, so the artist block further down is always hidden.
				String artistText = "";
				String dateText = "";
				int currentTrack = 1;

				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					// A parsed date shows relative to now at minute granularity with abbreviated
					// wording; a string DateParser cannot read is shown unchanged.
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(titleText);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The position is 1-based; index 2 in a ten-item playlist gives currentTrack 3
					// and the x_of_y string with 3 and 10.
					currentTrack = trackIndex + 1;
					trackText = getString(R.string.x_of_y, currentTrack,
							playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					if (descriptionText != null) {
						descriptionTextView.setText(descriptionText);
					} else {
						// A null description shows the no_description string instead of leaving
						// old text in place.
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				// The artist heading, line and text are shown or hidden together.
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				updateStatusForFile(item.url);

				restoreProgress(item.url);

				// Duration
				int duration = item.duration;
				// Duration is in seconds while the seek bar works in milliseconds: 90 gives a
				// total text from formatSeconds(90) and a maximum of 90000. A zero duration leaves
				// the maximum and total text unchanged.
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(duration));
					// getSeekBar fills the seekBar field, which the next line reads directly.
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}

				updateGotoItem();
				refreshMenuItems();

				// Applies the service's current state the same way the STATE_CHANGED handler does,
				// so a screen opened during playback starts in step without waiting for a
				// broadcast.
				if (audioService != null) {
					updatePlayPauseVisibility(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						syncWithService();
						stopBlinking();
						updateStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						updateStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						updateStatus(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem thisItem = playlist.getItem(trackIndex);
							if (thisItem != null) {
								// "Buffering" is shown only for a cacheable item that is not in
								// the cache, or when no cache is bound to say otherwise.
								if (thisItem.isCacheable()) {
									if ((audioCacheService == null)
											|| (!audioCacheService
													.isCached(thisItem.url))) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				// Analytics category; built but not used further
				String category = "Podcast ("
						+ ActivityTitles.getTitle(this, activityIndex) + ")";
			}
		}
	}

	/**
	 * True when the service plays this same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && (playlist != null) && (playlist
				.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * False while the cache is unbound; otherwise true only for QUEUED and DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean downloading = false;
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(url);
			downloading = ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
		}
		return downloading;
	}

	/**
	 * Narrows isPlaylistActive to the case where the service's current track is the one shown
	 * here.
	 */
	private boolean isServiceOnShownTrack() {
		return ((audioService != null)
				&& (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrack == trackIndex));
	}

	/**
	 * A null or empty uri never matches. Because getCurrentUri returns "" with no track shown, a
	 * broadcast without a file and a screen without a track never count as the current file.
	 */
	private boolean isCurrentFile(String uri) {
		boolean result = false;
		uri = (uri != null) ? uri : "";
		if ((uri.length() > 0)
				&& (uri.equals(getCurrentUri()))) {
			result = true;
		}
		return result;
	}

	/**
	 * Acts only when the service is on the shown track of this playlist. PAUSED is written to the
	 * cache first, and the buttons and blinking change later, when the service's STATE_CHANGED
	 * broadcast arrives.
	 */
	private void pausePlayback() {
		if ((audioService != null)
				&& playlist != null
				&& (playlist.isSameAs(audioService.getPlaylist()))
				&& (audioService.currentTrack == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.putWithStatus(getCurrentUri(),
						CacheItem.CacheStatus.PAUSED);
			}
			// Sent through startService as an intent rather than a direct call on the bound
			// service.
			Intent svc = new Intent("com.mivorio.dev137436.app382221.audio.action.PAUSE", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioService.class);
			startService(svc);
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns the seek bar's progress in milliseconds, or 0 when the layout has no seek bar; the
	 * initial -1 is always overwritten.
	 */
	private int getSeekPosition() {
		int seekTo = -1;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		} else {
			seekTo = 0;
		}
		return seekTo;
	}

	/**
	 * Leaves the status text unchanged while the cache is unbound.
	 */
	private void updateStatusForFile(String file) {
		if (audioCacheService != null) {
			updateStatus(audioCacheService.getStatus(file));
		}
	}

	/**
	 * Returns "" when there is no playlist or no shown track. The result is compared against
	 * broadcast file names to decide whether an event concerns this screen.
	 */
	private String getCurrentUri() {
		String url = "";
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			url = playlist.getItem(trackIndex).url;
		}
		return url;
	}

	/**
	 * Only positive saved positions are applied; 0 or a missing entry leaves the seek bar
	 * unchanged.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int current = audioCacheService.getInt(file);
			if (current > 0) {
				if (getSeekBar() != null) {
					// An item with no known duration has no max yet; the point must not be cut
					// to it, as Play starts from the seek bar's value.
					seekBar.setMax(Math.max(seekBar.getMax(), current));
					// For example, a saved 125000 on a seek bar whose maximum is 0 raises the
					// maximum to 125000, moves the thumb to the end and shows
					// formatMillis(125000).
					seekBar.setProgress(current);
					setCurrentTime(TimeFormatter.formatMillis(current));
				}
			}
		}
	}

	/**
	 * The goto item is visible when the service is bound, a track is shown, the service plays this
	 * playlist, and the playlist's current index is not the shown track. The menu is invalidated
	 * only when visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = ((audioService != null)
					&& (trackIndex != -1) && (isPlaylistActive()) && (!((playlist != null) && (playlist
					.getCurrentIndex() == trackIndex))));
			if (visible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String duration) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(duration);
		}
	}

	/**
	 * Recomputes the download, cancel and delete entries from the cache and invalidates the
	 * options menu only if one of them changed, so repeated calls during download progress do not
	 * rebuild an unchanged menu.
	 */
	private void refreshMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem thisItem = playlist.getItem(trackIndex);
			boolean canDownloadThisFile = false;
			if (thisItem != null) {
				if (thisItem.isCacheable()) {
					if (!audioCacheService.isCached(currentUri)) {
						// Not in cache
						canDownloadThisFile = true;
					}
				}
			}
			if (downloadItem != null) {
				boolean itemVisible = downloadItem.isVisible();
				boolean shouldBeVisible = canDownloadThisFile
						&& isDownloadable(currentUri);
				if (itemVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean itemVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only while the cache reports DOWNLOADING for a cacheable file
				// that is not yet cached.
				boolean shouldBeVisible = canDownloadThisFile
						&& ((audioCacheService != null) && (audioCacheService
								.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING));
				if (itemVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean itemVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isCached(currentUri);
				if (itemVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		} else {
			// With no cache bound or no playlist, all three cache entries are hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Looks the seek bar up lazily because onStop clears the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always finds the seek bar again. If the service is prepared on this playlist and track, the
	 * range, position and total come from it in milliseconds, and the once-a-second
	 * progressUpdater starts while it plays. Otherwise the position saved in the cache for the
	 * shown item is displayed. Then it installs the drag listener and sets play or pause
	 * visibility.
	 */
	private void syncWithService() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean onShownTrack = false;
			boolean playlistMatch = false;
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist != null && playlist.isSameAs(servicePlaylist)) {
				playlistMatch = true;
			}
			if (playlistMatch && audioService.currentTrack == trackIndex) {
				onShownTrack = true;
			}
			// Both conditions are needed: a prepared service on another track would otherwise put
			// that track's range and position on this screen.
			if (audioService.isPrepared() && onShownTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the one-second polling; progressUpdater posts itself again for as
					// long as the service keeps playing.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if ((audioCacheService != null) && (item != null)) {
					int savedPosition = audioCacheService.getInt(item.url);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatMillis(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache or no item, only the thumb is reset; the time text keeps its
					// previous value.
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the old one on each sync. The whole callback does nothing
			// while the service is unbound. A user drag seeks the service only when it is on this
			// track, but the time text and the cache's saved position follow the drag either way,
			// so a later Play starts there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean onShownTrack = false;
							boolean playlistMatch = false;
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist != null && (playlist.isSameAs(servicePlaylist))) {
								playlistMatch = true;
							}
							if (playlistMatch
									&& audioService.currentTrack == trackIndex) {
								onShownTrack = true;
							}
							if (onShownTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.putInt(getCurrentUri(),
										progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Shows pause only when the service is playing this playlist's shown track; playing
			// another track or another playlist shows play.
			boolean playingNow = (audioService.isPlaying());
			if (playlistMatch && audioService.currentTrack == trackIndex) {
				playingNow = playingNow && true;
			} else {
				playingNow = false;
			}
			updatePlayPauseVisibility(playingNow);
		}
	}

	/**
	 * The running flag keeps repeated calls from posting the blink runnable more than once.
	 */
	private void startBlinking() {
		if (timeBlinker != null) {
			BlinkHandler blinker = timeBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Needs the current-time view to exist. It cancels pending blink ticks and makes the time
	 * visible again, so a stop during an invisible phase cannot leave it hidden.
	 */
	private void stopBlinking() {
		if ((timeBlinker != null) && (currentTimeText != null)) {
			BlinkHandler blinker = timeBlinker;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs while the seek bar and service exist. When the service is playing or paused on this
	 * playlist and track, it copies the position to the seek bar; otherwise it leaves the bar
	 * alone. It posts itself again only while the service plays, so the chain ends on pause or
	 * stop, and syncWithService starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				boolean playing = audioService.isPlaying();
				boolean paused = audioService.isPaused();
				if (playing || paused) {
					boolean playlistMatch = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist != null && playlist.isSameAs(servicePlaylist)) {
						playlistMatch = true;
					}
					if (playlistMatch
							&& audioService.currentTrack == trackIndex) {
						playing = true;
					} else {
						playing = false;
					}
				}
				if (playing) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Decided by the service's real playing state, not the local flag above, so a
				// paused track updates once and then stops polling.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Receives the audio service's broadcasts while this screen is started, since onStart
	 * registers it and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app382221.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.STATE");
				int playerType = intent
						.getIntExtra("com.mivorio.dev137436.app382221.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("com.mivorio.dev137436.app382221.extra.CURRENT_ITEM");
				// STATE_CHANGED is applied only when it carries player type 2, the playlist's
				// current index is the shown track, and the broadcast's item matches the
				// playlist's current item. valueOf throws if the STATE extra is missing or is not
				// a PlaybackState name.
				if ((playerType == 2) && (playlist != null)
						&& (currentItem != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// Same item and track
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);
					updatePlayPauseVisibility(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						syncWithService();
						stopBlinking();
						updateStatus(resolveCacheState(
								getCurrentUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						updateStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						updateStatus(resolveCacheState(
								getCurrentUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem thisItem = playlist
									.getItem(trackIndex);
							if (thisItem != null) {
								if (thisItem.isCacheable()) {
									if ((audioCacheService == null)
											|| (!audioCacheService
													.isCached(thisItem.url))) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// The goto item is refreshed only when playback starts.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// A state change for another player type, item or track clears the seek bar
					// and shows play, because this screen's track is not the one changing.
					resetProgress();
					updatePlayPauseVisibility(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev137436.app382221.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILE");
				// Position updates for other files are ignored.
				if (isCurrentFile(file)) {
					int pos = intent.getIntExtra(
							"com.mivorio.dev137436.app382221.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					if (audioCacheService != null) {
						// Saving each reported position under its file lets showTrack and
						// restoreProgress resume there later.
						audioCacheService.putInt(file, pos);
					}
				}
			} else if ("com.mivorio.dev137436.app382221.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update here
			} else if ("com.mivorio.dev137436.app382221.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("com.mivorio.dev137436.app382221.extra.TRACK_INDEX", -1);
				// A missing TRACK_INDEX gives -1, and showTrack ignores any index with no item.
				if ((newTrack != trackIndex)) {
					showTrack(newTrack);
				}
			} else if ("com.mivorio.dev137436.app382221.broadcast.ERROR".equals(action)) {
				// Shows ERROR only while the service is bound, whichever track the error concerns.
				if (audioService != null) {
					updateStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache events. Every branch except LOADED acts only when the event's url is the shown
	 * track's, read from FROM_URI, or from FILE for ERROR and STATUS_CHANGE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app382221.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
				// Only the load of this screen's own cache file shows what it holds for this track;
				// other podcasts share these broadcasts.
				if ((filename != null)
						&& (filename.equals("Podcast8916_cache.dat"))) {
					showCachedState();
				}
			} else if ("com.mivorio.dev137436.app382221.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				// The download has started, so only the download, cancel and delete entries need
				// recomputing.
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentUri())) {
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app382221.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.mivorio.dev137436.app382221.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if ((file.equals(getCurrentUri()))) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						refreshMenuItems();
						// With AUTOPLAY set, the finished file starts playing at once; otherwise
						// the status becomes DOWNLOADED.
						boolean autoPlay = intent.getBooleanExtra(
								"com.mivorio.dev137436.app382221.extra.AUTOPLAY", false);
						if (autoPlay) {
							// Unlike the intents in playTrack, this PLAY intent carries no SEEK_TO
							// extra.
							Intent svc = new Intent(
									"com.mivorio.dev137436.app382221.audio.action.PLAY", null, Podcast8916_Episode.this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioService.class);
							updateStatus(CacheItem.CacheStatus.PLAYING);
							if ((file != null) && (audioCacheService != null)
									&& (playlist != null)) {
								// Stays -1 while the service is unbound, and then only the status
								// is stored, leaving the saved position as it was.
								int position = -1;
								if (audioService != null) {
									position = audioService
											.getCurrentPosition();
								}
								if (position != -1) {
									audioCacheService.putIntWithStatus(
											file,
											position,
											CacheItem.CacheStatus.PLAYING);
								} else {
									audioCacheService.putWithStatus(file,
											CacheItem.CacheStatus.PLAYING);
								}
							}
							svc.putExtra("com.mivorio.dev137436.app382221.extra.TRACK_INDEX",
									trackIndex);
							svc.putExtra("com.mivorio.dev137436.app382221.extra.PLAYER_TYPE",
									2);
							startAudioService(svc);
						} else {
							// The same status-and-position write as the autoplay path, but with
							// DOWNLOADED.
							updateStatus(CacheItem.CacheStatus.DOWNLOADED);
							if ((file != null) && (audioCacheService != null)
									&& (playlist != null)) {
								int position = -1;
								if (audioService != null) {
									position = audioService
											.getCurrentPosition();
								}
								if (position != -1) {
									audioCacheService.putIntWithStatus(
											file,
											position,
											CacheItem.CacheStatus.DOWNLOADED);
								} else {
									audioCacheService
											.putWithStatus(
													file,
													CacheItem.CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app382221.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if ((file.equals(getCurrentUri()))) {
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							// After 4.5 seconds the deleted notice is replaced by PLAYING or
							// PAUSED from the service, or by the cache's status for the shown
							// track, and the menu entries are refreshed.
							handler.postDelayed(
									new Runnable() {
										@Override
										public void run() {
											if (audioService != null) {
												if (audioService
														.isPlaying()) {
													updateStatus(CacheItem.CacheStatus.PLAYING);
												} else if (audioService
														.isPaused()) {
													updateStatus(CacheItem.CacheStatus.PAUSED);
												} else {
													if (audioCacheService != null) {
														updateStatus(audioCacheService
																.getStatus(getCurrentUri()));
													}
												}
											} else {
												if (audioCacheService != null) {
													updateStatus(audioCacheService
															.getStatus(getCurrentUri()));
												}
											}
											refreshMenuItems();
										}
									}, 4500);
						}
						// A toast appears as well, because the status text changes again after the
						// delay.
						Toast.makeText(
								Podcast8916_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app382221.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if ((file.equals(getCurrentUri()))) {
						updateStatus(CacheItem.CacheStatus.CANCELLED);
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app382221.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if ((file.equals(getCurrentUri()))) {
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev137436.app382221.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusText(context.getString(
									R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheStatus.ERROR);
						}
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app382221.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if ((file.equals(getCurrentUri()))) {
						String statusString = intent
								.getStringExtra("com.mivorio.dev137436.app382221.extra.STATUS");
						if (statusString != null) {
							// valueOf throws if the STATUS value is not a CacheStatus name.
							CacheItem.CacheStatus status = CacheItem.CacheStatus
									.valueOf(statusString);
							updateStatus(status);
							refreshMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown track's url, read from
	 * FROM_URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app382221.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentUri())) {
						long totalBytes = intent.getLongExtra(
								"com.mivorio.dev137436.app382221.extra.TOTAL_BYTES", 0);
						long downloadBytes = intent.getLongExtra(
								"com.mivorio.dev137436.app382221.extra.PROGRESS_BYTES", 0);
						// With a known total, the text shows downloaded against total, and the bar
						// uses the same toProgressUnits conversion for its maximum and progress,
						// hiding once progress is no longer below total.
						if (totalBytes > 0) {
							setStatusText(TimeFormatter.formatDownloadProgress(
									context,
									downloadBytes,
									totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = TimeFormatter
									.toProgressUnits(downloadBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress
										.setVisibility(
												progress < total ? View.VISIBLE
														: View.GONE);
							}
						} else {
							// With an unknown or zero total, only the downloaded size is shown and
							// the progress bar is left as it is.
							setStatusText(TimeFormatter.formatDownloadedSize(
									context,
									downloadBytes,
									context.getString(R.string.downloading_x_bytesize)));
						}
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app382221.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if ((file.equals(getCurrentUri()))) {
						// Cancellation shows CANCELLED and hides the progress bar.
						updateStatus(CacheItem.CacheStatus.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						refreshMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app382221.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if ((file.equals(getCurrentUri()))) {
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev137436.app382221.extra.ERROR_MESSAGE");
						if ((errorMessage != null)
								&& (errorMessage.length() > 0)) {
							setStatusText(context.getString(
									R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheStatus.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						refreshMenuItems();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Title
		setToolbarTitle(R.string.Podcast8916_activity_title);

		// Play / pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		int[] arrayIds = new int[1];
		arrayIds[0] = R.array.activity_000_classes;

		// Get our activity index
		if (activityIndex == -1) {
			// Compares package-prefixed entries with the fixed class name; when getPackageName()
			// is com.mivorio.dev137436.app382221, an entry "Podcast8916" at position 4 gives 4.
			// With activity_000_classes as the only array, the outer loop breaks after one pass.
			for (int arrayId : arrayIds) {
				String[] classes = getResources().getStringArray(arrayId);
				String prefix = getPackageName() + ".";
				int arrayIndex = 0;
				for (String activityClass : classes) {
					String prefixed = prefix + activityClass;
					if ("com.mivorio.dev137436.app382221.Podcast8916"
							.equals(prefixed)) {
						activityIndex = arrayIndex;
						break;
					}
					arrayIndex++;
				}
				if (arrayId != R.array.activity_000_classes) {
					activityIndex += 1;
				} else {
					break;
				}
			}
		}
		// The restored index stays in trackIndex, and onStart passes it to showTrack once it has
		// the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast8916_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		// Ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAd(this, adLayout);

		// Volume lock
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Volume keys control the music stream while this screen is in front. -1 derives the tint
		// from the toolbar theme; onToolbarSwatchReady may replace it later.
		this.applyTint(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Is the file already in the cache?
			if ((audioCacheService != null) && (playlist != null)) {
				AudioItem thisItem = playlist.getItem(trackIndex);
				boolean canDownloadThisFile = false;
				if (thisItem != null) {
					if (thisItem.isCacheable()) {
						if (!audioCacheService
								.isCached(getCurrentUri())) {
							// Not in cache
							canDownloadThisFile = true;
						}
					}
				}
				if (canDownloadThisFile) {
					// Not in the cache - check download status
					if (allowDownload && isDownloadable(getCurrentUri())) {
						addMenuItemIfMissing(
								menu,
								MENU_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(
								menu,
								MENU_DOWNLOAD,
								R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItemIfMissing(
								menu,
								MENU_CANCEL_DOWNLOAD,
								R.string.audio_context_menu_cancel_download);
					}
					boolean enableStream = true;
					if (audioCacheService != null) {
						String file = getCurrentUri();
						CacheItem.CacheStatus cacheStatus = audioCacheService
								.getStatus(file);
						// Stream is offered unless the cache already reports STREAMING,
						// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED for the file.
						enableStream = (cacheStatus != CacheItem.CacheStatus.STREAMING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED);
					}
					if (enableStream) {
						addMenuItemIfMissing(menu,
								MENU_STREAM,
								R.string.audio_context_menu_stream);
					}
					if (isServiceOnShownTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu,
								MENU_PAUSE,
								R.string.audio_context_menu_pause);
					}
					if ((isServiceOnShownTrack())
							&& ((audioService.isPlaying()) || (audioService.isPaused()))) {
						addMenuItemIfMissing(menu,
								MENU_STOP,
								R.string.audio_context_menu_stop);
					}
				} else {
					// Cached, or not a downloadable file
					if (audioService != null) {
						if ((!isServiceOnShownTrack())
								|| (!audioService.isPlaying())) {
							addMenuItemIfMissing(menu,
									MENU_PLAY,
									R.string.audio_context_menu_play);
						}
						if (isServiceOnShownTrack() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu,
									MENU_PAUSE,
									R.string.audio_context_menu_pause);
						}
						if ((isServiceOnShownTrack())
								&& ((audioService.isPlaying()) || (audioService
										.isPaused()))) {
							addMenuItemIfMissing(menu,
									MENU_STOP,
									R.string.audio_context_menu_stop);
						}
					} else {
						// With no service, isServiceOnShownTrack is false and the || stops there,
						// so Play is added without touching the null service.
						if ((!isServiceOnShownTrack())
								|| (!audioService.isPlaying())) {
							addMenuItemIfMissing(menu,
									MENU_PLAY,
									R.string.audio_context_menu_play);
						}
					}
				}
				// Reads the seekBar field, which is null after onStop until something looks it up
				// again; Rewind then stays hidden.
				int rewindElapsed = 0;
				if (seekBar != null) {
					rewindElapsed = seekBar.getProgress();
				}
				if ((rewindElapsed > 0)) {
					addMenuItemIfMissing(menu,
							MENU_REWIND,
							R.string.audio_context_menu_rewind);
				}
				// Delete is offered whether or not the item counted as downloadable above.
				if (audioCacheService
						.isCached(getCurrentUri())) {
					addMenuItemIfMissing(menu,
							MENU_DELETE,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_REWIND:
			if ((this.isPlaylistActive())) {
				// The saved 0 is written for the playlist's current item, which is the one the
				// service plays; the seek bar is reset only if that is also the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null) {
					if ((isServiceOnShownTrack())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case MENU_DOWNLOAD:
			// Without a bound cache, a DOWNLOAD intent with FROM_URI and AUTOPLAY false asks the
			// cache service to do the same.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(),
						false, false);
			} else {
				Intent svc = new Intent(
						"com.mivorio.dev137436.app382221.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioCacheService.class);
				svc.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI",
						getCurrentUri());
				svc.putExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY",
						false);
				startService(svc);
			}
			return true;
		case MENU_DOWNLOAD_AND_PLAY:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(),
						false, true);
			} else {
				Intent svc = new Intent(
						"com.mivorio.dev137436.app382221.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioCacheService.class);
				svc.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI",
						getCurrentUri());
				svc.putExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY",
						true);
				startService(svc);
			}
			getActivityTitleForAnalytics();
			return true;
		case MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService
						.deleteCachedFile(getCurrentUri());
			} else {
				Intent svc = new Intent(
						"com.mivorio.dev137436.app382221.AudioCache.action.DELETE", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioCacheService.class);
				svc.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI",
						getCurrentUri());
				startService(svc);
			}
			return true;
		case MENU_CANCEL_DOWNLOAD:
			// Cancel works only while the cache is bound; no intent fallback exists for it.
			if (audioCacheService != null) {
				audioCacheService
						.cancelDownload(getCurrentUri());
			}
			return true;
		case MENU_STREAM:
			// Forces streaming whatever the play-mode preference says.
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case MENU_PLAY:
			playTrack(playMode);
			getActivityTitleForAnalytics();
			return true;
		case MENU_PAUSE:
			if (isServiceOnShownTrack()) {
				pausePlayback();
			}
			return true;
		case MENU_STOP:
			if ((isPlaylistActive())) {
				Intent svc = new Intent(
						"com.mivorio.dev137436.app382221.audio.action.STOP", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioService.class);
				startService(svc);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast8916_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Shows the playlist's current track; -1 means nothing is current and produces a toast
		// instead.
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(),
						false, false);
			} else {
				Intent svc = new Intent(
						"com.mivorio.dev137436.app382221.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioCacheService.class);
				svc.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI",
						getCurrentUri());
				svc.putExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY",
						false);
				startService(svc);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService
						.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.rewind:
			if ((this.isPlaylistActive())) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.url, 0);
					}
				}
				if (getSeekBar() != null) {
					if ((isServiceOnShownTrack())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService
						.deleteCachedFile(getCurrentUri());
			} else {
				Intent svc = new Intent(
						"com.mivorio.dev137436.app382221.AudioCache.action.DELETE", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioCacheService.class);
				svc.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI",
						getCurrentUri());
				startService(svc);
			}
			return true;
		case R.id.stop:
			if ((isPlaylistActive())) {
				Intent svc = new Intent(
						"com.mivorio.dev137436.app382221.audio.action.STOP", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioService.class);
				startService(svc);
			}
			return true;
		case R.id.share:
			// Builds "title (artist, album, date) url". Each part is skipped when null or empty,
			// and a date is skipped when DateParser cannot read it. With title T, artist A, no
			// album and a readable date, the result is "T (A, <formatted date>) " followed by the
			// url.
			String subject = "";
			String activityTitle = this.getTitle().toString();
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					String title = track.title;
					String artist = track.artist;
					String album = track.album;
					String date = track.date;
					boolean addArtist = true;
					boolean addAlbum = true;
					boolean addDate = true;
					if (artist == null) {
						artist = "";
						addArtist = false;
					}
					if (artist.length() <= 0) {
						addArtist = false;
					}
					if (album == null) {
						album = "";
						addAlbum = false;
					}
					if (album.length() <= 0) {
						addAlbum = false;
					}
					if (date == null) {
						date = "";
						addDate = false;
					}
					if (date.length() <= 0) {
						addDate = false;
					}
					subject = title;
					if ((addArtist) || (addAlbum) || (addDate)) {
						subject = subject + " (";
						if (addArtist) {
							subject = subject + artist;
							if (addAlbum) {
								subject = subject + ", " + album;
							}
							if (addDate) {
								Date dt = DateParser.parse(date);
								if (dt != null) {
									subject = subject
											+ ", "
											+ android.text.format.DateUtils
													.formatDateTime(
															this,
															dt.getTime(),
															android.text.format.DateUtils.FORMAT_SHOW_DATE
																	| android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (addAlbum) {
							subject = subject + album;
							if (addDate) {
								Date dt = DateParser.parse(date);
								if (dt != null) {
									subject = subject
											+ ", "
											+ android.text.format.DateUtils
													.formatDateTime(
															this,
															dt.getTime(),
															android.text.format.DateUtils.FORMAT_SHOW_DATE
																	| android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (addDate) {
							Date dt = DateParser.parse(date);
							if (dt != null) {
								subject = subject
										+ android.text.format.DateUtils
												.formatDateTime(
														this,
														dt.getTime(),
														android.text.format.DateUtils.FORMAT_SHOW_DATE
																| android.text.format.DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						subject = subject + ")";
					}
					subject = subject + " ";
					subject = subject + track.url;
				}
			} else {
				// Without a playlist, the screen's title is shared instead of a track.
				subject = activityTitle;
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The subject is inserted into the listening_to string and offered to any app that
			// accepts plain text.
			sendIntent
					.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, subject));
			startActivity(sendIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistPlaying = (playlist.isSameAs(audioService
						.getPlaylist()));
				boolean playlistPlayingOtherTrack = false;
				int currentIndex = playlist.getCurrentIndex();
				playlistPlayingOtherTrack = playlistPlaying
						&& (currentIndex != -1)
						&& (currentIndex != trackIndex);
				gotoCurrentTrackItem.setVisible(playlistPlayingOtherTrack);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download entries also need allowDownload; here Cancel counts a QUEUED file as well as
		// one that is downloading.
		if (allowDownload && audioCacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem thisItem = playlist.getItem(trackIndex);
			boolean canDownloadThisFile = false;
			if (thisItem != null) {
				if (thisItem.isCacheable()) {
					if (!audioCacheService.isCached(currentUri)) {
						// Not in cache
						canDownloadThisFile = true;
					}
				}
			}
			if (downloadItem != null) {
				boolean shouldBeVisible = canDownloadThisFile
						&& isDownloadable(currentUri);
				downloadItem.setVisible(shouldBeVisible);
			}
			if (cancelDownloadItem != null) {
				boolean shouldBeVisible = canDownloadThisFile
						&& isQueuedOrDownloading(currentUri);
				cancelDownloadItem.setVisible(shouldBeVisible);
			}
			if (deleteItem != null) {
				boolean shouldBeVisible = audioCacheService.isCached(getCurrentUri());
				deleteItem.setVisible(shouldBeVisible);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Playlist
		if (playlist == null) {
			// The playlist is taken from the manager only when none is held, so one kept from an
			// earlier start or from onNewIntent stays.
			playlist = Podcast8916_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already shown, or restored from saved state, takes precedence over the
			// intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Play mode
		playMode = PodcastPreferences.getPlayMode(this);

		// Audio service
		if (!serviceBound && !serviceBindRequested) {
			// Only binds with the START intent; BIND_AUTO_CREATE creates the service for as long
			// as the binding lasts, and playTrack later calls startService to keep it running.
			serviceBindRequested = true;
			Intent svc = new Intent("com.mivorio.dev137436.app382221.audio.action.START", null, getApplicationContext(), com.mivorio.dev137436.app382221.AudioService.class);
			svc.putExtra("com.mivorio.dev137436.app382221.extra.PLAYER_TYPE",
					2);
			bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio cache service
		if (!cacheBound && !cacheBindRequested) {
			// Marked before binding so a second onStart before the connection arrives does not
			// bind again.
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev137436.app382221.AudioCache.action.START", null, this.getApplicationContext(), com.mivorio.dev137436.app382221.AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers
		if (audioReceiver == null) {
			// Each receiver is created and registered once per start; onStop unregisters it and
			// sets it back to null.
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.mivorio.dev137436.app382221.broadcast.STATE_CHANGED");
			audioIntentFilter
					.addAction("com.mivorio.dev137436.app382221.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app382221.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app382221.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app382221.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter downloadIntentFilter = new IntentFilter(
					"com.mivorio.dev137436.app382221.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, downloadIntentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app382221.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.DELETED");
			intentFilter
					.addAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Works only when the service is still bound; after an onStop it only finds the seek bar
		// again.
		syncWithService();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved while it is still bound, because the unbinding below sets
		// audioCacheService to null. When unbound, a SAVE_CACHE intent names the same file.
		if (audioCacheService != null) {
			audioCacheService.startSaving("Podcast8916_cache.dat");
		} else {
			Intent svc = new Intent("com.mivorio.dev137436.app382221.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), com.mivorio.dev137436.app382221.AudioCacheService.class);
			svc.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME",
					"Podcast8916_cache.dat");
			startService(svc);
		}

		// Unbinding resets both bind flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these cached views makes the lazy getters look them up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves both backgrounds as they are; the text colour still goes to
		// applyTint, where -1 again means deriving the tint from the theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.swatchColor);
			}
		}
		applyTint(textColor);
	}

	@Override
	protected void setContentView() {
		// Sets the layout whose views every findViewById lookup in this class expects; missing
		// views are skipped by the null checks.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast8916_activity_title);
	}
}
