/*
 * Lays out the grid's cells for a RecyclerView, making each position either an ad slot or a tile
 * by a fixed period taken from MainAdapter.GRID_BANNER_AD_FREQUENCY (F below). getItemCount,
 * getItemViewType and the index mapping in onBindViewHolder all depend on F and must change
 * together. Tiles load their thumbnail through the shared ImageLoader and report clicks as raw
 * cell positions, ad cells included.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.ArticleSummary;

import io.realm.RealmResults;

/**
 * The home screen's grid: article tiles two across, with a full-width ad cell after every six
 * tiles past the first seven (positions 7, 14, 21, ...), the cells MainAdapter's click mapping
 * skips.
 */
public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {

    public static final int TYPE_TILE = 0;
    public static final int TYPE_AD = 1;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    private final RealmResults<ArticleSummary> gridData;
    /**
     * Built once per adapter: the loading image covers loading, empty and failed URIs, and RGB_565
     * uses two bytes per pixel instead of four, dropping transparency.
     */
    private final DisplayImageOptions options;
    private ItemClickListener clickListener;

    public GridAdapter(Context context, RealmResults<ArticleSummary> gridData) {
        mContext = context;
        this.gridData = gridData;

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

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Null or empty results give no cells at all, not a lone ad.
        if (gridData == null || gridData.isEmpty()) {
            return 0;
        }
        // One ad cell after each further six tiles once seven are shown.
        return gridData.size() + (gridData.size() - 2) / (MainAdapter.GRID_BANNER_AD_FREQUENCY - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is excluded because 0 % F is 0; every other multiple of F is an ad.
        return (position > 0 && position % MainAdapter.GRID_BANNER_AD_FREQUENCY == 0) ? TYPE_AD : TYPE_TILE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_AD) {
            return new ViewHolder(inflater.inflate(R.layout.list_row_ad_main, parent, false));
        }
        return new ViewHolder(inflater.inflate(R.layout.list_row_visual, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_AD) {
            // A recycled ad holder keeps its view, so an ad is requested only the first time a
            // holder is bound.
            if (holder.adContainer.getChildCount() == 0) {
                PublisherAdView adView = new PublisherAdView(mContext);
                adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                adView.setAdUnitId(Utility.buildDFPPath("homepage", mContext));
                holder.adContainer.addView(adView);
                adView.loadAd(new PublisherAdRequest.Builder().build());
            }
            return;
        }
        // The same mapping MainAdapter uses to turn a clicked cell back into a tile.
        ArticleSummary summary = gridData.get(position - position / MainAdapter.GRID_BANNER_AD_FREQUENCY);
        holder.textView.setText(Html.fromHtml(summary.getTitle()));
        ImageLoader.getInstance().displayImage(summary.getThumbnail() + "?w=360&h=240&a=t&q=80", holder.imageView, options);
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                // Read at click time rather than captured at bind, so it is current if cells moved
                // since; it counts ad cells, so the listener must map it back to a tile index.
                clickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Both layouts share one holder type; views a layout lacks come back null, so tile views are
     * touched only for tiles and the container only for ads.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final ImageView imageView;
        final RelativeLayout adContainer;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.visualTextView);
            imageView = itemView.findViewById(R.id.visualImageView);
            adContainer = itemView.findViewById(R.id.publisherAdViewContainer);
        }
    }
}
