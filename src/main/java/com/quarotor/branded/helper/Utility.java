package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.TypedValue;

import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

import io.realm.Realm;

/**
 * Helpers shared by the screens, services and receivers.
 */
public class Utility {

    private static final String APP_SCHEME = "app://";
    private static final String YOUTUBE_LINK = APP_SCHEME + "youtube/";
    private static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch?v=";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static String buildBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }

    /**
     * Cuts the value to at most length characters.
     */
    public static String truncate(String value, int length) {
        // Null and short values come back unchanged; truncate("abcdef", 3) is "abc". A negative
        // length throws.
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length);
    }

    /**
     * The ad unit of a section of the app, e.g. "/network/app/homepage".
     */
    public static String buildDFPPath(String section, Context context) {
        return context.getString(R.string.dfp_ad_unit_prefix) + "/" + section;
    }

    public static int pixelsFromDP(Context context, float dp) {
        // The cast drops the fraction: at density 1.5, 10dp is 15 and 1dp is 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Opens a link: a web page in the browser, "app://youtube/<id>" as that video's watch page.
     * Other app:// links name screens this app does not hold, and are left alone.
     */
    public static void deepLink(String url, String title, MainActivity activity, Realm realm) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (url.startsWith(YOUTUBE_LINK)) {
            url = YOUTUBE_WATCH_URL + url.substring(YOUTUBE_LINK.length());
        } else if (url.startsWith(APP_SCHEME)) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
