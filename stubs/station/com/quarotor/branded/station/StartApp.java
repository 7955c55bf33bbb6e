/*
 * The app's start with Robolectric as its host (README: `mvn test -Dtest=StartApp`): starts the
 * station stand-in, launches MainActivity from the launcher intent, waits for the homepage feed,
 * prints each row of the home list and writes a screenshot to target/home-screen.png.
 */
package com.quarotor.branded.station;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;



import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.adapter.MainAdapter;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StationServer station = StationServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
            ListView list = controller.get().findViewById(R.id.homeListView);
            long end = System.currentTimeMillis() + 20000;
            while (list.getAdapter().getCount() <= 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            for (int i = 0; i < 50; i++) { // let the images arrive
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                View row = list.getAdapter().getView(position, null, list);
                System.out.println("ROW " + position + " " + typeName(list.getAdapter().getItemViewType(position)) + ": " + text(row));
            }
            View screen = controller.get().getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 2160);
            Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/home-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("SCREENSHOT target/home-screen.png");
        } finally {
            station.stop();
        }
    }

    private static String typeName(int type) {
        switch (type) {
            case MainAdapter.TYPE_GRID: return "grid";
            case MainAdapter.TYPE_MORE_BUTTON: return "more button";
            case MainAdapter.TYPE_AD: return "ad";
            default: return "article";
        }
    }

    /** The texts a row shows, tiles of the grid included. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : (view instanceof Button ? "[" + text + "]" : text) + " | ";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView grid = (androidx.recyclerview.widget.RecyclerView) view;
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                androidx.recyclerview.widget.RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(i));
                grid.getAdapter().bindViewHolder(holder, i);
                builder.append(text(holder.itemView));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
