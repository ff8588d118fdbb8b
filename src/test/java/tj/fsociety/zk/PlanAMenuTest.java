/*
 * Drives PlanA's drawer menu, theme switch, share and send items, policy dialog, back-key exit and
 * ad banners under Robolectric. Each test first starts PlanA through PlanATest.start, so the list
 * has its 14 rows and no page load is still running. The PlanATest helpers select and icon are
 * reused to fire a menu item and to read which drawable an ImageView was inflated from.
 * SplashTest.onlyTheChooserOpens is reused to build a device where no app resolves a link.
 */
package tj.fsociety.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.webkit.WebView;

import java.time.Duration;

import new2.zk.fm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanAMenuTest {
    @Before
    public void setUp() {
        // The ad test below sets this flag to true, so each test sets it back to the default
        // network before starting a screen.
        AdConfig.useAlternateAds = false;
        // Splash normally fills this from the fetched config, as SplashTest checks; the share and
        // send checks below expect exactly this value in their intents.
        AdConfig.updateUrl = "market://details?id=new2.zk.fm";
    }

    @Test
    public void themeSwitchRecolorsAndIsKeptAcrossRestarts() {
        ActivityController<PlanA> controller = Robolectric.buildActivity(PlanA.class);
        PlanA planA = PlanATest.start(controller);
        Switch change = planA.navigationView.getHeaderView(0).findViewById(R.id.change_theme);
        // Checking the header switch fires its listener right away. The toolbar colour and the
        // next and play icons turn dark, and the choice is written as "dark" in the "zk"
        // preferences.
        change.setChecked(true);
        assertEquals(planA.getResources().getColor(R.color.darkColorPrimary), ((ColorDrawable) planA.toolbar.getBackground()).getColor());
        assertEquals(R.drawable.blnext, PlanATest.icon((ImageView) planA.findViewById(R.id.butnext)));
        assertEquals(R.drawable.blplay, PlanATest.icon((ImageView) planA.findViewById(R.id.butplay)));
        assertTrue(planA.getSharedPreferences("zk", 0).getBoolean("dark", false));
        // The first activity is torn down fully before a second is built, so the choice can only
        // come back through the preferences.
        controller.pause().stop().destroy();

        PlanA again = PlanATest.start(Robolectric.buildActivity(PlanA.class));
        Switch restored = again.navigationView.getHeaderView(0).findViewById(R.id.change_theme);
        // The new activity checks the switch itself from the stored flag. The download icon,
        // untouched in the first half, also starts dark.
        assertTrue(restored.isChecked());
        assertEquals(R.drawable.bldownload, PlanATest.icon((ImageView) again.findViewById(R.id.butdownload)));
        // Unchecking restores the light icons and writes false; reading with a default of true
        // fails if nothing was written.
        restored.setChecked(false);
        assertEquals(R.drawable.next, PlanATest.icon((ImageView) again.findViewById(R.id.butnext)));
        assertFalse(again.getSharedPreferences("zk", 0).getBoolean("dark", true));
    }

    @Test
    public void shareAndSendBuildTheirIntents() {
        PlanA planA = PlanATest.start(Robolectric.buildActivity(PlanA.class));
        PlanATest.select(planA, R.id.nav_share);
        // getNextStartedActivity removes the intent it returns, so each later read sees only what
        // was started after the previous one.
        Intent chooser = shadowOf(planA).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share item wraps an ACTION_SEND intent in a chooser, with the store link as its text
        // and a fixed subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("market://details?id=new2.zk.fm", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Я использую приложения ZK FM и Вам рекомендую!", share.getStringExtra(Intent.EXTRA_SUBJECT));

        PlanATest.select(planA, R.id.nav_send);
        // The send item opens the store link directly with ACTION_VIEW.
        Intent store = shadowOf(planA).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=new2.zk.fm", store.getDataString());

        // Once nothing on the device resolves the store link, the send item falls back to a
        // chooser, the only activity that still resolves.
        SplashTest.onlyTheChooserOpens(planA);
        PlanATest.select(planA, R.id.nav_send);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(planA).getNextStartedActivity().getAction());
    }

    @Test
    public void policyItemOpensThePageChosenInItsDialog() {
        PlanA planA = PlanATest.start(Robolectric.buildActivity(PlanA.class));
        PlanATest.select(planA, R.id.politic);
        // The policy item shows a list dialog. Clicking entry 1 starts Policy with the index as
        // the string extra "position", not as an int.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent open = shadowOf(planA).getNextStartedActivity();
        assertEquals(Policy.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("position"));

        // Policy is built from the intent PlanA actually started, so the extra reaches it as it
        // would on a device.
        Policy rights = Robolectric.buildActivity(Policy.class, open).setup().get();
        String page = shadowOf((WebView) rights.findViewById(R.id.webview)).getLastLoadData().data;
        // Position "0" gives the privacy page and its own title. The two loaded bodies differ, so
        // the position picks the content.
        Policy privacy = Robolectric.buildActivity(Policy.class, new Intent().putExtra("position", "0")).setup().get();
        assertEquals("Политика конфиденциальности", privacy.getTitle());
        String privacyPage = shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(privacyPage.contains("Privacy policy"));
        assertFalse(page.equals(privacyPage));
    }

    @Test
    public void backClosesTheDrawerThenNeedsASecondPressWithinTwoSeconds() {
        PlanA planA = PlanATest.start(Robolectric.buildActivity(PlanA.class));
        DrawerLayout drawer = planA.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, the first back press only closes it and must not finish the
        // activity.
        planA.onBackPressed();
        // The drawer slides shut frame by frame, as drawing would scroll it.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(planA.isFinishing());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the drawer shut, the first back key is consumed and only arms the exit. After 2100
        // ms the two-second window has lapsed, so the next press arms it again and only the press
        // after that finishes.
        assertTrue(planA.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(planA.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        planA.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(planA.isFinishing());
        planA.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(planA.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void adsGoThroughTheNetworkThatAdConfigNamesAndShowNothing() {
        // One pass per ad network, each building all three screens that carry ads.
        for (boolean alternate : new boolean[] {false, true}) {
            AdConfig.useAlternateAds = alternate;
            PlanA planA = PlanATest.start(Robolectric.buildActivity(PlanA.class));
            PlanB planB = Robolectric.buildActivity(PlanB.class).setup().get();
            // PlanB loads its list in the background; its first page must arrive and its progress
            // dialog close before its layout is counted.
            Wait.until(() -> !planB.tracks.isEmpty() && !planB.progressDialog.isShowing());
            RadioAct radio = Robolectric.buildActivity(RadioAct.class).setup().get();
            // The "forad" container holds two children under the default network and one under the
            // alternate network, and all three screens agree.
            int banners = alternate ? 1 : 2;
            assertEquals(banners, ((RelativeLayout) planA.findViewById(R.id.forad)).getChildCount());
            assertEquals(banners, ((RelativeLayout) planB.findViewById(R.id.forad)).getChildCount());
            assertEquals(banners, ((RelativeLayout) radio.findViewById(R.id.forad)).getChildCount());
            // No ad is ever filled here, so every showInterstitialAd, the adapter's included, has
            // to return without finishing a screen.
            planA.showInterstitialAd();
            planB.showInterstitialAd();
            radio.showInterstitialAd();
            new TrackAdapter(planB, planB.tracks).showInterstitialAd();
            assertFalse(planA.isFinishing() || planB.isFinishing() || radio.isFinishing());
            // On the 360x640dp screen set for this test, both lists still get a height above zero
            // next to the banners.
            assertTrue(planA.listView.getHeight() > 0);
            assertTrue(planB.listView.getHeight() > 0);
        }
    }
}
