package com.mivorio.dev274283.app265001;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: assets, cached files, local files, remote files and
 * live streams. Started with the audio actions and bound by the screens (ServiceBinder). It holds
 * audio focus, wake and Wi-Fi locks and a foreground notification while playing, and reports through
 * the STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR and NOW_PLAYING_TEXT_CHANGED broadcasts.
 * SoundboardService reuses the player and replaces the actions and the on... hooks.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PACKAGE_NAME = "com.mivorio.dev274283.app265001";
    private static final String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";
    private static final String ACTION_PREV = PACKAGE_NAME + ".audio.action.PREV";

    static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";

    static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PACKAGE_NAME + ".extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PACKAGE_NAME + ".extra.CURRENT_ITEM";
    static final String EXTRA_FILE = PACKAGE_NAME + ".extra.FILE";
    static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    // Live-stream polling, in ms.
    static final long SHOUTCAST_INTERVAL_WIFI = 15000L;
    static final long SHOUTCAST_INTERVAL_MOBILE = 60000L;
    static final long METADATA_INTERVAL_WIFI = 5000L;
    static final long METADATA_INTERVAL_MOBILE = 30000L;
    static final long METADATA_RETRY_INTERVAL_WIFI = 15000L;
    static final long METADATA_RETRY_INTERVAL_MOBILE = 90000L;
    static final int MAX_METADATA_RETRIES_WIFI = 10;
    static final int MAX_METADATA_RETRIES_MOBILE = 3;

    Handler handler;
    AudioPlayer player;
    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    PlaybackLockHelper playbackLocks;
    Playlist playlist;
    /**
     * The item playing; the live-stream listeners rebuild it with the now-playing title.
     */
    AudioItem currentItem;
    /**
     * The live-stream item as the playlist holds it, for the metadata requests.
     */
    AudioItem streamSource;
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    /**
     * Set by stop and reset, so a live stream's delayed start does not run afterwards.
     */
    boolean playbackCancelled;
    int metadataFailureCount;
    final Runnable startPlaybackRunnable = new StartPlaybackRunnable(this);

    /**
     * The PLAYER_TYPE the screens send (2 for the playlist player), echoed in STATE_CHANGED.
     */
    private int playerType;
    private boolean prepared;
    private boolean streaming;
    private int seekPosition;
    private boolean keepPlaying = true;
    /**
     * True when the last pause or stop came from the user; focus regained then does not resume.
     */
    private boolean userInitiated;
    private Runnable progressTask;
    private AudioServiceConnection cacheConnection;
    private Cancelable streamCheckRequest;
    private Cancelable shoutcastRequest;
    private Cancelable metadataRequest;
    Cancelable trackInfoRequest;
    private Runnable shoutcastTask;
    private Runnable metadataTask;

    int getNotificationId() {
        return 3;
    }

    int getForegroundId() {
        return 4;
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * Skipping is moving to the next track.
     */
    public String getSkipAction() {
        return ACTION_NEXT;
    }

    /**
     * Rewinding goes back a track in the playlist player.
     */
    public String getRewindAction() {
        return ACTION_PREV;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        progressTask = new AudioServiceUpdateTask(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        playbackLocks = new PlaybackLockHelper(this);
        cacheConnection = new AudioServiceConnection(this);
        bindService(new Intent(PACKAGE_NAME + ".AudioCache.action.START"), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        stop();
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(getPlayAction())) {
                startPlayback(intent);
            } else if (action.equals(getPauseAction())) {
                userInitiated = true;
                pause();
            } else if (action.equals(getStopAction())) {
                userInitiated = true;
                stop();
            } else if (action.equals(getNextAction())) {
                skip();
            } else if (action.equals(getPrevAction())) {
                if (playlist != null && playlist.previous())
                    playCurrent(0);
            }
        }
        // START only binds; nothing is restarted after the process dies.
        return START_NOT_STICKY;
    }

    /**
     * PLAY: TRACK_INDEX picks the track (the current one when missing), SEEK_TO the start in ms. A
     * paused track resumes, a playing one goes on, an ended one plays again.
     */
    void startPlayback(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        userInitiated = false;
        if (playlist != null && playlist.isValidIndex(index) && !isPlayingItem(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            playCurrent(seekTo);
        } else if (playerState == PlayerState.Paused && prepared) {
            if (intent.hasExtra(EXTRA_SEEK_TO) && player.supports(MediaAction.SEEK_TO))
                player.seekTo(seekTo);
            setPlayerState(PlayerState.Playing);
            updateNotification(buildNotification());
            startMediaPlayer();
        } else if (playerState == PlayerState.Stopped) {
            playCurrent(seekTo);
        } else if (playerState == PlayerState.Playing && prepared && !player.isPlaying()) {
            // A sound that has ended (SoundboardService keeps it Playing) starts again.
            startMediaPlayer();
        }
    }

    /**
     * The item the player is on; a live stream's rebuilt item stands for its playlist item.
     */
    private boolean isPlayingItem(AudioItem item) {
        return item == (streamSource != null ? streamSource : currentItem);
    }

    /**
     * Plays the playlist's current item when nothing is playing.
     */
    void play() {
        if (playerState == PlayerState.Stopped && playlist != null && playlist.getCurrentItem() != null)
            playCurrent(0);
    }

    /**
     * Starts the playlist's current item from seekTo ms. A live stream is first checked with its
     * Shoutcast server (StreamErrorListener starts it when online).
     */
    private void playCurrent(int seekTo) {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null)
            return;
        releasePlayer();
        clearStreamRequests();
        // The episode left behind reads as stopped.
        if (currentItem != null && playerState != PlayerState.Stopped)
            onPlaybackReset();
        currentItem = item;
        streamSource = null;
        seekPosition = seekTo;
        playbackCancelled = false;
        metadataFailureCount = 0;
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setPlayerState(PlayerState.Preparing);
        if (item.isLiveStream()) {
            streamSource = item;
            onStatus(getString(R.string.buffering));
            streamCheckRequest = ShoutcastInfo.request(item.getStreamUrl(), new StreamErrorListener(this));
        } else {
            if (item.isRemote())
                onStatus(getString(R.string.buffering));
            playbackLocks.acquire();
            preparePlayer();
        }
    }

    /**
     * Plays the intent's URL on its own, outside any playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null)
            return;
        releasePlayer();
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.url = url;
        currentItem = builder.build();
        seekPosition = 0;
        playbackCancelled = false;
        setPlayerState(PlayerState.Preparing);
        playbackLocks.acquire();
        preparePlayer();
    }

    /**
     * Opens the current item: an asset (a file name in the playlist's folder) from the app's assets,
     * a cached copy from the cache service, anything else by its URL.
     */
    void preparePlayer() {
        player = new AudioPlayer(!currentItem.isLiveStream());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String url = currentItem.getUrl();
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cacheService != null && cacheService.isCached(url)) {
                player.setDataSource(cacheService.getTargetPath(url));
            } else {
                streaming = currentItem.isRemote();
                player.setDataSource(url);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            showError(getString(R.string.error_accessing_audio_file));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (seekPosition > 0 && player.supports(MediaAction.SEEK_TO))
            player.seekTo(seekPosition);
        setPlayerState(PlayerState.Playing);
        updateNotification(buildNotification());
        startMediaPlayer();
    }

    /**
     * Starts the prepared player with focus requested, ducked when only ducking is allowed.
     */
    void startMediaPlayer() {
        prepared = true;
        requestAudioFocus();
        float volume = focusState == FocusState.NoFocusCanDuck ? 0.1f : 1.0f;
        player.setVolume(volume, volume);
        player.start();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        onPlaybackResumed();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        onPlaybackEnded();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showError(getString(R.string.error_accessing_audio_file));
        return true;
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && audioFocusHelper != null) {
            if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
                focusState = FocusState.Focused;
        }
    }

    @Override
    public void onFocusGained() {
        focusState = FocusState.Focused;
        if (player != null && prepared)
            player.setVolume(1.0f, 1.0f);
        // Resumes only a pause that the focus loss made.
        if (playerState == PlayerState.Paused && !userInitiated) {
            setPlayerState(PlayerState.Playing);
            updateNotification(buildNotification());
            startMediaPlayer();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            focusState = FocusState.NoFocusCanDuck;
            if (player != null && prepared)
                player.setVolume(0.1f, 0.1f);
        } else {
            focusState = FocusState.NoFocusNoDuck;
            if (playerState == PlayerState.Playing) {
                userInitiated = false;
                pause();
            }
        }
    }

    void pause() {
        if (playerState == PlayerState.Playing && prepared) {
            player.pause();
            handler.removeCallbacks(progressTask);
            setPlayerState(PlayerState.Paused);
            refreshProgress();
            stopForeground(true);
            updateNotification(buildNotification());
            onPlaybackPaused();
        }
    }

    void stop() {
        playbackCancelled = true;
        handler.removeCallbacks(startPlaybackRunnable);
        handler.removeCallbacks(progressTask);
        clearStreamRequests();
        releasePlayer();
        playbackLocks.release();
        if (focusState == FocusState.Focused)
            audioFocusHelper.abandonFocus();
        focusState = FocusState.NoFocusNoDuck;
        stopForeground(true);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
            onPlaybackReset();
        }
    }

    /**
     * Stops whatever plays, so the next PLAY starts afresh.
     */
    void resetPlayback() {
        stop();
    }

    void skip() {
        if (playlist != null && playlist.next(AdvanceReason.MANUAL))
            playCurrent(0);
    }

    void rewind() {
        seekTo(0);
    }

    void seekTo(int position) {
        if (player != null && prepared && player.supports(MediaAction.SEEK_TO)) {
            player.seekTo(position);
            // The player seeks asynchronously: the requested position goes out, not the old one.
            onProgress(TimeFormat.formatMillis(position), position);
        }
    }

    /**
     * Broadcasts the position and, while playing, comes back in a second.
     */
    void refreshProgress() {
        if (player != null && prepared && currentItem != null) {
            int position = player.getCurrentPosition();
            onProgress(TimeFormat.formatMillis(position), position);
        }
        if (playerState == PlayerState.Playing)
            handler.postDelayed(progressTask, 1000L);
    }

    /**
     * Shows the message as an ERROR broadcast after stopping.
     */
    void showError(String message) {
        stop();
        sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null)
            playlist.setState(state);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /**
     * While playing or preparing the notification keeps the service in the foreground.
     */
    void updateNotification(String text) {
        Intent intent = new Intent(this, Podcast5295.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(playerState == PlayerState.Playing)
                .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            // Replaces the paused notification.
            notificationManager.cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        } else {
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    String buildNotification() {
        return getSongTitle();
    }

    String getSongTitle() {
        return currentItem != null ? currentItem.getDisplayTitle() : getString(R.string.no_track);
    }

    String getNowPlayingText() {
        return getSongTitle();
    }

    void notifyMetadataChanged() {
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    // Hooks for what only the playlist player does; SoundboardService leaves them empty.

    /**
     * A passing status, e.g. buffering, shown in the notification.
     */
    protected void onStatus(String status) {
        updateNotification(status);
    }

    protected void onProgress(String progress, long time) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, currentItem.getUrl());
        intent.putExtra(EXTRA_SEEK_POSITION, (int)time);
        sendBroadcast(intent);
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode says, or playback stops.
     */
    protected void onPlaybackEnded() {
        if (keepPlaying && playlist != null && playlist.next(AdvanceReason.COMPLETED))
            playCurrent(0);
        else
            stop();
    }

    protected void onPlaybackPaused() {
        if (cacheService != null && currentItem != null)
            cacheService.setProgressStatus(currentItem.getUrl(), getPosition(), CacheState.PAUSED);
    }

    protected void onPlaybackResumed() {
        if (cacheService != null && currentItem != null)
            cacheService.setStatus(currentItem.getUrl(), streaming ? CacheState.STREAMING : CacheState.PLAYING);
    }

    protected void onPlaybackReset() {
        if (cacheService != null && currentItem != null)
            cacheService.setStatus(currentItem.getUrl(), CacheState.STOPPED);
    }

    // Live-stream title polling

    /**
     * Asks the stream's Shoutcast status page for the now-playing title (StreamMetadataListener).
     */
    void requestShoutcastInfo(String url) {
        shoutcastTask = null;
        shoutcastRequest = ShoutcastInfo.request(url, new StreamMetadataListener(this));
    }

    void scheduleShoutcastRequest(String url, long delay) {
        if (shoutcastTask == null && shoutcastRequest == null && playerState != PlayerState.Stopped) {
            shoutcastTask = new AudioServiceLoadTask(this, url);
            handler.postDelayed(shoutcastTask, delay);
        }
    }

    void clearShoutcastRequest() {
        if (shoutcastTask != null)
            handler.removeCallbacks(shoutcastTask);
        shoutcastTask = null;
        shoutcastRequest = null;
    }

    /**
     * Reads the title from the stream's own ICY metadata (StreamRetryCallback).
     */
    void requestStreamMetadata(String url) {
        metadataTask = null;
        metadataRequest = ShoutcastInfo.requestStreamTitle(url, new StreamRetryCallback(this));
    }

    void scheduleMetadataRequest(String url, long delay) {
        if (metadataTask == null && metadataRequest == null && playerState != PlayerState.Stopped) {
            metadataTask = new AudioServiceNotifyTask(this, url);
            handler.postDelayed(metadataTask, delay);
        }
    }

    void clearMetadataRequest() {
        if (metadataTask != null)
            handler.removeCallbacks(metadataTask);
        metadataTask = null;
        metadataRequest = null;
    }

    /**
     * The stream is online: its title polling starts with the status page.
     */
    void startNowPlayingPolling() {
        streamCheckRequest = null;
        requestShoutcastInfo(streamSource.getStreamUrl());
    }

    /**
     * When the ICY polling has given up, the stream's track info is asked for once
     * (TrackChangeListener).
     */
    void requestTrackInfo() {
        if (metadataTask == null && metadataRequest == null && trackInfoRequest == null
                && playerState != PlayerState.Stopped && streamSource != null)
            trackInfoRequest = TrackInfo.request(streamSource.getStreamUrl(), new TrackChangeListener(this));
    }

    void clearTrackInfoRequest() {
        trackInfoRequest = null;
    }

    private void clearStreamRequests() {
        if (streamCheckRequest != null)
            streamCheckRequest.cancel(true);
        if (shoutcastRequest != null)
            shoutcastRequest.cancel(true);
        if (metadataRequest != null)
            metadataRequest.cancel(true);
        if (trackInfoRequest != null)
            trackInfoRequest.cancel(true);
        streamCheckRequest = null;
        trackInfoRequest = null;
        clearShoutcastRequest();
        clearMetadataRequest();
    }

    // State for the screens

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    String getPlaylistId() {
        return playlist != null ? playlist.getId() : null;
    }

    /**
     * Keeps the playlist's player state in step with the service.
     */
    void refreshPlaylist() {
        if (playlist != null)
            playlist.setState(playerState);
    }

    void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
    }

    ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /**
     * False stops playback at the end of the current track.
     */
    void setKeepPlaying(boolean keepPlaying) {
        this.keepPlaying = keepPlaying;
    }

    void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    /**
     * AudioItem.empty() until an item is loaded.
     */
    AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    int getTrackIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    PlayerState getState() {
        return playerState;
    }

    /**
     * The state's ordinal: 0 stopped, 1 preparing, 2 playing, 3 paused.
     */
    int getStateCode() {
        return playerState.ordinal();
    }

    /**
     * In ms; 0 until prepared.
     */
    int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isActive() {
        return playerState != PlayerState.Stopped;
    }

    /**
     * Playing from the network rather than from an asset, a file or the cache.
     */
    boolean isStreaming() {
        return isPlaying() && streaming;
    }

    boolean isPlayingLocal() {
        return isPlaying() && !streaming;
    }
}
