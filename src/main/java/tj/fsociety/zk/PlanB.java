/*
 * Shows a scrollable list of tracks scraped from a music site's HTML pages, streams the chosen one
 * through a single MediaPlayer and can hand a track's file to the system DownloadManager. onCreate
 * builds the ad banner, tabs, list and seek bar, then calls loadTracks, whose background task
 * turns each page's play items into five-field arrays appended to the shared tracks list. Reaching
 * the end of the list calls loadNextPage for the next page, while picking a tab or submitting a
 * search clears the list and restarts at page 1. playCurrent replaces the player for currentIndex,
 * and onPrepared starts playback and the 100 ms progressUpdater loop that moves the seek bar.
 */
package tj.fsociety.zk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import new2.zk.fm.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PlanB extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Holds the stream URL of the track last chosen; playCurrent and DownloadClick overwrite it
     * from the track's third field before use, so this starting value matters only until then.
     */
    String currentUrl = "http://dll.zk.fm/music/9/8b/hiti_2018_-_dan_balan__matteo_-_allegro_ventigo_(zf.fm).mp3";

    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Sent as the User-Agent by searches and downloads; onCreate replaces it with the WebView's
     * own user agent string when that can be read, and this value is kept otherwise.
     */
    public static  String userAgent = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";

    TrackAdapter adapter;
    /**
     * Each entry is {artist, title, file URL, image URL, .nowrap text}. The same list object is
     * given to the adapter, so it is only cleared or appended to and never replaced.
     */
    ArrayList<String[]> tracks;

    MediaPlayer mediaPlayer;
    /**
     * True after a search is submitted and false after a tab is picked; while true, loadTracks
     * posts the query held in category and loadNextPage does nothing.
     */
    Boolean searching = false;

    ProgressDialog progressDialog;
    /**
     * Row count at which the last end-of-list load fired, so the scroll listener asks for each
     * page once instead of on every scroll event at the bottom; reset to 0 when a tab is picked.
     */
    int lastScrollPosition;
    SeekBar seekBar;
    /**
     * Cleared while the user drags the seek bar so progressUpdater stops moving it and ends its
     * loop; set again on release.
     */
    Boolean updateProgress = true;
    ListView listView;
    TabLayout tabLayout;
    /**
     * Page number put into the listing URL; starts at 1, raised by loadNextPage and reset to 1 by
     * tabs and search.
     */
    int page = 1;
    /**
     * False from playCurrent until onPrepared; while false, PlayClick does not start the player,
     * onCompletion does not advance and a seek is ignored.
     */
    Boolean prepared = false;
    int currentIndex = 0;
    /**
     * Either the listing path segment for tabs or, while searching, the search text itself.
     */
    String category = "all-mp3";

    private Handler handler = new Handler();

    /**
     * Returns true only if every named permission is granted; with no permissions given it returns
     * true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void setupAudioFocus() {
        // Both permanent and transient focus loss pause playback and show the play icon; regaining
        // focus does not resume it, and any exception here is swallowed.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                try {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        if (mediaPlayer == null) return;

                        updatePlayButton(false);
                        mediaPlayer.pause();

                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (mediaPlayer == null) return;

                        updatePlayButton(false);
                        mediaPlayer.pause();
                    }
                } catch (Exception e) {
                }
            }
        };
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Requested once in onCreate for the music stream, and given up in onDestroy.
        am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void loadNextPage() {

        Log.e("nextpage", "true");
        // Paging applies only to listings; search results come from a single request, so reaching
        // their end loads nothing.
        if (!searching) {
            page++;
            loadTracks();
        }
    }

    /**
     * Downloads the track at currentIndex, or nothing if the list is empty or shorter than that.
     * The file is named "artist title.mp3".
     */
    public void DownloadClick(View view) {
        if (tracks != null && tracks.size() > currentIndex) {
            currentUrl = tracks.get(currentIndex)[2];
            downloadTrack(currentUrl, tracks.get(currentIndex)[0] + " " + tracks.get(currentIndex)[1] + ".mp3");
        }


    }

    public void NextClick(View view) {
        playNext();
    }

    public void PlayClick(View view) {

        if (mediaPlayer != null) {
            Boolean play;
            // Toggles between playing and paused. If no player exists yet, it starts the current
            // track instead. A player still preparing starts itself in onPrepared.
            if (!mediaPlayer.isPlaying()){
                if (prepared)
                    mediaPlayer.start();
                play = true;

            } else {
                mediaPlayer.pause();
                play = false;
            }


            updatePlayButton(play);
        } else {
            if (tracks != null && tracks.size() != 0) {
                playCurrent();
            }

        }

    }

    public void updatePlayButton(Boolean play) {
        // Looks the button up on each call; true shows the pause image, false the play image.
        ImageView playbut = (ImageView)findViewById(R.id.butplay);

        if (play) playbut.setImageResource(R.drawable.pause);
        else playbut.setImageResource(R.drawable.play);
    }

    public void downloadTrack(String link, String name) {

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without storage permission only the request is made and nothing is queued; since
        // onRequestPermissionsResult just shows a toast, the user has to tap download again after
        // granting.
        if (!hasPermissions(this, perms)){
            ActivityCompat.requestPermissions(this, perms, 1);
        } else {
            DownloadManager manager;
            Log.e("url", link);
            Uri downloadUri = Uri.parse(link);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setMimeType("audio/MP3");
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Загрузка Файла...");
            request.setTitle(name);
            // Lets the media scanner index the finished file and keeps the notification shown once
            // the download completes.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves to the public Downloads folder under the given name, less any "/".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name.replace("/", ""));

            manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            // An interstitial ad is loaded and shown after each download is queued.
            showInterstitialAd();
            Toast.makeText(getApplicationContext(), "Загрузка Файла", Toast.LENGTH_LONG).show();
        }


    }

    // Splits "artist - title": text before the first dash is the artist, the rest (without dashes) the title
    public String[] parseArtistTitle(String s) {
        String artist = "";
        String title = "";

        int i = 0;
        Boolean inArtist = true;

        // A null s throws inside the try and yields two empty strings; a string with no dash gives
        // all of it as artist and an empty title.
        try {
            while (i < s.length()) {

                // Walks one character at a time; the first dash switches to the title and every
                // dash is dropped, so "A - B-C" gives artist "A" and title "BC" after trimming.
                if (!s.substring(i, i + 1).equals("-")) {
                    if (inArtist) {
                        artist += s.substring(i, i + 1);
                    } else {
                        title += s.substring(i, i + 1);

                    }

                } else {
                    inArtist = false;
                }

                i++;
            }
        } catch (Exception e) {

        }
        return new String[]{artist.trim(), title.trim()};
    }

    @SuppressLint("StaticFieldLeak")
    public void loadTracks() {
        // A modal, non-cancellable dialog is shown on the UI thread before the task starts and is
        // closed in onPostExecute, including after an IOException.
        progressDialog = new ProgressDialog(PlanB.this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage("Загрузка");
        progressDialog.setCancelable(false);
        progressDialog.show();


        new AsyncTask<Void, Void, Void>() {
            // Set only for IOException. Results stay in this task-local list until onPostExecute
            // hands them to the UI thread.
            Boolean failed = false;
            ArrayList<String[]> found = new ArrayList<>();
            @Override
            protected Void doInBackground(Void... params) {
                Document doc;

                try {

                    // A search posts the query as the story form field to the first listing page
                    // with a referrer and the user agent; a listing does a GET built from category
                    // and page with a 10 second timeout, for example /all-mp3/page/2/ for the
                    // second page of the first tab.
                    if (searching) {
                        doc = Jsoup.connect("https://zk-fm.top/all-mp3/page/1/").data("do", "search", "subaction", "search", "story", category )
                                .referrer("https://zk-fm.top/all-mp3/page/1/").header("User-Agent", userAgent).post();
                    } else {
                        doc = Jsoup.connect("https://zk-fm.top/" + category + "/page/" + page + "/")
                                .timeout(10000).get();
                    }


                    // Each div.play-item gives one track: data-file is the stream URL, made
                    // absolute when it does not start with http; data-title is split by
                    // parseArtistTitle; the first child's first child supplies the image src; the
                    // .nowrap text fills the fifth field.
                    Elements links = doc.select("div.play-item");
                    String link;
                    // The second tab walks the items last to first, so it shows the same listing
                    // in reverse order; the other tabs keep page order.
                    if (tabLayout.getSelectedTabPosition() == 1) {
                        for (int d = links.size()-1; d >= 0; d--) {

                            link = links.get(d).attr("data-file");
                            if (!link.startsWith("http")) link = "https://zk-fm.top" + link;
                            Log.e("link", link);

                            String[] at = parseArtistTitle(links.get(d).attr("data-title"));
                            // New items are gathered here and appended to the list in
                            // onPostExecute, so further pages accumulate under the earlier ones.
                            found.add(new String[] {at[0], at[1], link, "https://zk-fm.top" + links.get(d).child(0).child(0).attr("src"), links.get(d).select(".nowrap").text()});
                        }
                    } else {
                        for (int d = 0; d < links.size(); d++) {

                            link = links.get(d).attr("data-file");
                            if (!link.startsWith("http")) link = "https://zk-fm.top" + link;
                            Log.e("link", link);

                            String[] at = parseArtistTitle(links.get(d).attr("data-title"));
                            found.add(new String[] {at[0], at[1], link, "https://zk-fm.top" + links.get(d).child(0).child(0).attr("src"), links.get(d).select(".nowrap").text()});
                        }
                    }



                } catch (IOException e) {
                    failed = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread, so the adapter's list is changed and the adapter notified
                // here rather than in doInBackground.
                tracks.addAll(found);
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                if (failed) Toast.makeText(PlanB.this, "Попробуйте ещё раз!", Toast.LENGTH_SHORT).show();
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    public void playNext() {

        Log.e("onTrackEnd", "ok");
        // Advances only when a later track exists; at the last entry playback simply stops.
        if (tracks.size() > currentIndex + 1) {
            currentIndex = currentIndex + 1;
            playCurrent();
        }
    }
    /**
     * Leaves mediaPlayer null on success, which PlayClick and the focus listener read as no
     * player; a playing player is stopped and reset first.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void playCurrent() {
        // Highlights the row and clears prepared before anything else, so the controls and
        // callbacks treat the new track as not ready.
        adapter.setSelectedPosition(currentIndex);
        prepared = false;
        try {

            Log.e("position", "" + currentIndex);
            currentUrl = tracks.get(currentIndex)[2];
            Log.e("req_mus", currentUrl);



            // The previous player is released before a new one is made; otherwise the old stream
            // would keep playing alongside the new one.
            releasePlayer();

            // The activity title shows the artist field.
            setTitle(tracks.get(currentIndex)[0]);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(currentUrl);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                    bufferPercent = i;
                }
            });
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Preparation is asynchronous, so this method returns before the stream is ready and
            // onPrepared continues; the pause icon is shown at once.
            mediaPlayer.prepareAsync();

            updatePlayButton(true);

        } catch (IOException e) {
            Log.e("error", "code 1");
            e.printStackTrace();
        }
    }

    public void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("День"));
        tabLayout.addTab(tabLayout.newTab().setText("Неделя"));
        tabLayout.addTab(tabLayout.newTab().setText("Месяц"));
        // Tabs are added before this listener is attached, so the automatic selection of the first
        // tab loads nothing; the first load is the explicit loadTracks in onCreate.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                searching = false;
                // The first two tabs both use all-mp3 and differ only in the item order chosen in
                // loadTracks; the third uses hit-2018 and also shows an interstitial ad.
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        category = "all-mp3";
                        break;
                    case 1:
                        category = "all-mp3";
                        break;
                    case 2:
                        category = "hit-2018";
                        showInterstitialAd();
                        break;

                }

                // Any tab pick leaves search mode, passes -1 as the selection, and restarts at
                // page 1 with an empty list; lastScrollPosition back at 0 lets paging fire again.
                // currentIndex is left unchanged.
                adapter.setSelectedPosition(-1);
                page = 1;
                lastScrollPosition = 0;
                tracks.clear();
                loadTracks();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no error listener set, a MediaPlayer error also ends in onCompletion; the prepared
        // check keeps a track that never became ready from skipping ahead.
        if (prepared)
        playNext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planb);

        try {
            userAgent = new WebView(this).getSettings().getUserAgentString();
        } catch (Exception ignored) {

        }

        searching = false;

        //Banner
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "MA");
        // AdConfig.useAlternateAds chooses between an AdMob smart banner added to the forad layout
        // and the Yandex banner view already in the layout; both use AdConfig.bannerAdId, and the
        // extras bundle goes only to the AdMob request.
        if (!AdConfig.useAlternateAds) {
            com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(this);
            adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
            adView.setAdUnitId(AdConfig.bannerAdId);

            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.forad);
            relativeLayout.addView(adView);

            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adView.loadAd(adRequest);

        } else {

            AdView yandexView = (AdView) findViewById(R.id.banner_view);
            yandexView.setBlockId(AdConfig.bannerAdId);
            yandexView.setAdSize(AdSize.BANNER_320x50);
            com.yandex.mobile.ads.AdRequest adRequest = com.yandex.mobile.ads.AdRequest.builder().build();
            yandexView.loadAd(adRequest);

        }


        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Asked up front so downloads can proceed later; the answer only produces a toast in
        // onRequestPermissionsResult.
        if (!hasPermissions(this, perms)){
            ActivityCompat.requestPermissions(this, perms, 1);
        }


        setupTabs();
        tracks = new ArrayList<>();
        listView = (ListView) findViewById(R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when the last visible row is the last item: first 10, 5
                // visible, 15 total gives 15, so the next page loads once, and lastScrollPosition
                // 15 blocks repeats until the list grows. An empty list gives 0, matching the
                // reset value, so it does not page.
                int lastVisible = firstVisibleItem + visibleItemCount;
                if (lastVisible == totalItemCount) {
                    if (lastScrollPosition != lastVisible) {
                        lastScrollPosition = lastVisible;

                        Log.e("lastposition", lastScrollPosition + "");
                        loadNextPage();
                    }

                }


            }
        });

        adapter = new TrackAdapter(PlanB.this, tracks);
        listView.setAdapter(adapter);




        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekListener());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                Log.e("listView", "setOnItemClickListener");
                // The row position is used directly as the index into tracks.
                currentIndex = position;
                playCurrent();
            }
        });

        loadTracks();




        setupAudioFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.menuSearch);
        MenuItem download = menu.findItem(R.id.download);

        // The menu's download item is hidden, leaving only search.
        download.setVisible(false);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchView.clearFocus();
                // A submitted query switches to search mode and stores the text in category, which
                // loadTracks sends as the search field; returning false lets the SearchView run
                // its default handling.
                searching = true;

                adapter.setSelectedPosition(-1);
                tracks.clear();
                page = 1;
                category = query;
                loadTracks();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }


        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        // Removing progressUpdater stops its 100 ms reposting, which would otherwise keep running
        // after the activity is gone; focus is given up last.
        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        Log.e("onPrepared", "ok");
        // The seek bar range is the track length in milliseconds, the same unit as
        // getCurrentPosition and seekTo.
        seekBar.setMax(mediaPlayer.getDuration());
        mp.start();
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is the one used by onCreate and downloadTrack; only the first result is
        // checked because a single permission is asked for.
        if (requestCode == 1) {
            String message;
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                message = "Загрузка файлов разрешен";
            } else {
                message = "Вы запретили загрузку файлов";
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            // While a drag is in progress the loop removes itself and stops; onStopTrackingTouch
            // posts it again.
            if (!updateProgress) {
                handler.removeCallbacks(progressUpdater);
                return;
            }
            try {
                // Reading the position of a null or released player throws; the exception is
                // swallowed and the loop keeps polling every 100 ms.
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
            } catch (Exception ignored) {

            }
            handler.postDelayed(this, 100);
        }
    };
    int bufferPercent = 0;

    /**
     * Creates a new interstitial on each call and shows it as soon as it loads, from AdMob or
     * Yandex according to AdConfig.useAlternateAds, both with AdConfig.interstitialAdId.
     */
    public void showInterstitialAd() {


        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "MA");
        if (!AdConfig.useAlternateAds) {
            com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(this);
            interstitial.setAdUnitId(AdConfig.interstitialAdId);

            interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdLoaded() {
                    interstitial.show();
                }

            });

            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();


            interstitial.loadAd(adRequest);
        } else {

            final com.yandex.mobile.ads.InterstitialAd interstitial = new com.yandex.mobile.ads.InterstitialAd(this);
            interstitial.setBlockId(AdConfig.interstitialAdId);
            com.yandex.mobile.ads.AdRequest adRequest = com.yandex.mobile.ads.AdRequest.builder().build();
            interstitial.setInterstitialEventListener(new com.yandex.mobile.ads.InterstitialEventListener.SimpleInterstitialEventListener() {
                @Override
                public void onInterstitialLoaded() {
                    interstitial.show();
                }
            });


            interstitial.loadAd(adRequest);




        }



    }

    /**
     * Keeps the latest bar value while dragging and applies it once on release, so the player
     * seeks a single time per drag rather than on every change.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        Integer progress;


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also receives the changes made by progressUpdater, so progress holds the bar's last
            // value whatever set it.
            this.progress = progress;

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updateProgress = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                // progress is null if the bar never changed; unboxing it then throws, and that is
                // swallowed along with any seek error.
                if (prepared) mediaPlayer.seekTo(progress);
            } catch (Exception ignored) {

            }
            // The update loop is posted again before updateProgress is set, and its first tick 100
            // ms later sees it true.
            handler.postDelayed(progressUpdater, 100);
            updateProgress = true;
        }
    }
}
