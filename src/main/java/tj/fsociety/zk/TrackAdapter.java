/*
 * Builds download-focused track rows: each row shows indexes 0, 1 and 4 of its String array, and
 * its download button queues the URL at index 2 with the system DownloadManager under a name made
 * from the first two entries plus .mp3. Queuing needs storage permission, checked with PlanA's
 * helper, and is followed by an interstitial from whichever ad network AdConfig selects. The row
 * at selectedPosition swaps its icon and colours, and setSelectedPosition refreshes the list so
 * the highlight moves at once.
 */
package tj.fsociety.zk;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.InterstitialAd;

import java.util.List;

import new2.zk.fm.R;

public class TrackAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<String[]> tracks;
    public int selectedPosition = 0;

    public TrackAdapter(Activity activity, List<String[]> tracks) {
        this.activity = activity;
        this.tracks = tracks;
    }

    /**
     * Same flow as RadioAct's interstitial but with the host activity as context: a new ad per
     * call, shown only once loaded, with the MA rating extra sent only to Google.
     */
    public void showInterstitialAd() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "MA");

        if (!AdConfig.useAlternateAds) {
            final com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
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
            final InterstitialAd yandexInterstitial = new InterstitialAd(activity);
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
     * Notifies the list so every visible row is rebuilt with the new highlight.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Without permission it requests it with code 1 and returns, dropping this download; the user
     * must tap again after granting.
     */
    public void downloadFile(String url, String filename) {
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PlanA.hasPermissions(this.activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, 1);
            return;
        }

        // Logs the URL at error level before queuing.
        Log.e("url", url);
        String mime = "audio/MP3";

        // Unlike the WebView download in RadioAct, no user-agent or referer headers are added.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mime);

        request.setDescription("Загрузка Файла...");
        request.setTitle(filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Only the stored file name drops slashes; the title keeps them, so 'A/B X.mp3' is shown
        // as is but saved as 'AB X.mp3'.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename.replace("/", ""));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(activity, "Загрузка Файла", Toast.LENGTH_LONG).show();
        showInterstitialAd();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.rowtrackplanb, null, true);
        TextView radius = (TextView) rowView.findViewById(R.id.radius);
        TextView name = (TextView) rowView.findViewById(R.id.name);
        TextView address = (TextView) rowView.findViewById(R.id.address);
        final ImageView buttonDownload = (ImageView) rowView.findViewById(R.id.downloadbut);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a row {'T', 'U', url, …} the saved name becomes 'T U.mp3'.
                downloadFile(tracks.get(position)[2], tracks.get(position)[0] + " " + tracks.get(position)[1] + ".mp3");
            }
        });
        // Only the selected row is restyled; other rows keep the layout's defaults, which holds
        // because every row is freshly inflated.
        if (position == selectedPosition) {
            buttonDownload.setImageResource(R.drawable.download);
            rowView.setBackgroundResource(R.color.colorPrimaryDark);
            name.setTextColor(Color.WHITE);
            address.setTextColor(Color.WHITE);
            radius.setTextColor(Color.WHITE);
        }
        name.setText(tracks.get(position)[0]);
        address.setText(tracks.get(position)[1]);

        radius.setText(tracks.get(position)[4]);
        return rowView;
    }
}
