/*
 * Drives the home screen through Robolectric, launching MainActivity from the package's launcher
 * intent. Each test empties the store, starts a StationServer, and then takes one of two paths: it
 * waits for the fetched feed to fill the ListView, or it stops the server and seeds Realm so the
 * rows come from stored data alone. The checks cover row order, one ad row after each run of five
 * articles, how ad views survive recycling, the links opened by grid tiles and the button, and the
 * Listen Live button's service start and analytics event.
 */
package com.quarotor.branded.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.adapter.GridAdapter;
import com.quarotor.branded.adapter.MainAdapter;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.HomeButton;
import com.quarotor.branded.service.StreamService;
import com.quarotor.branded.service.StreamServiceTest;
import com.quarotor.branded.station.StationServer;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowFirebaseAnalytics.class)
public class MainActivityTest {

    /**
     * Started fresh in setUp; tests that stop it themselves to force a failed fetch get a second
     * stop call in tearDown.
     */
    private StationServer station;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears earlier tests' Realm rows before the server starts, so the rows on screen come
        // only from this test's feed or seeded data.
        TestSupport.reset();
        station = StationServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // getmPlayer stays null unless a test played something; releasing the app-wide player
        // keeps playback from running into the next test.
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
        }
        station.stop();
    }

    private MainActivity launch() {
        // setup() below takes the activity through create, start and resume, so its views exist as
        // soon as launch returns.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter inflate and bind a new view each time, so
        // any position can be inspected without the ListView laying it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListShowsTheFeed() throws Exception {
        ListView list = launch().findViewById(R.id.homeListView);
        // The grid and more-button rows exist before the feed arrives, so a count above 2 shows
        // that the fetched articles have been added.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 2);

        // grid, more button, articles 1-5, ad, articles 6-7
        assertEquals(10, list.getAdapter().getCount());
        // Plain article rows are expected to report view type 0; with seven articles the ad falls
        // at position 7, after articles 1 to 5 at positions 2 to 6.
        int[] types = {MainAdapter.TYPE_GRID, MainAdapter.TYPE_MORE_BUTTON, 0, 0, 0, 0, 0, MainAdapter.TYPE_AD, 0, 0};
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], list.getAdapter().getItemViewType(i));
        }
        RecyclerView grid = row(list, 0).findViewById(R.id.gridLayout);
        // The grid row's RecyclerView holds the feed's three grid tiles.
        assertEquals(3, grid.getAdapter().getItemCount());

        View more = row(list, 1);
        assertEquals(View.VISIBLE, more.findViewById(R.id.buttonContainer).getVisibility());
        assertEquals("More Stories", text(more, R.id.button));

        assertEquals("New Single Tops the Chart", text(row(list, 2), R.id.titleTextView));
        assertEquals("Holiday Toy Drive Returns", text(row(list, 3), R.id.titleTextView));
        // An updated article's subtitle starts with "UPDATED: ", while other subtitles give an age
        // ending in " AGO".
        assertTrue(text(row(list, 3), R.id.subTitleTextView).startsWith("UPDATED: "));
        assertTrue(text(row(list, 4), R.id.subTitleTextView).endsWith(" AGO"));
        // Positions 8 and 9 follow the ad at 7, so they hold the sixth and seventh articles.
        assertEquals("Listener Picks of the Year", text(row(list, 8), R.id.titleTextView));
        assertEquals("Weekend Events Around Town", text(row(list, 9), R.id.titleTextView));
    }

    @Test
    public void failedFeedLeavesTheTopRowsAndNoMoreButtonWithoutGrid() throws Exception {
        // With the server down the fetch fails, and the list shows only what is stored: here a
        // HomeButton with link text and no grid tiles.
        station.stop();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        HomeButton button = realm.createObject(HomeButton.class);
        button.setLink_text("More Stories");
        realm.commitTransaction();
        realm.close();

        ListView list = launch().findViewById(R.id.homeListView);
        // A failed fetch changes nothing that waitFor could watch for, so the looper simply runs
        // for a fixed second.
        TestSupport.idle(1000);

        // Only the two top rows remain, and with no grid tiles the more-button container is GONE
        // even though the stored button has link text.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.buttonContainer).getVisibility());
    }

    @Test
    public void elevenArticlesEachHaveTheirRow() throws Exception {
        // Only the 11 stored articles feed the list, and its rows are counted straight after
        // launch with no wait.
        station.stop();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int i = 1; i <= 11; i++) {
            ArticleSummary article = realm.createObject(ArticleSummary.class);
            // widget_latest puts a stored article among the article rows; widget_grid, used
            // further down, puts it in the grid.
            article.setWidget("widget_latest");
            article.setTitle("Article " + i);
            article.setDate("2026-12-01 10:00:00 -0500");
        }
        realm.commitTransaction();
        realm.close();
        ListView list = launch().findViewById(R.id.homeListView);

        // grid, more button, articles 1-5, ad, articles 6-10, ad, article 11
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Article 10", text(row(list, 12), R.id.titleTextView));
        assertEquals("Article 11", text(row(list, 14), R.id.titleTextView));

        // an ad row recycled for the other ad position, and back, holds that position's one ad
        View adRow = row(list, 7);
        ViewGroup ads = adRow.findViewById(R.id.publisherAdViewContainer);
        View seventhRowsAd = ads.getChildAt(0);
        list.getAdapter().getView(13, adRow, list);
        assertEquals(1, ads.getChildCount());
        assertNotSame(seventhRowsAd, ads.getChildAt(0));
        list.getAdapter().getView(7, adRow, list);
        assertEquals(1, ads.getChildCount());
        assertSame(seventhRowsAd, ads.getChildAt(0));
    }

    @Test
    public void gridTilesAndMoreButtonOpenTheirLinks() throws Exception {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.homeListView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 2);

        RecyclerView grid = row(list, 0).findViewById(R.id.gridLayout);
        // A RecyclerView makes no child views until it is measured and laid out, so getChildAt and
        // performClick need this 1080-pixel-wide pass first.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        grid.getChildAt(0).performClick();
        // A tile click starts an activity whose data string is that tile's link; children 0 and 2
        // are the first and third tiles.
        assertEquals("http://www.station.example/concerts/", shadowOf(activity).getNextStartedActivity().getDataString());
        grid.getChildAt(2).performClick();
        assertEquals("https://www.youtube.com/watch?v=abc123XYZ", shadowOf(activity).getNextStartedActivity().getDataString());

        ((Button) row(list, 1).findViewById(R.id.button)).performClick();
        // The more button sends an ACTION_VIEW intent for the news section link.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.station.example/news/", opened.getDataString());
    }

    @Test
    public void gridSkipsItsAdCellsWhenOpeningTiles() throws Exception {
        // The grid is built from eight stored widget_grid tiles only, with no fetched feed.
        station.stop();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int i = 0; i < 8; i++) {
            ArticleSummary tile = realm.createObject(ArticleSummary.class);
            tile.setWidget("widget_grid");
            tile.setTitle("Tile " + i);
            tile.setUrl("http://www.station.example/tiles/" + i);
        }
        realm.commitTransaction();
        realm.close();
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.homeListView);

        RecyclerView grid = row(list, 0).findViewById(R.id.gridLayout);
        // Trace: the grid holds 8 tiles plus one ad cell at adapter position 7, so 9 items. The
        // tile after the ad sits at position 8 but is tile 7, and clicking it must open tile 7's
        // link, skipping the ad cell when position maps to tile.
        assertEquals(9, grid.getAdapter().getItemCount());
        assertEquals(GridAdapter.TYPE_AD, grid.getAdapter().getItemViewType(7));
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        // The ad cell makes child index and adapter position differ, so the holder is found by
        // adapter position.
        grid.findViewHolderForAdapterPosition(8).itemView.performClick();
        assertEquals("http://www.station.example/tiles/7", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void listenLiveButtonPlaysTheFeedsStreamAndStopsIt() throws Exception {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.homeListView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 2);
        // The Listen Live button belongs to the activity layout, not to a list row.
        Button listenLive = activity.findViewById(R.id.listenLiveButton);
        assertEquals("Listen Live", listenLive.getText().toString());

        listenLive.performClick();
        // Robolectric records the service start without running the service; the test then builds
        // StreamService itself from this same intent.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_PLAY, play.getAction());
        assertEquals("Stop", listenLive.getText().toString());
        // The first analytics event logged by the click is streaming_player.
        assertEquals("streaming_player", TestSupport.events.get(0));

        // the host starts the service the button asked for; the feed's stream plays its songs
        StreamService service = Robolectric.buildService(StreamService.class, play).create().startCommand(0, 1).get();
        BrandedApplication branded = BrandedApplication.getContext();
        // Playback is shared through BrandedApplication, so readiness is read from the app-wide
        // player.
        TestSupport.waitFor(() -> branded.getmPlayer() != null && branded.getmPlayer().getPlaybackState() == Player.STATE_READY);
        // The notification's text must become one of the songs in the stream's metadata, as listed
        // in StreamServiceTest.
        TestSupport.waitFor(() -> StreamServiceTest.CATALOG_SONGS.contains(StreamServiceTest.text(service)));
        assertNull(branded.getmPlayer().getPlayerError());

        listenLive.performClick();
        // A second click toggles the button: it asks the service to stop and puts the label back
        // to Listen Live.
        assertEquals(StreamService.ACTION_PLAYER_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals("Listen Live", listenLive.getText().toString());
    }
}
