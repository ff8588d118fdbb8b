/*
 * Tests PlanB, the tabbed track list, under Robolectric. It covers paging driven by the ListView's
 * scroll listener, the category tabs, search, the player with its highlighted row, and the
 * download button on each row. start waits for the first 10 tracks, and every test's row indexes
 * rely on that. A track is a String array of artist, title, audio URL, image URL and duration.
 * setUp fixes the default ad network and a 3000 ms media length, as PlanATest does.
 */
package tj.fsociety.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import java.time.Duration;

import new2.zk.fm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlanBTest {
    @Before
    public void setUp() {
        AdConfig.useAlternateAds = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    static PlanB start() {
        return start(Robolectric.buildActivity(PlanB.class));
    }

    static PlanB start(ActivityController<PlanB> controller) {
        PlanB planB = controller.setup().get();
        // The first tab's first page holds 10 tracks. Later row indexes assume it is complete.
        Wait.until(() -> planB.tracks.size() == 10);
        return planB;
    }

    @Test
    public void firstTabLoadsItsPagesAsTheListScrolls() {
        PlanB planB = start();
        String[] first = planB.tracks.get(0);
        assertEquals("Feduk", first[0]);
        assertEquals("Soldat", first[1]);
        assertEquals("https://zk-fm.top/uploads/files/138.mp3", first[2]);
        assertEquals("https://zk-fm.top/img/138.jpg", first[3]);
        assertEquals("02:07", first[4]);
        // A scroll with first row 5, 5 visible rows and 10 in total has reached the end. That
        // loads page 2, which adds 3 tracks for 13 in all.
        shadowOf(planB.listView).getOnScrollListener().onScroll(planB.listView, 5, 5, 10);
        Wait.until(() -> planB.tracks.size() == 13);
        assertEquals(2, planB.page);
    }

    @Test
    public void tabsReloadTheirCategoryAndAMissingPageAsksToRetry() {
        PlanB planB = start();
        // Row 7 is chosen before the tab switch, so the download check below acts on an index the
        // new list lacks.
        planB.listView.performItemClick(null, 7, 0);
        planB.tabLayout.getTabAt(1).select();
        // Tab 1 reloads 10 tracks in its own order. Waiting for the progress dialog to close keeps
        // later steps from racing the load.
        Wait.until(() -> planB.tracks.size() == 10 && !planB.progressDialog.isShowing());
        assertEquals("https://zk-fm.top/uploads/files/147.mp3", planB.tracks.get(0)[2]);
        assertEquals("https://zk-fm.top/uploads/files/138.mp3", planB.tracks.get(9)[2]);

        planB.tabLayout.getTabAt(2).select();
        Wait.until(() -> planB.tracks.size() == 5 && !planB.progressDialog.isShowing());
        // Tab 2 holds the "hit-2018" category with 5 tracks.
        assertEquals("hit-2018", planB.category);
        // Row 7 of the old list is gone, so the player's download button does nothing.
        shadowOf(planB.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        planB.DownloadClick(null);
        assertEquals(0, shadowOf((DownloadManager) planB.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Reaching the end of tab 2's 5 rows asks for a page that does not exist. A retry toast
        // appears and the list keeps its 5 rows.
        shadowOf(planB.listView).getOnScrollListener().onScroll(planB.listView, 0, 5, 5);
        Wait.until(() -> "Попробуйте ещё раз!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, planB.tracks.size());
    }

    @Test
    public void searchPostsTheQueryAndStopsPaging() {
        PlanB planB = start();
        MenuBuilder menu = new MenuBuilder(planB);
        // Building the options menu into a plain MenuBuilder inflates it without an action bar.
        // The download item starts hidden.
        planB.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.download).isVisible());
        ((SearchView) menu.findItem(R.id.menuSearch).getActionView()).setQuery("loboda", true);
        Wait.until(() -> !planB.tracks.isEmpty() && !planB.progressDialog.isShowing());
        for (String[] track : planB.tracks)
            assertEquals("Loboda", track[0]);
        int found = planB.tracks.size();
        // Scrolling to the end of the search results loads nothing more, so page stays 1.
        shadowOf(planB.listView).getOnScrollListener().onScroll(planB.listView, 0, found, found);
        assertEquals(1, planB.page);
    }

    @Test
    public void playerPlaysMarksTheRowPausesMovesOnAndStopsWithTheScreen() {
        ActivityController<PlanB> controller = Robolectric.buildActivity(PlanB.class);
        PlanB planB = start(controller);
        ImageView play = planB.findViewById(R.id.butplay);
        // After row 3 and play, 500 ms lets playback start. The adapter's selectedPosition marks
        // row 3 as the one playing.
        planB.listView.performItemClick(null, 3, 0);
        shadowOf(planB.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        planB.PlayClick(play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(DataSource.toDataSource(planB.tracks.get(3)[2]), shadowOf(planB.mediaPlayer).getDataSource());
        assertTrue(planB.mediaPlayer.isPlaying());
        assertEquals(3, planB.adapter.selectedPosition);
        assertEquals(3000, planB.seekBar.getMax());
        assertEquals(R.drawable.pause, PlanATest.icon(play));
        planB.PlayClick(play);
        assertFalse(planB.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, PlanATest.icon(play));
        planB.PlayClick(play);
        // 2600 ms after resuming runs past the 3000 ms length, so completion moves on to row 4 and
        // its URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(4, planB.currentIndex);
        assertEquals(DataSource.toDataSource(planB.tracks.get(4)[2]), shadowOf(planB.mediaPlayer).getDataSource());

        MediaPlayer playing = planB.mediaPlayer;
        // Destroying the screen ends the player and gives up audio focus with the listener PlanB
        // registered, and nothing stays scheduled three seconds later.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertSame(planB.focusListener, shadowOf(planB.audioManager).getLastAbandonedAudioFocusListener());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void rowDownloadButtonHandsTheTrackToDownloadManager() {
        PlanB planB = start();
        shadowOf(planB.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // getView builds row 2 directly, so its download button can be clicked without a layout
        // pass. The title joins artist and title with a space, plus ".mp3".
        View row = planB.adapter.getView(2, null, planB.listView);
        row.findViewById(R.id.downloadbut).performClick();
        ShadowDownloadManager manager = shadowOf((DownloadManager) planB.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(planB.tracks.get(2)[2], request.getUri().toString());
        assertEquals("Loboda Vitamin D.mp3", request.getTitle());
    }
}
