/*
 * Tests Splash, which fetches a JSON config, stores the response and the date in the "zk"
 * preferences, fills AdConfig and then opens the next screen. The routing tests build Splash
 * without setting it up and call handleVersionResponse directly with JSON made by config. Among
 * the shown cases, a lastversion of 5 shows an update dialog while 3 and 4 route straight on,
 * planC beats planB, and an empty response opens PlanA. onlyTheChooserOpens is shared with
 * PlanAMenuTest.
 */
package tj.fsociety.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void fetchesConfigSavesItAndOpensPlanA() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it pulled, since getNextStartedActivity
        // removes it from the queue.
        Wait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(PlanA.class.getName(), next[0].getComponent().getClassName());
        SharedPreferences prefs = splash.getSharedPreferences("zk", 0);
        assertTrue(prefs.getString("response", "").contains("\"lastversion\": 4"));
        // The stored date has the form of four-digit year, month and day joined by dots.
        assertTrue(prefs.getString("date", "").matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
        // The ad unit ids and the update link are copied from the fetched config into AdConfig's
        // static fields.
        assertEquals("banner-unit", AdConfig.bannerAdId);
        assertEquals("interstitial-unit", AdConfig.interstitialAdId);
        assertEquals("market://details?id=new2.zk.fm", AdConfig.updateUrl);
        assertTrue(splash.isFinishing());
    }

    private Intent route(String json) {
        // The activity is built but not set up, so onCreate's fetch never runs and only the given
        // JSON decides the route.
        Splash splash = Robolectric.buildActivity(Splash.class).get();
        splash.handleVersionResponse(json);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Only the version and the two flags vary. adsPlanB is always true, which is what sets
     * AdConfig.useAlternateAds.
     */
    private static String config(int version, boolean planB, boolean planC) {
        return "{\"lastversion\":" + version + ",\"planB\":" + planB + ",\"planC\":" + planC
                + ",\"package\":\"market://x\",\"sbanner\":\"s\",\"bbanner\":\"b\",\"adsPlanB\":true}";
    }

    @Test
    public void flagsPickTheScreenAndPlanCWins() {
        // Version 4 with planB routes to PlanB. Version 3 with both flags routes to RadioAct, so
        // planC wins.
        assertEquals(PlanB.class.getName(), route(config(4, true, false)).getComponent().getClassName());
        assertEquals(RadioAct.class.getName(), route(config(3, true, true)).getComponent().getClassName());
        assertTrue(AdConfig.useAlternateAds);
    }

    @Test
    public void failedFetchOpensPlanA() {
        // An empty response stands for a failed fetch and still opens PlanA.
        assertEquals(PlanA.class.getName(), route("").getComponent().getClassName());
    }

    /** Makes the device one where no app takes a link, and only the system chooser opens. */
    static void onlyTheChooserOpens(Activity activity) {
        // With checkActivities on, starting an intent that nothing resolves fails. Only the
        // chooser intent is given a matching activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseButtonFallsBackToTheChooser() {
        Splash splash = Robolectric.buildActivity(Splash.class).get();
        onlyTheChooserOpens(splash);
        // Version 5 shows the update dialog and starts no activity until its button is pressed.
        splash.handleVersionResponse(config(5, false, false));
        assertNull(shadowOf(splash).getNextStartedActivity());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // The positive button's store intent resolves nothing here, so Splash falls back to a
        // chooser wrapping the config's package link.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        assertEquals("market://x", ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }
}
