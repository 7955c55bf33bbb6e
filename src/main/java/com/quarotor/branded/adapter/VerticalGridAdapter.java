/*
 * Fills grid cells with an image and a title for each ArticleSummary in a Realm result set. Each
 * cell's image height is derived from half the screen width, and the thumbnail is requested at
 * that width. Views are inflated once per cell and reused through a ViewHolder stored as the
 * view's tag.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.R;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.helper.Utility;

import io.realm.RealmResults;

public class VerticalGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final RealmResults<ArticleSummary> verticals;
    private final DisplayImageOptions options;

    public VerticalGridAdapter(Context context, RealmResults<ArticleSummary> verticals) {
        mContext = context;
        this.verticals = verticals;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return verticals.size();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so items cannot be looked
     * up through the adapter.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ArticleSummary summary = verticals.get(position);
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.grid_vertical, null);

            ImageView image = convertView.findViewById(R.id.verticalImageView);
            TextView text = convertView.findViewById(R.id.verticalTextView);

            holder = new ViewHolder(text, image);
            convertView.setTag(holder);
        }

        // holder is set only when a view was just inflated; a recycled view supplies it from its
        // tag.
        if (holder == null) {
            holder = (ViewHolder) convertView.getTag();
        }

        //Setup dynamic image height and load image.
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

        float marginWidth = displayMetrics.widthPixels;
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Half the screen width in dp, one column's share: 1080 px at density 3 gives 180.
        float maxDP = marginWidth / scale / 2;

        ViewGroup.LayoutParams params = holder.verticalImageView.getLayoutParams();

        if (params != null) {
            // Height is 2/3 of the column width (180 dp becomes 120 dp) in pixels, plus the text
            // view's current height, already in pixels. On first layout getHeight() is 0.
            int height = (int) (maxDP * 200) / 300;
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, mContext.getResources().getDisplayMetrics()) + holder.verticalTextView.getHeight();
            holder.verticalImageView.setLayoutParams(params);
        }

        // The thumbnail is requested with the column width passed through Utility.pixelsFromDP and
        // no height, as query parameters appended to its URL.
        ImageLoader.getInstance().displayImage(summary.getThumbnail() + "?w=" + Utility.pixelsFromDP(mContext, maxDP) + "&a=t&q=80", holder.verticalImageView, options);
        holder.verticalTextView.setText(Html.fromHtml(summary.getTitle()));

        return convertView;
    }

    /**
     * Keeps the two views found at inflation so later binds skip findViewById.
     */
    private class ViewHolder {
        private final TextView verticalTextView;
        private final ImageView verticalImageView;
        public ViewHolder(TextView verticalTextView, ImageView verticalImageView) {
            this.verticalTextView = verticalTextView;
            this.verticalImageView = verticalImageView;
        }
    }
}
