/*
 * Checks the share chooser built on a history file of past choices: it lists the targets that
 * resolve a plain-text send intent, starts the picked target and moves it first, reads a history
 * file back into its ranking, weighs repeated choices against recent ones, and trims its history
 * to fifty records. installTargets registers three targets with the package manager before every
 * test. Each test then gets a chooser by a file name of its own. Writes to the history file finish
 * in the background, so tests poll the file through await, which idles the main looper between
 * checks.
 */
package com.mivorio.dev274283.app265001;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The share targets under ShareActionProvider, ranked by a history of choices
 * kept in a file of the app. Each test uses its own history file, as choosers are kept per file name.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryChooserTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The intent the three targets are registered for; tests hand it to the chooser directly, or
     * as a copy carrying an extra text.
     */
    private final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");

    @Before
    public void installTargets() {
        // Registered in this order; with no history the chooser lists mail first, as the first
        // test asserts.
        for (String name : new String[] {"mail", "chat", "notes"}) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = "org.example." + name;
            target.activityInfo.name = "org.example." + name + ".Share";
            target.activityInfo.applicationInfo = new ApplicationInfo();
            target.activityInfo.applicationInfo.packageName = target.activityInfo.packageName;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, target);
        }
    }

    /**
     * Package of the top-ranked target, index 0 of the chooser's current list.
     */
    private static String first(ActivityHistoryChooser chooser) {
        return chooser.getActivity(0).activityInfo.packageName;
    }

    /**
     * Position of a package in the chooser's current ranking, or -1 when it is absent; tests pick
     * targets by this index because the ranking changes after each choice.
     */
    private static int indexOf(ActivityHistoryChooser chooser, String packageName) {
        for (int i = 0; i < chooser.getActivityCount(); i++) {
            if (chooser.getActivity(i).activityInfo.packageName.equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the chooser's background reads and writes, idling the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds of waiting, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            Host.idle();
        }
        fail("timed out");
    }

    /**
     * Current text of a history file in the app's files directory, or empty text while it has not
     * been written, so await conditions just read false until the write lands.
     */
    private String history(String fileName) {
        try {
            File file = app.getFileStreamPath(fileName);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shareProviderStartsThePickedTargetAndRemembersIt() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActionProvider provider = new ShareActionProvider(screen);
        provider.setShareHistoryFileName("h4_share_history.xml");
        provider.setShareIntent(new Intent(send).putExtra(Intent.EXTRA_TEXT, "Listening to Episode 1"));
        // Same file name as the provider's, so getInstance returns the chooser the provider works
        // with.
        ActivityHistoryChooser chooser = ActivityHistoryChooser.getInstance(app, "h4_share_history.xml");
        assertEquals(3, chooser.getActivityCount());
        assertEquals("org.example.mail", first(chooser));

        // A menu item whose id is the chooser index of notes stands for the user's pick; the
        // provider starts that target with its share intent and records the choice.
        provider.onMenuItemClick(new MenuItemWrapper(new RoboMenuItem(indexOf(chooser, "org.example.notes"))));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("org.example.notes.Share", started.getComponent().getClassName());
        assertEquals("Listening to Episode 1", started.getStringExtra(Intent.EXTRA_TEXT));
        // The ranking changed at once, before the history reaches the file.
        assertEquals("org.example.notes", first(chooser));
        // Records name the activity as package/class.
        await(() -> history("h4_share_history.xml").contains("activity=\"org.example.notes/org.example.notes.Share\""));
    }

    @Test
    public void historyFileIsReadBackAndRanksItsTargets() throws Exception {
        // A one-record history file written before any chooser exists for this name, so it is read
        // when the chooser loads.
        Files.write(app.getFileStreamPath("h4_read_history.xml").toPath(), ("<?xml version='1.0' encoding='utf-8'?>"
                + "<historical-records>"
                + "<historical-record activity=\"org.example.chat/org.example.chat.Share\" time=\"1\" weight=\"1.0\"/>"
                + "</historical-records>").getBytes(UTF_8));
        ActivityHistoryChooser chooser = ActivityHistoryChooser.getInstance(app, "h4_read_history.xml");
        // Setting the intent loads the targets; the file read completes in the background, hence
        // the await instead of a plain assertion.
        chooser.setIntent(send);
        await(() -> "org.example.chat".equals(first(chooser)));
    }

    @Test
    public void recentAndRepeatedChoicesRankFirstAndDefaultOverridesThem() {
        ActivityHistoryChooser chooser = ActivityHistoryChooser.getInstance(app, "h4_rank_history.xml");
        chooser.setIntent(send);
        // Each index is looked up again before choosing, because every choice can reorder the
        // list.
        chooser.chooseActivity(indexOf(chooser, "org.example.chat"));
        chooser.chooseActivity(indexOf(chooser, "org.example.chat"));
        chooser.chooseActivity(indexOf(chooser, "org.example.notes"));
        // chat: 0.95 + 0.9025 outweighs notes' newer 1.0
        assertEquals("org.example.chat", first(chooser));
        // Notes, with one record, still ranks above mail, which has none.
        assertEquals(1, indexOf(chooser, "org.example.notes"));

        // Making mail the default puts it forward although it has no records.
        chooser.setDefaultActivity(indexOf(chooser, "org.example.mail"));
        assertEquals("org.example.mail", chooser.getDefaultActivity().activityInfo.packageName);
    }

    @Test
    public void historyKeepsTheNewestFiftyRecords() throws Exception {
        ActivityHistoryChooser chooser = ActivityHistoryChooser.getInstance(app, "h4_trim_history.xml");
        chooser.setIntent(send);
        // Three chat records go in first, so they are the oldest once the fifty notes records
        // follow.
        for (int i = 0; i < 3; i++) {
            chooser.chooseActivity(indexOf(chooser, "org.example.chat"));
        }
        for (int i = 0; i < 50; i++) {
            chooser.chooseActivity(indexOf(chooser, "org.example.notes"));
        }
        // mHistory is read directly: 53 choices leave 50 records, so the three chat records were
        // dropped.
        assertEquals(50, chooser.mHistory.size());
        for (Object record : chooser.mHistory) {
            assertEquals("org.example.notes", ((HistoricalRecord) record).activity.getPackageName());
        }
        // Only the last state has 50 records and none of the three oldest.
        await(() -> {
            String written = history("h4_trim_history.xml");
            // Splitting on the record tag yields one piece more than there are records, so fifty
            // records give 51 pieces; the file can lag behind memory, so polling continues until
            // the final state is written.
            return written.split("<historical-record ").length - 1 == 50 && !written.contains("org.example.chat");
        });
    }
}
