/*
 * Opens episodes from the list screen and drives AudioService through the episode screen's
 * buttons, seek bar and context-menu ids, checking the service state and the screen's labels.
 * Progress is observed through the broadcasts the application sent, filtered by action; the STATE
 * extras of STATE_CHANGED give the order of player states. Time passes only when play() advances
 * the main looper's clock, which is how position updates and the blinking paused time label show
 * up. The focus test calls the service's focus listener directly, and the error test makes the
 * shadow MediaPlayer throw for one URL.
 */
package com.mivorio.dev274283.app265001;

import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_NOW_PLAYING;
import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_PAUSE_PLAYING;
import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_REWIND;
import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_STOP_PLAYING;
import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An episode opened from the list plays through AudioService, and the rules under it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlaybackTest {
    private static final String PLAY = "com.mivorio.dev274283.app265001.audio.action.PLAY";
    /**
     * Prefix for the extras on the service's broadcasts, joined with names such as STATE or
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.mivorio.dev274283.app265001.extra.";
    // Podcast5295_Episode's context menu ids.

    private Podcast5295 list;

    /** Launches the list, taps the row and opens the episode screen the tap starts. */
    private Podcast5295_Episode openEpisode(int row) {
        // Kept in a field so a test can reach the list screen later.
        list = Host.launch(Podcast5295.class, null).get();
        ListView rows = list.getListView();
        // Tapping a row starts the episode screen by intent; launching that same intent gives the
        // screen the extras the list chose.
        rows.performItemClick(null, row, row);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Host.launch(Podcast5295_Episode.class, intent).get();
    }

    private static void play(float seconds) {
        // Advances the main looper clock by the given seconds, so 0.6 becomes 600 ms, then idles
        // so posted work runs.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), java.util.concurrent.TimeUnit.MILLISECONDS);
        Host.idle();
    }

    private static String text(Podcast5295_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private static List<Intent> broadcasts(String action) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ("com.mivorio.dev274283.app265001.broadcast." + action).equals(i.getAction()))
                .collect(java.util.stream.Collectors.toList());
    }

    private static List<String> states() {
        // The STATE extra of each STATE_CHANGED broadcast, in the order sent.
        return broadcasts("STATE_CHANGED").stream().map(i -> i.getStringExtra(EXTRA + "STATE"))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void playPauseStopAnEpisodeOpenedFromTheList() {
        Podcast5295_Episode episode = openEpisode(0);
        assertEquals("Episode 1: Welcome", text(episode, R.id.title_text));
        assertEquals("1 of 5", text(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        Host.idle();
        AudioService service = Host.running(AudioService.class);
        assertTrue(service.isPlaying());
        // Play reports Preparing, then Playing, and nothing else.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(episode.getString(R.string.cache_state_playing), text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // The foreground notification's text is the episode title.
        assertEquals("Episode 1: Welcome",
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.text").toString());

        play(3);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // After 3 seconds of looper time the seek bar must be at 2000 ms or more, and the time
        // label shows that progress formatted.
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.formatMillis(seekBar.getProgress()), text(episode, R.id.time_current));
        assertFalse(broadcasts("POSITION_CHANGED").isEmpty());

        episode.findViewById(R.id.pause).performClick();
        Host.idle();
        assertTrue(service.isPaused());
        assertEquals(episode.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        int pausedAt = service.getPosition();
        View timeLabel = episode.findViewById(R.id.time_current);
        play(0.6f);
        // While paused the time label blinks: invisible after 0.6 s, visible again 0.5 s later,
        // with the position unchanged.
        assertEquals(View.INVISIBLE, timeLabel.getVisibility());
        play(0.5f);
        assertEquals(View.VISIBLE, timeLabel.getVisibility());
        assertEquals(pausedAt, service.getPosition());

        Host.pick(episode, MENU_REQUEST_STOP_PLAYING);
        Host.idle();
        // Stop resets the seek bar to 0 and clears the status text.
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(0, seekBar.getProgress());
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void seekBarSeeksOnlyWhenTheServiceIsOnThisTrack() {
        Podcast5295_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        Host.idle();
        AudioService service = Host.running(AudioService.class);
        SeekBar.OnSeekBarChangeListener drag = shadowOf((SeekBar) episode.findViewById(R.id.seekbar))
                .getOnSeekBarChangeListener();

        episode.playTrack(1);
        Host.idle();
        // With the service on track 1, a user drag to 30,000 ms must not seek it; back on track 0
        // the same drag puts the position between 30,000 and 31,000 ms.
        drag.onProgressChanged(episode.seekBar, 30_000, true);
        Host.idle();
        assertTrue(service.getPosition() < 1000);

        episode.playTrack(0);
        Host.idle();
        drag.onProgressChanged(episode.seekBar, 30_000, true);
        Host.idle();
        assertTrue(service.getPosition() >= 30_000 && service.getPosition() < 31_000);
    }

    @Test
    public void pausedFromTheListReadsPausedAndRewindThenPlayStartsAtZero() {
        list = Host.launch(Podcast5295.class, null).get();
        // The list's menu starts and pauses row 0 without any episode screen open.
        Host.pick(list, 0, MENU_REQUEST_NOW_PLAYING);
        play(3);
        Host.pick(list, 0, MENU_REQUEST_PAUSE_PLAYING);
        Host.idle();
        AudioService service = Host.running(AudioService.class);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() >= 2000);

        list.getListView().performItemClick(null, 0, 0);
        Podcast5295_Episode episode = Host.launch(Podcast5295_Episode.class, shadowOf(list).getNextStartedActivity()).get();
        // An episode screen opened afterwards reads the service's paused state.
        assertEquals(episode.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        Host.pick(episode, MENU_REQUEST_REWIND);
        Host.idle();
        // Rewind shows 0:00, and a following play starts below one second.
        assertEquals("0:00", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        Host.idle();
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void focusLossPausesAndRegainResumes() {
        Podcast5295_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        Host.idle();
        AudioService service = Host.running(AudioService.class);
        AudioManager audio = (AudioManager) service.getSystemService("audio");
        // The listener from the service's last focus request, called directly below.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A loss that allows ducking keeps playing, with the left volume at 0.1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        assertEquals(0.1f, shadowOf(service.player).getLeftVolume(), 0.001f);

        // A transient loss pauses, and the screen shows the paused status.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.idle();
        assertTrue(service.isPaused());
        assertEquals(episode.getString(R.string.cache_state_paused), text(episode, R.id.status_text));

        // Regaining focus resumes and restores full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0.001f);

        // A pause the user asked for stays paused when focus comes back.
        episode.findViewById(R.id.pause).performClick();
        Host.idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void trackThatCannotBePreparedEndsInError() {
        // The shadow player throws IOException for this URL, so preparing fails: the state ends
        // Stopped, an ERROR broadcast carries the access-error string, and the status shows the
        // error state.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/podcast5295/episode_02.wav"),
                new IOException("unreachable"));
        Podcast5295_Episode episode = openEpisode(1);
        Host.pick(episode, MENU_REQUEST_STREAM);
        Host.idle();

        AudioService service = Host.running(AudioService.class);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(episode.getString(R.string.error_accessing_audio_file),
                broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(episode.getString(R.string.cache_state_error), text(episode, R.id.status_text));
    }
}
