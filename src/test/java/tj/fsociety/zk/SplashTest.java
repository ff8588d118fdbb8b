package tj.fsociety.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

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
        Wait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(PlanA.class.getName(), next[0].getComponent().getClassName());
        SharedPreferences prefs = splash.getSharedPreferences("zk", 0);
        assertTrue(prefs.getString("response", "").contains("\"lastversion\": 4"));
        assertTrue(prefs.getString("date", "").matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
        assertEquals("banner-unit", AdConfig.bannerAdId);
        assertEquals("interstitial-unit", AdConfig.interstitialAdId);
        assertEquals("market://details?id=new2.zk.fm", AdConfig.updateUrl);
        assertTrue(splash.isFinishing());
    }

    private Intent route(String json) {
        Splash splash = Robolectric.buildActivity(Splash.class).get();
        splash.handleVersionResponse(json);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String config(int version, boolean planB, boolean planC) {
        return "{\"lastversion\":" + version + ",\"planB\":" + planB + ",\"planC\":" + planC
                + ",\"package\":\"market://x\",\"sbanner\":\"s\",\"bbanner\":\"b\",\"adsPlanB\":true}";
    }

    @Test
    public void flagsPickTheScreenAndPlanCWins() {
        assertEquals(PlanB.class.getName(), route(config(4, true, false)).getComponent().getClassName());
        assertEquals(RadioAct.class.getName(), route(config(3, true, true)).getComponent().getClassName());
        assertTrue(AdConfig.useAlternateAds);
    }

    @Test
    public void failedFetchOpensPlanA() {
        assertEquals(PlanA.class.getName(), route("").getComponent().getClassName());
    }

    @Test
    public void newerVersionShowsUpdateDialogInstead() {
        assertNull(route(config(5, false, false)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
