/*
 * A single activity browses and plays music lists scraped from a web site, plus a fixed radio list
 * and a playlist kept in SnappyDB. loadPage either fills songs locally for the "playlist" and
 * "radio" queries or starts a TrackLoader, which fetches siteUrl + "/" + listQuery + "&start=" +
 * pageOffset with Jsoup and appends parsed rows. Tapping a row sets currentIndex and calls
 * playCurrent, which builds a fresh MediaPlayer; onPrepared starts it and the progressTask loop,
 * and onCompletion moves to the next row. Menu selection and search bump listVersion and reset
 * pageOffset, so loads still running for an old list drop their rows. Downloads go through
 * DownloadManager or PRDownloader, and most user actions also show an interstitial ad.
 */
package tj.fsociety.zk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import new2.zk.fm.R;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Every list row, whether scraped, radio or from the playlist, is a six-slot String array: two
 * title parts, stream url, image url, a duration and size text, and an id. Row actions come back
 * through SongActionListener with a row position into songs.
 */
public class PlanA extends AppCompatActivity

        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        NavigationView.OnNavigationItemSelectedListener, SongActionListener  {

  //User-Agent для запросов, заменяется на User-Agent WebView
  public static String userAgent = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";

  //Url сайта на котором лежат музыкальные файлы
  String siteUrl = "http://muzmo.ru";

  //Url трека по умолчанию когда программа запустилась
  String trackUrl = "http://dll.zk.fm/music/9/8b/hiti_2018_" +
          "-_dan_balan__matteo_-_allegro_ventigo_(zf.fm).mp3";

  //Переменная режима поиска
  Boolean searchMode = false;

  //Переменная отслеживающая нужно обновлять положение ProgressBar'а или нет
  Boolean updatingProgress=true;

  //Объект плеера
  MediaPlayer player;

  //ProgressBar отображающий время трека

  SeekBar seekBar;


  //ListView отвечающий за список который выдает запрос
  ListView listView;


  //Картинки для RemoteViews всплывающей плашки в статусбаре
  RemoteViews notificationViews;

  /**
   * The manager and notification are created once in showNotification; they are posted only while
   * inBackground is true and cancelled again on resume.
   */
  NotificationManager notificationManager;
  Notification notification;

  //Если адаптер в режиме paginate (постраничной загрузки)
  //Последний раз загруженный URL с помощью запроса для получения следующей страницы
  String listQuery = "top?sort=0"; //По умолчанию загружается список самых популярных mp3 треков

  /**
   * The handler is built while the activity is constructed on the main thread, so progressTask and
   * the other posted runnables run there and may touch views.
   */
  private Handler handler = new Handler();

  //Была ли нажата кнопка "назад" в последние 2 сек
  Boolean backPressedOnce = false;


  //NavigationView боковое меню
  NavigationView navigationView;
  /**
   * The entries are filled in onCreate and searched by item id in onNavigationItemSelected to turn
   * a tapped menu item into a listQuery.
   */
  List<MenuEntry> menuItems;

  

  /**
   * These two ids are swapped by the theme methods, and updatePlayButton reads them on each call,
   * so the button icon follows the current theme.
   */
  int playIcon = R.drawable.play;
  int pauseIcon = R.drawable.pause;

  //Бежит задача обновления миниплеера каждые 100 мили секунд
  private Runnable progressTask = new Runnable() {
    // Each run reposts itself after 100 ms until updatingProgress is false; then it removes its
    // own callbacks and stops. Any exception, such as from a null or released player, is swallowed
    // and the loop continues. Example format: 125000 ms gives toMinutes 2 and 125 - 120 = 5
    // seconds, shown as "02:05".
    public void run() {
      if (!updatingProgress) {
        handler.removeCallbacks(progressTask);
        return;
      }
      try {

        seekBar.setProgress(player.getCurrentPosition());


        int currentMilis = player.getCurrentPosition();

        String musicTimeStr = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(currentMilis),
                TimeUnit.MILLISECONDS.toSeconds(currentMilis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentMilis)));

        musicTime.setText(musicTimeStr);

        currentMilis = player.getDuration();

        musicTimeStr = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(currentMilis),
                TimeUnit.MILLISECONDS.toSeconds(currentMilis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentMilis)));

        fixedTime.setText(musicTimeStr);

      } catch (Exception ex) {

      }

      handler.postDelayed(this, 100);
    }
  };

  //Проверка разрешений
  public static boolean hasPermissions(Context context, String... permissions) {
    // Returns false at the first permission not granted and true when every one is granted,
    // including an empty list.
    for (String permission : permissions) {
      if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  //Подготавливает плашку для statusbar
  private void showNotification(String allText) {
    // The notification reopens this activity through a single-top intent. Its two buttons fire
    // broadcasts; they share request code 100, but their different actions keep the two
    // PendingIntents apart.
    notification = new Notification(R.mipmap.ic_launcher, null, System.currentTimeMillis());

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationViews = new RemoteViews(getPackageName(), R.layout.notifaction_controll);
    notificationViews.setTextViewText(R.id.songname,allText);
    //соответственно, в setTextViewText первый арг. , это идентификатор того textView в разметке notifaction_controll

    Intent notificationIntent = new Intent(this, PlanA.class);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            notificationIntent, 0);

    notification.contentView = notificationViews;
    notification.contentIntent = pendingIntent;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    //Кнопки в плашке в statusbar
    //Поток на паузу
    PendingIntent playIntent = PendingIntent.getBroadcast(this, 100, new Intent("tj.fsociety.zk.ACTION_PLAY"), 0);
    notificationViews.setOnClickPendingIntent(R.id.play_notify, playIntent);

    // Next track
    PendingIntent nextIntent = PendingIntent.getBroadcast(this, 100, new Intent("tj.fsociety.zk.ACTION_NEXT"), 0);
    notificationViews.setOnClickPendingIntent(R.id.next_notify, nextIntent);
  }

  AudioManager.OnAudioFocusChangeListener focusChangeListener;

  //Получить Audio Focus
  private void requestAudioFocus() {

    // Only a transient loss pauses playback and flips the button; every other focus change is
    // ignored, and the catch absorbs errors from a player in a bad state.
    focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
      @Override
      public void onAudioFocusChange(int focusChange) {
        try {
          if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && player!=null) {
            updatePlayButton(false);
            player.pause();
          }
        } catch (Exception ex) {

        }
      }
    };

    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }



  //Если доскроллили до конца списка, то загрузить следующую страницу
  private void loadMoreIfNeeded() {
    // Playlist and radio lists are complete in memory, so they never page. A search list of 13
    // rows or fewer is treated as complete and stops further pages.
    if (listQuery.equals("playlist") || listQuery.equals("radio"))
      return;

    if (searchMode && songs.size() <= 13)
      return;

    loadPage();
  }




  //Картинки кнопок следующий и скачать меняются в зависимости от темы
  private void applyDarkTheme() {
    // The icon fields must change before updatePlayButton so it picks the dark icons. The shared
    // row colours go into AdConfig, and the adapter is told to redraw only when it exists, because
    // onCreate calls this before the adapter is built.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      getWindow().setStatusBarColor(getResources().getColor(R.color.darkColorPrimaryDark));
    toolbar.setBackgroundColor(getResources().getColor(R.color.darkColorPrimary));

    navigationView.setBackgroundResource(R.color.darkColorPrimary);
    navigationView.setItemTextColor(ColorStateList.valueOf(Color.WHITE));
    navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#949494")));

    AdConfig.rowTextColor = Color.WHITE;
    AdConfig.selectedRowColor = Color.parseColor("#5A5A5A");

    ((ImageView)findViewById(R.id.butnext)).setImageResource(R.drawable.blnext);
    ((ImageView)findViewById(R.id.butdownload)).setImageResource(R.drawable.bldownload);
    pauseIcon = R.drawable.blpause;
    playIcon = R.drawable.blplay;

    updatePlayButton(player!=null && player.isPlaying());
    ListView listView = (ListView) findViewById(R.id.list);
    LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

    listView.setBackgroundColor(getResources().getColor(R.color.darkColorPrimary));

    bottom.setBackgroundColor(getResources().getColor(R.color.darkColorPrimaryDark));

    if (adapter!=null)
      adapter.notifyDataSetChanged();
  }

  /**
   * It restores the same views and fields that applyDarkTheme changes, so toggling the switch in
   * either direction leaves no dark colour behind.
   */
  private void applyLightTheme() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
    toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

    navigationView.setBackgroundColor(Color.WHITE);
    navigationView.setItemTextColor(ColorStateList.valueOf(Color.BLACK));
    navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#6D6D6D")));

    AdConfig.rowTextColor = Color.parseColor("#6D6D6D");
    AdConfig.selectedRowColor = Color.parseColor("#3466D5");

    ((ImageView)findViewById(R.id.butnext)).setImageResource(R.drawable.next);
    ((ImageView)findViewById(R.id.butdownload)).setImageResource(R.drawable.download);
    pauseIcon = R.drawable.pause;
    playIcon = R.drawable.play;
    updatePlayButton(player!=null && player.isPlaying());
    ListView listView = (ListView) findViewById(R.id.list);
    LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);

    listView.setBackgroundColor(Color.WHITE);

    bottom.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

    if (adapter!=null)
      adapter.notifyDataSetChanged();
  }

  /**
   * Loaded from the database in loadPlaylist and written back whole by savePlaylist after each
   * toggle; slot 5 of each row is the id used for duplicate checks.
   */
  ArrayList<String[]> playlist;

  //Если мы находимся в плейлисте
  Boolean playlistMode = false;

  /**
   * Set by loadPage for the "radio" query and cleared for any scraped list.
   */
  Boolean radioMode = false;



  //Скрывать ли уведомление, потому что в приложение вернулись или свернули
  Boolean inBackground=false;

  /**
   * Child 0 of the flipper is the song list; child 1 is the download progress panel.
   */
  public void Back(View view) {
    viewFlipper.setDisplayedChild(0);
  }

  /**
   * Touching the bar clears updatingProgress, so the next progressTask run stops the loop and does
   * not fight the drag. Releasing it seeks only once the track is prepared, then restarts the
   * loop.
   */
  private class SeekListener  implements  SeekBar.OnSeekBarChangeListener {
    /**
     * Holds the last value from onProgressChanged, which also fires for the setProgress calls that
     * progressTask makes.
     */
    Integer progressValue;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
      progressValue = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      updatingProgress = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      try {

        if (trackPrepared) {
          player.seekTo(progressValue);
        }
      } catch (Exception e) {

      }

      handler.postDelayed(progressTask, 100);
      updatingProgress = true;
    }
  }


  /**
   * Uses the row's stream url and builds the file name from the two title parts, as "part0
   * part1.mp3"; downloadFile cleans it.
   */
  @Override
  public void downloadTrack(int pos){
    downloadFile(songs.get(pos)[2],songs.get(pos)[0] + " " + songs.get(pos)[1] + ".mp3");
  }

  int bufferProgress = 0;

  /**
   * Works on the row at currentIndex and does nothing when the list is empty or the index lies
   * past its end, as after the list was replaced.
   */
  public void DownloadClick(View view) {

    if (songs != null) {
      if (songs.size() < 1) return;
      if (this.currentIndex >= songs.size())
        return;
      trackUrl = songs.get(this.currentIndex)[2];
    } else
      return;

    downloadFile(trackUrl,songs.get(this.currentIndex)[0] + " " + songs.get(this.currentIndex)[1] + ".mp3");
  }

  public void NextClick(View view) {
    playNext();
  }

  /**
   * With no player yet, a non-empty list starts the current row. Otherwise it toggles pause and
   * play, and the button is set from the new state, not read back from the player.
   */
  public void PlayClick(View view) {
    if (player != null) {

      Boolean newValue = false;
      if (!player.isPlaying()) {
        // A player still preparing starts itself in onPrepared.
        if (trackPrepared)
          player.start();
        newValue = true;
      }
      else {
        player.pause();
        newValue = false;
      }
      updatePlayButton(newValue);
    } else {
      if (songs!=null && songs.size()!=0) {
        playCurrent();
      }

    }
  }

  /**
   * Integer percent of currentTime over fullTime, for example 50 of 200 gives 25. A zero fullTime
   * throws ArithmeticException, and the catch reports 100.
   */
  public int percent(long fullTime,long currentTime) {
    int percent=0;
    try {
      percent = (int) ((currentTime * 100) / (fullTime));
    }
    catch (Exception e) {
      e.printStackTrace();
      percent = 100;
    }
    return percent;
  }

  /**
   * Linear scan comparing the id in slot 5 with equals; returns at the first match.
   */
  public Boolean isInPlaylist(String searchId) {
    Boolean isIn = false;
    for (int i=0;i<playlist.size();i++) {
      if (playlist.get(i)[5].equals(searchId)) {
        isIn = true;
        break;
      }
    }
    return isIn;
  }


  /**
   * There are three cases: add a row that is not in the playlist yet; remove it when the playlist
   * itself is shown, which also drops the row, resets currentIndex and the selection to 0; or warn
   * that it is already there. The playlist is saved in every case.
   */
  @Override
  public void toggleInPlaylist(int pos){
    try {
      Toast t;
      if (!isInPlaylist(songs.get(pos)[5])) {
        playlist.add(songs.get(pos));
        t = Toast.makeText(this, "Трек добавлен в плейлист", Toast.LENGTH_SHORT);
      }
      else if (listQuery.equals("playlist")) {
        removeFromPlaylist(songs.get(pos)[5]);
        currentIndex = 0;
        songs.remove(pos);
        adapter.setSelectedPosition(0);
        adapter.notifyDataSetChanged();
        t = Toast.makeText(this, "Трек удалён из плейлиста", Toast.LENGTH_SHORT);
      }
      else {
        t = Toast.makeText(this, "Этот трек уже в Вашем плейлисте", Toast.LENGTH_SHORT);
      }

          t.show();
          savePlaylist();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
      }


  /**
   * Besides the in-app button, it swaps the notification's play image and reposts the notification
   * while the app is in the background, so the panel shows the same state. Errors there are
   * ignored because the notification may not exist.
   */
  public void updatePlayButton(Boolean playing) {

    ImageView b = (ImageView) findViewById(R.id.butplay);
    int value = pauseIcon;
    if (playing) {
      try{
        notificationViews.setImageViewResource(R.id.play_notify, R.drawable.pause);
        if (inBackground)
          notificationManager.notify(1, notification);
      } catch (Exception ex) {

      }
      value = pauseIcon;
    } else
    {
      try{
        notificationViews.setImageViewResource(R.id.play_notify, R.drawable.play);
        if (inBackground)
          notificationManager.notify(1, notification);
      } catch (Exception ex) {

      }
      value = playIcon;
    }

    b.setImageResource(value);
  }

  /**
   * Stored under "dark" in the "zk" preferences, which isDarkTheme reads at startup.
   */
  public void saveDarkTheme(boolean isDark) {
    SharedPreferences sPref;

    sPref = getSharedPreferences("zk", MODE_PRIVATE);
    SharedPreferences.Editor ed = sPref.edit();
    ed.putBoolean("dark",isDark);
    ed.apply();
  }


  /**
   * Share, update link and policy return early without closing the drawer. Any other id is looked
   * up in menuItems; an id with no entry leaves listQuery unchanged, so the current list is
   * cleared and loaded again.
   */
  @Override
  @SuppressWarnings("StatementWithEmptyBody")
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();


    if (id == R.id.nav_share) {
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Я использую приложения " + getString(R.string.app_name) + " и Вам рекомендую!");
      sendIntent.putExtra(Intent.EXTRA_TEXT, AdConfig.updateUrl);
      startActivity(Intent.createChooser(sendIntent, "Поделиться"));
      return true;
    }
    else if (id == R.id.nav_send) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AdConfig.updateUrl)));
      }
      catch (ActivityNotFoundException exception) {
        // The system chooser always opens, and tells the user that no app takes the link.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(AdConfig.updateUrl)), null));
      }
      return true;
    }




    else if (id == R.id.politic) {
      showPolicyDialog();
      return true;
    }

    else {

      for (int i = 0; i < menuItems.size(); i++) {
        if (menuItems.get(i).itemId == id) {
          listQuery = menuItems.get(i).url;
        }
      }

      // The offset and lastScrollEnd are reset before loadPage, so the request starts at
      // "&start=0" and scrolling can trigger paging again. A new listVersion makes a load still
      // running for the old list drop its rows and leave the offset alone.
      this.viewFlipper.setDisplayedChild(0);
      synchronized (this) {
        listVersion++;
        this.pageOffset = 0;
      }
      lastScrollEnd = 0;
      songs.clear();
      adapter.setSelectedPosition(-1);
      adapter.notifyDataSetChanged();
      loadPage();
    }
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Splits at the first stopChar. Every later stopChar is dropped, not kept, so "A - B-C" gives
   * "A" and "BC". Both parts are trimmed; with no stopChar the second part is empty, and a null
   * input is caught and yields two empty strings.
   */
  public String[] splitTitle(String s, String stopChar) {
    Boolean mainString = true;
      int i=0;
    String secondPart= "", firstPart ="";
    try {

      while (i < s.length()) {
        if (!s.substring(i, i + 1).equals(stopChar)) {

          if (mainString) {
            firstPart += s.substring(i, i + 1);
            } else {
            secondPart += s.substring(i, i + 1);
            }
        } else {
          mainString = false;
        }
        ++i;
      }
    } catch (Exception ex) {

    }

    firstPart = firstPart.trim();
    secondPart = secondPart.trim();
    return new String[] {firstPart,secondPart};
  }




  /**
   * Removes every row whose slot-5 id equals searchId, scanning by index.
   */
  public void removeFromPlaylist(String searchId) {
    for (int i=0;i<playlist.size();i++) {
      if (playlist.get(i)[5].equals(searchId)) {
        playlist.remove(i);
      }
    }
  }

  /**
   * Characters the file system rejects are stripped, and names longer than 50 characters become
   * the current time in milliseconds plus ".mp3". Without the storage permission it only asks for
   * it and returns, so the user must tap download again once it is granted.
   */
  public void downloadFile(String url,String toFile) {
    //Убираем из имени файла недопустимые символы

    String newToFile = toFile.replace("/","")
            .replace("\"","").replace("*","").
            replace("<","").replace(">","")
            .replace(":","").replace("?","");

    if (newToFile.length() > 50)
      newToFile = System.currentTimeMillis() + ".mp3";

    String []permissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    if (!hasPermissions(this,permissions)) {
      ActivityCompat.requestPermissions(this, permissions,1);
      return;
    }


    //Создаём, если конечно впервый раз скачиваем файл папку Download в папке пользователя
    File path = new File(Environment.getExternalStorageDirectory() + "/Download");
    if (!path.exists()) {
      path.mkdirs();
    }

    //Заканчиваем формировать ссылку до которой потом ДаунлоадМенеджер загрузит файл
    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
    req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
    req.setMimeType("audio/MP3");
    req.setDescription("Загрузка Файла...");
    req.setTitle(newToFile);
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, newToFile);

    DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    manager.enqueue(req);
    showInterstitialAd();
    Toast.makeText(getApplicationContext(), "Загрузка Файла", Toast.LENGTH_LONG).show();
  }

    /**
     * Same name building as downloadTrack, but the file goes through the in-app progress panel.
     */
    @Override
    public void downloadTrackWithProgress(int pos){
      downloadWithProgress(songs.get(pos)[2],songs.get(pos)[0] + " " + songs.get(pos)[1] + ".mp3");
    }

  /**
   * A progress row is inflated into the downloads panel, and the flipper switches to that panel.
   * PRDownloader callbacks update the row's title and bar with percent of bytes. The hide button
   * cancels by the returned id and empties the row.
   */
  public void downloadWithProgress(String url,String toFile) {

    if (ActivityCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
              new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
              1);
      return;
    }

    String newToFile = toFile.replace("/","")
            .replace("\"","").replace("*","").
                    replace("<","").replace(">","")
            .replace(":","")
            .replace("?","");

    if (newToFile.length() > 50)
      newToFile = System.currentTimeMillis() + ".mp3";

    // The row and its views are final so the listener callbacks below can update the same row
    // after this method returns.
    final RelativeLayout fList = (RelativeLayout)getLayoutInflater().inflate(R.layout.download_progress,null);
    final TextView title = (TextView)fList.findViewById(R.id.title);
    ImageView hide = (ImageView)fList.findViewById(R.id.hide);
    final String songTitle = newToFile;
    title.setText("Загрузка...");
    final  LinearLayout ll = (LinearLayout)this.findViewById(R.id.fordowns);

    final ProgressBar progress = (ProgressBar)fList.findViewById(R.id.progress_down);

    ll.addView(fList);


    String dirPath = Environment.getExternalStorageDirectory() + "/Download";

    Log.e("dirPath",dirPath);

    File path = new File(dirPath);
    if (!path.exists()) {
      path.mkdirs();
    }


    // Initialised on every call, right before the download is built.
    PRDownloader.initialize(getApplicationContext());
    final int downloadId = PRDownloader.download(url, dirPath, newToFile)
            .build()
            .setOnProgressListener(new OnProgressListener() {
              @Override
              public void onProgress(Progress progress2) {

                int value = percent(progress2.totalBytes,progress2.currentBytes);

                title.setText(value + " % - " + songTitle);
                progress.setProgress(value);
              }
            })
            .start(new OnDownloadListener() {
              @Override
              public void onDownloadComplete() {
                title.setText("Файл сохранен в Download");

              }

              @Override
              public void onError(Error error) {
                title.setText("Ошибка");

              }
            });

    hide.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PRDownloader.cancel(downloadId);
        fList.removeAllViews();
      }
    });

    viewFlipper.setDisplayedChild(1);
    showInterstitialAd();
  }

  /**
   * Bound to songs in onCreate; its selected position marks the playing row and is reset to -1
   * when a new list replaces the old one.
   */
  SongAdapter adapter;

  ViewFlipper viewFlipper;

  //Сколько треков уже загружено (смещение для следующей страницы)
  int pageOffset = 0;

  /**
   * Grows each time the list is replaced. A load started for an older list leaves pageOffset and
   * songs alone.
   */
  int listVersion = 0;

  //Подходит ли трек для проигрывания уже когда загрузился

  Boolean trackPrepared = false;

  /**
   * pageOffset counts rows already loaded for the current list, so the next request asks for
   * "&start=pageOffset"; for example, after a first page of 20 rows the next request uses
   * "&start=20". Each loader copies listVersion when it is built on the UI thread and compares it
   * again before changing shared state.
   */
  class TrackLoader extends AsyncTask<Void, Void, Void> {

    /**
     * Read again in doInBackground and in onPostExecute; a mismatch means the list was replaced
     * while this load ran.
     */
    int version = listVersion;
    /**
     * Set when the page had no play cells or the request failed, and used to offer the retry
     * dialog.
     */
    Boolean emptyResult = false;
    ArrayList<String[]> loadedTracks;
    /**
     * Set when the site answers that search results are still being prepared. This load then waits
     * 2 s, and onPostExecute starts a fresh load instead of showing the dialog.
     */
    Boolean needRetry = false;

    /**
     * Runs off the UI thread and only builds loadedTracks; songs is touched later on the UI
     * thread. Each td.play cell gives the url, id and title, and the matching td.song-time cell
     * gives duration and size by index, falling back to "--:--" and an empty size when that cell
     * is missing. Relative urls get siteUrl prefixed.
     */
    @Override
    protected Void doInBackground(Void... arg0) {
      try {

        loadedTracks = new ArrayList<String[]>();
        Document res = Jsoup.connect(siteUrl + "/" + listQuery + "&start=" + pageOffset)
                .timeout(10000).header("User-Agent", PlanA.userAgent).get();

        String body = res.html();
        String waitNotice = "Результаты поиска будут доступны в течении нескольких секунд";

        if (body.contains(waitNotice)) {
          needRetry = true;
          try {
            Thread.sleep(2000);
          } catch (Exception ex) {

          }
        }



        Elements playCells = res.select("td.play");
        Elements timeCells = res.select("td.song-time");

        int topElementSize = playCells.size();
        // i runs from pageOffset, but index = i - pageOffset always counts 0 to topElementSize - 1
        // within this page.
        for (int i=pageOffset;i<pageOffset + topElementSize; i++) {
          int index = i-pageOffset;
          String trackUrl = playCells.get(index).attr("data-file");
          String trackId = playCells.get(index).attr("id");

          if (!trackUrl.startsWith("http")) {
            trackUrl = siteUrl + trackUrl;
          }

          String[] splitTitle = splitTitle(playCells.get(index).attr("data-title"),"-");
          String duration = "--:--";
          String size = "";
          try {
            duration = timeCells.get(index).child(0).child(0).text();
            size = timeCells.get(index).child(2).child(0).text();
          }
          catch (Exception ex) {

          }


          String art = "";
          loadedTracks.add(new String[] {splitTitle[0],splitTitle[1],trackUrl,art,duration + "\n\n" + size,trackId});
        }

        if (topElementSize==0) {
          emptyResult = true;
        }
        else {
          // The offset grows only for the list this load was started for, under the same lock the
          // list-replacing code holds.
          synchronized (PlanA.this) {
            if (version == listVersion)
              pageOffset+=topElementSize;
          }
        }

      }
      catch (IOException e) {
        emptyResult = true;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      try {

        // UI updates are skipped once the activity is finishing. Rows are appended even when the
        // list is empty, which changes nothing. Rows for a list replaced since are dropped.
        if (!PlanA.this.isFinishing()) {
          footerProgress.setVisibility(View.GONE);
          if (version != listVersion) {
            super.onPostExecute(result);
            return;
          }
          songs.addAll(loadedTracks);
          adapter.notifyDataSetChanged();


          if (needRetry) {
            loadPage();
            super.onPostExecute(result);
            return;
          }

          if (emptyResult) {
            showRetryDialog();
          }
        }
      } catch (Exception ex) {
        Log.e("onPostExecute","UI failed");
      }
      super.onPostExecute(result);
    }
  }

  /**
   * The two special queries are served without the network and set their mode flags; any other
   * query clears both flags, shows the footer spinner and starts a new TrackLoader. Loads are not
   * serialised, so a second call while one runs starts another.
   */
  @SuppressLint("StaticFieldLeak")
  public void loadPage() {

    if (listQuery.equals("radio")) {
      radioMode = true;
      loadRadioStations();
      return;
    }
    else if (listQuery.equals("playlist")) {
      playlistMode = true;
      showPlaylist();
      return;
    }
    else {
      radioMode = false;
      playlistMode = false;
    }

    try {
      footerProgress.setVisibility(View.VISIBLE);
    } catch (Exception ex) {

    }

    TrackLoader loader = new TrackLoader();
    loader.execute();
  }

  /**
   * Stops at the last row; there is no wrap-around.
   */
  public void playNext() {
    if (songs.size() > currentIndex + 1) {
      currentIndex++;
      playCurrent();
    }
  }

  /**
   * Leaves player null, so later null checks in PlayClick, the theme methods and the focus
   * listener treat it as no track.
   */
  public void releasePlayer() {
    if (player!=null) {
      try {
        if (player.isPlaying()) {
          player.stop();
          player.reset();
          player.release();
        }
      }
      catch (Exception ex) {

      }
      try {

        player.release();
        player = null;
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }



  /**
   * trackPrepared is cleared before anything else, so seeks, starts and completions are ignored
   * until onPrepared runs for the new player. The User-Agent header is passed to the data source
   * so the stream request looks like the page requests. The button shows pause at once, before
   * preparation finishes.
   */
  public void playCurrent() {

    if (currentIndex >= songs.size())
      return;

    adapter.setSelectedPosition(currentIndex);
    adapter.notifyDataSetChanged();

    trackPrepared = false;

    try {
      trackUrl = songs.get(currentIndex)[2];

    releasePlayer();


      try {
        notificationViews.setTextViewText(R.id.songname, songs.get(currentIndex)[0] + " - " + songs.get(currentIndex)[1]);
      } catch (Exception ex){}

      setTitle(songs.get(currentIndex)[0]);
      player = new MediaPlayer();
      Map<String, String> headers= new HashMap<>();
      headers.put("User-Agent", userAgent);
      player.setDataSource(getApplicationContext(), Uri.parse(trackUrl), headers);
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
          bufferProgress = percent;
        }
      });
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);

      player.prepareAsync();

      updatePlayButton(true);
    } catch (IOException e) {
        e.printStackTrace();
    }
  }

  /**
   * Cannot be cancelled by tapping outside; the positive button calls loadPage again with the same
   * listQuery and offset.
   */
  public void showRetryDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setMessage("Запрос вернул пустой результат, но Вы можете попробовать ещё раз!")
            .setCancelable(false)
            .setPositiveButton("Попробовать еще раз",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        loadPage();
                      }
                    })
            .setNegativeButton("Отмена",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {

                      }
                    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Closes the navigation drawer first if it is open.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * A completion that arrives before preparation does not advance. MediaPlayer reports such a
   * completion after an error when no error listener is set.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (trackPrepared)
      playNext();
  }



  /**
   * Order matters here. The database must open before loadPlaylist, and toolbar and navigationView
   * must be found before applyDarkTheme, which uses them. The footer is added before setAdapter,
   * and songs and adapter exist before the first loadPage. A database that fails to open leaves an
   * empty playlist, because loadPlaylist swallows the error.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_plan);

    AdConfig.activity = this;

    try {
      AdConfig.database = DBFactory.open(this);
    } catch (SnappydbException e) {
    }

    try {

      showNotification(getString(R.string.app_name));

    } catch (Exception e) {
    }

    try {
      // The WebView's User-Agent replaces the built-in default and is then used by both the page
      // requests and the player.
      WebView webView = new WebView(this);
      PlanA.userAgent = webView.getSettings().getUserAgentString();
    } catch (Exception ex) {

    }
    viewFlipper = (ViewFlipper) findViewById(R.id.vf);
    fixedTime = (TextView)findViewById(R.id.fixed_time);
    musicTime = (TextView) findViewById(R.id.mus_time);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    if (isDarkTheme())
      applyDarkTheme();

    // The nav menu needs at least four top-level items with submenus. submenu 1 to 4 picks the
    // submenu, and any other value adds no item. itemId becomes the menu item id, so it must
    // differ from the fixed ids checked first in onNavigationItemSelected.
    Menu menu = navigationView.getMenu();
    Menu submenu1 = menu.getItem(0).getSubMenu();
    Menu submenu2 = menu.getItem(1).getSubMenu();
    Menu submenu3 = menu.getItem(2).getSubMenu();
    Menu submenu4 = menu.getItem(3).getSubMenu();

    menuItems = new ArrayList<MenuEntry>();

    menuItems.add(new MenuEntry(1,"Новинки","new.php?sort=0",1,R.drawable.new_music));

    menuItems.add(new MenuEntry(2,"Плейлист","playlist",1,R.drawable.playlist));

    menuItems.add(new MenuEntry(29,"Радио","radio",1,R.drawable.radio_menu));

    menuItems.add(new MenuEntry(3,"День","top?sort=0",2,R.drawable.popular));

    menuItems.add(new MenuEntry(4,"Неделя","top?sort=1",2,R.drawable.popular));


    menuItems.add(new MenuEntry(5,"Месяц","top?sort=3",2,R.drawable.popular));


    menuItems.add(new MenuEntry(6,"Поп","genre?genre_id=2",3,R.drawable.menunav));

    menuItems.add(new MenuEntry(7,"Рок","genre?genre_id=6",3,R.drawable.menunav));

    menuItems.add(new MenuEntry(8, "Рэп и хип-хоп", "genre?genre_id=3", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(9, "Альтернатива", "genre?genre_id=7", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(10,"Электроника","genre?genre_id=8",3,R.drawable.menunav));

    menuItems.add(new MenuEntry(11,"Шансон","genre?genre_id=14",3,R.drawable.menunav));


    menuItems.add(new MenuEntry(12, "Саундтреки", "genre?genre_id=4", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(13, "Метал", "genre?genre_id=10", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(14, "Классика", "genre?genre_id=28", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(15, "Танцевальная", "genre?genre_id=11", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(16, "Легкая", "genre?genre_id=16", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(17, "R’n’B", "genre?genre_id=19", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(18, "Джаз", "genre?genre_id=39", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(19, "Регги", "genre?genre_id=30", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(20, "Другое", "genre?genre_id=13", 3, R.drawable.menunav));

    menuItems.add(new MenuEntry(21, "HotCharts TOP-20", "charts/chart?idc=1", 4, R.drawable.top));

    menuItems.add(new MenuEntry(22, "Еврохит TOP-40", "charts/chart?idc=2", 4, R.drawable.top));

    menuItems.add(new MenuEntry(23, "Радио DFM: D-Чарт", "charts/chart?idc=3", 4, R.drawable.top));

    menuItems.add(new MenuEntry(24, "Big Love 20", "charts/chart?idc=5", 4, R.drawable.top));

    menuItems.add(new MenuEntry(25, "Shazam: Top 100", "charts/chart?idc=24", 4, R.drawable.top));

    menuItems.add(new MenuEntry(26, "SKY Парад", "charts/chart?idc=10", 4, R.drawable.top));

    menuItems.add(new MenuEntry(27, "Energy NRJ Hot 30", "charts/chart?idc=11", 4, R.drawable.top));


    menuItems.add(new MenuEntry(28, "SuperChart", "charts/chart?idc=22", 4, R.drawable.top));




    for (int i=0;i<menuItems.size();i++) {
      MenuItem item = null;
      if (menuItems.get(i).submenu == 1)
        item = submenu1.add(0, menuItems.get(i).itemId, Menu.NONE, menuItems.get(i).title);
      else if (menuItems.get(i).submenu == 2)
        item = submenu2.add(0, menuItems.get(i).itemId, Menu.NONE, menuItems.get(i).title);
      else if (menuItems.get(i).submenu == 3)
        item = submenu3.add(0, menuItems.get(i).itemId, Menu.NONE, menuItems.get(i).title);
      else if (menuItems.get(i).submenu == 4)
        item = submenu4.add(0, menuItems.get(i).itemId, Menu.NONE, menuItems.get(i).title);

      if (item != null)
        item.setIcon(menuItems.get(i).icon).setCheckable(true);
    }


    getSupportActionBar().setElevation(0.0F);


    searchMode = false;

    Bundle extras = new Bundle();
    extras.putString("max_ad_content_rating", "MA");

    // The flag picks either an AdMob smart banner added to the layout in code or the Yandex banner
    // view already in the layout.
    if (!AdConfig.useAlternateAds) {
      com.google.android.gms.ads.AdView mAdView = new com.google.android.gms.ads.AdView(this);
      mAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

      mAdView.setAdUnitId(AdConfig.bannerAdId);
      ((RelativeLayout)this.findViewById(R.id.forad)).addView(mAdView);

      com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
              .addNetworkExtrasBundle(AdMobAdapter.class,extras)
              .build();
      mAdView.loadAd(adRequest);
    }
    else {
      AdView mAdView = (AdView) findViewById(R.id.banner_view);
      mAdView.setBlockId(AdConfig.bannerAdId);
      mAdView.setAdSize(AdSize.BANNER_320x50);
      AdRequest r = AdRequest.builder().build();
      mAdView.loadAd(r);
    }

    String []permissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    // Asked once at startup; the result only shows a toast in onRequestPermissionsResult.
    if (!hasPermissions(this,permissions)) {
      ActivityCompat.requestPermissions(this, permissions,1);
    }

    loadPlaylist();


    this.songs = new ArrayList<String[]>();
    listView = (ListView) findViewById(R.id.list);


    footerProgress = (ProgressBar) getLayoutInflater().inflate(R.layout.progressfooter, null);
    footerProgress.setVisibility(View.GONE);
    listView.addFooterView(footerProgress, null, false);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads only when the last visible row is the last row (the footer counts) and that end
        // has not triggered before. For example, 20 rows plus the footer make 21; first visible 12
        // plus 9 visible equals 21, so lastScrollEnd becomes 21 and a page loads, and repeated
        // events with the same end are skipped.
        if (firstVisibleItem + visibleItemCount == totalItemCount && lastScrollEnd != firstVisibleItem + visibleItemCount) {
          lastScrollEnd = firstVisibleItem + visibleItemCount;
          loadMoreIfNeeded();

        }
      }

      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }
    });

    adapter = new SongAdapter(this, songs);
    listView.setAdapter(adapter);
    seekBar = (SeekBar)findViewById(R.id.seekBar);
    seekBar.setOnSeekBarChangeListener(new SeekListener());

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      @SuppressWarnings("unchecked")
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        currentIndex = position;

        playCurrent();

      }
    });

    loadPage();
    requestAudioFocus();

    // The theme switch lives in the navigation header; it is checked before the listener is set,
    // so restoring the saved state does not re-apply the theme or show an ad.
    Switch sw = (Switch) ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0)
            .findViewById(R.id.change_theme);

    if (isDarkTheme())
      sw.setChecked(true);

    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
          applyDarkTheme();
        else
          applyLightTheme();
        showInterstitialAd();
        saveDarkTheme(isChecked);
      }
    });


  }

  /**
   * Hidden by default, shown by loadPage and hidden again in onPostExecute, including for loads
   * whose rows are dropped.
   */
  ProgressBar footerProgress;
  TextView musicTime;
  TextView fixedTime;

  /**
   * End position of the last scroll that triggered paging; reset to 0 whenever the list is
   * replaced.
   */
  int lastScrollEnd;

  /**
   * The one list the adapter shows; each list change clears it in place, and it is never swapped,
   * because the adapter holds this reference.
   */
  ArrayList<String[]> songs;
  Toolbar toolbar;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_search, menu);

    // The query is URL-encoded into a search path that the page request then extends with
    // "&start=N".
    final SearchView searchView = (SearchView)menu.findItem(R.id.menuSearch).getActionView();

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {


      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }

      // Clears the rows, offset and lastScrollEnd before loading, so the first results page
      // starts at 0 and scrolling can page again. A load still running drops its rows.
      // Returning false keeps SearchView's own handling.
      @Override
      public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        searchMode = true;
        synchronized (PlanA.this) {
          listVersion++;
          pageOffset = 0;
        }
        lastScrollEnd = 0;
        songs.clear();
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
        listQuery = "search?_pjax=%23mcont&q=" + Uri.encode(query);
        viewFlipper.setDisplayedChild(0);
        loadPage();



        return false;
      }
    });
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    try {
      // Notification, database, player, progress loop and audio focus are all released here, each
      // failure ignored so the rest still runs.
      notificationManager.cancelAll();
    }
    catch (Exception e) {

    }

    try {
      AdConfig.database.close();
    } catch (SnappydbException e) {
    }

    releasePlayer();
    handler.removeCallbacks(progressTask);
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusChangeListener);
    super.onDestroy();
  }

  //Обработчик нажатия кнопок
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The first back press only arms a 2 s window and shows a hint; a second press within it
    // releases the player and finishes. Both presses are consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {

      if (backPressedOnce) {
        if (player != null) {
          player.release();
        }
        finish();

        return true;

      }
      backPressedOnce = true;
      Toast.makeText(this, "Нажмите ещё раз для выхода!", Toast.LENGTH_SHORT).show();
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          backPressedOnce = false;
        }
      }, 2000);

      return true;


    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Switches between the song list and the download progress panel.
    if (id==R.id.download) {
      viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild()==0 ? 1 : 0);
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * The notification is posted only if a track is playing; a null player throws here, and the
   * catch absorbs it.
   */
  @Override
  protected void onPause() {
    inBackground = true;
    try
    {

      if (player.isPlaying()) {
        notificationManager.notify(1, notification);
      }
    } catch (Exception ex) {

    }
    super.onPause();
  }

  /**
   * Marks the track ready, sizes the seek bar to the duration in milliseconds, starts playback and
   * starts the progress loop.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onPrepared(MediaPlayer mp) {
    trackPrepared = true;
    seekBar.setMax(player.getDuration());
    mp.start();
    handler.postDelayed(progressTask, 100);
  }

  /**
   * Request code 1 is used by every permission request in this activity; only the first result is
   * checked.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        String text = "";
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          text = "Загрузка файлов разрешен";
        } else {
          text = "Вы запретили загрузку файлов";
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
    }

  }

  /**
   * Coming back to the app hides the notification.
   */
  @Override
  protected void onResume() {
    inBackground = false;
    try {
      notificationManager.cancelAll();
    }
    catch (Exception e) {

    }
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * The rows added are the same array objects held in playlist, so songs and playlist share them.
   */
  public void showPlaylist() {
    songs.clear();
    adapter.notifyDataSetChanged();
    for (int i=0;i<playlist.size();i++) {
      songs.add(playlist.get(i));
    }
    adapter.notifyDataSetChanged();
  }



  /**
   * If the read fails, as when the key is missing or the database did not open, playlist stays an
   * empty list.
   */
  public void loadPlaylist() {
    ArrayList<String[]> storage = new ArrayList<String[]>();
    try {
      // The database returns a raw ArrayList, taken here as a list of String arrays.
      storage = AdConfig.database.getObject("playlist", ArrayList.class);
    } catch (Exception ed) {

    }

    playlist = storage;
  }

  /**
   * Write failures are ignored, so a failed save leaves only the in-memory playlist.
   */
  public void savePlaylist() {
    try{
      AdConfig.database.put("playlist", playlist);
    }
    catch (Exception e) {

    }
  }

  /**
   * Index into songs of the row that plays or is about to play; playCurrent checks it against the
   * list size first.
   */
  int currentIndex=0;

  /**
   * The tapped item index goes to the Policy activity as a string extra "position", "0" or "1",
   * after the notification is cleared.
   */
  public void showPolicyDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Пользовательское соглашение");
    builder.setItems(new String[]{"Политика конфиденциальности", "Правообладателям"}, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        try {
          notificationManager.cancelAll();
        } catch (Exception ex) {

        }
        Intent myIntent = new Intent(PlanA.this, Policy.class);
        myIntent.putExtra("position", (which + ""));
        PlanA.this.startActivity(myIntent);
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }


  /**
   * Fills songs with a fixed station list in the same six-slot row layout, with the stream url in
   * slot 2, so playCurrent and the download actions work unchanged. Each station has its own
   * negative id in slot 5 for the playlist checks.
   */
  public void loadRadioStations() {
    songs.clear();
    adapter.notifyDataSetChanged();

    songs.add(new String[] {"XIT FM","Киев","http://195.95.206.17/HitFM","http://z1.fm/userdata/radio/20c36a401d69c001e5c39dccddc6a0d4.jpg","","-1"});
    songs.add(new String[] {"Europa Plus","Москва","http://ep256.hostingradio.ru:8052/europaplus256.mp3","http://z1.fm/userdata/radio/9dafb8fae7d990a8a8236660205c6b92.jpg","","-2"});
    songs.add(new String[] {"Russian Mix","Санкт-Петербург","http://air.radiorecord.ru:8102/rus_320","http://z1.fm/userdata/radio/9dd6987a6cb17cfa8bf92d0940515cfc.jpg","","-3"});
    songs.add(new String[] {"Супердискотэка 90-х","Санкт-Петербург","http://online.radiorecord.ru:8102/sd90_128","http://z1.fm/userdata/radio/745bbd94f784798b5c87c92c271b94a2.jpg","","-4"});
    songs.add(new String[] {"Русское Радио","Киев","http://online-rusradio.tavrmedia.ua:8000/RusRadio","http://z1.fm/userdata/radio/9b68b61093b18828eeb56f3e37f5cf83.jpg","","-5"});
    songs.add(new String[] {"Kiss Fm","Киев","http://online-kissfm.tavrmedia.ua/KissFM","http://z1.fm/userdata/radio/694e7fbc2a803dc542fc3796eae33983.jpg","","-6"});
    songs.add(new String[] {"Nrj","Москва","http://ic2.101.ru:8000/v1_1","http://z1.fm/userdata/radio/1e26fb4a082d0c8118756e6a1a732abe.jpg","","-7"});
    songs.add(new String[] {"Русское Радио","Москва","http://rmgradio.gcdn.co/rr_m.mp3","http://z1.fm/userdata/radio/d72b5868112abd62fffd886b11d4e0ea.jpg","","-8"});
    songs.add(new String[] {"Record","Санкт-Петербург","http://online.radiorecord.ru:8101/rr_128","http://z1.fm/userdata/radio/65f86ce09276af769efbb69aca52c41e.jpg","","-9"});
    songs.add(new String[] {"Золотой Граммофон","Москва","http://icecast.russkoeradio.cdnvideo.ru/st31.mp3","http://z1.fm/userdata/radio/0c380df825f691c7af83afadc027efd6.jpg","","-10"});
    songs.add(new String[] {"Nrj","Киев","http://myradio.ua:8000/europaplusfm128.mp3","http://z1.fm/userdata/radio/76d5481fadb964f0e259436204185300.jpg","","-11"});
    songs.add(new String[] {"Люкс Фм","Киев","http://icecastdc.luxnet.ua/lux","http://z1.fm/userdata/radio/89a595c0e3a45971e7cdf51ef223a42d.jpg","","-12"});
    songs.add(new String[] {"Dfm Russian Dance","Москва","http://icecast.radiodfm.cdnvideo.ru/st03.mp3","http://z1.fm/userdata/radio/7b0ca56823082e2edbd51632a5691914.jpg","","-13"});
    songs.add(new String[] {"Record Rock","Санкт-Петербург","http://air.radiorecord.ru:8102/rock_320","http://z1.fm/userdata/radio/5b6dd0bc2a1dbe0a0c78935532d2674f.jpg","","-14"});
    songs.add(new String[] {"Авторадио","Киев","http://cast.radiogroup.com.ua:8000/avtoradio","http://z1.fm/userdata/radio/8aef40b5d92529cc5af6128629ada190.jpg","","-15"});
    adapter.notifyDataSetChanged();
  }

  /**
   * Defaults to the light theme when nothing has been saved.
   */
  public Boolean isDarkTheme() {
    SharedPreferences sPref;

    sPref = getSharedPreferences("zk", MODE_PRIVATE);
    return sPref.getBoolean("dark",false);
  }

  /**
   * A new ad object is built on every call and shown as soon as it loads. The same flag as the
   * banner picks the SDK, and the ad ids come from AdConfig.
   */
  public void showInterstitialAd() {

    Bundle extras = new Bundle();
    extras.putString("max_ad_content_rating", "MA");

    if (!AdConfig.useAlternateAds) {
      final com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(PlanA.this);
      interstitial.setAdUnitId(AdConfig.interstitialAdId);
      interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
          interstitial.show();
        }
      });

      com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
              .addNetworkExtrasBundle(AdMobAdapter.class,extras)
              .build();



      interstitial.loadAd(adRequest);
    }
    else {
      final InterstitialAd interstitialAd = new InterstitialAd(this);
      interstitialAd.setBlockId(AdConfig.interstitialAdId);
      final AdRequest adRequest = AdRequest.builder().build();
      interstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
        @Override
        public void onInterstitialLoaded() {
          interstitialAd.show();
        }
      });
      interstitialAd.loadAd(adRequest);

    }

  }

}
