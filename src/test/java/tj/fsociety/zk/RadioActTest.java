/*
 * Tests RadioAct, a WebView screen, by calling its WebViewClient, WebChromeClient and
 * DownloadListener callbacks by hand through ShadowWebView, since Robolectric's WebView renders
 * nothing. It checks the first load, the loading strip and progress bar, the bundled page shown on
 * errors, menu navigation, the back key and downloads through DownloadManager.
 */
package tj.fsociety.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import new2.zk.fm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RadioActTest {
    @Test
    public void webViewLoadsTheSiteFollowsProgressAndShowsTheErrorPage() throws Exception {
        RadioAct radio = Robolectric.buildActivity(RadioAct.class).setup().get();
        ShadowWebView web = shadowOf(radio.webView);
        // On create, RadioAct loads the mobile site with JavaScript enabled.
        assertEquals("http://m.zk.fm/", web.getLastLoadedUrl());
        assertTrue(radio.webView.getSettings().getJavaScriptEnabled());

        // onPageStarted shows the loading layout and onProgressChanged moves the bar.
        // onPageFinished hides the layout and stores the URL in currentUrl.
        web.getWebViewClient().onPageStarted(radio.webView, "http://m.zk.fm/", null);
        assertEquals(View.VISIBLE, radio.linearLayout.getVisibility());
        web.getWebChromeClient().onProgressChanged(radio.webView, 60);
        assertEquals(60, radio.progressBar.getProgress());
        web.getWebViewClient().onPageFinished(radio.webView, "http://m.zk.fm/");
        assertEquals(View.GONE, radio.linearLayout.getVisibility());
        assertEquals("http://m.zk.fm/", radio.currentUrl);

        // An error, code -2 here, swaps in a page from the app's assets. Reading one byte above
        // zero shows that asset exists and is not empty.
        web.getWebViewClient().onReceivedError(radio.webView, -2, "offline", "http://m.zk.fm/");
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        assertTrue(radio.getAssets().open("www/index.html").read() > 0);
    }

    @Test
    public void menuGoesBackForwardAndReloadsAndBackWithNoHistoryCloses() {
        RadioAct radio = Robolectric.buildActivity(RadioAct.class).setup().get();
        WebView webView = radio.webView;
        // When the WebView can go back, menu_back calls goBack. Forward with no history only shows
        // a toast, and refresh calls reload.
        shadowOf(webView).setCanGoBack(true);
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.menu_back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.menu_forward));
        assertEquals("Can't go further!", ShadowToast.getTextOfLatestToast());
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With no history left, back finishes the activity instead of navigating.
        shadowOf(webView).setCanGoBack(false);
        radio.onBackPressed();
        assertTrue(radio.isFinishing());
    }

    @Test
    public void downloadListenerAsksForStorageThenHandsTheFileToDownloadManager() {
        RadioAct radio = Robolectric.buildActivity(RadioAct.class).setup().get();
        ShadowDownloadManager manager = shadowOf((DownloadManager) radio.getSystemService(Context.DOWNLOAD_SERVICE));
        String url = "http://dll.zk.fm/music/101.mp3";
        // Without WRITE_EXTERNAL_STORAGE nothing is queued and a toast says so.
        shadowOf(radio.webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"song.mp3\"", "audio/mpeg", 10);
        assertEquals(0, manager.getRequestCount());
        assertEquals("У вас нет разрешений для загрузки файлов", ShadowToast.getTextOfLatestToast());

        shadowOf(radio.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Once permission is granted, the title comes from the filename in the content
        // disposition, and the request sends the site's page as its Referer header.
        shadowOf(radio.webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"song.mp3\"", "audio/mpeg", 10);
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals("song.mp3", request.getTitle());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Referer", "http://m.zk.fm/")));
    }
}
