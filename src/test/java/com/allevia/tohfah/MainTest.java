/*
 * Drives MainActivity2 through Robolectric with the default preferences as the shared state that
 * each test seeds before starting the screen and reads back afterwards. Helpers start the
 * activity, tap list rows, fetch the next started intent and read snackbar and dialog text. The
 * back-press tests rely on two counters that each start or Back press moves: the open count and
 * the exit counter decide which prompt shows. Several steps end the process, so they run inside
 * Host.exits, which turns System.exit into a caught exception.
 */
package com.allevia.tohfah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solravia.data.google.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Each Robolectric test gets a fresh application, so these preferences start empty per test.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void newProcess() throws Exception {
        // A snackbar left showing by an earlier test would hold the library's queue.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
    }

    /**
     * setup runs create, start, post-create, resume and visible, so the screen is fully shown when
     * returned.
     */
    MainActivity2 start() {
        return Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    /**
     * Consumes the intent, so a second call returns the next one or null.
     */
    static Intent next(MainActivity2 main) {
        return shadowOf(main).getNextStartedActivity();
    }

    static String snackbar(MainActivity2 main) {
        return ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    static void tap(MainActivity2 main, int row) {
        ListView list = main.findViewById(R.id.lvVideo);
        // Passing the row as both position and id lets an item-click listener that reads either
        // value see the same track.
        list.performItemClick(list, row, row);
    }

    @Test
    public void listsOneTitledRowPerTrackAndRestoresTheScrollPosition() {
        prefs.edit().putInt("index", 2).putInt("top", -7).commit();
        MainActivity2 main = start();
        ListAdapter rows = ((ListView) main.findViewById(R.id.lvVideo)).getAdapter();
        // The three rows give the English name as First and the Arabic name as Second.
        assertEquals(3, rows.getCount());
        String[][] titles = {{"Al-Fatihah", "الفاتحة"}, {"Al-Baqarah", "البقرة"}, {"Al-Imran", "آل عمران"}};
        for (int i = 0; i < 3; i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            assertEquals(titles[i][0], row.get("First"));
            assertEquals(titles[i][1], row.get("Second"));
        }
        // The saved index and top offset are restored into the activity's fields rather than
        // checked on the view.
        assertEquals(2, main.listIndex);
        assertEquals(-7, main.scrollTop);
    }

    @Test
    public void welcomeSnackbarShowsTheSavedCongratulationWhenThereIsOne() {
        assertEquals("Welcome! Tap a sura to listen.", snackbar(start()));
        // Advancing 4 s lets the first snackbar time out so the second start can show its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the first one times out
        prefs.edit().putString("congrat_message", "Eid Mubarak").commit();
        assertEquals("Eid Mubarak", snackbar(start()));
    }

    @Test
    public void tapOpensThePlayerOnceFromTheStartUntilItsResultComesBack() {
        // A stored position of 4000 must be reset to 0 when a row is tapped, so the player opens
        // from the start.
        prefs.edit().putInt("saved_media_position", 4000).commit();
        MainActivity2 main = start();
        tap(main, 2);
        Intent player = next(main);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("STREAM1", -1));
        assertEquals(0, prefs.getInt("saved_media_position", -1));
        assertFalse(prefs.getBoolean("first_time", true));
        // While the player is open a second tap starts nothing.
        tap(main, 1);
        assertNull(next(main));
        // Any result for the player intent, here code 0 with no data, clears the open state so the
        // next tap works.
        shadowOf(main).receiveResult(player, 0, null);
        tap(main, 1);
        assertEquals(1, next(main).getIntExtra("STREAM1", -1));
    }

    @Test
    public void resumesTheSavedTrackAndPositionOnLaunch() {
        // With first_time false and autostart left at its default, launch resumes the saved track
        // without a tap.
        prefs.edit().putBoolean("first_time", false).putInt("saved_audio_index", 2)
                .putInt("saved_media_position", 3000).commit();
        ActivityController<MainActivity2> launch = Robolectric.buildActivity(MainActivity2.class).setup();
        Intent intent = next(launch.get());
        int opened = prefs.getInt("app_opened", -1);
        // A recreation, such as on rotation, is no new launch: the list stays and the count too.
        launch.recreate();
        assertNull(next(launch.get()));
        assertEquals(opened, prefs.getInt("app_opened", -1));
        assertEquals(2, intent.getIntExtra("STREAM1", -1));
        assertEquals(3000, intent.getIntExtra("saved_media_position", -1));
        // Hands the launch intent to the real playback service and player, which must start track
        // 2 about 3000 ms in, within 100 ms.
        Host host = new Host(intent);
        assertEquals(2, host.service.currentIndex);
        assertTrue(host.service.isPlaying());
        assertEquals(3000, host.service.mediaPlayer.getCurrentPosition(), 100);
        host.controller.destroy();

        // Turning autostart off stops the launch from opening the player.
        prefs.edit().putBoolean("autostart", false).commit();
        assertNull(next(start()));
    }

    @Test
    public void floatingMenuListsItsSevenItemsAndOpensWhatEachNames() {
        MainActivity2 main = start();
        FloatingActionButton fab = main.findViewById(R.id.fav);
        assertTrue(fab.isOrWillBeShown());
        String[] titles = {"Settings", "Share", "Rate", "More apps", "Contact us", "Help", "Exit"};
        // Only six targets are listed because the seventh item, Exit, ends the process instead of
        // opening anything.
        String[] opens = {Setting.class.getName(), Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_VIEW,
                Email.class.getName(), Help.class.getName()};
        for (int i = 0; i < 7; i++) {
            fab.performClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter items = menu.getListView().getAdapter();
            assertEquals(7, items.getCount());
            assertEquals(titles[i], ((TextView) items.getView(i, null, menu.getListView())).getText().toString());
            if (i == 6) {
                // The menu dialog is reopened on each pass, so item 6 is clicked on a fresh copy.
                assertTrue(Host.exits(() -> shadowOf(menu).clickOnItem(6)));
                break;
            }
            shadowOf(menu).clickOnItem(i);
            Intent started = next(main);
            // Chooser and view intents carry no component, so the action names them.
            String name = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals(opens[i], name);
        }
    }

    @Test
    public void shareRateAndMoreAppsBuildTheirIntentsWithWebFallBacks() {
        MainActivity2 main = start();
        main.shareApp();
        Intent chooser = next(main);
        // The chooser wraps the send intent as its EXTRA_INTENT, which holds the text to share.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Welcome! Tap a sura to listen.\nListen to the Holy Quran recited by the reciter\nTohfah\n"
                + "https://play.google.com/store/apps/details?id=com.allevia.tohfah", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Tohfah\nShare", chooser.getStringExtra(Intent.EXTRA_TITLE));

        main.openAppInMarket();
        assertEquals("market://details?id=com.allevia.tohfah", next(main).getDataString());
        main.openDeveloperPage();
        assertEquals("market://search?q=pub:Allevia", next(main).getDataString());

        // Without a store app only the web pages resolve.
        shadowOf(main.getApplication()).checkActivities(true);
        for (String page : new String[]{"http://play.google.com/store/apps/details?id=com.allevia.tohfah",
                "http://play.google.com/store/search?q=pub:Allevia"}) {
            // A dummy browser resolve entry is registered for each web page, making only those two
            // intents resolvable.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        }
        main.openAppInMarket();
        assertEquals("http://play.google.com/store/apps/details?id=com.allevia.tohfah", next(main).getDataString());
        main.openDeveloperPage();
        assertEquals("http://play.google.com/store/search?q=pub:Allevia", next(main).getDataString());
    }

    /** Starts the main screen with the given exit counter, presses Back and returns the prompt. */
    Dialog exitPrompt(MainActivity2 main) {
        // Clearing earlier dialogs makes getLatestDialog return only what this press shows, or
        // null when it shows none.
        ShadowDialog.reset();
        // Calls the key handler directly, so no dispatch through the window is involved.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void backPromptsByTheExitCounterAndEachButtonDoesWhatItSays() {
        // 2: rate; confirm saves the flag, opens the store and ends the process
        prefs.edit().putInt("exit_counter", 1).commit();
        MainActivity2 main = start();
        Dialog rate = exitPrompt(main);
        // The press moved the counter from 1 to 2, and 2 is the rate prompt.
        assertEquals(2, prefs.getInt("exit_counter", 0));
        assertEquals("If you like the app, please rate it.", text(rate, R.id.exit_dialogMessage));
        assertTrue(Host.exits(() -> rate.findViewById(R.id.confirm).performClick()));
        assertTrue(prefs.getBoolean("rate_key", false));
        next(main); // the web page, opened only because the test refuses the exit
        assertEquals("market://details?id=com.allevia.tohfah", next(main).getDataString());

        // 3: share; cancel ends the process, confirm saves the flag and opens the share chooser
        Dialog shareCancelled = exitPrompt(start());
        assertEquals("Share this app with your friends and family.", text(shareCancelled, R.id.exit_dialogMessage));
        assertTrue(Host.exits(() -> shareCancelled.findViewById(R.id.cancel).performClick()));
        // The last press already took the counter to 3, so it is set back to 2 for the next press
        // to land on the share prompt again.
        prefs.edit().putInt("exit_counter", 2).commit();
        main = start();
        exitPrompt(main).findViewById(R.id.confirm).performClick();
        assertTrue(prefs.getBoolean("share_pressed", false));
        assertEquals(Intent.ACTION_CHOOSER, next(main).getAction());

        // 4: contact; confirm saves the flag and opens the contact form
        main = start();
        Dialog contact = exitPrompt(main);
        assertEquals("Tell us what you think or report a problem.", text(contact, R.id.exit_dialogMessage));
        contact.findViewById(R.id.confirm).performClick();
        assertTrue(prefs.getBoolean("contact_pressed", false));
        assertEquals(Email.class.getName(), next(main).getComponent().getClassName());

        // 5 with open count 3: no prompt is due and the process ends
        prefs.edit().putInt("app_opened", 2).commit();
        // Start raises the open count from 2 to 3, and the press takes the counter from 4 to 5, so
        // no prompt is due.
        MainActivity2 plain = start();
        assertTrue(Host.exits(() -> exitPrompt(plain)));

        // 6 with open count 6: athkar, whose confirm ends the process
        prefs.edit().putInt("app_opened", 5).putInt("athkar_counter", 3).commit();
        // Start raises the open count from 5 to 6 and the press takes the counter to 6, which
        // gives the athkar prompt.
        Dialog athkar = exitPrompt(start());
        assertEquals("Peace be upon you", text(athkar, R.id.exit_dialogTitle));
        assertEquals("Astaghfirullah", text(athkar, R.id.exit_dialogMessage));
        assertTrue(Host.exits(() -> athkar.findViewById(R.id.confirm).performClick()));
    }

    @Test
    public void promptRulesFollowTheCountersFlagsAndOpenCount() {
        // The rate prompt has no upper bound; share and contact stop at 15.
        prefs.edit().putInt("exit_counter", 16).commit();
        // The counter goes from 16 to 17, past the share and contact limit, and the rate prompt
        // still shows.
        assertEquals("Rate", text(exitPrompt(start()), R.id.exit_dialogTitle));
        prefs.edit().putInt("exit_counter", 17).putInt("app_opened", 5).commit();
        // At 18 with open count 6 the athkar prompt is expected instead.
        assertEquals("Peace be upon you", text(exitPrompt(start()), R.id.exit_dialogTitle));
        // A prompt already answered is skipped.
        prefs.edit().putInt("exit_counter", 6).putBoolean("rate_key", true).putInt("app_opened", 1).commit();
        MainActivity2 rated = start();
        // The counter reaches 7 with rate already answered and open count 2, so the press just
        // ends the process.
        assertTrue(Host.exits(() -> exitPrompt(rated)));
        // Offline, only the athkar prompt remains.
        prefs.edit().putInt("exit_counter", 1).putBoolean("rate_key", false).putInt("app_opened", 5).commit();
        MainActivity2 offline = start();
        shadowOf(offline.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("Peace be upon you", text(exitPrompt(offline), R.id.exit_dialogTitle));
        // Offline, the press leaves the counter at 1.
        assertEquals(1, prefs.getInt("exit_counter", 0));
    }

    @Test
    public void openCountWrapsAt1000To3AndAthkarCycles0To11() {
        start();
        // On empty preferences a first start leaves the open count at 2.
        assertEquals(2, prefs.getInt("app_opened", 0));
        prefs.edit().putInt("app_opened", 999).commit();
        start();
        // 999 would become 1000 and is wrapped to 3.
        assertEquals(3, prefs.getInt("app_opened", 0));

        prefs.edit().putInt("app_opened", 5).putInt("athkar_counter", 11).commit();
        MainActivity2 main = start();
        main.showAthkarDialog();
        // From 11 the athkar counter wraps to 0, and entry 0 reads Subhan Allah.
        assertEquals(0, prefs.getInt("athkar_counter", -1));
        assertEquals("Subhan Allah", text(main.dialog, R.id.exit_dialogMessage));
        main.showAthkarDialog();
        // The next call moves to 1, Alhamdulillah.
        assertEquals("Alhamdulillah", text(main.dialog, R.id.exit_dialogMessage));
    }
}
