/*
 * Builds the rows of a home-screen ListView from three Realm result sets: row 0 holds a two-column
 * RecyclerView of grid articles, row 1 a single "more" button, and the remaining rows a stream of
 * articles with a banner ad after every five. getCount and getItemViewType define that layout, and
 * getView turns a list position back into an article index by subtracting the ad rows before it.
 * Ad views are built in getBannerView, which writes through the mHolder field that getView sets
 * just before calling it, so it must only run from inside getView. Ad views are cached per
 * position until setData swaps the data and destroys them.
 */
package com.quarotor.branded.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.model.ArticleSummary;
import com.quarotor.branded.model.HomeButton;
import com.quarotor.branded.helper.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainAdapter extends BaseAdapter {

    /**
     * Row types returned by getItemViewType; they must stay within 0 to 3 because getViewTypeCount
     * reports 4 and ListView keeps one recycle pool per type.
     */
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_AD = 1;
    public static final int TYPE_GRID = 2;
    public static final int TYPE_MORE_BUTTON = 3;
    /**
     * Length of one repeating cycle in the article area: five article rows and then one ad row.
     */
    public static final int BANNER_AD_FREQUENCY = 6;
    /**
     * Cycle length used to turn a tapped grid position into an index in gridData; see the grid
     * click listener in getView.
     */
    public static final int GRID_BANNER_AD_FREQUENCY = 7;

    /**
     * Sent as the second value of the "pos" custom targeting key on every banner request.
     */
    public static final String additionalDFPTargeting = "blogrollapp320";

    private Context mContext;
    private LayoutInflater mInflater = null;
    /**
     * Holder of the row getView is binding right now; getBannerView reads and writes its adView,
     * so it only has meaning during a getView call.
     */
    private ViewHolder mHolder = null;
    private RealmResults<ArticleSummary> articles;
    /**
     * Items shown in the grid row at position 0; moreButtonData feeds the button row at position
     * 1, and only its first entry is used.
     */
    private RealmResults<ArticleSummary> gridData;
    private RealmResults<HomeButton> moreButtonData;
    private DisplayImageOptions options;
    /**
     * Last decoration added to a grid RecyclerView, kept so the next grid bind can remove it
     * before adding a new one.
     */
    private GridSpanDecoration itemDecoration;
    /**
     * Read once from a resource in the constructor; true selects the large-image article row
     * layout.
     */
    private boolean visualLayout = false;
    /**
     * Caches one ad view per list position, so scrolling back reuses a loaded ad instead of
     * requesting a new one. setData destroys and clears them when it replaces the results.
     */
    private HashMap<Integer, PublisherAdView> dfpBannerViews = new HashMap<>();

    public MainAdapter(Context context) {
        mContext = context;
        mInflater =  (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Shared by every article image: the loading drawable shows while loading, for an empty
        // URI and on failure, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
        visualLayout = context.getResources().getBoolean(R.bool.home_screen_visual_layout);
    }

    /**
     * Replaces all three data sets at once and tears down every cached ad, since the positions
     * they were cached under may now map to different rows. It does not call notifyDataSetChanged.
     */
    public void setData(RealmResults<ArticleSummary> data, RealmResults<ArticleSummary> gridData, RealmResults<HomeButton> homeButtons){
        this.articles = data;
        this.gridData = gridData;
        this.moreButtonData = homeButtons;
        for (PublisherAdView adView : dfpBannerViews.values()) {
            // Detaching before destroy keeps a ListView row from holding a destroyed ad view as a
            // child.
            if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
        }
        this.dfpBannerViews.clear();
    }

    /**
     * Returns the cached ad for this position, moved into this row's container, if there is one.
     * Otherwise it builds a new ad view, puts it in the row's container in place of the one there,
     * starts the load and caches it.
     */
    private PublisherAdView getBannerView(final int position, View view) {
        RelativeLayout adContainer = view.findViewById(R.id.publisherAdViewContainer);
        PublisherAdView cachedAdView = dfpBannerViews.get(position);
        if (cachedAdView != null) {
            // A recycled row can arrive with a container that holds some other ad, or the cached
            // ad can still sit in its old row, so it is moved only when its parent differs.
            if (cachedAdView.getParent() != adContainer) {
                if (cachedAdView.getParent() != null) ((ViewGroup) cachedAdView.getParent()).removeView(cachedAdView);
                adContainer.removeAllViews();
                adContainer.addView(cachedAdView);
            }
            return cachedAdView;
        }

        // Tablets request a leaderboard and phones a medium rectangle; the same flag picks the 728
        // or 320 slot key below.
        boolean isTablet = mContext.getResources().getBoolean(R.bool.isTablet);

        mHolder.adView = new PublisherAdView(mContext);

        if (isTablet) {
            mHolder.adView.setAdSizes(AdSize.LEADERBOARD);
        } else {
            mHolder.adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        }

        mHolder.adView.setAdUnitId(Utility.buildDFPPath("homepage", mContext));

        // A recycled row may still hold the ad of another position, which this one replaces.
        adContainer.removeAllViews();
        adContainer.addView(mHolder.adView);

        //Show or hide the ad once loading finishes.
        final PublisherAdView adView = mHolder.adView;
        mHolder.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // The ad view this listener was set on, whichever row was bound last.
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

        String posTargeting;

        if (isTablet) {
            // The first two ad rows (positions 7 and 13) get the "a" and "b" slot keys and every
            // later one gets "c".
            posTargeting = (position == 7) ? "728a" : ((position == 13) ? "728b" : "728c");
        } else {
            posTargeting = (position == 7) ? "320a" : ((position == 13) ? "320b" : "320c");
        }

        PublisherAdRequest.Builder publisherAdBuilder = new PublisherAdRequest.Builder();
        List<String> stringArray = new ArrayList<>();
        stringArray.add(posTargeting);
        stringArray.add(additionalDFPTargeting);
        publisherAdBuilder.addCustomTargeting("pos", stringArray);
        // Location comes from Analytics; custom targeting sends both the slot key and
        // additionalDFPTargeting under "pos".
        publisherAdBuilder.setLocation(Analytics.getInstance(mContext).locationTargetingForDFP());

        PublisherAdRequest request = publisherAdBuilder.build();
        mHolder.adView.loadAd(request);

        // Cached right after loadAd, so a later bind of the same position reuses this request
        // instead of starting a new one.
        dfpBannerViews.put(position, mHolder.adView);
        return mHolder.adView;
    }

    @Override
    public int getCount() {
        // With no articles the list still has the grid row and the button row.
        int count = 2;

        if (articles != null && articles.size() > 0) {
            count = articles.size() + 2;
            // One ad row after every five articles. For example: 15 posts and 3 ads, 14 posts and
            // 2 ads or 16 posts and 3 ads.
            count = count + articles.size() / (BANNER_AD_FREQUENCY - 1);
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions after the first two repeat in cycles of six with the ad at offset 5: positions
        // 7, 13, 19 and so on are ads, while 2 to 6 and 8 to 12 are articles.
        if (position == 0) {
            return TYPE_GRID;
        }

        if (position == 1) {
            return TYPE_MORE_BUTTON;
        }

        if ((position - 2) % BANNER_AD_FREQUENCY == 5) {
            return TYPE_AD;
        }

        return TYPE_MAIN;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants, or ListView can hand a recycled row of one
        // type to another.
        return 4;
    }


    @Override
    public Object getItem(int position) {
        if (articles != null && articles.get(position) == null) { }
        // Always returns null; getView reads articles directly instead of going through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cleared on each call so getBannerView never sees the holder of the previously bound row.
        mHolder = null;
        int type = getItemViewType(position);

        // ListView passes only a convertView from the same type's pool, so a reused view already
        // has the layout this type needs.
        if (convertView == null) {
            mHolder = new ViewHolder();

            if (type == TYPE_MAIN) {
                if (!visualLayout) {
                    convertView = mInflater.inflate(R.layout.list_row_simple, parent, false);
                } else {
                    convertView = mInflater.inflate(R.layout.list_row_visual, parent, false);
                }
            } else if(type == TYPE_GRID){
                convertView = mInflater.inflate(R.layout.list_row_grid, parent, false);
            } else if (type == TYPE_MORE_BUTTON) {
                convertView = mInflater.inflate(R.layout.list_row_button, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.list_row_ad_main, parent, false);
            }
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        if (type == TYPE_MAIN) {
            //take out the number of items we've skipped (because of advertisements)
            int divergentPosition = (position - 2);
            // Integer division happens before the minus one, so this reduces to index = d - d / 6
            // with d = position - 2. Position 8 gives d = 6, floor = 0 and index 5; position 14
            // gives d = 12, floor = 1 and index 10.
            int floor = (int) Math.floor(divergentPosition/BANNER_AD_FREQUENCY - 1);
            position = divergentPosition - floor - 1;

            if (!visualLayout) {
                // Views are looked up again on each bind rather than once at inflation; a view the
                // layout lacks is null and its step is skipped below.
                mHolder.title = convertView.findViewById(R.id.titleTextView);
                mHolder.subTitle = convertView.findViewById(R.id.subTitleTextView);
                mHolder.listImage = convertView.findViewById(R.id.listImage);

                if (articles != null && articles.size() > 0 && articles.get(position) != null) {
                    // The stored date string must match this pattern, zone offset included; on a
                    // ParseException the subtitle keeps whatever text it had before.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                    ArticleSummary summary = articles.get(position);

                    if (mHolder.title != null) {
                        mHolder.title.setText(Html.fromHtml(summary.getTitle()));
                    }

                    if (mHolder.listImage != null) {
                        // Requests the thumbnail at a fixed width and height through query
                        // parameters appended to its URL.
                        ImageLoader.getInstance().displayImage(summary.getThumbnail() + "?w=228&h=153&a=t&q=80", mHolder.listImage, options);
                    }
                    if (mHolder.subTitle != null) {
                        try {
                            String date = TimeAgo.using(dateFormat.parse(summary.getDate()).getTime()).toUpperCase();
                            if (summary.isUpdatedDate()) date = "UPDATED: " + date;
                            mHolder.subTitle.setText(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                //Init views.
                mHolder.visualTextView = convertView.findViewById(R.id.visualTextView);
                mHolder.visualImageView = convertView.findViewById(R.id.visualImageView);

                //Setup dynamic image height and load image.
                DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                float scale = mContext.getResources().getDisplayMetrics().density;
                // Screen width in dp. For a 1080 px wide screen at density 3 this is 360.
                float maxDP = displayMetrics.widthPixels / scale;

                ViewGroup.LayoutParams fitParams = convertView.getLayoutParams();

                if (fitParams != null) {
                    // Row height is three quarters of the screen width: 360 dp gives 270 dp,
                    // converted back to 810 px.
                    int height = (int) (maxDP * 300) / 400;
                    fitParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, mContext.getResources().getDisplayMetrics());
                    convertView.setLayoutParams(fitParams);
                }

                fitParams = mHolder.visualImageView.getLayoutParams();

                int height = 0;

                if (fitParams != null) {
                    // Image height is two thirds of the screen width: 360 dp gives 240 dp, or 720
                    // px. If the image has no layout params, height stays 0 and is sent as 0 in
                    // the URL below.
                    height = (int) (maxDP * 200) / 300;
                    height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, mContext.getResources().getDisplayMetrics());
                    fitParams.height = height;
                    mHolder.visualImageView.setLayoutParams(fitParams);
                }

                if (articles != null && articles.size() > 0 && articles.get(position) != null) {
                    ArticleSummary summary = articles.get(position);

                    if (mHolder.visualImageView != null) {
                        int pixel = displayMetrics.widthPixels;
                        // Requests the image at the full screen width in pixels and the pixel
                        // height worked out above.
                        ImageLoader.getInstance().displayImage(summary.getThumbnail() + "?w=" + pixel + "&h=" + height + "&a=t&q=80", mHolder.visualImageView, options);
                    }

                    if (mHolder.visualTextView != null) {
                        mHolder.visualTextView.setText(Html.fromHtml(summary.getTitle()));
                    }
                }
            }
        } else if(type == TYPE_GRID){
            // The grid RecyclerView gets a new layout manager and GridAdapter each time this row
            // binds, so it shows the current gridData.
            mHolder.gridLayout = convertView.findViewById(R.id.gridLayout);
            // Two spans. A tile takes one column and an ad cell the full width. Any other type
            // returns -1, which is not a valid span size.
            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
            mHolder.gridLayout.setLayoutManager(layoutManager);

            GridAdapter gridAdapter = new GridAdapter(mContext, gridData);

            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (gridAdapter.getItemViewType(position)) {
                        case GridAdapter.TYPE_TILE:
                            return 1;
                        case GridAdapter.TYPE_AD:
                            return 2;
                        default:
                            return -1;
                    }
                }
            });

            gridAdapter.setClickListener((clickedView, clickedPosition) -> {
                if (gridData != null && gridData.size() > 0) {
                    int divergentPosition = clickedPosition;
                    // As with article rows this reduces to p - p / 7: clicked position 8 gives
                    // floor 0 and index 7, position 14 gives floor 1 and index 12.
                    int floor = (int) Math.floor(divergentPosition/GRID_BANNER_AD_FREQUENCY - 1);
                    int gridPosition = divergentPosition - floor - 1;

                    ArticleSummary summary = gridData.get(gridPosition);
                    // A Realm instance is opened only for the deep link and closed right after it
                    // returns.
                    Realm realm = Realm.getDefaultInstance();
                    Utility.deepLink(summary.getUrl(), "", (MainActivity) mContext, realm);
                    realm.close();
                }
            });

            mHolder.gridLayout.setAdapter(gridAdapter);

            // Removing the previous decoration keeps offsets from piling up when the same
            // RecyclerView is bound again; only the last decoration added is tracked.
            if (itemDecoration != null) {
                mHolder.gridLayout.removeItemDecoration(itemDecoration);
            }

            itemDecoration = new GridSpanDecoration(Utility.pixelsFromDP(mContext, 14));
            mHolder.gridLayout.addItemDecoration(itemDecoration);
        } else if (type == TYPE_MORE_BUTTON) {
            mHolder.moreButton = convertView.findViewById(R.id.button);
            mHolder.moreButtonContainer = convertView.findViewById(R.id.buttonContainer);

            // The container is made visible only when the button data is valid and non-empty and
            // the grid has items; otherwise it keeps the visibility it already had.
            if (moreButtonData != null && moreButtonData.isValid() && moreButtonData.size() > 0) {
                if (gridData != null && gridData.size() > 0) {
                    mHolder.moreButtonContainer.setVisibility(View.VISIBLE);
                    final HomeButton button = moreButtonData.get(0);
                    if (button != null) {
                        final Realm realm = Realm.getDefaultInstance();
                        mHolder.moreButton.setText(button.getLink_text());
                        mHolder.moreButton.setOnClickListener(v -> Utility.deepLink(button.getLink_url(), "", (MainActivity) mContext, realm));
                        realm.close();
                    }
                }
            }
        } else {
            // The returned view is not needed here, because getBannerView attaches the ad to this
            // row's container itself.
            getBannerView(position, convertView);
        }

        return convertView;

    }

    /**
     * Tag of each inflated row; one class serves every row type, so only the fields of that row's
     * type are filled in.
     */
    private final class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView listImage;
        TextView visualTextView;
        ImageView visualImageView;
        RecyclerView gridLayout;
        GridView gridView;
        FrameLayout moreButtonContainer;
        Button moreButton;
        PublisherAdView adView;
    }

    /**
     * Gives the outer edge of each grid cell the full padding and each inner edge half, so the gap
     * between two columns equals the margin at the sides. With padding 28 px, a left tile gets 28
     * left and 14 right, a right tile 14 left and 28 right, and a full-width cell 28 on both
     * sides.
     */
    class GridSpanDecoration extends RecyclerView.ItemDecoration {
        private final int padding;

        public GridSpanDecoration(int padding) {
            this.padding = padding;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Both casts assume the RecyclerView uses a GridLayoutManager, as getView sets up.
            int spanCount = ((GridLayoutManager)parent.getLayoutManager()).getSpanCount();

            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int spanIndex = layoutParams.getSpanIndex();
            int spanSize = layoutParams.getSpanSize();

            if(spanIndex == 0){
                outRect.left = padding;
            } else {
                outRect.left = padding / 2;
            }

            if(spanIndex + spanSize == spanCount){
                outRect.right = padding;
            } else {
                outRect.right = padding / 2;
            }

            // No vertical spacing; only horizontal gaps are set.
            outRect.top = 0;
            outRect.bottom = 0;

            if(isLayoutRTL(parent)){
                //reverse left and right when layout is RTL
                int tmp = outRect.left;
                // In an RTL layout span index 0 sits on the right, so the sides computed above are
                // swapped.
                outRect.left = outRect.right;
                outRect.right = tmp;
            }
        }

        private boolean isLayoutRTL(RecyclerView parent) {
            return parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
    }
}
