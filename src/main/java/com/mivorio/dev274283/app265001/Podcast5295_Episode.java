/*
 * Screen for one playlist entry: it shows the entry's title, date, position and description,
 * mirrors a bound audio playback service and a bound audio cache service, and sends them play,
 * pause, stop, download and delete requests. onStart loads the playlist from the launching intent,
 * binds both services and registers three broadcast receivers that call back into this class's
 * package-private members; onStop saves the cache, unbinds and unregisters, so the two must stay
 * paired. playTrack sets trackIndex and refreshes every view, and most other methods derive the
 * current file URL from trackIndex and playlist. When a service is not bound, requests fall back
 * to intents sent with startService.
 */
package com.mivorio.dev274283.app265001;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast5295_Episode extends SherlockActivity
{
    /**
     * Name under which onStop asks the cache service to save its state, either directly or through
     * a SAVE_CACHE intent.
     */
    static final String AUDIO_CACHE_FILENAME = "Podcast5295_cache.dat";
    /**
     * Context-menu item ids; onContextItemSelected switches on them, so each value must stay
     * distinct from the others.
     */
    static final int MENU_REQUEST_DOWNLOAD = 12;
    static final int MENU_REQUEST_STREAM = 14;
    static final int MENU_REQUEST_NOW_PLAYING = 15;
    static final int MENU_REQUEST_PAUSE_PLAYING = 16;
    static final int MENU_REQUEST_STOP_PLAYING = 17;
    static final int MENU_REQUEST_REWIND = 18;
    static final int MENU_REQUEST_DELETE_DOWNLOAD = 19;
    static final int MENU_REQUEST_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_REQUEST_CANCEL_DOWNLOAD = 13;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Position in R.array.activity_classes that selects the action bar title; -1 until onCreate
     * computes it, and it stays -1 when no entry matches.
     */
    int activityIndex = -1;
    /**
     * Index of the shown playlist entry, -1 when none. It is saved under the key Track and read
     * back in onCreate.
     */
    int trackIndex = -1;
    /**
     * Taken from the PLAYLIST intent extra in onStart, onCreate or onNewIntent; while it is null,
     * most methods return early or hide their controls.
     */
    Playlist playlist;
    /**
     * Filled lazily by getSeekBar, resetProgress and syncPlaybackUi and cleared in onStop, so
     * direct uses first call getSeekBar or check for null.
     */
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    ProgressBar downloadProgress;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * Non-null only while bound; onStop sets it back to null when it unbinds.
     */
    AudioService audioService;
    /**
     * Set when bindService is called and cleared in onStop; together with serviceBound it keeps
     * onStart from binding a second time.
     */
    private boolean serviceBinding;
    boolean serviceBound;
    boolean cacheBound;
    /**
     * Plays the same role for the cache service that serviceBinding plays for the audio service.
     */
    private boolean cacheBinding;
    AudioCacheService cacheService;
    private EpisodeAudioServiceReceiver audioReceiver;
    private EpisodeFileDownloaderReceiver downloadReceiver;
    private EpisodeAudioCacheServiceReceiver cacheReceiver;
    boolean userSeeking;
    /**
     * The next blink of the time label shows it when true (ToggleVisibilityRunnable).
     */
    boolean restored;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;
    /**
     * Read again from PodcastPreferences in every onStart; only the Play context-menu item uses
     * it, while Stream always forces STREAM.
     */
    PlayMode playMode = PlayMode.STREAM;

    final Handler handler = new Handler();

    // TOP LEVEL DELEGATES
    private ActionClickListener playClickListener = new ActionClickListener(this);

    /**
     * updateControlButtons swaps this and playClickListener onto the buttons layout, depending on
     * whether playback is running.
     */
    private ControlClickListener pauseClickListener = new ControlClickListener(this);

    /**
     * The same connection instance is passed to bindService and to unbindService, so it must live
     * as long as the activity.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    /**
     * Caches the view lookup; returns null when the layout has no seekbar view.
     */
    final SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }
    /**
     * Example: a file the cache reports as DOWNLOADING gives DOWNLOADING; a file reported as NONE,
     * or any file while no cache service is bound, gives defaultState.
     */
    final CacheState resolveStatus(String fromUri, CacheState defaultState)
    {
        CacheState result = cacheService != null ? cacheService.getStatus(fromUri) : CacheState.NONE;
        if (result == CacheState.NONE)
            result = defaultState;
        return result;
    }

    // Blinks the current time text while playback is paused.
    private RepeatingTask progressTicker = new RepeatingTask(new ToggleVisibilityRunnable(this));

    /**
     * syncPlaybackUi posts this on the seek bar to run one second later while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * Does nothing when there is no playlist or the playlist has no item at index. Otherwise
     * trackIndex is set before any view is refreshed, because getCurrentFile and the menu updates
     * below read it.
     */
    void playTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                this.trackIndex = index;

                String currentFile = "";
                String title = item.getTitle();
                String description = item.getDescription();
                String date = "";
                // A parsable publish date is shown as relative text measured from now in minute
                // steps; an unparsable one is shown as the raw string, and a missing one hides the
                // date view.
                if (item.getPubDate() != null && item.getPubDate().length() > 0)
                {
                    Date pubDate = DateParser.parse(item.getPubDate());
                    Date now = new Date();
                    if (pubDate != null)
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    else
                        date = item.getPubDate();
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);

                TextView track = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // Example: trackIndex 0 in a 12-item playlist fills the x_of_y string with 1
                    // and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.getCount());
                    if (track != null)
                    {
                        track.setText(trackText);
                        track.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (track != null)
                        track.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    if (description != null)
                        descriptionTextView.setText(description);
                    else
                        descriptionTextView.setText(getString(R.string.no_description));
                }

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                // The heading, divider line and artist text are shown together only for a
                // non-empty artist, and are otherwise all hidden.
                if (artist.length() > 0)
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                currentFile = item.getUrl();

                // Status and saved progress both come from the cache service and are skipped while
                // it is unbound.
                updateStatusFor(currentFile);
                updateProgressFor(currentFile);

                // Item duration is in seconds and the seek bar counts milliseconds, so a 90-second
                // item gives a maximum of 90000; a duration of 0 or less leaves both the total
                // time and the maximum unchanged.
                if (item.getDuration() > 0)
                {
                    setTotalTime(TimeFormat.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.getDuration() * 1000);
                }

                updateGotoTrackItem();
                updateDownloadItems();

                // Mirrors the service state the same way EpisodeAudioServiceReceiver handles
                // STATE_CHANGED. The blinking ticker runs only while paused.
                if (audioService != null)
                {
                    updateControlButtons(audioService.isPlaying());
                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing)
                    {
                        syncPlaybackUi();
                        stopTicker();
                        showStatus(resolveStatus(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if (state == PlayerState.Paused)
                    {
                        startTicker();
                        showStatus(CacheState.PAUSED);
                    }
                    else if (state == PlayerState.Stopped)
                    {
                        resetProgress();
                        stopTicker();
                        showStatus(resolveStatus(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if (state == PlayerState.Preparing)
                    {
                        stopTicker();
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null)
                            {
                                if (trackItem.isCacheable() && (cacheService == null || !cacheService.isCached(trackItem.getUrl())))
                                {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started before binding, so it keeps running after this activity unbinds in
     * onStop. Binding happens only once; when already bound, the seek bar and times are refreshed
     * right away instead.
     */
    void startPlaybackService(Intent intent)
    {
        startService(intent);
        if (serviceBound == false)
        {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncPlaybackUi();
        }
    }

    /**
     * Skips ids already in the menu, so adding the same item twice leaves one entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId)
    {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, 0, stringId);
    }
    /**
     * STOPPED and READY clear the text; every other state shows its label.
     */
    void showStatus(CacheState status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (status == CacheState.STOPPED || status == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }
    /**
     * Needs a loaded playlist and a valid trackIndex. Asset and local items play at once. A
     * cacheable, non-live item plays from the cache when cached, streams when mode is STREAM, and
     * otherwise starts a download where the status allows. Live streams and non-cacheable remote
     * items get no request.
     */
    void startPlayback(PlayMode mode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The bound service receives this playlist and a reset before any PLAY intent naming a
            // TRACK_INDEX is sent.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resetPlayback();
                audioService.setKeepPlaying(true);
            }
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null)
            {
                if (trackItem.isAsset() || trackItem.isLocalFile())
                {
                    Intent intent = new Intent("com.mivorio.dev274283.app265001.audio.action.PLAY");
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 2);
                    // The seek bar position in milliseconds becomes SEEK_TO and is also stored as
                    // the file's progress, so playback starts where the bar stands.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
                        cacheService.setProgress(trackItem.getUrl(), seekTo);
                    showStatus(CacheState.PLAYING);
                    startPlaybackService(intent);
                }
                else
                {
                    if (trackItem.isLiveStream() == false && trackItem.isCacheable())
                    {
                        if (cacheService != null)
                        {
                            boolean exists = cacheService.isCached(trackItem.getUrl());
                            if (exists)
                            {
                                Intent intent = new Intent("com.mivorio.dev274283.app265001.audio.action.PLAY");
                                intent.putExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev274283.app265001.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(trackItem.getUrl(), seekTo);
                                // A cached file shows STREAMING only while the service is already
                                // streaming this same file; otherwise it shows PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUrl()) && audioService.isStreaming())
                                    showStatus(CacheState.STREAMING);
                                else
                                    showStatus(CacheState.PLAYING);
                                startPlaybackService(intent);
                            }
                            else if (mode == PlayMode.STREAM)
                            {
                                Intent intent = new Intent("com.mivorio.dev274283.app265001.audio.action.PLAY");
                                intent.putExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev274283.app265001.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(trackItem.getUrl(), seekTo);
                                // In stream mode the status shows PLAYING only when the service
                                // already plays this file locally.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUrl()) && audioService.isPlayingLocal())
                                    showStatus(CacheState.PLAYING);
                                else
                                    showStatus(CacheState.STREAMING);

                                startPlaybackService(intent);
                            }
                            else if (isDownloadable(trackItem.getUrl()))
                            {
                                // Reached only for an uncached item when mode is not STREAM and
                                // isDownloadable allows it; the download uses the same arguments
                                // as the Download and play menu item.
                                String fileUrl = trackItem.getUrl();
                                if (fileUrl != null && fileUrl.length() > 0)
                                {
                                    // A download needs external storage; missing storage and a
                                    // download that fails to start each show a long toast.
                                    boolean mediaAvailable = NetworkUtils.isExternalStorageAvailable();
                                    if (mediaAvailable)
                                    {
                                        cacheService.setProgress(trackItem.getUrl(), getSeekPosition());
                                        boolean started = cacheService.download(fileUrl, false, true);
                                        if (!started)
                                        {
                                            Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                        Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                            Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding layout acts like the
     * visible button.
     */
    void updateControlButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null)
        {
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false while the cache service is unbound. Example: NONE or ERROR gives true; QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING gives false.
     */
    private boolean isDownloadable(String file)
    {
        boolean result = false;
        if (cacheService != null)
        {
            CacheState status = cacheService.getStatus(file);
            if (status != CacheState.QUEUED &&
                    status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED &&
                    status != CacheState.PLAYING)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the bound service holds this playlist; neither the service's track index nor its
     * player state is checked.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId()));
    }
    /**
     * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isDownloading(String file)
    {
        boolean result = false;
        if (cacheService != null)
        {
            CacheState status = cacheService.getStatus(file);
            result = status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * Stricter than isCurrentTrackPlaying: the service's track index must also equal trackIndex.
     */
    private boolean isCurrentTrackActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == trackIndex);
    }
    /**
     * An empty name never matches, so no file counts as current while getCurrentFile returns an
     * empty string.
     */
    final boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
    /**
     * Does nothing while the service is unbound or holds another playlist or track. Otherwise the
     * cache status is set to PAUSED before the PAUSE intent goes to the service.
     */
    final void pausePlayback()
    {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == trackIndex)
        {
            if (cacheService != null)
                cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            startService(new Intent("com.mivorio.dev274283.app265001.audio.action.PAUSE"));
        }
    }

    final void showStatusText(String value)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(value);
    }

    /**
     * Milliseconds from the seek bar, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Leaves the status text as it is while the cache service is unbound.
     */
    final void updateStatusFor(String currentFile)
    {
        if (cacheService != null)
        {
            CacheState status = cacheService.getStatus(currentFile);
            showStatus(status);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no track.
     */
    final String getCurrentFile()
    {
        // isValidIndex is checked before getItem, so -1 or an out-of-range index yields an empty
        // string.
        return (playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).getUrl() : "");
    }
    /**
     * Only a positive saved position is applied; 0 leaves the seek bar where it is instead of
     * resetting it.
     */
    final void updateProgressFor(String currentFile)
    {
        if (cacheService != null)
        {
            int seekTo = cacheService.getProgress(currentFile);
            if (seekTo > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormat.formatMillis(seekTo));
                }
            }
        }
    }
    /**
     * Shown when the service holds this playlist but the playlist's current index differs from the
     * shown track, which the goto_current_track option then jumps to. invalidateOptionsMenu runs
     * only when the visibility actually changes.
     */
    final void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean currentVisibility = gotoTrackItem.isVisible();

            boolean requiredVisibility = (audioService != null
                    && this.trackIndex != -1
                    && this.isCurrentTrackPlaying()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex));

            if (currentVisibility != requiredVisibility)
            {
                gotoTrackItem.setVisible(requiredVisibility);
                invalidateOptionsMenu();
            }
        }
    }
    private void setTotalTime(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }
    /**
     * Uses the same rules as onPrepareOptionsMenu, except that the cancel item here needs exactly
     * DOWNLOADING, while onPrepareOptionsMenu also accepts QUEUED. Only items whose visibility
     * changes are touched, and one invalidateOptionsMenu call covers all of them.
     */
    final void updateDownloadItems()
    {
        boolean dirty = false;

        if (cacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem trackItem = playlist.getItem(trackIndex);
            // cacheable means a cacheable item that is not cached yet; download and cancel depend
            // on it, while delete needs the item to be cached.
            boolean cacheable = trackItem != null && trackItem.isCacheable() && !cacheService.isCached(currentFile);
            if (downloadItem != null)
            {
                boolean currentVisibility = downloadItem.isVisible();
                boolean requiredVisibility = (cacheable && isDownloadable(currentFile));
                if (currentVisibility != requiredVisibility)
                {
                    dirty = true;
                    downloadItem.setVisible(requiredVisibility);
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean requiredVisibility = (cacheable && cacheService != null && cacheService.getStatus(currentFile) == CacheState.DOWNLOADING);
                if (currentVisibility != requiredVisibility)
                {
                    dirty = true;
                    cancelDownloadItem.setVisible(requiredVisibility);
                }
            }
            if (deleteItem != null)
            {
                boolean currentVisibility = deleteItem.isVisible();
                boolean requiredVisibility = (trackItem != null && trackItem.isCacheable() && cacheService.isCached(getCurrentFile()));
                if (currentVisibility != requiredVisibility)
                {
                    dirty = true;
                    deleteItem.setVisible(requiredVisibility);
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }
        if (dirty)
            invalidateOptionsMenu();
    }
    final void setCurrentTime(String value)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(value);
    }
    /**
     * Uses the same lazy seek bar lookup as getSeekBar, then shows 0:00.
     */
    final void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop clears it. The service's position and
     * duration, both in milliseconds, are used only when the service is prepared on this playlist
     * and track; otherwise the cache's saved progress is shown, or 0.
     */
    final void syncPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isRelevant
                    = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId())) && audioService.getTrackIndex() == trackIndex);
            if (audioService.isPrepared() && isRelevant)
            {
                seekBar.setMax(audioService.getDuration());
                int seekTo = audioService.getPosition();
                if (seekTo > 0)
                {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormat.formatMillis(seekTo));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTime(TimeFormat.formatMillis(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                // While playing, progressRunnable is posted on the seek bar to run one second
                // later.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null)
                {
                    int seekTo = cacheService.getProgress(item.getUrl());
                    if (seekTo > 0)
                    {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormat.formatMillis(seekTo));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on every call.
            seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
            // The buttons show the playing state only when the service plays this exact track.
            updateControlButtons(audioService.isPlaying() && isRelevant);
        }
    }
    /**
     * The running flag keeps a second call from posting the repeater twice.
     */
    final void startTicker()
    {
        if (progressTicker != null)
        {
            RepeatingTask ticker = progressTicker;
            if (!ticker.running)
            {
                ticker.handler.postDelayed(ticker.repeater, ticker.intervalMs);
                ticker.running = true;
            }
        }
    }
    /**
     * Acts only once currentTimeText has been looked up; the label is set visible so a stop during
     * a hidden blink leaves it shown.
     */
    final void stopTicker()
    {
        if (progressTicker != null && currentTimeText != null)
        {
            RepeatingTask ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.repeater);
            ticker.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        finish();
    }

    /**
     * Cache actions call the bound cache service when there is one and otherwise send an
     * AudioCache intent; cancel has no intent fallback. Pause, stop and rewind act only when the
     * service holds this playlist.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
            case MENU_REQUEST_DOWNLOAD_AND_PLAY:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFile(), false, true);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DOWNLOAD");
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;

            case MENU_REQUEST_DOWNLOAD:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFile(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DOWNLOAD");
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case MENU_REQUEST_CANCEL_DOWNLOAD:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;

            case MENU_REQUEST_STREAM:
                startPlayback(PlayMode.STREAM);
                break;

            // Play uses the preferred mode read in onStart, while Stream always uses STREAM.
            case MENU_REQUEST_NOW_PLAYING:
                startPlayback(playMode);
                break;

            case MENU_REQUEST_DELETE_DOWNLOAD:
                if (cacheService != null)
                {
                    cacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DELETE");
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            case MENU_REQUEST_PAUSE_PLAYING:
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                break;

            case MENU_REQUEST_STOP_PLAYING:
                if (isCurrentTrackPlaying())
                {
                    startService(new Intent("com.mivorio.dev274283.app265001.audio.action.STOP"));
                }
                break;

            // Seeks the service to 0 and clears the saved progress of the playlist's current item;
            // the seek bar is reset only when the service is on the shown track.
            case MENU_REQUEST_REWIND:
                if (isCurrentTrackPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.getUrl(), 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast5295);

        // The play button, pause button and buttons layout are registered for context menus, so a
        // long press opens the download and playback menu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null)
            buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null)
            registerForContextMenu(buttonsLayout);

        // Finds this activity's entry by joining the package prefix with each entry name and
        // comparing against a fixed class name. With package com.mivorio.dev274283.app265001, the
        // entry "Podcast5295" matches. The index picks the action bar title.
        if (activityIndex == -1)
        {
            String[] names = getResources().getStringArray(R.array.activity_classes);
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, len = names.length; i < len; ++i)
            {
                String name = names[i];
                String intentActivityClassName = prefix + name;
                String thisActivityClassName = "com.mivorio.dev274283.app265001.Podcast5295";
                if (thisActivityClassName.equals(intentActivityClassName))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            ActionBarHelper.setDisplayHomeAsUp(bar, true);
            String area;
            if (activityIndex >= 0)
                area = MenuHelper.getActivityTitle(this, activityIndex);
            else
                area = getString(R.string.app_name);
            ActionBarHelper.setTitle(bar, area);
        }

        View background = findViewById(R.id.background_frosting);
        if (background != null)
        {
            background.setBackgroundColor(0x7f333333);
        }

        // A restored trackIndex is applied here only if a playlist is already set; otherwise
        // onStart loads the playlist and calls playTrack.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                playTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = intent.getParcelableExtra("PLAYLIST");
                playTrack(trackIndex);
            }
        }

        ActivityHooks.onCreate(this);

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Only the header is set while the cache service or the playlist is missing. A cacheable item
     * that is not yet cached gets download, cancel, stream, pause and stop entries as their states
     * allow; other items get play, pause and stop. Rewind needs a positive seek position, and
     * delete needs a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null
                    && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null
                        && item.isCacheable() && !cacheService.isCached(getCurrentFile()))
                {
                    if (isDownloadable(getCurrentFile()))
                    {
                        addMenuItem(menu, MENU_REQUEST_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
                        addMenuItem(menu, MENU_REQUEST_DOWNLOAD, R.string.podcast_context_menu_download);
                    }
                    if (isDownloading(getCurrentFile()))
                    {
                        addMenuItem(menu, MENU_REQUEST_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
                    }

                    String currentFile = getCurrentFile();
                    boolean isPlayable = false;
                    if (cacheService != null)
                    {
                        CacheState status = cacheService.getStatus(currentFile);
                        // Example: a file in NONE or QUEUED can be streamed; one that is
                        // STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED cannot.
                        isPlayable = status != CacheState.STREAMING
                                && status != CacheState.DOWNLOADING
                                && status != CacheState.DOWNLOADED
                                && status != CacheState.PLAYING
                                && status != CacheState.PAUSED;
                    }
                    if (isPlayable)
                    {
                        addMenuItem(menu, MENU_REQUEST_STREAM, R.string.podcast_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, MENU_REQUEST_PAUSE_PLAYING, R.string.podcast_context_menu_pause);

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_REQUEST_STOP_PLAYING, R.string.podcast_context_menu_stop);
                }
                else if (audioService != null)
                {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_REQUEST_NOW_PLAYING, R.string.podcast_context_menu_play);

                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItem(menu, MENU_REQUEST_PAUSE_PLAYING, R.string.podcast_context_menu_pause);

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_REQUEST_STOP_PLAYING, R.string.podcast_context_menu_stop);
                }
                else
                {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_REQUEST_NOW_PLAYING, R.string.podcast_context_menu_play);
                }
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, Podcast5295_Episode.MENU_REQUEST_REWIND, R.string.podcast_context_menu_rewind);
                }
                if (cacheService.isCached(getCurrentFile()))
                {
                    addMenuItem(menu, Podcast5295_Episode.MENU_REQUEST_DELETE_DOWNLOAD, R.string.podcast_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dialog id 0 builds the about dialog; every other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The four item references are taken again on each inflation, so updateGotoTrackItem,
     * updateDownloadItems and onPrepareOptionsMenu act on the live menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");

                String shareText = "";

                String listeningTo = getString(R.string.listening_to);
                String title = getTitle().toString();

                // Example: title T, author A, no composer and no date give the listening_to text,
                // then " T (A) ", then the item URL.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        String song = item.getTitle();
                        shareText = listeningTo + " " + song;
                        String author = item.getAuthor();
                        String composer = item.getComposer();
                        String date = item.getPubDate();

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasComposer = composer != null && composer.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasComposer || hasDate)
                        {
                            shareText += " (";
                            if (hasAuthor)
                            {
                                shareText += author;
                                if (hasComposer)
                                    shareText += ", " + composer;
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                        shareText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else
                            {
                                if (hasComposer)
                                {
                                    shareText += composer;
                                    if (hasDate)
                                    {
                                        Date pubDate = DateParser.parse(date);
                                        if (pubDate != null)
                                            shareText += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            if (hasDate)
                            {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null)
                                    shareText += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            shareText += ")";
                        }
                        shareText += " " + item.getUrl();
                    }
                }
                else
                {
                    // Without a playlist, the share text uses the activity title.
                    shareText = listeningTo + " " + title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareActionProvider.setShareIntent(shareIntent);
            }
        }
        else
            menu.removeItem(R.id.share);

        MenuHelper.inflateCommonItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Keeps the current playlist when the new intent carries none, and loads a track only when
     * TRACK_INDEX is present.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist pl = intent.getParcelableExtra("PLAYLIST");
            if (pl != null)
                playlist = pl;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                playTrack(trackIndex);
        }
    }

    /**
     * Download here never autoplays. Stop and rewind act only when the service holds this
     * playlist.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFile(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DOWNLOAD");
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DELETE");
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (isCurrentTrackPlaying())
                {
                    startService(new Intent("com.mivorio.dev274283.app265001.audio.action.STOP"));
                }
                break;

            case R.id.rewind:
                if (isCurrentTrackPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.getUrl(), 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            // Jumps to the track the playlist marks as current; -1 means there is none and shows
            // an error toast.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        playTrack(currentIndex);
                    else
                        Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            default:
                if (!MenuHelper.handleOptionsItem(this, item))
                    result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ActivityHooks.beforePause();
        ActivityHooks.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Sets every visibility on each menu preparation, while the update methods apply only changes.
     * The goto item also hides when the playlist has no current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylistId());
                int currentIndex = playlist.getCurrentIndex();
                // Example: current index 4 while showing track 2 shows the item; an index of -1 or
                // 2 hides it.
                boolean currentIndexMatches = (currentIndex != -1 && currentIndex != trackIndex);
                gotoTrackItem.setVisible(fromSamePlaylist && currentIndexMatches);
            }
            else
                gotoTrackItem.setVisible(false);
        }
        if (cacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem trackItem = playlist.getItem(trackIndex);
            boolean cacheable = trackItem != null && trackItem.isCacheable() && !cacheService.isCached(currentFile);

            if (downloadItem != null)
            {
                boolean visible = cacheable && isDownloadable(currentFile);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cacheable && isDownloading(currentFile);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null)
            {
                boolean visible = trackItem != null && trackItem.isCacheable() && cacheService.isCached(getCurrentFile());
                deleteItem.setVisible(visible);
            }
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * onCreate reads the Track key back when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * The playlist and track are loaded first, then both services are bound and the receivers
     * registered, and syncPlaybackUi runs last.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart();

        // A playlist kept from an earlier start is reused; only a null playlist is read again from
        // the intent.
        if (playlist == null)
        {
            Intent intent = getIntent();
            playlist = intent.getParcelableExtra("PLAYLIST");
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
                playTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        playTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The two flags stop a second bindService while a connection is pending or held.
        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev274283.app265001.audio.action.START");
            // Player type 2 is the type the state receiver accepts and the PLAY intents send.
            intent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false && cacheBinding == false)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.START");
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while none is registered; onStop unregisters and clears
        // them, so the next onStart registers fresh ones.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev274283.app265001.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev274283.app265001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev274283.app265001.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev274283.app265001.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev274283.app265001.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new EpisodeAudioServiceReceiver(this);
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (downloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev274283.app265001.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new EpisodeFileDownloaderReceiver(this);
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev274283.app265001.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new EpisodeAudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        // syncPlaybackUi does nothing while the audio service is not yet bound.
        syncPlaybackUi();
    }
    /**
     * Saves the cache state first, through the service when bound or a SAVE_CACHE intent
     * otherwise, then unbinds, unregisters and clears each flag so onStart can repeat every step.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (cacheService != null)
            cacheService.saveCache(AUDIO_CACHE_FILENAME);
        else
        {
            Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.SAVE_CACHE");
            intent.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", AUDIO_CACHE_FILENAME);
            startService(intent);
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The lazy getters and syncPlaybackUi look these views up again on their next use.
        statusText = null;
        seekBar = null;

        ActivityHooks.onStop();

    }
}
