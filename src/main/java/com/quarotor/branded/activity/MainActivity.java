/*
 * Draws the home feed from what Realm already holds, then fetches the feed, rebuilds the stored
 * rows in one transaction and redraws from Realm, so a failed fetch leaves the last saved feed on
 * screen. The screen's Realm instance lives from onCreate to onDestroy and serves every read and
 * write here. The listen-live button only sends intents to StreamService, and its label follows
 * the shared player state in BrandedApplication. Push payloads from the launching intent or
 * onNewIntent go to Utility.deepLink.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.adapter.MainAdapter;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.HomeButton;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: the station's homepage feed (grid, more button and latest articles) and the
 * listen-live control. It also opens the link of a push it is started with.
 */
public class MainActivity extends Activity {

    /**
     * Each is both a key under the feed's requiredSections and the value stored in
     * ArticleSummary.widget, which showHomepage filters on.
     */
    private static final String GRID_WIDGET = "widget_grid";
    private static final String LATEST_WIDGET = "widget_latest";

    private Realm realm;
    private MainAdapter adapter;
    private Button listenLiveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        realm = Realm.getDefaultInstance();

        adapter = new MainAdapter(this);
        ((ListView) findViewById(R.id.homeListView)).setAdapter(adapter);
        // Shows whatever an earlier load saved before the network answers.
        showHomepage();

        listenLiveButton = findViewById(R.id.listenLiveButton);
        listenLiveButton.setOnClickListener(v -> toggleListenLive());

        loadHomepage();
        openPushLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent returns this push rather than the intent that first started
        // the screen.
        setIntent(intent);
        openPushLink(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BrandedApplication.getContext().setInBackground(false);
        // Reads the player again, since the notification or another screen may have changed it
        // while this one was stopped.
        updateListenLiveButton();
    }

    @Override
    protected void onStop() {
        BrandedApplication.getContext().setInBackground(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private boolean isLivePlaying() {
        BrandedApplication application = BrandedApplication.getContext();
        // A podcast uses the same player, so playing alone is not enough; the podcast flag has to
        // be false too.
        return application.isPlaying() && !application.isPodcastPlaying();
    }

    private void updateListenLiveButton() {
        listenLiveButton.setText(isLivePlaying() ? R.string.stop_live : R.string.listen_live);
    }

    /**
     * Sends play or stop to StreamService, as the lock-screen control does.
     */
    private void toggleListenLive() {
        // Read before sending: the service acts asynchronously, so the label below is set from the
        // requested state and corrected at the next onStart.
        boolean stop = isLivePlaying();
        Intent intent = new Intent(this, StreamService.class);
        intent.setAction(stop ? StreamService.ACTION_PLAYER_STOP : StreamService.ACTION_PLAYER_PLAY);
        ContextCompat.startForegroundService(this, intent);
        Analytics.getInstance(this).trackFirebaseStreamingPlayerEvent(stop ? "pause" : "play", "home screen", this);
        listenLiveButton.setText(stop ? R.string.listen_live : R.string.stop_live);
    }

    private void loadHomepage() {
        BrandedJsonObjectRequest request = new BrandedJsonObjectRequest(this, Request.Method.GET,
                Utility.buildBaseUrl(this) + "/app-homepage/", null, response -> {
            // The response can arrive after onDestroy closed realm, and writing to a closed
            // instance would throw.
            if (!isDestroyed()) {
                saveHomepage(response);
                showHomepage();
            }
        }, error -> System.out.println("HOMEPAGE FAILED: " + error));
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Replaces the stored articles, buttons, streaming player and settings with the feed's.
     */
    private void saveHomepage(JSONObject response) {
        // One transaction for delete and rebuild, so queries never see old and new rows mixed.
        realm.beginTransaction();
        try {
            realm.where(ArticleSummary.class).findAll().deleteAllFromRealm();
            realm.where(HomeButton.class).findAll().deleteAllFromRealm();
            realm.where(StreamingPlayer.class).findAll().deleteAllFromRealm();
            realm.where(Setting.class).findAll().deleteAllFromRealm();

            // getJSONObject and getJSONArray throw for a missing key and end the rebuild;
            // optString and optBoolean give their defaults instead, so a missing article field
            // never stops it.
            JSONObject sections = response.getJSONObject("requiredSections");
            // Grid and latest articles share one table, told apart by the widget value set below.
            for (String widget : new String[]{GRID_WIDGET, LATEST_WIDGET}) {
                JSONArray articles = sections.getJSONObject(widget).getJSONArray("articles");
                for (int i = 0; i < articles.length(); i++) {
                    JSONObject article = articles.getJSONObject(i);
                    ArticleSummary summary = realm.createObject(ArticleSummary.class);
                    summary.setWidget(widget);
                    summary.setId(article.optString("id"));
                    summary.setTitle(article.optString("title"));
                    summary.setThumbnail(article.optString("thumbnail"));
                    summary.setUrl(article.optString("url"));
                    summary.setDate(article.optString("date"));
                    summary.setUpdatedDate(article.optBoolean("updatedDate"));
                }
            }
            JSONArray buttons = sections.getJSONObject("widget_buttons").getJSONArray("articles");
            for (int i = 0; i < buttons.length(); i++) {
                HomeButton button = realm.createObject(HomeButton.class);
                button.setLink_text(buttons.getJSONObject(i).optString("link_text"));
                button.setLink_url(buttons.getJSONObject(i).optString("link_url"));
            }
            realm.createObject(StreamingPlayer.class).setHlsUrl(response.getJSONObject("streamingPlayer").getString("hlsUrl"));
            JSONArray settings = response.getJSONArray("settings");
            for (int i = 0; i < settings.length(); i++) {
                Setting setting = realm.createObject(Setting.class);
                setting.setSettingName(settings.getJSONObject(i).optString("settingName"));
                setting.setSettingValue(settings.getJSONObject(i).optString("settingValue"));
            }
        } catch (JSONException e) {
            // The finally block still commits: rows deleted above stay deleted and only rows
            // created before the failing key are kept, e.g. a missing settings array keeps
            // articles, buttons and the stream row but no settings.
            e.printStackTrace();
        } finally {
            realm.commitTransaction();
        }
    }

    private void showHomepage() {
        adapter.setData(realm.where(ArticleSummary.class).equalTo("widget", LATEST_WIDGET).findAll(),
                realm.where(ArticleSummary.class).equalTo("widget", GRID_WIDGET).findAll(),
                realm.where(HomeButton.class).findAll());
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the url of the push payload ("com.parse.Data") the screen was started with.
     */
    private void openPushLink(Intent intent) {
        String data = intent.getStringExtra("com.parse.Data");
        // Intents without a push payload, such as a plain launcher start, stop here.
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            // A payload without a url gives optString's default, which deepLink treats as nothing
            // to open.
            Utility.deepLink(json.optString("url"), json.optString("title"), this, realm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
