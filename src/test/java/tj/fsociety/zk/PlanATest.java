/*
 * Exercises PlanA's paged song list, its numbered menu lists, search, player, notification
 * buttons, playlist, radio list and two kinds of download under Robolectric. Page loads are queued
 * on AsyncTask.SERIAL_EXECUTOR, and the static helpers put their own tasks on that queue to
 * control timing. holdLoads blocks the queue behind a latch, loadsRan waits for everything queued
 * before it, and start uses a hold to reproduce a phone's first frame. As the assertions show, a
 * row is a String array: index 0 is the artist, 1 the title, 2 the audio URL, 4 the duration and
 * size text, and 5 an id. Other test classes reuse start, select and icon.
 */
package tj.fsociety.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import new2.zk.fm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlanATest {
    @Before
    public void setUp() {
        // The menu test switches this flag, so each test here sets the default ad network again.
        AdConfig.useAlternateAds = false;
        // Every media source reports a 3000 ms length and no preparation delay. That is where a
        // seek bar maximum of 3000 and a "00:03" length come from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * As on a phone, the first frame is drawn before the first page arrives: it shows only the
     * footer, which asks for the second page as well.
     */
    static PlanA start(ActivityController<PlanA> controller) {
        // The hold has to be queued before setup, so the first page's load waits behind it while
        // the first layout runs.
        CountDownLatch firstFrame = holdLoads();
        PlanA planA;
        try {
            planA = controller.setup().get();
        } finally {
            // The latch is released in finally, so a failing setup never leaves the serial
            // executor blocked for later loads.
            firstFrame.countDown();
        }
        // 14 is the row count once both the first page and the one the footer asked for have
        // arrived.
        Wait.until(() -> planA.songs.size() == 14);
        return planA;
    }

    /** Page loads queued after this call wait until the returned latch is counted down. */
    static CountDownLatch holdLoads() {
        CountDownLatch hold = new CountDownLatch(1);
        // This task occupies the single serial worker until the latch opens, so every load queued
        // after it waits.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // An interrupt is rethrown as an AssertionError instead of being swallowed.
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /** Waits until the page loads queued so far have run in the background, without the UI thread. */
    static void loadsRan() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        // The executor runs tasks one at a time in order, so this countDown runs only after every
        // earlier load. Waiting here leaves their results posted to the main looper but not yet
        // delivered.
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        ran.await();
    }

    static void select(PlanA planA, int id) {
        // Calls the drawer handler with the real MenuItem, as a tap would. Raw ids such as 21 or
        // 29 are looked up in the same menu.
        planA.onNavigationItemSelected(planA.navigationView.getMenu().findItem(id));
    }

    static int icon(ImageView view) {
        // Returns the resource id the drawable was created from, which the Drawable itself does
        // not expose.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listLoadsItsFirstPageThenTheNextFromTheFooter() {
        PlanA planA = start(Robolectric.buildActivity(PlanA.class));
        assertEquals("Max Barskih", planA.songs.get(0)[0]);
        assertEquals("Lyubimka", planA.songs.get(0)[1]);
        assertEquals("http://muzmo.ru/download/102.mp3", planA.songs.get(1)[2]);
        // Index 4 holds the duration and the size, separated by a blank line.
        assertEquals("03:41\n\n3.3 Mb", planA.songs.get(0)[4]);
        assertEquals("101", planA.songs.get(0)[5]);
        assertEquals("111", planA.songs.get(10)[5]);
        // pageOffset counts the rows received so far: 14 after both pages.
        assertEquals(14, planA.pageOffset);
    }

    @Test
    public void menuEntryLoadsItsListAndAFailedLoadOffersARetry() throws Exception {
        PlanA planA = start(Robolectric.buildActivity(PlanA.class));
        // Entry 21 replaces the list. Its query is kept in listQuery, and the offset starts again
        // from its 4 rows.
        select(planA, 21);
        Wait.until(() -> planA.songs.size() == 4);
        assertEquals("charts/chart?idc=1", planA.listQuery);
        assertEquals(4, planA.pageOffset);

        // Entries chosen while a page still loads: the old page adds no rows and moves no offset.
        select(planA, 21);
        // loadsRan lets the second entry-21 load finish in the background, but its result stays
        // undelivered because the main looper is not idled. Choosing entry 29 next makes that
        // result stale.
        loadsRan();
        select(planA, 29);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the list holds the 15 radio stations, not the 4 chart rows from the stale
        // load.
        assertEquals(15, planA.songs.size());
        // The latest dialog is kept so the test can later show that no new one appeared.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The hold queues the loads for entries 3 and 21 together. Only entry 21's result may
        // land, giving 4 rows and offset 4, and entry 3's result neither adds rows nor shows a
        // dialog.
        CountDownLatch hold = holdLoads();
        select(planA, 3);
        select(planA, 21);
        hold.countDown();
        loadsRan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, planA.songs.size());
        assertEquals(4, planA.pageOffset);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        // Entry 7's load fails. The list is left empty and a dialog appears whose positive button
        // retries.
        select(planA, 7);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertTrue(planA.songs.isEmpty());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking retry leads to a new dialog replacing the latest one, which shows the retry
        // ran.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != retry);
    }

    @Test
    public void searchShowsTheMatchingTracks() {
        PlanA planA = start(Robolectric.buildActivity(PlanA.class));
        SearchView search = (SearchView) planA.toolbar.getMenu().findItem(R.id.menuSearch).getActionView();
        // Submitting the query puts PlanA in searchMode. Every row found for the lowercase
        // "matteo" has the artist "Matteo".
        search.setQuery("matteo", true);
        Wait.until(() -> !planA.songs.isEmpty());
        assertTrue(planA.searchMode);
        for (String[] song : planA.songs)
            assertEquals("Matteo", song[0]);
    }

    @Test
    public void playerPlaysPausesFollowsTimeSeeksMovesOnAndStopsWithTheScreen() {
        ActivityController<PlanA> controller = Robolectric.buildActivity(PlanA.class);
        PlanA planA = start(controller);
        ImageView play = planA.findViewById(R.id.butplay);
        planA.listView.performItemClick(null, 2, 0);
        // EMULATE makes a call in the wrong player state behave as on a device instead of being
        // silently ignored.
        shadowOf(planA.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        planA.PlayClick(play);
        assertEquals(DataSource.toDataSource(planA.songs.get(2)[2]), shadowOf(planA.player).getDataSource());
        // 1100 ms lets playback start and the elapsed time reach one second, shown as "00:01"
        // against the "00:03" length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(planA.player.isPlaying());
        assertEquals(R.drawable.pause, icon(play));
        assertEquals("00:03", ((TextView) planA.findViewById(R.id.fixed_time)).getText());
        assertEquals("00:01", ((TextView) planA.findViewById(R.id.mus_time)).getText());
        assertEquals(3000, planA.seekBar.getMax());

        // The play button toggles: this press pauses and swaps in the play icon, and the next one
        // resumes.
        planA.PlayClick(play);
        assertFalse(planA.player.isPlaying());
        assertEquals(R.drawable.play, icon(play));
        planA.PlayClick(play);
        assertTrue(planA.player.isPlaying());

        // The listener is driven by hand in the same order as a drag: start, move to 2500 of 3000
        // ms, then stop.
        SeekBar.OnSeekBarChangeListener seek = ((ShadowSeekBar) shadowOf(planA.seekBar)).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(planA.seekBar);
        seek.onProgressChanged(planA.seekBar, 2500, true);
        seek.onStopTrackingTouch(planA.seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, planA.player.getCurrentPosition());

        // 600 ms more runs past the 3000 ms end. Completion moves to row 3 and loads its URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(3, planA.currentIndex);
        assertEquals(DataSource.toDataSource(planA.songs.get(3)[2]), shadowOf(planA.player).getDataSource());

        // At the last row, index 13 of 14, Next leaves the index where it is.
        planA.currentIndex = 13;
        planA.NextClick(null);
        assertEquals(13, planA.currentIndex);

        MediaPlayer playing = planA.player;
        // Destroying the screen moves the player to END and gives up audio focus with the same
        // listener PlanA registered.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertSame(planA.focusChangeListener, shadowOf((AudioManager) planA.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later nothing is left scheduled on the main looper, so no timer keeps
        // running after the screen is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void notificationButtonsReachTheRunningPlanA() throws Exception {
        PlanA planA = start(Robolectric.buildActivity(PlanA.class));
        Context app = planA.getApplicationContext();
        // FLAG_NO_CREATE returns only a PendingIntent that already exists, so this finds the one
        // PlanA created with request code 100 and this action. Sending it runs
        // NotificationReceiver, which calls PlayClick on the running PlanA.
        PendingIntent.getBroadcast(app, 100, new Intent("tj.fsociety.zk.ACTION_PLAY"), PendingIntent.FLAG_NO_CREATE).send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(planA.player.isPlaying());
        assertEquals(0, planA.currentIndex);
        // The next action reaches NextClick and moves playback from row 0 to row 1.
        PendingIntent.getBroadcast(app, 100, new Intent("tj.fsociety.zk.ACTION_NEXT"), PendingIntent.FLAG_NO_CREATE).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, planA.currentIndex);
    }

    @Test
    public void playlistKeepsAddedTracksAcrossRestartsAndRemovesThem() {
        ActivityController<PlanA> controller = Robolectric.buildActivity(PlanA.class);
        PlanA planA = start(controller);
        // After these three toggles, the size and the restored ids show that rows 1 and 4 (ids 102
        // and 105) are in the playlist.
        planA.toggleInPlaylist(1);
        planA.toggleInPlaylist(1);
        planA.toggleInPlaylist(4);
        assertEquals(2, planA.playlist.size());
        // A full teardown forces the playlist to come back from storage in the new activity.
        controller.pause().stop().destroy();

        PlanA again = start(Robolectric.buildActivity(PlanA.class));
        // Entry 2 shows the playlist as the list. Toggling a row there removes it from both songs
        // and playlist.
        select(again, 2);
        assertTrue(again.playlistMode);
        assertEquals(2, again.songs.size());
        assertEquals("102", again.songs.get(0)[5]);
        again.toggleInPlaylist(0);
        assertEquals(1, again.songs.size());
        assertEquals("105", again.playlist.get(0)[5]);
    }

    @Test
    public void radioMenuListsStationsAndPlaysOne() {
        PlanA planA = start(Robolectric.buildActivity(PlanA.class));
        // Entry 29 switches to radio mode with 15 stations. Clicking row 1 sets that station's
        // stream as the player's data source.
        select(planA, 29);
        assertTrue(planA.radioMode);
        assertEquals(15, planA.songs.size());
        planA.listView.performItemClick(null, 1, 0);
        assertEquals(DataSource.toDataSource("http://ep256.hostingradio.ru:8052/europaplus256.mp3"), shadowOf(planA.player).getDataSource());
    }

    @Test
    public void downloadButtonHandsTheTrackToDownloadManager() {
        PlanA planA = start(Robolectric.buildActivity(PlanA.class));
        // With storage permission already granted, the download goes ahead without asking.
        shadowOf(planA.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        planA.currentIndex = 3;
        // DownloadClick acts on currentIndex. The request carries that row's URL and a title made
        // of artist and title joined by a space, plus ".mp3".
        planA.DownloadClick(null);
        ShadowDownloadManager manager = shadowOf((DownloadManager) planA.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(planA.songs.get(3)[2], request.getUri().toString());
        assertEquals("Mot Vitamin D.mp3", request.getTitle());
    }

    @Test
    public void progressDownloadSavesTheFileFailsOnAMissingOneAndCancels() throws Exception {
        PlanA planA = start(Robolectric.buildActivity(PlanA.class));
        shadowOf(planA.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        LinearLayout downs = planA.findViewById(R.id.fordowns);
        // Progress downloads are saved in the public Download folder as "artist title.mp3".
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");

        // A progress download switches the flipper to page 1 and adds one row to "fordowns" per
        // download, in call order.
        planA.downloadTrackWithProgress(0);
        assertEquals(1, planA.viewFlipper.getDisplayedChild());
        TextView title = downs.getChildAt(0).findViewById(R.id.title);
        Wait.until(() -> title.getText().equals("Файл сохранен в Download"));
        // 49152 bytes is the full size of the served file, so the whole body was written.
        assertEquals(49152, new File(dir, "Max Barskih Lyubimka.mp3").length());

        // A URL whose file does not exist ends with the error text in its own row.
        planA.downloadWithProgress("http://dll.zk.fm/music/999.mp3", "missing.mp3");
        TextView failed = downs.getChildAt(1).findViewById(R.id.title);
        Wait.until(() -> failed.getText().equals("Ошибка"));

        planA.downloadTrackWithProgress(1);
        TextView cancelled = downs.getChildAt(2).findViewById(R.id.title);
        // The row's hide button cancels its download. The real sleep gives the background copy
        // time to run. Afterwards the title still shows the loading text and no file exists, so
        // the cancelled download neither finished nor reported an error.
        downs.getChildAt(2).findViewById(R.id.hide).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Загрузка...", cancelled.getText());
        assertFalse(new File(dir, "Monatik Moryak.mp3").exists());

        // Back returns the flipper to the list page.
        planA.Back(null);
        assertEquals(0, planA.viewFlipper.getDisplayedChild());
    }
}
