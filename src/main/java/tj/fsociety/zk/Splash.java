/*
 * Launch screen that fetches a JSON config on a background task, with 10-second connect, write and
 * read timeouts. A response that parses and holds an integer lastversion is cached in
 * SharedPreferences with the day's date. The config then overwrites the ad ids, update link and
 * ad-network switch in AdConfig and picks the next screen: PlanA by default, PlanB or RadioAct
 * when flagged. A lastversion above this build's shows an update dialog instead of moving on, and
 * any JSON error falls back to PlanA.
 */
package tj.fsociety.zk;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import new2.zk.fm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash  extends AppCompatActivity {
    /**
     * Every key is read before any branch, so a missing or mistyped key throws before
     * targetActivity changes and the catch always opens PlanA; AdConfig fields assigned before the
     * failing key keep their new values.
     */
    public void handleVersionResponse(String resp) {
        Class targetActivity = PlanA.class;
        JSONObject obj = null;
        try {
            obj = new JSONObject(resp);
            int lastVersion = obj.getInt("lastversion");
            Boolean planB = obj.getBoolean("planB");
            Boolean planC = obj.getBoolean("planC");
            AdConfig.updateUrl = obj.getString("package");
            AdConfig.bannerAdId = obj.getString("sbanner");
            AdConfig.interstitialAdId = obj.getString("bbanner");
            AdConfig.useAlternateAds = obj.getBoolean("adsPlanB");

            if (planB) {
                targetActivity = PlanB.class;
            }
            // planC is checked last, so when both flags are true RadioAct wins.
            if (planC) {
                targetActivity = RadioAct.class;
            }

            // 4 is the version of this build
            if (lastVersion > 4) {
                // Shows the dialog without finishing, so the splash stays underneath and no next
                // screen is started.
                showUpdateDialog();
            } else {
                startActivity(new Intent(this, targetActivity));
                finish();
            }
        } catch (JSONException e) {
            startActivity(new Intent(this, targetActivity));
            finish();
        }
    }

    /**
     * Stores the raw response and today's date, formatted as four-digit year, month and day joined
     * by dots, in the private zk preferences; apply writes them asynchronously.
     */
    public void saveResponse(String resp) {
        SharedPreferences prefs = getSharedPreferences("zk", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("response", resp);
        String date = new SimpleDateFormat("yyyy.MM.dd").format(Calendar.getInstance().getTime());
        edit.putString("date", date);
        edit.apply();
    }

    @SuppressLint("StaticFieldLeak")
    public void checkVersion() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Shared between doInBackground and onPostExecute; AsyncTask runs the latter on the
            // main thread after the former returns, so no extra locking is needed.
            String result = "";
            @Override
            protected Void doInBackground(Void... voids) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(10L, TimeUnit.SECONDS)
                        .readTimeout(10L, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder().url("https://appconfig.example/zk.json").get().build();

                try {
                    // Any IOException, timeouts included, resets result, so the parse below fails
                    // and the flow falls back to PlanA.
                    result = client.newCall(request).execute().body().string();
                } catch (IOException e) {
                    result = "";
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.e("check_version", result);
                try {
                    // Parsing and reading lastversion only validate the response; any exception
                    // skips caching, and handleVersionResponse runs either way.
                    JSONObject versionObj = new JSONObject(result);
                    int lastVersion = versionObj.getInt("lastversion");
                    saveResponse(result);

                } catch (Exception e) {
                }
                handleVersionResponse(result);
                super.onPostExecute(aVoid);
            }
        };

        task.execute();
    }

    /**
     * The single button opens the update link from config, falling back to a chooser when no app
     * handles it.
     */
    public void showUpdateDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme).setMessage("Ваша версия приложения устарела, требуется обновление").setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AdConfig.updateUrl)));
                } catch (ActivityNotFoundException anfe) {
                    // The system chooser always opens, and tells the user that no app takes the link.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(AdConfig.updateUrl)), null));
                }
            }
        }).create().show();
    }

    /**
     * Every launch goes through checkVersion, so the next screen opens only after the request
     * completes or times out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        checkVersion();
    }
}
