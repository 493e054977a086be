/*
 * Drives the list screen Podcast5295 under Robolectric and checks the dialogs and intents its
 * menus produce: the about dialog and its link, the share intent, and the track-info flow. The
 * track-info tests give the shadow MediaMetadataRetriever tags keyed by DataSource. They then
 * follow the chain from the progress dialog (id 3), through the screen's loadTask, to the info
 * dialog (id 2). A task is waited on with get() and the main looper is then idled, because the
 * task's result reaches the screen through a main-thread callback that runs only when the looper
 * does.
 */
package com.mivorio.dev274283.app265001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.MenuBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The About dialog, Share and Track info of the list screen, reached from its menus.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * DataSource holds a static descriptor transform, and the shadow retriever's metadata is keyed
     * by DataSource, so resetting after every test keeps one test's setup out of the next.
     */
    @After
    public void resetRetriever() {
        DataSource.reset();
    }

    /**
     * Launches the list with no intent and returns only the activity, dropping the controller; a
     * test that needs to recreate the screen launches it itself.
     */
    private static Podcast5295 start() {
        return Host.launch(Podcast5295.class, null).get();
    }

    /**
     * Returns null whenever the view is not VISIBLE, so a null check covers a hidden field; a GONE
     * or INVISIBLE view that still holds text also gives null.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aboutShowsAppAndItsLogoOpensTheLink() {
        Podcast5295 screen = start();
        Menu menu = new MenuWrapper(new MenuBuilder(screen));
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.about));
        Dialog about = shadowOf(screen).getDialogById(0);
        assertTrue(about.isShowing());
        assertEquals("About Podcast 5295", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Mivorio", text(about, R.id.app_developer));
        // The analytics notice must be hidden, which text() reports as null.
        assertNull(text(about, R.id.analytics_notice));

        // Clicking the logo must start an ACTION_VIEW intent, read back as the next activity the
        // shadow recorded.
        about.findViewById(R.id.mivorio_logo).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.mivorio.com/", link.getDataString());
    }

    @Test
    public void shareSendsTheEpisodeAsText() {
        Podcast5295 screen = start();
        // Picking 4 on row 1 must start a plain-text ACTION_SEND whose text is the episode title
        // followed by its URL.
        Host.pick(screen, 1, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Episode 2: Getting started http://localhost:8765/podcast5295/episode_02.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheBundledEpisodeShowsItsTags() throws Exception {
        // Every file descriptor stands for the bundled episode here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "episode_01");
        // Same key the transform returns, so tags added under it are found whichever descriptor
        // the asset loader hands to the retriever.
        DataSource episode = DataSource.toDataSource("episode_01");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        // The controller is kept here, unlike in start(), because the activity is recreated later
        // in this test.
        ActivityController<Podcast5295> controller = Host.launch(Podcast5295.class, null);
        Podcast5295 screen = controller.get();

        Host.pick(screen, 0, 6);
        Dialog progress = shadowOf(screen).getDialogById(3);
        // Right after the pick the progress dialog must be up and loadTask must be the asset
        // loader for the bundled episode.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(screen.loadTask instanceof AssetLoaderTask);
        ((AsyncTask<?, ?, ?>) screen.loadTask).get(5, TimeUnit.SECONDS);
        // get() only waits for the background work; idling then runs the completion that dismisses
        // the progress and shows the info.
        Host.idle();

        assertFalse(progress.isShowing());
        // Completion removes the progress dialog entirely rather than hiding it, and clears
        // loadTask.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.loadTask);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Episode 1: Welcome", text(info, R.id.title_text));
        assertEquals("The Hosts", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        // No album tag was added, so both the album text and its heading are GONE.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        // The genre tag is what the year field is expected to show.
        assertEquals("Talk", text(info, R.id.year_text));
        assertEquals("A short welcome to the podcast, bundled with the app.", text(info, R.id.description_text));

        // Recreated, the screen shows the dialog again with the same info.
        controller.recreate();
        // Idling after recreate lets the new activity restore its dialogs before they are read.
        Host.idle();
        screen = controller.get();
        // The dialog is looked up on the new activity; the old reference belongs to the destroyed
        // one.
        info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("The Hosts", text(info, R.id.artist_text));

        // button1 is the dialog's positive button; once the looper runs the click handler,
        // showingTrackInfo must be false.
        shadowOf(info).clickOn(android.R.id.button1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfARemoteEpisodeShowsTheTagsAtItsUrl() throws Exception {
        // Keyed with a header map, so these tags match only a retriever given this URL together
        // with headers.
        DataSource remote = DataSource.toDataSource("http://localhost:8765/podcast5295/episode_02.wav", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        Podcast5295 screen = start();

        Host.pick(screen, 1, 6);
        // A remote episode goes to StreamLoaderTask rather than the asset loader.
        assertTrue(screen.loadTask instanceof StreamLoaderTask);
        ((AsyncTask<?, ?, ?>) screen.loadTask).get(5, TimeUnit.SECONDS);
        Host.idle();
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("The Hosts", text(info, R.id.artist_text));
        assertEquals("Season 1", text(info, R.id.album_text));
        assertEquals("Talk", text(info, R.id.year_text));
        // An ordinary remote file has no now-playing title, so that field stays hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsNowPlayingTitle() throws Exception {
        try (ShoutcastStandIn live = Host.liveStream("The Hosts - On air")) {
            Podcast5295 screen = start();
            Host.pick(screen, 4, 6);
            // Polls until the info dialog exists instead of waiting on a task, then checks the
            // stream's title and now-playing line.
            Host.await(() -> shadowOf(screen).getDialogById(2) != null);
            Dialog info = shadowOf(screen).getDialogById(2);
            assertTrue(info.isShowing());
            assertEquals("Podcast 5295 Live", text(info, R.id.title_text));
            assertEquals("The Hosts - On air", text(info, R.id.shoutcast_text));
            // No progress dialog may be left once the live stream's info is shown.
            assertNull(shadowOf(screen).getDialogById(3));
        }
    }

    @Test
    public void withoutAnItemTheLoadEndsInAToast() {
        Podcast5295 screen = start();
        // Shows the progress dialog with no trackInfoItem set, so there is nothing to load: the
        // load ends in a toast and neither dialog remains.
        screen.showDialog(3);
        Host.idle();
        assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void anUnreadableAssetShowsTitleAndDescriptionOnly() {
        Podcast5295 screen = start();
        AudioItemBuilder missing = new AudioItemBuilder();
        missing.title = "Lost episode";
        missing.url = "missing.wav";
        missing.sourceType = AudioSourceType.ASSET;
        // An asset item whose file does not exist, placed straight into the screen's field before
        // the progress dialog is shown.
        screen.trackInfoItem = new AudioItem(missing, "Gone before it aired.", "");

        screen.showDialog(3);
        Host.idle();
        // By the time the looper idles the load is over, and the info falls back to the item's own
        // title and description with tag fields hidden.
        assertNull(screen.loadTask);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Lost episode", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("Gone before it aired.", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheLoad() {
        List<Runnable> background = new ArrayList<>();
        // Background runnables are queued in this list instead of run, so the task has not started
        // when the progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Podcast5295 screen = start();
        Host.pick(screen, 0, 6);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.loadTask;
        // Cancelling the progress dialog must cancel the task and clear loadTask, trackInfoItem
        // and the dialog.
        shadowOf(screen).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(screen.loadTask);
        assertNull(screen.trackInfoItem);
        assertNull(shadowOf(screen).getDialogById(3));
        // Running the queued work afterwards finishes the cancelled task; AsyncTask skips
        // onPostExecute after cancel, so no info dialog appears.
        background.forEach(Runnable::run);
        Host.idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
