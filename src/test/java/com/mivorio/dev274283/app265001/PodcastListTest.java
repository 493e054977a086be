/*
 * Checks the list screen Podcast5295 together with its playlist manager service, both run through
 * Host, so service intents reach single instances and broadcasts can be read. Tests launch the
 * screen and let the manager answer. They then compare the manager's broadcasts, reduced to NAME
 * or NAME:STATUS, and the list rows against the track titles resource. The saved playlist file is
 * edited between runs to make it stale, future-dated or corrupt, and LOAD requests with chosen max
 * ages check the age rule. Other tests cover requests lacking their data, cancelling queued work
 * by pausing the manager's worker looper, the options menu and repeat box, an error title
 * surviving recreation, row context menus, and the repeat mode at the end of the list.
 */
package com.mivorio.dev274283.app265001;

import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_NOW_PLAYING;
import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_PAUSE_PLAYING;
import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_STREAM;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The podcast list screen loads its playlist through the playlist manager, expanding it
 * from the track arrays when there is no fresh saved copy.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * The saved playlist in the app's files directory; LOAD requests name it, and the helpers read
     * and rewrite it.
     */
    private static final String FILE = "Podcast5295_playlist.json";
    /**
     * Prefix stripped from the manager's broadcast actions so they compare as short names.
     */
    private static final String BASE = Podcast5295_PlaylistManager.BROADCAST_PLAYLIST_BASE_NAME + ".";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoads() throws Exception {
        // No file yet: the manager reports NOT_FOUND, expands the playlist from the track arrays
        // and saves it.
        ActivityController<Podcast5295> first = launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(trackTitles(), rows(first.get()));
        // The action bar offers one list entry, and it is selected.
        ActionBar bar = first.get().getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals(1, bar.getNavigationItemCount());
        // The saved JSON holds an items array of five, the first with a bare file name as its url.
        JSONObject saved = new JSONObject(readFile());
        assertEquals(5, saved.getJSONArray("items").length());
        assertEquals("episode_01.wav", saved.getJSONArray("items").getJSONObject(0).getString("url"));
        // Closing and idling lets the save finish before the second launch reads the file.
        first.pause().stop().destroy();
        Host.idle();

        shadowOf(app).clearBroadcastIntents();
        // The same file, still fresh, so it loads without expanding.
        Podcast5295 second = launch().get();
        // The loaded list is written back with the modes the screen applies.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(trackTitles(), rows(second));
        // The loaded playlist keeps its folder path.
        assertEquals("Podcast5295/podcast_playlist_265001_274283_5295", second.playlist.getFolder());
    }

    @Test
    public void staleOrCorruptFileIsExpandedAgain() throws Exception {
        // Leaves a saved file behind for the age checks to edit.
        startAndClose();
        // With no max-age extra the manager's default applies: 25 hours is past it, while 23 hours
        // further down is within it.
        setSavedAge(TimeUnit.HOURS.toMillis(25));
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), load(-1));
        // A max age of 0 turns the age check off.
        assertEquals(asList("PLAYLIST_LOADED"), load(0));
        // A time stamp in the future counts as stale too.
        setSavedAge(-TimeUnit.HOURS.toMillis(1));
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), load(TimeUnit.DAYS.toMillis(1)));
        setSavedAge(TimeUnit.HOURS.toMillis(23));
        assertEquals(asList("PLAYLIST_LOADED"), load(-1));

        setSavedAge(TimeUnit.HOURS.toMillis(25));
        // On launch a stale file is expanded and saved again, which refreshes its time stamp.
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), startAndClose());

        // Content that is not a saved playlist is not loaded (the read ends in TaskState.ERROR).
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"id\": ".getBytes(UTF_8));
        // A corrupt file reports LOADING as its status, then the screen falls back to expanding,
        // and the rewritten file holds five items again.
        assertEquals(asList("PLAYLIST_NOT_LOADED:LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), startAndClose());
        assertEquals(5, new JSONObject(readFile()).getJSONArray("items").length());
    }

    @Test
    public void requestsWithoutTheirDataEndInErrorStatuses() {
        // Each request lacks its file name or playlist extra and fails with its own error status;
        // LOAD of a file never written in this test then reports NOT_FOUND.
        assertEquals(asList("ERROR:ERROR_LOADING"), send(request(Podcast5295_PlaylistManager.ACTION_LOAD)));
        assertEquals(asList("ERROR:ERROR_EXPANDING"), send(request(Podcast5295_PlaylistManager.ACTION_EXPAND)));
        assertEquals(asList("ERROR:ERROR_SAVING"), send(request(Podcast5295_PlaylistManager.ACTION_SAVE)));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), load(-1));
    }

    @Test
    public void cancelTakesEffectAtOnceOnQueuedRequests() {
        // Host.service gives the manager instance without delivering a command, so onStartCommand
        // is called directly with chosen start ids.
        Podcast5295_PlaylistManager manager =
                (Podcast5295_PlaylistManager) Host.service(request(Podcast5295_PlaylistManager.ACTION_LOAD));
        // The manager's private worker looper, read by reflection; pausing it keeps LOAD and
        // EXPAND queued.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
        // A playlist with only its path set, the data EXPAND needs.
        Playlist seed = new PlaylistBuilder(app).setPath("Podcast5295/podcast_playlist_265001_274283_5295").build();
        shadowOf(app).clearBroadcastIntents();
        // LOAD and EXPAND wait in the worker's queue when CANCEL comes in on the main thread.
        worker.pause();
        manager.onStartCommand(request(Podcast5295_PlaylistManager.ACTION_LOAD)
                .putExtra(Podcast5295_PlaylistManager.EXTRA_FILENAME, FILE), 0, 1);
        manager.onStartCommand(request(Podcast5295_PlaylistManager.ACTION_EXPAND)
                .putExtra(Podcast5295_PlaylistManager.EXTRA_PLAYLIST, seed), 0, 2);
        // Delivered while the worker is still paused, so both earlier requests are still waiting.
        manager.onStartCommand(request(Podcast5295_PlaylistManager.ACTION_CANCEL), 0, 3);
        worker.unPause();
        worker.idle();
        // Once the worker runs, both queued requests report cancellation in queue order; later
        // broadcasts are not checked.
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts().subList(0, 2));
    }

    @Test
    public void optionsMenuAndControls() {
        Podcast5295 screen = launch().get();
        // An ActionBarSherlock menu wrapping a platform MenuBuilder, created and prepared as the
        // system would.
        Menu menu = new MenuWrapper(new MenuBuilder(screen));
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // With no current track, the go-to item is hidden.
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.findItem(R.id.about) != null);

        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // The mode is also stored in shared preferences under REPEAT_MODE as the enum name.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev274283.app265001.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        // The repeat box steps on from the mode in force: All, Off, One.
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

        // The service holds this list (the screen handed it the expanded list); with a current track
        // the item shows and opens the episode screen on it.
        screen.playlist.setCurrentIndex(1);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // The episode screen receives the current index as TRACK_INDEX.
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        Intent started = null;
        // Drains every started service and keeps the last, which is the STOP sent by the menu.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals("com.mivorio.dev274283.app265001.audio.action.STOP", started.getAction());

        screen.onOptionsItemSelected(menu.findItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).clearBroadcastIntents();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, its item shows an action view; idling lets the manager finish,
        // and the view goes away.
        assertTrue(menu.findItem(R.id.refresh).getActionView() != null);
        Host.idle();
        assertTrue(menu.findItem(R.id.refresh).getActionView() == null);
        // Refresh expands and saves without loading first.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(trackTitles(), rows(screen));

        // While the service plays another list, next and prev move only the local index.
        screen.audioService.setPlaylist(new PlaylistBuilder("other", "Other").build());
        screen.findViewById(R.id.next).performClick();
        assertEquals(0, screen.playlist.getCurrentIndex());
        // Prev from index 0 wraps to the last of the five tracks, index 4.
        screen.findViewById(R.id.prev).performClick();
        assertEquals(4, screen.playlist.getCurrentIndex());
    }

    @Test
    public void audioErrorShowsInTheTitleAndRecreationKeepsIt() {
        ActivityController<Podcast5295> controller = launch();
        // The expanded list became the service's list, so the screen acts on its broadcasts.
        assertTrue(controller.get().isPlayingThisPlaylist());
        // The error action and extra as the service sends them, with the default category.
        app.sendBroadcast(new Intent("com.mivorio.dev274283.app265001.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE", "Cannot play"));
        Host.idle();
        assertEquals("Cannot play", trackTitle(controller.get()));

        // Recreation sends LOAD from the new onCreate; holding the manager's worker keeps the
        // reply back until the new screen is listening.
        holdingManager(controller::recreate);
        // The error title survives recreation, and the rows are restored.
        assertEquals("Cannot play", trackTitle(controller.get()));
        assertEquals(trackTitles(), rows(controller.get()));
    }

    @Test
    public void aRowChosenFromItsMenuTakesThePlayerFromTheOneBefore() {
        Podcast5295 screen = launch().get();
        // Streaming row 1 starts the service on that item; Host.running returns the instance
        // created for the request.
        Host.pick(screen, 1, MENU_REQUEST_STREAM);
        Host.idle();
        AudioService service = Host.running(AudioService.class);
        assertEquals(screen.playlist.getItem(1), service.getCurrentItem());
        assertEquals("Streaming", rowStatus(screen, 1));

        Host.pick(screen, 2, MENU_REQUEST_STREAM);
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals(screen.playlist.getItem(2), service.getCurrentItem());
        // Row 1 reads Stopped once row 2 has taken the player.
        assertEquals("Stopped", rowStatus(screen, 1));

        // Paused, the row reads so, and Play on another row plays that row.
        Host.pick(screen, 2, MENU_REQUEST_PAUSE_PLAYING);
        Host.idle();
        assertEquals("Paused", rowStatus(screen, 2));
        Host.pick(screen, 0, MENU_REQUEST_NOW_PLAYING);
        Host.idle();
        assertTrue(service.isPlaying());
        assertEquals(screen.playlist.getItem(0), service.getCurrentItem());
    }

    private static String rowStatus(Podcast5295 screen, int row) {
        View view = screen.getListAdapter().getView(row, null, screen.getListView());
        return ((TextView) view.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void theRepeatModeChosenInTheMenuDecidesWhatFollowsTheLastEpisode() throws Exception {
        // The live-stream episode in the list needs its server up on the port its URL names;
        // try-with-resources closes it afterwards.
        try (ShoutcastStandIn live = Host.liveStream("The Hosts - On air")) {
            Podcast5295 screen = launch().get();
            Menu menu = new MenuWrapper(new MenuBuilder(screen));
            screen.onCreateOptionsMenu(menu);
            // The last row, whose end the repeat mode decides.
            int last = screen.playlist.size() - 1;
            screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
            Host.pick(screen, last, MENU_REQUEST_NOW_PLAYING);
            AudioService service = Host.running(AudioService.class);
            Host.await(service::isPlaying);
            playToTheEnd();
            // With repeat off, the player stops on the last track.
            assertEquals(PlayerState.Stopped, service.getState());
            assertEquals(last, service.getTrackIndex());

            screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
            Host.pick(screen, last, MENU_REQUEST_NOW_PLAYING);
            Host.await(service::isPlaying);
            playToTheEnd();
            // With single repeat, the same track starts again.
            Host.await(service::isPlaying);
            assertEquals(last, service.getTrackIndex());

            // Switched to all while the track plays, so the end of the last track moves on to
            // index 0.
            screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
            playToTheEnd();
            assertTrue(service.isPlaying());
            assertEquals(0, service.getTrackIndex());
        }
    }

    private static void playToTheEnd() {
        // Moves the clock past Host's media duration so the track completes, then runs the loopers
        // so what follows is handled.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        Host.idle();
    }

    private static ActivityController<Podcast5295> launch() {
        // Launches through Host with no intent, so service intents sent during create, start and
        // resume arrive only after setup.
        return Host.launch(Podcast5295.class, null);
    }

    /**
     * Runs a lifecycle step that sends LOAD from onCreate (a recreation) as Android does: the manager's
     * worker is held until the new screen has started and registered its receiver.
     */
    private void holdingManager(Runnable lifecycle) {
        // Host.service returns the manager instance, whose worker looper field is read by
        // reflection.
        Looper looper = ReflectionHelpers.getField(Host.service(request(Podcast5295_PlaylistManager.ACTION_LOAD)),
                "mServiceLooper");
        ShadowLooper worker = shadowOf(looper);
        worker.pause();
        lifecycle.run();
        worker.unPause();
        Host.idle();
    }

    private static String trackTitle(Podcast5295 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** Starts the list screen, lets the manager answer, closes the screen; the manager's broadcasts. */
    private List<String> startAndClose() {
        // Cleared first so the result holds only this launch's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        ActivityController<Podcast5295> controller = launch();
        List<String> sent = broadcasts();
        // Destroying and idling before returning, so the next step starts from a closed screen
        // with its pending work done.
        controller.pause().stop().destroy();
        Host.idle();
        return sent;
    }

    private Intent request(String action) {
        return new Intent(action, null, app, Podcast5295_PlaylistManager.class);
    }

    private List<String> load(long maxAgeMs) {
        Intent intent = request(Podcast5295_PlaylistManager.ACTION_LOAD)
                .putExtra(Podcast5295_PlaylistManager.EXTRA_FILENAME, FILE);
        // A negative argument leaves the max-age extra out, so the manager's default applies.
        if (maxAgeMs >= 0) {
            intent.putExtra(Podcast5295_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMs);
        }
        return send(intent);
    }

    private List<String> send(Intent intent) {
        // Clears, starts the request through Host, idles until the manager has answered, and
        // returns its broadcasts.
        shadowOf(app).clearBroadcastIntents();
        app.startService(intent);
        Host.idle();
        return broadcasts();
    }

    /** The manager's broadcasts since the last clear, as "NAME" or "NAME:STATUS". */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the manager's broadcasts count; other actions are skipped.
            if (intent.getAction().startsWith(BASE)) {
                String status = intent.getStringExtra(Podcast5295_PlaylistManager.EXTRA_STATUS);
                // For example, the base name followed by PLAYLIST_NOT_LOADED with status STALE
                // gives PLAYLIST_NOT_LOADED:STALE, and no status gives the bare name.
                names.add(intent.getAction().substring(BASE.length()) + (status != null ? ":" + status : ""));
            }
        }
        return names;
    }

    private List<String> trackTitles() {
        return asList(app.getResources().getStringArray(R.array.Podcast5295_track_titles));
    }

    private static List<String> rows(Podcast5295 screen) {
        ListAdapter adapter = screen.getListAdapter();
        List<String> titles = new ArrayList<>();
        // A screen without an adapter yet yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private String readFile() throws Exception {
        return new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), UTF_8);
    }

    private void setSavedAge(long ageMs) throws Exception {
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(readFile());
        // The time stamp becomes now minus ageMs, so a negative age puts it in the future; the
        // rest of the saved JSON is kept.
        json.put("timestamp", System.currentTimeMillis() - ageMs);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }
}
