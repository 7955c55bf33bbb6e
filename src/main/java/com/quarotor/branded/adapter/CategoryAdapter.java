/*
 * Feeds a ListView of article summaries whose rows mix four kinds: an image header at position 0,
 * a grid of vertical links at position 1, article rows, and a DFP banner after every five
 * articles. setData supplies the articles, the verticals, the video flag and the header bitmap,
 * and destroys banners cached for earlier data. getCount and getItemViewType fix the row layout,
 * and getView maps each list position back to an article index or an ad key before binding.
 * getView stores the current row's holder in mHolder, which getBannerView then reads, and loaded
 * banners are kept per ad key so a revisited ad row reuses its banner.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.quarotor.branded.helper.Utility;

import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    /**
     * Sent as the second "pos" targeting value on every banner request, next to the per-slot
     * value.
     */
    private static final String additionalDFPTargeting = "blogrollapp320";
    /**
     * With the two top rows skipped, every sixth row is an ad, so five article rows sit between
     * ads.
     */
    public static final int BANNER_AD_FREQUENCY = 6;

    private LayoutInflater 		 mInflater = null;
    private Context 			 mContext 	= null;
	private RealmResults<ArticleSummary> articles = null;
	private RealmResults<ArticleSummary> verticals = null;

    private boolean videos = false;
	private boolean visualLayout = false;

	/**
	 * Loaded banners keyed by ad key (list position minus one, so 6, 12, 18...), cleared only by
	 * setData.
	 */
	private HashMap<Integer, PublisherAdView> dfpBannerViews = new HashMap<>();

    /**
     * Bitmap shown in the header row at position 0; when null the row keeps whatever its layout or
     * a recycled row already shows.
     */
    private Bitmap internalAdsHeaderImage = null;

    /**
     * Holder of the row getView is binding right now; getBannerView writes the new banner into it,
     * so it must only be called from getView after this is set.
     */
    private ViewHolder mHolder = null;


	/**
	 * Values must stay within 0 to getViewTypeCount() - 1, because ListView uses them as indexes
	 * into its recycle pools.
	 */
	public static final int TYPE_MAIN = 0;
	public static final int TYPE_AD = 1;
	public static final int TYPE_VERTICAL = 2;
	public static final int TYPE_INTERNAL_ADS_HEADER = 3;

    private DisplayImageOptions options;

    public CategoryAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The loading drawable stands in while loading, for an empty URI and on failure; RGB_565
        // halves bitmap memory against ARGB_8888, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

		// Picks both the row layout inflated for article rows and which binding branch getView
		// runs for them.
		visualLayout = context.getResources().getBoolean(R.bool.category_screen_visual_layout);
    }


    /**
     * The videos flag turns on the play button and its deep link in article rows, and in the
     * visual layout also sets the title as raw text rather than through Html.fromHtml.
     */
    public void setData(RealmResults<ArticleSummary> articles,
						RealmResults<ArticleSummary> verticals,
						boolean videos,
						Bitmap internalAdsHeaderImage){
        this.articles = articles;
		this.verticals = verticals;
        this.videos = videos;
        this.internalAdsHeaderImage = internalAdsHeaderImage;

        // Cached banners belong to the previous data set, so they are taken out of their rows and
        // destroyed whenever new data arrives.
        for (PublisherAdView adView : dfpBannerViews.values()) {
            // Detached first so the destroyed view does not stay in a recycled row's container.
            if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
        }
        dfpBannerViews.clear();
    }


    /**
     * Returns the banner for one ad key, either the cached view moved into rowView's container or
     * a newly built one that starts loading and is cached under that key.
     */
    private PublisherAdView getBannerView(final int adPosition, View rowView) {

		// A cached view is moved into rowView's container, in place of any other banner, and not
		// reloaded.
		RelativeLayout layout = rowView.findViewById(R.id.publisherAdViewContainer);
		PublisherAdView cachedAdView = dfpBannerViews.get(adPosition);
		if (cachedAdView != null) {
			if (cachedAdView.getParent() != layout) {
				if (cachedAdView.getParent() != null) ((ViewGroup) cachedAdView.getParent()).removeView(cachedAdView);
				layout.removeAllViews();
				layout.addView(cachedAdView);
			}
			return cachedAdView;
		}

        // Decides both the ad size and the "728" or "320" prefix of the position targeting value.
        boolean isTablet = mContext.getResources().getBoolean(R.bool.isTablet);

        mHolder.adView = new PublisherAdView(mContext);
        if (isTablet) {
            mHolder.adView.setAdSizes(AdSize.LEADERBOARD);
        } else {
            mHolder.adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        }
        mHolder.adView.setAdUnitId(Utility.buildDFPPath("categories", mContext));
        layout.removeAllViews();
        layout.addView(mHolder.adView);


        // set ad listener on the view created for this row
        final PublisherAdView adView = mHolder.adView;
        // Hiding the view with GONE on failure lets an ad row whose request failed take no space
        // in the container.
        mHolder.adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (adView != null) adView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView != null) adView.setVisibility(View.GONE);
            }
        });

        String posString = "";
        if(isTablet) {
            // Only the first two ads (keys 6 and 12) get their own values. Every later one shares
            // the "c" value.
            posString = (adPosition == 6)? "728a" : ((adPosition == 12)? "728b" : "728c");
        } else {
            posString = (adPosition == 6)? "320a" : ((adPosition == 12)? "320b" : "320c");
        }

        // DFP request
        PublisherAdRequest.Builder aRequestBuilder = new PublisherAdRequest.Builder();
        List<String> targetingList = new ArrayList<String>();
        targetingList.add(posString);
        targetingList.add(additionalDFPTargeting);
        aRequestBuilder.addCustomTargeting("pos", targetingList);
        // Location comes from the shared Analytics instance, so each request carries the same
        // location targeting.
        aRequestBuilder.setLocation(Analytics.getInstance(mContext).locationTargetingForDFP());
        PublisherAdRequest request = aRequestBuilder.build();

        mHolder.adView.loadAd(request);

        // Cached so that scrolling back to this ad row reuses the loaded ad instead of sending a
        // new request.
        dfpBannerViews.put(adPosition, mHolder.adView);
        return mHolder.adView;
    }



    @Override
    public int getCount() {

        // Null or empty articles give no rows at all, so the header and vertical rows disappear
        // too.
        if (articles == null || articles.size() == 0) return 0;

		// One ad row after every five articles. For 10 articles: 10+2+2=14. For 11 articles:
		// 11+2+2=15.
		int overallSize = articles.size() + 2 + articles.size() / (BANNER_AD_FREQUENCY - 1);		// 2 for header space + vertical row

		return overallSize;

    }

	/**
	 * Row kinds by position: 0 is the header, 1 the vertical grid, and from 2 on every sixth row
	 * is an ad. For 10 articles, positions 2 to 6 and 8 to 12 are articles and 7 and 13 are ads.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = TYPE_MAIN;
		if (position == 0) viewType = TYPE_INTERNAL_ADS_HEADER;
		if (position == 1) return TYPE_VERTICAL;
		// Position 7 gives (7-2)%6 = 5 and position 13 gives 11%6 = 5, so both are ads; at
		// position 0 Java's remainder is -2, so the header type is kept.
		if ((position -2) % BANNER_AD_FREQUENCY == BANNER_AD_FREQUENCY - 1) viewType = TYPE_AD;

		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// One per TYPE_ constant, so ListView hands getView only a convertView inflated for the
		// same row kind.
		return 4;
	}

    @Override
    public Object getItem(int position) {
        if (articles != null) {
            articles.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Reset here and then filled from a new holder or from the recycled view's tag, before any
        // branch below reads it.
        mHolder = null;

		int viewType = getItemViewType(position);

        if (convertView == null) {

            // Inflate View
            mHolder = new ViewHolder();

            // A recycled convertView never needs re-inflating, because ListView only hands back a
            // view of the same type.
            if(viewType == TYPE_MAIN) {
				if (!visualLayout) convertView = mInflater.inflate(R.layout.list_row_simple, parent, false);
				else convertView = mInflater.inflate(R.layout.list_row_visual, parent, false);
			} else if(viewType == TYPE_VERTICAL) {
				convertView = mInflater.inflate(R.layout.list_row_vertical, parent, false);
			} else if(viewType == TYPE_INTERNAL_ADS_HEADER) {
				convertView = mInflater.inflate(R.layout.list_row_internal_ads_header, parent, false);
            }else {
                convertView = mInflater.inflate(R.layout.list_row_ad_category, parent, false);
            }

            convertView.setTag(mHolder);

        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        if(viewType == TYPE_MAIN) {

			// The division is integer, so floor changes nothing. Position 8 gives 7/6 - 1 = 0, so
			// 8 - 0 - 3 = 5; position 14 gives 13/6 - 1 = 1, so 14 - 1 - 3 = 10.
			int articlePosition = position - (int) Math.floor(((position -1) / BANNER_AD_FREQUENCY - 1)) - 3; // 3 for header space + vertical row


			if (!visualLayout) {

				// Views are looked up again on every bind, overwriting the holder fields, so a
				// recycled row always binds its own children.
				mHolder.title = convertView.findViewById(R.id.titleTextView);
				mHolder.subTitle = convertView.findViewById(R.id.subTitleTextView);
				mHolder.listImage = convertView.findViewById(R.id.listImage);

				// The video views are only looked up when videos is true.
				if (videos) {
					mHolder.youTubeImageView = convertView.findViewById(R.id.playVideoImageView);
					mHolder.youTubeButton = convertView.findViewById(R.id.playVideoButton);
				}

				// Can't use articles.get(position) here, as position is more than number of articles (because of ads)
				if (articles != null && articles.size() > 0 && articles.get(articlePosition) != null) {

					final ArticleSummary finalArticle = articles.get(articlePosition);

					// Feed in data
					if (mHolder.title != null) mHolder.title.setText(Html.fromHtml(finalArticle.getTitle()));
					if (mHolder.listImage != null) {
						// Size and quality query appended to the thumbnail URL for the simple
						// layout's fixed image size.
						String sizeStr = "?w=228&h=153&a=t&q=80";
						ImageLoader.getInstance().displayImage(finalArticle.getThumbnail() + sizeStr, mHolder.listImage, options);
					}

					// The date pattern must match the format of getDate(); when parsing fails, the
					// stack trace is printed and the subtitle is left as it was.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss Z");

					if (videos) {
						if (mHolder.youTubeImageView != null) {
							mHolder.youTubeImageView.setVisibility(View.VISIBLE);
							mHolder.youTubeButton.setVisibility(View.VISIBLE);
							mHolder.youTubeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The cast requires the adapter to be built with a
									// MainActivity context, or the click throws
									// ClassCastException.
									String str = "app://youtube/" + finalArticle.getId();
									Utility.deepLink(str, finalArticle.getTitle(), (MainActivity) mContext, null);
								}
							});
						}

						if (mHolder.subTitle != null) {

							try {
								// TimeAgo turns the parsed time in milliseconds into a relative
								// phrase, upper-cased, with "UPDATED: " prefixed when the
								// article's date is an update date.
								String timeAgo = TimeAgo.using(simpleDateFormat.parse(finalArticle.getDate()).getTime()).toUpperCase();

								String str = timeAgo;
								if(finalArticle.isUpdatedDate()) str = "UPDATED: " + str;

								mHolder.subTitle.setText(str);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					} else {

						if (mHolder.subTitle != null) {
							// 2015-03-09 02:34:39 -0600
							try {
								String timeAgo = TimeAgo.using(simpleDateFormat.parse(finalArticle.getDate()).getTime()).toUpperCase();

								String str = timeAgo;
								if(finalArticle.isUpdatedDate()) str = "UPDATED: " + str;

								mHolder.subTitle.setText(str);
							} catch (ParseException e) {
								e.printStackTrace();
							}

						}
					}
				}
			} else {
				mHolder.visualTextView = convertView.findViewById(R.id.visualTextView);
				mHolder.visualImageView = convertView.findViewById(R.id.visualImageView);

				if (videos) {
					mHolder.youTubeImageView = convertView.findViewById(R.id.youTubeImageView);
					mHolder.youTubeButton = convertView.findViewById(R.id.playVideoButton);
				}

				// Screen width in dp drives both the row height and the image height below.
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				float density = mContext.getResources().getDisplayMetrics().density;
				float widthDip = metrics.widthPixels / density;

				int height = 0;


				ViewGroup.LayoutParams vgLayoutParams = convertView.getLayoutParams();
				if(vgLayoutParams != null) {

					// The row height is three quarters of the screen width: at 360 dp,
					// (int)(360*300)/400 = 270 dp, which is 540 px at density 2.
					vgLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) (widthDip * 300.f) / 400, mContext.getResources().getDisplayMetrics());

					convertView.setLayoutParams(vgLayoutParams);
				}


				ViewGroup.LayoutParams layoutParams = mHolder.visualImageView.getLayoutParams();
				if(layoutParams != null) {

					// At 360 dp wide, (int)(360*200)/300 = 240 dp, so the image is two-thirds as
					// high as the screen is wide, then converted to pixels.
					height = (int) (widthDip * 200.f) / 300;    // DO NOT CHANGE
					height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, mContext.getResources().getDisplayMetrics());
					layoutParams.height = height;

					mHolder.visualImageView.setLayoutParams(layoutParams);
				}


				if (articles != null && articles.size() > 0 && articles.get(articlePosition) != null) {

					final ArticleSummary finalArticle = articles.get(articlePosition);


					if (mHolder.visualImageView != null) {
						// Asks for the image at the pixel width of the screen and the pixel height
						// computed above; when the image had no layout params the height stays 0.
						String sizeStr = "?w=" + metrics.widthPixels + "&h=" + height + "&a=t&q=80";

						ImageLoader.getInstance().displayImage(finalArticle.getThumbnail() + sizeStr, mHolder.visualImageView, options);
					}

					if (videos) {
						if (mHolder.youTubeImageView != null) {

							mHolder.youTubeImageView.setVisibility(View.VISIBLE);
							mHolder.youTubeButton.setVisibility(View.VISIBLE);
							mHolder.youTubeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String str = "app://youtube/" + finalArticle.getId();
									Utility.deepLink(str, finalArticle.getTitle(), (MainActivity) mContext, null);
								}
							});

							if (mHolder.visualTextView != null) mHolder.visualTextView.setText(finalArticle.getTitle());
						}
					} else {
						if (mHolder.visualTextView != null) mHolder.visualTextView.setText(Html.fromHtml(finalArticle.getTitle()));
					}
				}
			}
        } else if(viewType == TYPE_VERTICAL) {
			// This binding runs on every getView of row 1, each time creating a new grid adapter
			// and click listener.
			mHolder.gridView = convertView.findViewById(R.id.gridview);

			VerticalGridAdapter verticalGridAdapter = new VerticalGridAdapter(mContext, verticals);
			mHolder.gridView.setAdapter(verticalGridAdapter);

			mHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// Here position is the tapped grid cell's index into verticals, not the list
					// position.
					if(verticals != null && verticals.size() > 0) {
						ArticleSummary verticalArticle = verticals.get(position);
						Utility.deepLink(verticalArticle.getUrl(), "", (MainActivity) mContext, null);

					}
				}
			});


			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
			if(layoutParams != null) {

				int height = 0;

				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				float density = mContext.getResources().getDisplayMetrics().density;
				float widthDip = metrics.widthPixels / density;

				int gridViewNumColumns = 2;
				// Each grid cell is two-thirds as high as half the screen width, plus 55 dp: at
				// 360 dp, (int)(180*200)/300 = 120, plus 55 gives 175 dp.
				int gridViewRowHeight = (int) (widthDip/gridViewNumColumns * 200.f) / 300;    // DO NOT CHANGE
				gridViewRowHeight = gridViewRowHeight + 55;
				gridViewRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gridViewRowHeight, mContext.getResources().getDisplayMetrics());


				int rowsCount = 0;
				if(verticals != null && verticals.size() > 0){
					// Two cells per row, rounded up for odd counts: 5 verticals give round(2.5) =
					// 3 rows, 4 give 2, and none give a height of 0.
					rowsCount = Math.round(verticals.size()/2.f);
				}

				height = gridViewRowHeight * rowsCount;
				layoutParams.height = height;

				convertView.setLayoutParams(layoutParams);

			}


        } else if(viewType == TYPE_INTERNAL_ADS_HEADER){

			mHolder.bannerView = convertView.findViewById(R.id.bannerView);

			if (internalAdsHeaderImage != null) mHolder.bannerView.setImageBitmap(internalAdsHeaderImage);


		} else {


			// Ad rows map to keys one less than their position: position 7 gives key 6 and 13
			// gives key 12.
			getBannerView(position - 1, convertView);

		}

        return convertView;
    }

	/**
	 * One holder per inflated row, kept as its tag; only the fields for that row's type are ever
	 * filled.
	 */
	private final class ViewHolder {

		TextView title, subTitle;
		TextView visualTextView;
		ImageView listImage;
		ImageView visualImageView;

		ImageView youTubeImageView;
		Button youTubeButton;

		PublisherAdView adView;
		ImageView bannerView;
		GridView gridView;

	}


    /**
     * The character limit is a quarter of the screen width in dp minus 16: at 360 dp, 90 - 16 =
     * 74. A shorter title is returned whole; otherwise it is cut to the limit and "..." appended,
     * even when its length equals the limit. Below 64 dp wide the limit is negative and substring
     * throws.
     */
    private String truncateString(String title, TextView view) {

        int length = title.length();

        boolean appendDot = false;
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float density = mContext.getResources().getDisplayMetrics().density;
        int widthDip = (int) (metrics.widthPixels / density);


        int truncationCount = (int)(widthDip/4.f) - 16;

        if(truncationCount > length) {
            truncationCount = length;
        } else{
            appendDot = true;
        }

        String truncatedStr = title.substring(0, truncationCount) + ((appendDot)? "..." : "");
        return truncatedStr;
    }



}
