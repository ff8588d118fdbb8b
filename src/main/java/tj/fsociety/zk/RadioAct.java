/*
 * Shows a mobile music site in a WebView under a banner ad, with a loading overlay and progress
 * bar driven by the page-load callbacks. AdConfig.useAlternateAds picks the ad network for both
 * the banner and the interstitial shown after each queued download. Splash fills that flag from
 * remote config before it opens this screen. Once a page passes half its load progress, injected
 * script strips some iframes from the track list. Links the WebView treats as downloads go to the
 * system DownloadManager after a storage-permission check, and the options menu drives back,
 * forward and reload on the WebView history.
 */
package tj.fsociety.zk;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;
import com.yandex.mobile.ads.InterstitialAd;

import new2.zk.fm.R;

public class RadioAct extends AppCompatActivity {
    ProgressBar progressBar;
    WebView webView;
    LinearLayout linearLayout;

    String currentUrl;

    /**
     * Returns false at the first permission not granted and true otherwise, so an empty list
     * yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions)
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * Moves forward in the WebView history when a later page exists; otherwise it only shows a
     * toast.
     */
    private void goForwardPage() {
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            Toast.makeText(this, "Can't go further!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a fresh interstitial on each call and shows it from its loaded callback, so nothing
     * appears if loading fails, and the ad may pop up some time after this method returns.
     */
    public void showInterstitialAd() {
        Bundle extras = new Bundle();
        // The MA content-rating extra is attached only to the Google request below; the Yandex
        // request is built without extras.
        extras.putString("max_ad_content_rating", "MA");
        if (!AdConfig.useAlternateAds) {
            final com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            interstitialAd.setAdUnitId(AdConfig.interstitialAdId);
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){
                @Override
                public void onAdLoaded()
                {
                    interstitialAd.show();
                }
            });
            interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        } else {
            final com.yandex.mobile.ads.InterstitialAd yandexInterstitial = new InterstitialAd(this);
            yandexInterstitial.setBlockId(AdConfig.interstitialAdId);
            AdRequest adRequest = AdRequest.builder().build();
            yandexInterstitial.setInterstitialEventListener(new com.yandex.mobile.ads.InterstitialEventListener.SimpleInterstitialEventListener() {
                @Override
                public void onInterstitialLoaded() {
                    yandexInterstitial.show();
                }
            });
            yandexInterstitial.loadAd(adRequest);
        }
    }

    /**
     * Back walks the WebView history first and closes the activity only when there is no earlier
     * page; the menu's back item calls this too.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_radio);

        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "MA");

        // The Google banner is created in code and added to the forad container, while the Yandex
        // branch configures the banner_view already in the layout, so the layout must hold both
        // views.
        if (!AdConfig.useAlternateAds) {
            com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
            adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
            adView.setAdUnitId(AdConfig.bannerAdId);
            RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.forad);
            myLayout.addView(adView);

            // Create ad request
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            AdView adView = (AdView) findViewById(R.id.banner_view);
            adView.setBlockId(AdConfig.bannerAdId);
            adView.setAdSize(AdSize.BANNER_320x50);
            AdRequest adRequest = AdRequest.builder()
                    .build();

            adView.loadAd(adRequest);
        }

        this.linearLayout = (LinearLayout) findViewById(R.id.myLinearLayout);
        this.progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        this.webView = (WebView) findViewById(R.id.myWebView);

        // WebChromeClient reports progress from 0 to 100, so this maximum lets each value pass
        // through unchanged.
        this.progressBar.setMax(100);

        // Mixed-content mode exists only from Lollipop on; allowing it lets plain-http resources
        // load inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        this.webView.loadUrl("http://m.zk.fm/");
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            // Hides the loading overlay and records the finished URL; onPageStarted below shows
            // the overlay again for each new load.
            public void onPageFinished(WebView view, String url) {
                RadioAct.this.linearLayout.setVisibility(View.GONE);
                super.onPageFinished(view, url);
                RadioAct.this.currentUrl = url;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                RadioAct.this.linearLayout.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // Replaces a failed page with a page bundled in the app's assets; that load runs the
            // same start and finish callbacks.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadUrl("file:///android_asset/www/index.html");
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView webView, int newProgress) {
                // Runs on every progress update at or above 50, so the script can execute several
                // times per page; it walks the iframes from the end because getElementsByTagName
                // returns a live collection that shrinks as nodes are removed.
                if (newProgress >= 50) {
                    webView.loadUrl("javascript:var ifr = (document.getElementsByClassName('trackss')[0]).getElementsByTagName('iframe');if(ifr.length>0){for(var i=ifr.length-1;i>=0;i--){if(ifr[i].getAttribute('scrolling')=='no'){ifr[i].parentNode.removeChild(ifr[i]);}}}");
                }
                super.onProgressChanged(webView, newProgress);
                RadioAct.this.progressBar.setProgress(newProgress);
            }

            public void onReceivedIcon(WebView webView, Bitmap icon) {
                super.onReceivedIcon(webView, icon);
            }

            public void onReceivedTitle(WebView webView, String str) {
                super.onReceivedTitle(webView, str);
            }
        });

        // Without storage permission the download is not queued: a toast tells the user they lack
        // permission to download files, the permission is requested with code 1, and the link must
        // be tapped again after granting.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                if (!hasPermissions(RadioAct.this, permissions)) {
                    Toast.makeText(RadioAct.this, "У вас нет разрешений для загрузки файлов", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(RadioAct.this, permissions, 1);
                } else {
                    // The MIME type is fixed to MP3 whatever the server reported, while the file
                    // name below is still guessed from the server's mimetype.
                    String mime = "audio/MP3";

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mime);
                    // Sends the WebView's user agent and the site root as referer, so the download
                    // request resembles one made by the page.
                    request.addRequestHeader("User-Agent", userAgent);
                    request.addRequestHeader("Referer", "http://m.zk.fm/");
                    request.setDescription("Downloading file...");
                    // The same guessed name serves as the notification title and as the file name
                    // in the public Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                    // An interstitial is requested only after the download has been queued.
                    showInterstitialAd();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.super_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the three WebView navigation items and still returns the superclass result for every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_back:
                onBackPressed();
                break;
            case R.id.menu_forward:
                goForwardPage();
                break;
            case R.id.menu_refresh:
                webView.reload();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code 1 matches the download listener's request; only the first result is checked,
     * and the toast says whether file downloads were allowed or refused. The refused or pending
     * download is not restarted here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                Toast.makeText(this, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Загрузка файлов разрешен" : "Вы запретили загрузку файлов", Toast.LENGTH_LONG).show();
                return;
            default:
        }
    }
}
