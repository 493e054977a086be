/*
 * Exercises the episode screen and AudioCacheService against a JDK HttpServer on a free localhost
 * port, so downloads travel over real sockets on the server's thread pool. Each request is counted
 * and its Accept header kept, letting tests check how many fetches happened and what was asked
 * for. The path picks the handler's behaviour: paths starting with /page answer as HTML, and /slow
 * sends a first chunk, then blocks on a latch so a test can act mid-download. The services' worker
 * threads run on their own, while await pumps the main looper until broadcasts and UI updates have
 * landed.
 */
package com.mivorio.dev274283.app265001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Download, cache and play mode, with the episodes served by an HTTP server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Twenty thousand bytes, each set in setUp to its index cast to a byte, so the pattern repeats
     * every 256 (index 300 holds 44) and a saved file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20_000];
    private HttpServer server;
    /**
     * Incremented on server threads and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written by a server thread and read by the test, hence volatile; only the last request's
     * header is kept.
     */
    private volatile String acceptHeader;
    /**
     * Counted down once the /slow handler has flushed its first 1000 bytes.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds the /slow handler after its first chunk until the test counts this down, or for at
     * most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Kept so a test can drive the activity's lifecycle, as with pause().stop().
     */
    private ActivityController<Podcast5295_Episode> controller;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system choose a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool gives each request its own thread, so a /slow handler parked on its latch
        // does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every answer declares the full 20,000-byte length with status 200, whatever the
            // path.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int start = 0;
                // For /slow, bytes 0 to 999 go out first; after release the handler resumes at
                // byte 1000, so the body is still complete if released in time.
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    firstChunkSent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    start = 1000;
                }
                out.write(AUDIO, start, AUDIO.length - start);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Counting release down before stopping lets a handler still parked in /slow return at
        // once instead of holding its thread for up to 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    /** Opens the episode screen on a one-track playlist of the given remote file. */
    private Podcast5295_Episode openEpisode(String url) throws Exception {
        return openEpisode(url, 0);
    }

    /** A track index of -1 reads as none given. */
    private Podcast5295_Episode openEpisode(String url, int trackIndex) throws Exception {
        // One track: this URL, a title, a description and the source type URI.
        Playlist playlist = new PlaylistBuilder("test", "Test").addTracks(new String[] {url},
                new String[] {"Episode"}, new String[] {"About it"}, new String[] {"URI"}).build();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast5295_Episode.class)
                .putExtra("PLAYLIST", playlist).putExtra("TRACK_INDEX", trackIndex);
        controller = Robolectric.buildActivity(Podcast5295_Episode.class, intent).setup();
        Podcast5295_Episode episode = controller.get();
        // Waits until the screen has bound the cache service and that service has a non-empty
        // loadedFile, so tests don't race the initial load.
        await(() -> episode.cacheService != null && episode.cacheService.loadedFile.length() > 0);
        return episode;
    }

    /** Runs the main looper until the condition holds; services' worker threads run by themselves. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; each pass idles the main looper, tests the condition, then sleeps
        // 20 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    private static String statusText(Podcast5295_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private static Intent broadcast(String action) {
        // Returns the first matching broadcast the application sent; get() throws if none was
        // sent, which fails the test.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> ("com.mivorio.dev274283.app265001." + action).equals(i.getAction())).findFirst().get();
    }

    /** Puts the file in the cache as a finished download would. */
    private static File cacheFile(AudioCacheService cache, String url) throws Exception {
        // Writes the bytes at the target path, creating parent directories, then marks the URL
        // cached and DOWNLOADED, the state a finished download would leave.
        File file = new File(cache.getTargetPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        cache.setCached(url, true);
        cache.setStatus(url, CacheState.DOWNLOADED);
        return file;
    }

    @Test
    public void downloadsThroughTheMenuThenPlaysTheFile() throws Exception {
        String url = url("episode.mp3");
        Podcast5295_Episode episode = openEpisode(url);
        AudioCacheService cache = episode.cacheService;

        shadowOf(episode).clickMenuItem(R.id.download);
        // The download runs on the service's worker and the server thread; polling until
        // DOWNLOADED waits out both.
        await(() -> cache.getStatus(url) == CacheState.DOWNLOADED);

        File target = new File(cache.getTargetPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(cache.isCached(url));
        assertEquals("Downloaded", statusText(episode));

        episode.findViewById(R.id.play).performClick();
        AudioService audio = Host.running(AudioService.class);
        await(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(target.getAbsolutePath()), shadowOf(audio.player).getDataSource());
        // Playback reads the downloaded file, so the server saw only the download's one request.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancelDuringDownloadKeepsNoFile() throws Exception {
        String url = url("slow.mp3");
        Podcast5295_Episode episode = openEpisode(url);
        AudioCacheService cache = episode.cacheService;

        shadowOf(episode).clickMenuItem(R.id.download);
        // Waits for the first chunk, the DOWNLOADING state and a visible progress bar, so the
        // cancel lands mid-transfer.
        await(() -> firstChunkSent.getCount() == 0 && cache.getStatus(url) == CacheState.DOWNLOADING
                && episode.downloadProgress != null && episode.downloadProgress.getVisibility() == View.VISIBLE);

        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        shadowOf(Looper.getMainLooper()).idle();
        // The handler is released only after the cancel has run; the test then waits for CANCELLED
        // and for the temp file to be gone.
        release.countDown();
        await(() -> cache.getStatus(url) == CacheState.CANCELLED && !new File(cache.getTempPath(url)).exists());

        assertFalse(new File(cache.getTargetPath(url)).exists());
        assertFalse(cache.isCached(url));
        assertEquals("Cancelled", statusText(episode));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String url = url("page.mp3");
        Podcast5295_Episode episode = openEpisode(url);
        AudioCacheService cache = episode.cacheService;

        shadowOf(episode).clickMenuItem(R.id.download);
        // The text/html Content-Type must be refused: an ERROR broadcast carries the message, and
        // neither target nor temp file is left.
        await(() -> cache.getStatus(url) == CacheState.ERROR);

        assertEquals("Unacceptable MIME type: text/html", broadcast("FileDownloader.broadcast.ERROR")
                .getStringExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE"));
        assertEquals("Error", statusText(episode));
        assertFalse(new File(cache.getTargetPath(url)).exists());
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void fileAlreadyInCacheIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String url = url("episode.mp3");
        Podcast5295_Episode episode = openEpisode(url);
        AudioCacheService cache = episode.cacheService;
        cacheFile(cache, url);

        // With the file already cached, a download whose second argument is false must broadcast
        // ALREADY_IN_CACHE with the target path and make no request.
        assertTrue(cache.download(url, false, false));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(cache.getTargetPath(url), broadcast("AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra("com.mivorio.dev274283.app265001.extra.TO_PATH"));
        assertEquals("Downloaded", statusText(episode));
        assertEquals(0, requests.get());

        // With the second argument true the file is fetched again, giving exactly one request.
        assertTrue(cache.download(url, true, false));
        await(() -> requests.get() == 1 && cache.getStatus(url) == CacheState.DOWNLOADED);
    }

    @Test
    public void screenWithoutATrackOffersNoDownloadItems() throws Exception {
        Podcast5295_Episode episode = openEpisode(url("episode.mp3"), -1);
        Menu menu = new MenuWrapper(new MenuBuilder(episode));
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        // With no track given, neither download nor delete is visible once the menu is prepared.
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void deleteRemovesTheFileInTheBackground() throws Exception {
        String url = url("episode.mp3");
        Podcast5295_Episode episode = openEpisode(url);
        AudioCacheService cache = episode.cacheService;
        File file = cacheFile(cache, url);

        Menu menu = new MenuWrapper(new MenuBuilder(episode));
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        // Delete is offered once the file is cached; removal happens off the main thread, so the
        // test polls isCached.
        assertTrue(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.delete));
        await(() -> !cache.isCached(url));

        assertFalse(file.exists());
        // After delete the status goes back to READY.
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertEquals("Deleted", statusText(episode));
        assertEquals("Downloaded file deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheIsSavedOnStopAndLoadedBack() throws Exception {
        String url = url("episode.mp3");
        Podcast5295_Episode episode = openEpisode(url);
        AudioCacheService cache = episode.cacheService;
        cacheFile(cache, url);
        // A hand-set progress value, to check it survives the save and the reload.
        cache.setProgress(url, 1234);

        // Stopping the screen leads to the cache being saved; the test waits for the file to exist
        // and for saving to be false again.
        controller.pause().stop();
        File saved = new File(episode.getFilesDir(), "Podcast5295_cache.dat");
        await(() -> saved.exists() && !cache.saving);

        // A fresh service reads the same file by name; its loadedFile holds that name once the
        // load is done.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.requestFile("Podcast5295_cache.dat");
        await(() -> "Podcast5295_cache.dat".equals(restarted.loadedFile));

        assertEquals(CacheState.DOWNLOADED, restarted.getStatus(url));
        assertEquals(1234, restarted.getProgress(url));
        assertTrue(restarted.isCached(url));
    }

    @Test
    public void downloadPlayModeDownloadsThenPlays() throws Exception {
        PodcastPreferences preferences = Robolectric.setupActivity(PodcastPreferences.class);
        ListPreference playMode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
        // The play mode shows Stream before it is changed; setting DOWNLOAD must update both the
        // summary and what getPlayMode returns.
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));

        String url = url("episode.mp3");
        Podcast5295_Episode episode = openEpisode(url);
        // In download mode, play fetches the file first and the player's data source is then the
        // local target path.
        episode.findViewById(R.id.play).performClick();
        AudioService audio = Host.running(AudioService.class);
        await(() -> audio.isPlaying());

        String target = episode.cacheService.getTargetPath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(target).toPath()));
        assertTrue(audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(target), shadowOf(audio.player).getDataSource());
    }
}
