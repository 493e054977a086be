/*
 * Drives AudioService and SoundboardService through start intents that Host resolves, with a
 * ShoutcastStandIn server for live streams. In the stream tests, an offline server yields an error
 * broadcast, while an online one plays and follows its title through timed polling. A stream
 * without titles keeps the station name as polling fails up to its limit. The soundboard tests map
 * each action to a player state or position, including replay after a sound has ended. The last
 * test calls StreamRetryCallback directly and reads the delay of the next poll from the main
 * looper's schedule; any server a test opens is closed after it.
 */
package com.mivorio.dev274283.app265001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Live streams checked and polled against the stand-in Shoutcast server, the soundboard
 * actions, and the ICY polling's retry rule.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    /**
     * Action prefixes: each start intent is a prefix plus a verb such as PLAY or STOP, resolved by
     * Host through the manifest.
     */
    private static final String AUDIO = "com.mivorio.dev274283.app265001.audio.action.";
    private static final String SOUNDBOARD = "com.mivorio.dev274283.app265001.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the tests that open a server, so closeServer shuts it even when an assertion fails
     * first.
     */
    private ShoutcastStandIn server;

    @After
    public void closeServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void offlineStreamIsRefusedOnlineStreamPlaysAndFollowsTheTitle() throws Exception {
        server = new ShoutcastStandIn("Stand-in FM", 1024);
        // Offline at first, so the first PLAY must be refused.
        server.setOnline(false);
        // Wi-Fi selects the polling interval that the later clock advance matches.
        Host.setNetwork(ConnectivityManager.TYPE_WIFI);
        AudioService service = serviceOnTheStream("Stand-in FM");

        app.startService(new Intent(AUDIO + "PLAY"));
        // The refusal arrives as an error broadcast after the background check, and the player
        // stays stopped.
        Host.await(() -> !broadcasts(AudioService.BROADCAST_ERROR).isEmpty());
        assertEquals(app.getString(R.string.shoutcast_stream_offline),
                broadcasts(AudioService.BROADCAST_ERROR).get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(PlayerState.Stopped, service.getState());

        server.setOnline(true);
        server.setTitle("Artist - First");
        // Cleared so the count of title broadcasts below covers only this play.
        shadowOf(app).clearBroadcastIntents();
        app.startService(new Intent(AUDIO + "PLAY"));
        Host.await(() -> service.isPlaying() && "Artist - First".equals(service.getCurrentItem().getDisplayTitle()));
        // Playing holds a wake lock; STOP at the end releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, broadcasts(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).size());
        assertEquals("Artist - First", contentText(service));
        // The title replaces the display title only; the next poll still reads the stream's URL.
        assertEquals(server.getStreamUrl(), service.getCurrentItem().getStreamUrl());

        server.setTitle("Artist - Second");
        // Advancing the main looper's clock by one Wi-Fi interval lets the next poll run and read
        // the new title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioService.SHOUTCAST_INTERVAL_WIFI));
        Host.await(() -> "Artist - Second".equals(service.getCurrentItem().getDisplayTitle()));
        assertEquals(2, broadcasts(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).size());
        assertEquals("Artist - Second", contentText(service));
        app.startService(new Intent(AUDIO + "STOP"));
        Host.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void whenTitlePollingGivesUpAStreamWithoutTagsKeepsItsLastTitle() throws Exception {
        // No title on the status page or in the ICY blocks: the station name stands in for it.
        server = new ShoutcastStandIn("Stand-in FM", 1024);
        // A one-hour duration keeps the stream playing through all the polling, well past Host's
        // one-minute default.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getStreamUrl()),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // A mobile network, so the mobile failure limit and intervals apply.
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // An empty track title leaves the station name as the only text to show.
        AudioService service = serviceOnTheStream("");
        app.startService(new Intent(AUDIO + "PLAY"));
        // The first failed read is in once playing has started.
        Host.await(() -> service.isPlaying() && service.metadataFailureCount == 1);
        assertEquals("Stand-in FM", contentText(service));

        // The last failed read ends the polling and asks once for the stream's tags, which it has none of.
        while (service.metadataFailureCount < AudioService.MAX_METADATA_RETRIES_MOBILE) {
            // Each pass moves the clock a minute so the next poll runs, then waits until the
            // failure count rises above the value it had before.
            int failures = service.metadataFailureCount;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
            Host.await(() -> service.metadataFailureCount > failures);
        }
        // Waits for the tag request to clear before checking the text again.
        Host.await(() -> service.trackInfoRequest == null);
        assertEquals("Stand-in FM", contentText(service));
    }

    @Test
    public void soundboardActionsDriveThePlayer() {
        // Host.service creates the single instance the manifest resolves the soundboard action to,
        // so later startService calls reach this same object.
        SoundboardService service = (SoundboardService)Host.service(new Intent(SOUNDBOARD + "PLAY"));
        // URL carries the sound as the intent's data and starts playing it.
        app.startService(new Intent(SOUNDBOARD + "URL", Uri.parse("http://localhost:8765/soundboard/clip.wav")));
        Host.await(service::isPlaying);
        // The notification text is the URL followed by the state in brackets.
        assertEquals("http://localhost:8765/soundboard/clip.wav (playing)", contentText(service));

        // Five seconds of playing, so the resumed position shows that PAUSE kept it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.startService(new Intent(SOUNDBOARD + "PAUSE"));
        Host.idle();
        assertEquals(PlayerState.Paused, service.getState());
        app.startService(new Intent(SOUNDBOARD + "PLAY"));
        Host.idle();
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 5000);
        // PLAY while playing starts the sound again from the beginning, as REWIND does.
        app.startService(new Intent(SOUNDBOARD + "PLAY"));
        Host.idle();
        assertEquals(0, service.getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        app.startService(new Intent(SOUNDBOARD + "REWIND"));
        Host.idle();
        assertEquals(0, service.getPosition());
        // Without a playlist there is nothing to skip to.
        app.startService(new Intent(SOUNDBOARD + "SKIP"));
        Host.idle();
        assertTrue(service.isPlaying());
        app.startService(new Intent(SOUNDBOARD + "STOP"));
        Host.idle();
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void playAfterASoundHasEndedPlaysItAgain() {
        SoundboardService service = (SoundboardService)Host.service(new Intent(SOUNDBOARD + "PLAY"));
        app.startService(new Intent(SOUNDBOARD + "URL", Uri.parse("file:///sdcard/sounds/clip.wav")));
        Host.await(service::isPlaying);
        // Past the end of Host's 60-second media duration, so the player has stopped on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        assertFalse(service.player.isPlaying());

        app.startService(new Intent(SOUNDBOARD + "PLAY"));
        Host.idle();
        assertTrue(service.player.isPlaying());
        // PLAY after the end starts from the beginning instead of staying at the end.
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void metadataPollingBacksOffByNetworkAndStopsAtTheFailureLimit() {
        // Only fetches the instance; nothing reaches onStartCommand, so the test sets the current
        // item and state by hand.
        AudioService service = (AudioService)Host.service(new Intent(AUDIO + "START"));
        AudioItemBuilder item = new AudioItemBuilder();
        item.url = "http://localhost:8765/live";
        item.sourceType = AudioSourceType.STREAM;
        service.currentItem = item.build();
        service.setPlayerState(PlayerState.Playing);
        // Driven directly with title and station values; each call schedules the next poll on the
        // main looper, which pendingDelay reads back.
        StreamRetryCallback callback = new StreamRetryCallback(service);

        Host.setNetwork(ConnectivityManager.TYPE_WIFI);
        // A usable title counts as a success and becomes the display title.
        callback.onIcyMetadata("Artist - Song", null);
        assertEquals(10000L, pendingDelay()); // the 5 s Wi-Fi interval, raised to the 10 s floor
        assertEquals("Artist - Song", service.getCurrentItem().getDisplayTitle());
        for (int failures = 1; failures < AudioService.MAX_METADATA_RETRIES_WIFI; failures++) {
            // "unspecified" counts as no title, so each call is a failure and the delay becomes
            // the Wi-Fi retry interval.
            callback.onIcyMetadata("unspecified", "Station");
            assertEquals(AudioService.METADATA_RETRY_INTERVAL_WIFI, pendingDelay());
        }
        // The station name stood in for the title, yet each attempt counted as a failure.
        assertEquals("Station", service.getCurrentItem().getDisplayTitle());
        // The call that reaches MAX_METADATA_RETRIES_WIFI failures schedules nothing more.
        callback.onIcyMetadata(null, null);
        assertEquals(-1L, pendingDelay());

        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Reset by hand so the mobile run counts from zero.
        service.metadataFailureCount = 0;
        callback.onIcyMetadata("Artist - Song", null);
        assertEquals(AudioService.METADATA_INTERVAL_MOBILE, pendingDelay());
        for (int failures = 1; failures < AudioService.MAX_METADATA_RETRIES_MOBILE; failures++) {
            // An empty title fails just as "unspecified" does on Wi-Fi.
            callback.onIcyMetadata("", null);
            assertEquals(60000L, pendingDelay()); // 90 s capped at 60 s
        }
        // The failure that reaches the mobile limit leaves no poll scheduled.
        callback.onIcyMetadata("", null);
        assertEquals(-1L, pendingDelay());
    }

    /** The audio service with a one-item playlist of the stand-in's stream, under the given title. */
    private AudioService serviceOnTheStream(String title) {
        // The arrays are parallel, one entry per track: URL, title, an empty third entry and the
        // source type; index 0 makes the stream current.
        AudioService service = (AudioService)Host.service(new Intent(AUDIO + "START"));
        service.setPlaylist(new PlaylistBuilder("live", "Live")
                .addTracks(new String[] { server.getStreamUrl() }, new String[] { title },
                        new String[] { "" }, new String[] { "STREAM" })
                .setCurrentIndex(0).build());
        return service;
    }

    /** The delay of the one task waiting on the main looper (-1 when none). */
    private static long pendingDelay() {
        // A zero time means nothing is queued; otherwise the delay is the due uptime minus the
        // current uptime, e.g. a task due at 15000 with the clock at 5000 gives 10000.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() ? -1L : next.toMillis() - SystemClock.uptimeMillis();
    }

    /**
     * Broadcasts the shadow application recorded since its last clear, filtered by exact action.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String contentText(AudioService service) {
        // Text of the last notification the service put in the foreground; String.valueOf turns a
        // missing text into "null".
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
