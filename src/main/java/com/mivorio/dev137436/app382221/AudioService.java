/*
 * Commands arrive in onStartCommand, which cancels any pending focus resume and dispatches to
 * startPlayback, pause, stop, skip or rewind. play() frees the old PlaybackController, requests
 * focus, picks a data source and prepares. onPrepared, onCompletion and onError move the state on
 * from there. Every path shares state, currentItem, currentTrack and player, and setState mirrors
 * state into the playlist. The cache store arrives asynchronously through a binding to
 * AudioCacheService. The last paused position is kept in SharedPreferences and reused when that
 * url starts again.
 */
package com.mivorio.dev137436.app382221;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a playlist, or a single url, through a MediaPlayer: a cached item from its
 * local file, a bundled asset from the apk, anything else streamed from its url. Commands come in
 * as intent actions; every change is broadcast (STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, ERROR) and shown in a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, AudioFocusCallback {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Whether playback paused by a loss of audio focus starts again when focus comes back.
     */
    public enum ResumeMode { NO_RESUME, RESUME_ON_FOCUS_GAIN }

    private static final String PREFIX = "com.mivorio.dev137436.app382221";
    private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + ".extra.SEEK_TO";
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final float DUCK_VOLUME = 0.2f;
    // Handed out while no item is loaded, so callers can read its url
    private static final AudioItem NO_ITEM = new AudioItem("", null, null,
            AudioItem.TYPE_UNSUPPORTED);

    PlaybackState state = PlaybackState.Stopped;
    PlaybackController player;
    AudioItem currentItem;
    ResumeMode resumeMode = ResumeMode.NO_RESUME;
    /**
     * Set by START or PLAY intents, echoed in every STATE_CHANGED broadcast and returned by
     * getPlayerType.
     */
    int playerType;
    /**
     * -1 while no playlist item is loaded, and for a url played through playUrl.
     */
    int currentTrack = -1;
    private Playlist playlist;
    /**
     * Only in playlist mode does a finished item advance to the next one; otherwise completion
     * stops playback.
     */
    private boolean playlistMode;
    private boolean streaming;
    private boolean fullyBuffered;
    private String notificationText = "";
    private AudioFocusHandler focusHandler;
    private AudioCacheStore cache;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a real binding.
     */
    private boolean cacheBound;
    // Resume point of the last paused item, kept across service restarts
    private String sessionUrl;
    private int sessionPosition;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder is accepted. Until this runs, cache is null, and play() then
            // streams from the url even for items the cache holds.
            if (service instanceof ServiceBinder) {
                cache = (AudioCacheStore) ((ServiceBinder) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHandler = new AudioFocusHandler(this, this);
        cacheBound = bindService(new Intent(PREFIX + ".AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class), cacheConnection,
                BIND_AUTO_CREATE);
        // Loads the saved resume point, so the first PLAY after a restart can continue the last
        // paused item.
        restoreSession();
    }

    @Override
    public void onDestroy() {
        // State is reset and broadcast only when a player was still held.
        if (player != null) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        focusHandler.audioManager.abandonAudioFocus(focusHandler);
        getNotificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // START only records the player type and plays nothing.
            if ((PREFIX + ".audio.action.START").equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getPlayAction().equals(action)) {
                // onUserAction runs before each command, so any command given during a focus loss
                // cancels the automatic resume.
                onUserAction();
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                onUserAction();
                pause(true);
            } else if (getStopAction().equals(action)) {
                onUserAction();
                stop();
            } else if (getSkipAction().equals(action)) {
                onUserAction();
                skip();
            } else if (getRewindAction().equals(action)) {
                onUserAction();
                rewind();
            }
        }
        // With START_NOT_STICKY, the system does not recreate this service after its process is
        // killed until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist item at TRACK_INDEX (default: the current item) from SEEK_TO ms. An item
     * that is already loaded is not reloaded: it is sought (when SEEK_TO is given) and resumed.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Without TRACK_INDEX, the current track is replayed. With a playlist of 3 items and
        // TRACK_INDEX 5, the index falls back to currentTrack and the item stays currentItem. With
        // no playlist at all, the item is always currentItem.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrack);
        AudioItem item = currentItem;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            index = currentTrack;
        }
        if (item == null) {
            return;
        }
        // Rebuilding the player is avoided only when the same index and item are already prepared.
        // A stopped or failed item has no player and is loaded again.
        if (index == currentTrack && item.isSameAs(currentItem) && isPrepared()) {
            if (intent.hasExtra(EXTRA_SEEK_TO)) {
                seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // The saved position applies only to the url paused last. For example, an item paused at
        // 42000 ms and later started without SEEK_TO resumes at 42000 ms; any other url starts at
        // 0.
        int start = item.url.equals(sessionUrl) ? sessionPosition : 0;
        play(index, item, intent.getIntExtra(EXTRA_SEEK_TO, start));
    }

    /**
     * Plays the url given as the intent's data on its own, outside any playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Clearing the playlist keeps setState and play from writing into a playlist that no
            // longer matches what is playing.
            playlist = null;
            playlistMode = false;
            play(-1, new AudioItem(url, null, null, AudioItem.TYPE_FILE),
                    intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
    }

    private void play(int index, AudioItem item, int seekTo) {
        // changed must be computed before currentTrack and currentItem are overwritten. The old
        // MediaPlayer is released before the new one is created.
        releasePlayer();
        boolean changed = index != currentTrack || !item.isSameAs(currentItem);
        currentTrack = index;
        currentItem = item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if (changed) {
            // currentTrack already holds the new index here, so TRACK_CHANGED carries it.
            onTrackChanged(item.url);
        }
        // The result of the fallback request is ignored, so playback goes ahead even when both
        // requests are refused.
        if (!focusHandler.requestFocus(getPlaybackType())) {
            focusHandler.requestFocus(getFallbackType());
        }
        player = new PlaybackController(this);
        MediaPlayer mp = player.mediaPlayer;
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnBufferingUpdateListener(this);
        streaming = false;
        // Local sources count as fully buffered. Only a streamed url waits for onBufferingUpdate
        // to reach 100.
        fullyBuffered = true;
        try {
            // A bundled asset always plays from the apk, even if the cache holds an entry for it
            if (item.url.startsWith(ASSET_PREFIX)) {
                AssetFileDescriptor afd = getAssets().openFd(
                        item.url.substring(ASSET_PREFIX.length()));
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else if (cache != null && cache.isCached(item.url)) {
                // For a cached item, the entry's text is used as the local file path.
                mp.setDataSource(cache.getText(item.url));
            } else {
                streaming = true;
                fullyBuffered = false;
                mp.setDataSource(item.url);
            }
            // Clients see Preparing, and the plain title without a status suffix, until onPrepared
            // reports Playing.
            setState(PlaybackState.Preparing);
            setNotificationText(getTrackTitle());
            player.prepare(seekTo);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A failure in any setup step leaves the service stopped, with ERROR broadcast,
            // instead of holding a half-built player.
            error(e.getMessage());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void error(String message) {
        // Ends like stop(), but without saving a session or marking the item STOPPED in the cache.
        releasePlayer();
        setState(PlaybackState.Stopped);
        focusHandler.audioManager.abandonAudioFocus(focusHandler);
        getNotificationManager().cancel(NOTIFICATION_ID);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resume() also calls this, so the state, notification text and notification are refreshed
        // the same way after a pause.
        setState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() +
                " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished item starts from the beginning next time
        onSeekPosition(currentItem.url, 0);
        next();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // A stream reporting 60 sets this to false; at 100 it becomes true.
        fullyBuffered = percent >= 100;
    }

    /**
     * The next playlist item in playlist mode; at the end (or outside playlist mode) playback
     * stops.
     */
    private void next() {
        // With currentTrack 2 in a playlist that reports index 3 invalid, playback stops. While
        // playlistMode is off, it stops even when more items follow.
        if (playlistMode && playlist != null && playlist.isValidIndex(currentTrack + 1)) {
            play(currentTrack + 1, playlist.getItem(currentTrack + 1), 0);
        } else {
            stop();
        }
    }

    void skip() {
        next();
    }

    void stop() {
        if (player != null) {
            // The session and cache status change only when a player existed. State, focus and the
            // notification are reset in every case.
            onPlaybackStopped();
            releasePlayer();
        }
        setState(PlaybackState.Stopped);
        focusHandler.audioManager.abandonAudioFocus(focusHandler);
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * Pauses while playing; with toggle, a paused item plays on.
     */
    void pause(boolean toggle) {
        if (state == PlaybackState.Playing && player != null) {
            // The position is read after the player has paused, so the broadcast and the saved
            // session hold the same point.
            player.pause();
            setState(PlaybackState.Paused);
            onSeekPosition(currentItem.url, player.getCurrentPosition());
            onPlaybackPaused();
            setNotificationText(getTrackTitle() +
                    " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        } else if (toggle && state == PlaybackState.Paused) {
            resume();
        }
    }

    private void resume() {
        if (!focusHandler.requestFocus(getPlaybackType())) {
            focusHandler.requestFocus(getFallbackType());
        }
        // Reached only from the Paused state, which pause() sets only while a player exists.
        player.start();
        // Playing again is reported the same way as the first start
        onPrepared(player.mediaPlayer);
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            // Goes through startPlayback, so an already prepared paused item resumes, and an
            // intent naming another track loads that track.
            startPlayback(intent);
        }
    }

    void rewind() {
        seekTo(0);
    }

    public void seekTo(int ms) {
        // Players that do not support seeking ignore the request, and no position is broadcast.
        if (player != null && player.isSupported(PlaybackController.Command.SEEK_TO)) {
            player.seekTo(ms);
            onSeekPosition(currentItem.url, ms);
        }
    }

    // Audio focus

    @Override
    public void onFocusLost(boolean duckMode) {
        // Ducking lowers the volume without pausing and does not arm a resume.
        if (duckMode) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else if (state == PlaybackState.Playing) {
            pause(false);
            // The resume is armed only if playback was actually paused here, not when it was
            // already paused or stopped.
            resumeMode = ResumeMode.RESUME_ON_FOCUS_GAIN;
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1f);
        }
        // The hook runs before the pending resume is checked, so an override can clear resumeMode
        // first.
        resumeIfNeeded();
        if (resumeMode != ResumeMode.NO_RESUME) {
            resumeMode = ResumeMode.NO_RESUME;
            // A pending resume plays only if the service is still paused; a stop in between leaves
            // it stopped.
            if (state == PlaybackState.Paused) {
                resume();
            }
        }
    }

    /**
     * Runs when focus comes back, before a pending resume is acted on; may drop it.
     */
    void resumeIfNeeded() {
    }

    /**
     * A user command cancels any resume pending from a focus loss.
     */
    protected void onUserAction() {
        resumeMode = ResumeMode.NO_RESUME;
    }

    /**
     * Focus gain type requested first (AudioManager.AUDIOFOCUS_*), and the one requested when
     * that is refused.
     */
    int getPlaybackType() {
        // Both focus types can be overridden. getFallbackType is requested only when this one is
        // refused.
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    int getFallbackType() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    }

    // Session: the last paused item's position, played from when it is started without SEEK_TO

    protected void restoreSession() {
        SharedPreferences prefs = getSharedPreferences("AudioService", MODE_PRIVATE);
        // With no saved session, the url is null, and no item matches it in startPlayback.
        sessionUrl = prefs.getString("url", null);
        sessionPosition = prefs.getInt("position", 0);
    }

    private void saveSession(String url, int position) {
        sessionUrl = url;
        sessionPosition = position;
        // apply() writes to disk in the background, while the in-memory fields update at once.
        getSharedPreferences("AudioService", MODE_PRIVATE).edit()
                .putString("url", url).putInt("position", position).apply();
    }

    protected void onPlaybackPaused() {
        saveSession(currentItem.url, getCurrentPosition());
    }

    protected void onPlaybackStopped() {
        // A stopped item restarts from 0, because the saved resume point is cleared.
        saveSession(null, 0);
        // Whoever stopped it, the cache holds the stopped status that the episode screen shows
        if (cache != null) {
            cache.putWithStatus(currentItem.url, CacheItem.CacheStatus.STOPPED);
        }
    }

    // Broadcasts

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        return intent;
    }

    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy of the state is kept equal to the service's own copy.
            playlist.state = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + ".extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The extra is null while no item has ever been loaded, unlike getCurrentItem, which hands
        // out NO_ITEM.
        intent.putExtra(PREFIX + ".extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    protected void onSeekPosition(String fileName, long timeStamp) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + ".extra.FILE", fileName);
        // The position is sent as int milliseconds, which covers about 24 days.
        intent.putExtra(PREFIX + ".extra.SEEK_POSITION", (int) timeStamp);
        sendBroadcast(intent);
    }

    protected void onTrackChanged(String track) {
        Intent intent = newBroadcast("TRACK_CHANGED");
        // Carries the new index, -1 for a url played outside a playlist.
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
        intent.putExtra(PREFIX + ".extra.FILE", track);
        sendBroadcast(intent);
    }

    // Notification

    void setNotificationText(String text) {
        notificationText = text;
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + ".extra.TEXT", text);
        sendBroadcast(intent);
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Items without a title, such as those built by playUrl, show their url.
        return (currentItem.title != null && currentItem.title.length() > 0)
                ? currentItem.title : currentItem.url;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private PendingIntent controlIntent(String action) {
        // The intents name this service's runtime class explicitly. Request code 0 is shared, but
        // the actions differ, so each control gets its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts the now playing text with rewind, play/pause, skip and stop controls, which send this
     * service its own actions.
     */
    void updateNotification() {
        NotificationManager manager = getNotificationManager();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so calling this on every
            // update is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        boolean playing = isPlaying();
        // While playing, the notification is ongoing and cannot be swiped away. Once paused, the
        // user can dismiss it.
        builder.setSmallIcon(playing ? android.R.drawable.ic_media_play
                        : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_rew,
                        getString(R.string.audio_context_menu_rewind),
                        controlIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        controlIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next,
                        getString(R.string.audio_notification_skip),
                        controlIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_context_menu_stop),
                        controlIntent(getStopAction()));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public String getPlayAction() {
        // onStartCommand and the notification both use these getters, so an override changes the
        // action strings in both places.
        return PREFIX + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + ".audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + ".audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + ".audio.action.REWIND";
    }

    // State for clients

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylistMode(boolean playlistMode) {
        this.playlistMode = playlistMode;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Never null: an empty item (url "") while nothing is loaded.
     */
    public AudioItem getCurrentItem() {
        // Callers can read url without a null check, getting "" while nothing is loaded.
        return currentItem != null ? currentItem : NO_ITEM;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isFullyBuffered() {
        return fullyBuffered;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        // False after stop or error, because releasePlayer sets player to null.
        return player != null && player.isPrepared();
    }

    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }
}
