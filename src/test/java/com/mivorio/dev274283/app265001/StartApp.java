package com.mivorio.dev274283.app265001;

import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_NOW_PLAYING;
import static com.mivorio.dev274283.app265001.Podcast5295_Episode.MENU_REQUEST_STREAM;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, with Robolectric as the host (README: the start command), lets
 * the playlist load, prints what the list screen shows and writes a picture of it to target/screen.png.
 * With -Dplay=N it plays row N from its context menu and prints the list's title line and the
 * notification, and for the live stream again after the stand-in's title changes (-Doffline=true starts
 * the stand-in offline). With -Dopen=N it taps row N instead, and with -Daction=play or -Daction=download
 * presses Play or the Download menu item on the episode screen (-DplayMode=DOWNLOAD first sets the
 * default play mode on the Preferences screen). Meanwhile the remote episodes are served
 * from this machine, and the live stream by the stand-in Shoutcast server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        byte[] episode = Files.readAllBytes(Paths.get("src/main/assets/Podcast5295/podcast_playlist_265001_274283_5295/episode_01.wav"));
        server.createContext("/podcast5295/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, episode.length);
            exchange.getResponseBody().write(episode);
            exchange.close();
        });
        server.start();
        try (ShoutcastStandIn stream = Host.liveStream("The Hosts - Opening theme")) {
            stream.setOnline(!Boolean.getBoolean("offline"));
            run(stream);
        } finally {
            server.stop(0);
        }
    }

    private void run(ShoutcastStandIn stream) throws Exception {
        String playMode = System.getProperty("playMode");
        if (playMode != null) {
            // Chosen on the Preferences screen, as a user does.
            PodcastPreferences preferences = Host.launch(PodcastPreferences.class, null).get();
            ((ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE")).setValue(playMode);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mivorio.dev274283.app265001", Podcast5295.class.getName());
        Podcast5295 screen = Host.launch(Podcast5295.class, launch).get();
        ActionBar bar = screen.getSupportActionBar();
        int nav = bar.getSelectedNavigationIndex();
        System.out.println("Action bar: " + bar.getTitle() + " | navigation: "
                + screen.getResources().getStringArray(R.array.activity_titles)[nav]);
        ListAdapter rows = screen.getListAdapter();
        int count = rows == null ? 0 : rows.getCount();
        System.out.println("Rows: " + count);
        for (int i = 0; i < count; i++) {
            AudioItem item = (AudioItem) rows.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.getTitle() + "  <" + item.getUri() + ">");
        }
        picture(screen, "screen.png");

        String play = System.getProperty("play");
        if (play != null) {
            // On Wi-Fi, a live stream's title is polled every 15 s. The row's context menu: Play, or
            // Stream for a remote episode.
            Host.setNetwork(ConnectivityManager.TYPE_WIFI);
            Host.pick(screen, Integer.parseInt(play) - 1, MENU_REQUEST_NOW_PLAYING, MENU_REQUEST_STREAM);
            AudioService service = Host.running(AudioService.class);
            for (int second = 0; second < 5; second++) {
                tick();
            }
            printPlaying(screen, service);
            if (service.isPlaying() && service.getCurrentItem().isLiveStream()) {
                String before = notificationText(service);
                stream.setTitle("The Hosts - Listener call-in");
                System.out.println("Stand-in title changed to: The Hosts - Listener call-in");
                for (int second = 0; second < 90 && notificationText(service).equals(before); second++) {
                    tick();
                }
                printPlaying(screen, service);
            }
            picture(screen, "screen.png");
            return;
        }
        String open = System.getProperty("open");
        if (open == null) {
            return;
        }
        int row = Integer.parseInt(open) - 1;
        screen.getListView().performItemClick(null, row, row);
        Podcast5295_Episode episode = Host.launch(Podcast5295_Episode.class,
                shadowOf(screen).getNextStartedActivity()).get();
        String action = System.getProperty("action", "");
        if (action.equals("play")) {
            episode.findViewById(R.id.play).performClick();
        } else if (action.equals("download")) {
            shadowOf(episode).clickMenuItem(R.id.download);
        }
        for (int second = 0; second < 5; second++) {
            tick();
            System.out.println("Episode: " + text(episode, R.id.title_text) + " | " + text(episode, R.id.track_text)
                    + " | status: " + text(episode, R.id.status_text) + " | time: " + text(episode, R.id.time_current)
                    + " / " + text(episode, R.id.time_total));
        }
        AudioService service = Host.running(AudioService.class);
        if (service != null && service.player != null) {
            System.out.println("Player source: "
                    + ReflectionHelpers.getField(shadowOf(service.player).getDataSource(), "dataSource"));
        }
        picture(episode, "episode.png");
    }

    /** A second of the app's time, with some real time for the background threads. */
    private static void tick() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.idle();
    }

    private static void printPlaying(Podcast5295 screen, AudioService service) {
        System.out.println("List title line: " + text(screen, R.id.track_title) + " | player: " + service.getState()
                + " | notification: " + notificationText(service));
    }

    private static String notificationText(AudioService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification == null || shadowOf(service).isForegroundStopped() ? "(none)"
                : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file.getAbsolutePath());
    }
}
