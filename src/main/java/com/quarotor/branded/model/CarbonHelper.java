/*
 * Turns page JSON from the content backend into app model objects, and builds the HTML, CSS and
 * JavaScript snippets that an article web view is assembled from. parseArticle follows a chain of
 * nested lookups (structure → main sidebar → its widgets → post details) to fill an Article, and
 * it can refill a caller-owned list of follow-on articles. parseOnAirInfo follows the header
 * sidebar to replace the stored OnAir records in Realm. The generate methods return strings meant
 * to be joined into one page, and several read JavaScript globals that other snippets or the page
 * define, so the DFP script must come before the reveal-ad script. parseCarbonURL makes relative
 * links absolute, and subscribeUserToSailthru posts the current user's details and records success
 * in shared preferences.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.parse.ParseUser;
import com.quarotor.branded.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every member is static. The only lasting effects are the Realm writes
 * in parseOnAirInfo and the shared-preference flag written after a successful subscription.
 */
public class CarbonHelper {

    /**
     * Key of the boolean stored in the "com.quarotor.branded" preferences file. It is set to true
     * only from the success callback of subscribeUserToSailthru and is never read or cleared in
     * this class.
     */
    public static final String sailthruUserPreferenceKey = "subscribedToSailthru";
    /**
     * Path placed after carbon_url_prefix and the article's host when the internal-ads script
     * builds its request URL, so it must keep its leading and trailing slashes.
     */
    public static final String internalAdsURL = "/rest/app/uri/internal-ads/";

    /**
     * Path appended to the base_url string resource to form the POST target of the subscription
     * request.
     */
    private static final String sailthruURL = "/rest/carbon/api/sailthru/subscribe";
    /**
     * Host and path with no scheme: the DFP script puts "//" in front so the page's own scheme is
     * used. The device id is appended directly after the trailing "domain=" parameter.
     */
    private static final String prebidURL = "cdn.production.example/wp-content/uploads/static/prebid/ba/pb.js?domain=";

    /**
     * Builds an Article from a page JSON object. Every lookup is guarded by has(), so a missing
     * key just leaves the matching fields at Article's defaults. Any exception on the way, such as
     * a key holding the wrong JSON type, is caught at the end, and the partly filled article is
     * still returned, never null. When checkForNextPost is true, nextArticles is emptied and
     * refilled in place, so the caller owns that list and reads it after the call.
     */
    public static Article parseArticle( JSONObject jsonObject,
                                  boolean checkForNextPost,
                                  ArrayList<NextArticle> nextArticles,
                                  Context appContext ) {
        // Created before the try so that it is returned even when parsing fails on the very first
        // key.
        Article article = new Article();
        // One try covers the whole walk, so a failure deep in the post block also skips the
        // zergnet lookup at the end.
        try {
            if ( jsonObject.has( "options" )  ) {
                JSONObject options = jsonObject.getJSONObject("options");

                // Get DFP ad settings
                if ( options.has( "scriptVars" ) ) {
                    // The DFP settings are kept as the raw JSON text of the dfp object; they are
                    // not parsed further here.
                    JSONObject scriptVars = options.getJSONObject( "scriptVars" );
                    if ( scriptVars.has( "dfp" ) ) {
                        article.setDfpAdSettings( scriptVars.getJSONObject("dfp").toString() );
                    }
                }

                // Get Facebook settings
                if ( options.has( "appData" ) ) {
                    JSONObject appData = options.getJSONObject( "appData" );
                    if ( appData.has( "social_accounts" ) ) {
                        JSONObject socialAccounts = appData.getJSONObject( "social_accounts" );
                        if ( socialAccounts.has( "facebook_app_id" ) ) {
                            // Only the app id is kept; nothing else under appData is read.
                            article.setFacebookAppId( socialAccounts.getString( "facebook_app_id" ) );
                        }
                    }
                }
            }

            // Get all Carbon meta data
            if ( jsonObject.has( "structure" ) ) {
                // The chain gets the main sidebar's id from structure.dataDetails.main[0] and
                // reads that sidebar's widget id list from sidebars.dataDetails[id].widgets. It
                // then looks each widget up in the top-level widgets map; the post itself sits at
                // widgets[widgetId].dataDetails[data[0]].
                JSONObject structure = jsonObject.getJSONObject( "structure" );
                if ( structure.has( "dataDetails" ) ) {
                    JSONObject dataDetails = structure.getJSONObject( "dataDetails" );
                    if ( dataDetails.has( "main" ) ) {
                        JSONArray mainId = dataDetails.getJSONArray( "main" );
                        if ( mainId.length() > 0 ) {
                            // Only the first entry of main is used; an empty array skips the whole
                            // post block.
                            String id = mainId.getString( 0 );
                            if ( jsonObject.has( "sidebars" ) ) {
                                JSONObject sidebars = jsonObject.getJSONObject( "sidebars" );
                                if ( sidebars.has( "dataDetails" ) ) {
                                    sidebars = sidebars.getJSONObject( "dataDetails" );
                                    if ( sidebars.has( id ) ) {
                                        sidebars = sidebars.getJSONObject( id );
                                        if ( sidebars.has( "widgets" ) ) {
                                            JSONArray widgets = sidebars.getJSONArray( "widgets" );
                                            // Widgets are not filtered by type apart from title
                                            // widgets, and the loop does not stop at the first
                                            // match. When several widgets carry post details, a
                                            // later one overwrites the fields set by an earlier
                                            // one.
                                            for ( int i = 0; i < widgets.length(); i++ ) {
                                                String widget_id = widgets.getString(i);
                                                // The check uses contains, not equals, so any id
                                                // with "titleWidget" anywhere in it is skipped.
                                                if ( !widget_id.contains( "titleWidget" ) ) {
                                                    if ( jsonObject.has("widgets") ) {
                                                        JSONObject widget = jsonObject.getJSONObject("widgets");
                                                        if ( widget.has( widget_id ) ) {
                                                            // widget is reassigned at each level of the lookup,
                                                            // which is why it is fetched again from
                                                            // jsonObject.widgets on every iteration.
                                                            widget = widget.getJSONObject( widget_id );
                                                            if ( widget.has( "data" ) ) {
                                                                JSONArray data = widget.getJSONArray( "data" );
                                                                if ( data.length() > 0 ) {
                                                                    // The id is read with getInt and turned back into
                                                                    // text, so a data entry of 1234 is looked up under
                                                                    // the key "1234" in dataDetails.
                                                                    int dataID = data.getInt( 0 );
                                                                    if ( widget.has( "dataDetails" ) ) {
                                                                        widget = widget.getJSONObject( "dataDetails" );
                                                                        if ( widget.has( String.valueOf(dataID) ) ) {
                                                                            JSONObject postObject = widget.getJSONObject( String.valueOf( dataID ) );
                                                                            if ( postObject.has( "carbonMeta" ) ) {
                                                                                JSONObject carbonMeta = postObject.getJSONObject( "carbonMeta" );

                                                                                // Set only when present; otherwise Article's default
                                                                                // stays. This flag decides further down whether the
                                                                                // next-article list is filled at all.
                                                                                if ( carbonMeta.has("disableInfiniteLoad") ) {
                                                                                    article.setDisableInfiniteScroll( carbonMeta.getBoolean("disableInfiniteLoad") );
                                                                                }
                                                                                if ( carbonMeta.has("disableInArticleAdApp") ) {
                                                                                    String disableInArticleAd = carbonMeta.getString("disableInArticleAdApp");
                                                                                    // Only the exact string "on" disables the in-article
                                                                                    // ad. "On", "1" or "true" all leave it enabled, and
                                                                                    // a missing key also sets false explicitly.
                                                                                    if ( disableInArticleAd.equals( "on" ) ) {
                                                                                        article.setDisableInArticleAdApp( true );
                                                                                    } else {
                                                                                        article.setDisableInArticleAdApp( false );
                                                                                    }
                                                                                } else {
                                                                                    article.setDisableInArticleAdApp( false );
                                                                                }
                                                                            }

                                                                            // check for post meta
                                                                            if (postObject.has("postMeta")) {
                                                                                JSONObject postMeta = postObject.getJSONObject("postMeta");
                                                                                // The flag records only whether updatedDate exists,
                                                                                // not its value. When postMeta itself is missing,
                                                                                // the flag is left untouched.
                                                                                if  ( postMeta.has("updatedDate") ) {
                                                                                    article.setUpdatedDate(true);
                                                                                } else {
                                                                                    article.setUpdatedDate(false);
                                                                                }

                                                                            }

                                                                            // optString returns "" for a missing key, so title,
                                                                            // date, thumbnail, caption, url and the cross-post
                                                                            // attribution are always set, possibly to an empty
                                                                            // string.
                                                                            article.setTitle( postObject.optString("title") );
                                                                            article.setDate( postObject.optString("date") );
                                                                            if ( postObject.has("postDateGmt") ) {
                                                                                // The pattern needs a numeric zone offset after the
                                                                                // time, such as "+0000". Text without it throws
                                                                                // ParseException, which is caught right here, so
                                                                                // only DateGMT stays unset and parsing goes on.
                                                                                SimpleDateFormat inputFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z" );
                                                                                try {
                                                                                    // getTime gives epoch milliseconds. The offset in
                                                                                    // the text fixes the instant, so the result does not
                                                                                    // depend on the device time zone.
                                                                                    article.setDateGMT( inputFormat.parse( postObject.getString("postDateGmt") ).getTime() );
                                                                                } catch ( ParseException pe ) {
                                                                                    pe.printStackTrace();
                                                                                }
                                                                            }
                                                                            // parseCarbonURL makes a relative thumbnail path
                                                                            // absolute. A missing thumbnail gives "", which
                                                                            // starts with neither "//" nor "/" and so comes back
                                                                            // unchanged.
                                                                            article.setThumbnail( parseCarbonURL( postObject.optString("thumbnail"), appContext ) );
                                                                            article.setCaption( postObject.optString("caption") );
                                                                            if ( postObject.has("authors") ) {
                                                                                // authors, podContent, podHeader, sponsors and
                                                                                // podFooter are each stored as the JSON text of
                                                                                // whatever value they hold, array or object.
                                                                                article.setAuthors( postObject.get("authors").toString() );
                                                                            }
                                                                            article.setUrl( postObject.optString("url") );
                                                                            if ( postObject.has("podContent") ) {
                                                                                article.setPodContent( postObject.get("podContent").toString() );
                                                                            }
                                                                            if ( postObject.has("podHeader") ) {
                                                                                article.setPodHeader( postObject.get("podHeader").toString() );
                                                                                // The header type comes from the first element only.
                                                                                // It is set only when podHeader is an array whose
                                                                                // first element is an object with a type key;
                                                                                // otherwise the raw text is kept but no type is set.
                                                                                JSONArray header = postObject.optJSONArray("podHeader");
                                                                                JSONObject podHeader = header != null ? header.optJSONObject(0) : null;
                                                                                if ( podHeader != null && podHeader.has("type") ) {
                                                                                    article.setPodHeaderType( podHeader.getString("type") );
                                                                                }
                                                                            }
                                                                            article.setCrossPostAttribution( postObject.optString("crossPostAttributionBottomApp") );
                                                                            if ( postObject.has("sponsors") ) {
                                                                                article.setSponsors( postObject.get("sponsors").toString() );
                                                                            }
                                                                            if ( postObject.has("podFooter") ) {
                                                                                article.setPodFooter( postObject.get("podFooter").toString() );
                                                                            }

                                                                            // The list is touched only when the caller asks for
                                                                            // it and infinite scroll is not disabled. In that
                                                                            // case it is cleared even when no next block
                                                                            // follows, so entries from a previously parsed
                                                                            // article do not survive.
                                                                            if ( checkForNextPost && !article.isDisableInfiniteScroll() ) {
                                                                                nextArticles.clear();
                                                                                if ( postObject.has("next") ) {
                                                                                    // getJSONObject throws if next is not an object; the
                                                                                    // outer catch then ends parsing, and the zergnet id
                                                                                    // is not read.
                                                                                    JSONObject next = postObject.getJSONObject("next");
                                                                                    // The instanceof test skips a brandedApp value of
                                                                                    // another type, such as an object or false, instead
                                                                                    // of letting getJSONArray throw.
                                                                                    if ( next.has("brandedApp") && next.get("brandedApp") instanceof JSONArray ) {
                                                                                        JSONArray appNext = next.getJSONArray("brandedApp");
                                                                                        for ( int j = 0; j < appNext.length(); j++ ) {
                                                                                            JSONObject nextArticle = appNext.getJSONObject(j);
                                                                                            // Entries without documentUrl are dropped. Title and
                                                                                            // thumbnail fall back to "" when absent, and the
                                                                                            // thumbnail is made absolute the same way as the
                                                                                            // main one.
                                                                                            if ( nextArticle.has("documentUrl") ) {
                                                                                                String documentUrl = nextArticle.getString("documentUrl");
                                                                                                String title = "";
                                                                                                String thumbnail = "";
                                                                                                if ( nextArticle.has("title") ) {
                                                                                                    title = nextArticle.getString("title");
                                                                                                }
                                                                                                if ( nextArticle.has("thumbnail") ) {
                                                                                                    thumbnail = parseCarbonURL( nextArticle.getString("thumbnail"), appContext );
                                                                                                }
                                                                                                // The list keeps the order of the brandedApp array.
                                                                                                nextArticles.add( new NextArticle( documentUrl, title, thumbnail ) );
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Read independently of the structure walk, so a zergnet id is picked up even when the
            // post itself could not be found.
            if ( jsonObject.has("options") ) {
                JSONObject options = jsonObject.getJSONObject("options");
                if (options.has("adVars") ) {
                    JSONObject adVars = options.getJSONObject("adVars");
                    if ( adVars.has("zergnetId") ) {
                        article.setZergnetId(adVars.getString("zergnetId"));
                    }
                }
            }

        } catch ( Exception e ) {
            // Errors are only printed; the caller cannot tell a full parse from a partial one.
            e.printStackTrace();
        }

        return article;
    }

    /**
     * Replaces the stored OnAir records with one built from the first header-sidebar widget whose
     * groupType is "widget_onair", then returns all OnAir records as a Realm query result. When
     * that widget yields no data, or the JSON is malformed, nothing is deleted and the records
     * from earlier calls are returned. The caller's Realm must not already be in a write
     * transaction, because this method opens and commits its own.
     */
    public static RealmResults<OnAir> parseOnAirInfo( JSONObject jsonObject, Realm realm ) {
        try {
            // The path is sidebars.dataDetails["header-sidebar"], whose widgets array lists the
            // widget ids to check, in order.
            if ( jsonObject.has("sidebars") ) {
                JSONObject sidebars = jsonObject.getJSONObject("sidebars");
                if ( sidebars.has("dataDetails") ) {
                    sidebars = sidebars.getJSONObject("dataDetails");
                    if ( sidebars.has("header-sidebar") ) {
                        // From here on, sidebars points at the header-sidebar object, so
                        // widgetDetails is looked up inside it. The widget's data is still taken
                        // from the top-level widgets map.
                        sidebars = sidebars.getJSONObject("header-sidebar");
                        if ( sidebars.has("widgets") ) {
                            JSONArray widgets = sidebars.getJSONArray( "widgets" );
                            for ( int i = 0; i < widgets.length(); i++ ) {
                                String widget_id = widgets.getString(i);
                                if ( sidebars.has("widgetDetails") ) {
                                    JSONObject widgetDetails = sidebars.getJSONObject( "widgetDetails" );
                                    if (widgetDetails.has( widget_id )) {
                                        JSONObject widgetInfo = widgetDetails.getJSONObject( widget_id );
                                        if (widgetInfo.has("widgetInfo")) {
                                            widgetInfo = widgetInfo.getJSONObject("widgetInfo");
                                            if (widgetInfo.has("groupType")) {
                                                String groupType = widgetInfo.getString("groupType");
                                                // Only the groupType decides the match; the widget
                                                // id itself is not inspected.
                                                if (groupType.equals("widget_onair")) {
                                                    if (jsonObject.has("widgets")) {
                                                        JSONObject widgetObject = jsonObject.getJSONObject("widgets");
                                                        if ( widgetObject.has( widget_id ) ) {
                                                            widgetObject = widgetObject.getJSONObject( widget_id );
                                                            if ( widgetObject.has( "data" ) ) {
                                                                JSONArray data = widgetObject.getJSONArray( "data" );
                                                                if ( data.length() > 0 ) {
                                                                    // Same lookup as in parseArticle: the first data id,
                                                                    // used as a text key, selects the widget's detail
                                                                    // object.
                                                                    int dataID = data.getInt( 0 );
                                                                    if ( widgetObject.has( "dataDetails" ) ) {
                                                                        widgetObject = widgetObject.getJSONObject( "dataDetails" );
                                                                        if ( widgetObject.has( String.valueOf(dataID) ) ) {
                                                                            widgetObject = widgetObject.getJSONObject( String.valueOf( dataID ) );

                                                                            // Delete previous records, but only beginning when we're sure we have some on-air info.
                                                                            realm.beginTransaction();
                                                                            // The delete is committed in its own transaction, so
                                                                            // the old records are already gone before the new
                                                                            // one is created.
                                                                            realm.where( OnAir.class ).findAll().deleteAllFromRealm();
                                                                            realm.commitTransaction();

                                                                            // The new record and all of its fields are written
                                                                            // in a second transaction; queries see it only once
                                                                            // this commit runs.
                                                                            realm.beginTransaction();
                                                                            OnAir onAir = realm.createObject( OnAir.class );
                                                                            if ( widgetObject.has("title") ) {
                                                                                // fromHtml decodes entities and drops tags, so a
                                                                                // title such as "News &amp; Talk" is stored as "News
                                                                                // & Talk".
                                                                                onAir.setName( Html.fromHtml( widgetObject.getString("title") ).toString() );
                                                                            }
                                                                            // Only the text value "1" turns these flags on. They
                                                                            // are never set to false here; the record is new, so
                                                                            // otherwise they keep whatever default OnAir gives
                                                                            // them.
                                                                            if ( widgetObject.has("enableAppChat") && widgetObject.getString("enableAppChat").equals("1") ) {
                                                                                onAir.setEnableAppChat( true );
                                                                            }
                                                                            if ( widgetObject.has("disableAppChatAutoreply") && widgetObject.getString("disableAppChatAutoreply").equals("1") ) {
                                                                                onAir.setDisableAppChatAutoreply( true );
                                                                            }
                                                                            if ( widgetObject.has("phone") ) {
                                                                                onAir.setPhone( widgetObject.getString("phone") );
                                                                            }
                                                                            realm.commitTransaction();

                                                                            // A RealmResults is tied to the caller's Realm
                                                                            // instance and thread. After a successful pass it
                                                                            // holds exactly one record.
                                                                            RealmResults<OnAir> onAirs = realm.where( OnAir.class ).findAll();
                                                                            return onAirs;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // The break ends the widget scan after the first
                                                    // on-air widget, even when its data turned out to be
                                                    // missing, so a later on-air widget is never tried.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch ( JSONException je ) {
            je.printStackTrace();
        }
        // Reached when no on-air widget produced data or a JSONException was caught; the stored
        // records are returned unchanged.
        return realm.where( OnAir.class ).findAll();
    }

    /**
     * Returns the ad setup scripts as one HTML string. The loaders come first, then the helper
     * script that defines PREBID_TIMEOUT, slotIdMap and refreshSpecificPrebid, and it ends with
     * disableInitialLoad, so no slot fills until refreshSpecificPrebid is called with its element
     * id. adPrefix is spliced as is into a single-quoted JavaScript string, and each slot name
     * becomes adPrefix + "/" + element id.
     */
    public static String generateJavascriptForDFP( String deviceId, String adPrefix ) {
        // The first tag loads an external script from a fixed host; nothing from this method's
        // arguments goes into it.
        String script = "<script type='text/javascript' src='//d20yokc2jf6ta9.cloudfront.net/script.js'></script>";
        // deviceId is appended as is after "domain=" in the script URL.
        script += "<script src='//" + prebidURL + deviceId + "'></script>";
        // Installs a queue stub for the apstag bidder before its library arrives, so the init call
        // made here is recorded and run once the library loads.
        script += "<script>!function(a9,a,p,s,t,A,g){if(a[a9])return;function q(c,r){a[a9]._Q.push([c,r])}a[a9]={init:function(){q('i',arguments)},fetchBids:function(){q('f',arguments)},setDisplayBids:function(){},targetingKeys:function(){return[]},_Q:[]};A=p.createElement(s);A.async=!0;A.src=t;g=p.getElementsByTagName(s)[0];g.parentNode.insertBefore(A,g)}('apstag',window,document,'script','//c.amazon-adsystem.com/aax2/apstag.js');apstag.init({pubID:'YOUR_APS_PUB_ID',adServer:'googletag'});</script>";
        // Loads the publisher tag library asynchronously, using https or http to match the page,
        // and creates googletag.cmd so that calls can be queued before the library is ready.
        script += "<script type='text/javascript'>var googletag = googletag || {};googletag.cmd = googletag.cmd || [];(function() {var gads = document.createElement('script');gads.async = true;gads.type = 'text/javascript';var useSSL = 'https:' == document.location.protocol;gads.src = (useSSL ? 'https:' : 'http:') + '//www.googletagservices.com/tag/js/gpt.js';var node =document.getElementsByTagName('script')[0];node.parentNode.insertBefore(gads, node);})(); </script>";
        // refreshSpecificPrebid runs both bidders and refreshes the given slots when both promises
        // settle; errors inside either bidder resolve rather than reject, so Promise.all still
        // reaches the refresh. The timeout is 1350 ms, or 1250 ms if PREBID_TIMEOUT is cleared.
        // Amazon slots are built once per ad unit that has a 'tsm-amazon' bid, and only ids whose
        // element exists in the document are sent.
        script += "<script>window.PREBID_TIMEOUT=1350;window.pbjs=window.pbjs||{};window.pbjs.que=window.pbjs.que||[];var amazonSlots={};var slotIdMap = {};function getSlotsFromIds(arrayOfIds){if(!slotIdMap){var allSlots=googletag.pubads().getSlots();slotIdMap={};allSlots.forEach(function(slot){slotIdMap[slot.getSlotElementId()]=slot})} slotIdMap=slotIdMap||{};return arrayOfIds.map(function(id){return slotIdMap[id]})} function refreshSpecificPrebid(arrayOfIds){let allBidders=[requestPbjsBids(arrayOfIds)];if(window.apstag){allBidders.push(refreshAmazon(arrayOfIds))} Promise.all(allBidders).then(function(results){window.googletag.pubads().refresh(getSlotsFromIds(arrayOfIds))})} function requestPbjsBids(arrayOfIds){return new Promise(function(resolve,reject){window.pbjs.que.push(function(){try{window.pbjs.requestBids({adUnitCodes:arrayOfIds,timeout:window.PREBID_TIMEOUT||1250,bidsBackHandler:function(bids){window.googletag.cmd.push(function(){window.pbjs.setTargetingForGPTAsync();resolve(bids)})}})}catch(e){console.error('Tsm Prebid Error',e);resolve(e)}})})} function refreshAmazon(arrayOfIds){if(window.pbjs&&window.pbjs.adUnits&&window.apstag){return new Promise((resolve,reject)=>{try{let amazonConfig=getAmazonConfig(arrayOfIds);if(!amazonConfig.slots||!amazonConfig.slots.length){throw 'no slots'} window.apstag.fetchBids(amazonConfig,(bids)=>{window.googletag.cmd.push(()=>{window.apstag.setDisplayBids();resolve(bids)})})}catch(e){resolve([])}})}else{return Promise.resolve([])}} function getAmazonConfig(arrayOfIds){let notDoneYet=[],returnConfig={timeout:window.PREBID_TIMEOUT||1250,slots:[]};arrayOfIds.forEach((id)=>{if(!amazonSlots[id]){notDoneYet.push(id)}});if(notDoneYet.length){let pbAdUnits=window.pbjs.adUnits.filter((adUnit)=>{let hasAmazon=adUnit.bids.some((bid)=>{return bid.bidder==='tsm-amazon'});return hasAmazon&&notDoneYet.indexOf(adUnit.code)>-1});if(pbAdUnits.length){pbAdUnits.forEach((adUnit)=>{amazonSlots[adUnit.code]={slotID:adUnit.code,slotName:['" + adPrefix + "',adUnit.code].join('/'),sizes:adUnit.sizes}})}} arrayOfIds.forEach((id)=>{if(amazonSlots[id]&&document.getElementById(id)){returnConfig.slots.push(amazonSlots[id])}});return returnConfig} googletag.cmd.push(function(){googletag.pubads().disableInitialLoad()});</script>";
        return script;
    }

    /**
     * Returns a script that inserts the Facebook JavaScript SDK at most once, because the
     * facebook-jssdk id guard stops a second insert. It calls FB.init with appId right away when
     * the SDK is already present, or from fbAsyncInit once it loads. appId is placed inside a
     * single-quoted string as given.
     */
    public static String generateJavascriptForFacebook( String appId ) {
        String script = "<script type='text/javascript'>(function(d, s, id) {var js, fjs = d.getElementsByTagName(s)[0];if (d.getElementById(id)) return;js = d.createElement(s); js.id = id;js.src = '//connect.facebook.net/en_US/sdk.js';fjs.parentNode.insertBefore(js, fjs);}(document, 'script', 'facebook-jssdk'));if( window.FB && window.FB.init ){    initFb();}window.fbAsyncInit = () => {    initFb();};function initFb(){    window.FB.init({        appId      : '" + appId + "',        status     : true,        xfbml      : true,        version    : 'v2.8'    });}</script>";
        return script;
    }

    /**
     * Defines an out-of-page slot under dfpPath for the element "dfp-revealAd" and registers it in
     * slotIdMap, so it needs the globals and queues from generateJavascriptForDFP and must come
     * after that script. When the slot renders with an ad, article 0's gap is shown and its bottom
     * banner and divider are hidden; when it renders empty, that bottom banner is refreshed
     * through refreshSpecificPrebid instead.
     */
    static public String generateJavascriptForRevealAdLogic(String dfpPath) {
        // collapseEmptyDivs is called before enableServices because it has to be set before
        // services start.
        String script = "<script type='text/javascript'>googletag.cmd.push(function() { googletag.pubads().collapseEmptyDivs(); googletag.enableServices(); }); </script>";
        // This script also sets the global articleIndex to '0'. The element ids here are built
        // from it, and so are those of the internal-ads response handler.
        script += "<script type='text/javascript'>var articleIndex = '0';window.pbjs.que.push(function() {    googletag.cmd.push(function() {        var revealAdSlot = googletag.defineOutOfPageSlot('" + dfpPath + "','dfp-revealAd').setTargeting('pos', 'Reveal').addService(googletag.pubads());        slotIdMap[ 'dfp-revealAd' ] = revealAdSlot;        googletag.pubads().addEventListener('slotRenderEnded', function(event) {            var revealSlotId = event.slot.getSlotElementId();            if (revealSlotId == 'dfp-revealAd') {                var bottomAdId = 'div-dfp-bannerAd-bottom-' + articleIndex;                if (!event.isEmpty) {                    var revealGapId = 'dfp-revealAd-gap-' + articleIndex;                    var hrAdId = 'articleDivider-' + articleIndex;                    document.getElementById(revealGapId).style.display = 'block';                    document.getElementById(bottomAdId).style.display = 'none';                    document.getElementById(hrAdId).style.display = 'none';                } else {                    window.pbjs.que.push(function(){ googletag.cmd.push(function() { refreshSpecificPrebid( [bottomAdId] ); }); });                }            }        });    });});</script>";
        return script;
    }

    /**
     * Returns a script that fetches internal ads for the article and fills its header and footer
     * placeholders, or "" when the article URL has no host. The request goes to carbon_url_prefix
     * + host + internalAdsURL, with kw set to the page global kws followed by articleIndex, joined
     * by commas; for index 2, the page must already define an array kws2. The element ids filled
     * on response use the JavaScript global articleIndex, not this argument.
     */
    static public String generateJavascriptForInternalAds( Article article, int articleIndex, Context context ) {
        String script = "";
        // Uri.parse does not validate; a relative or empty URL simply has a null host and leads to
        // the empty result.
        Uri uri = Uri.parse( article.getUrl() );
        String path = "";
        // The path stays "" when the URL has none; it is written as is into window.iaaPathname
        // between double quotes.
        if ( uri.getPath() != null ) {
            path = uri.getPath();
        }
        if ( uri.getHost() != null ) {
            script += "<script type='text/javascript'>";
            script += "window.iaaPathname = \"" + path + "\";";
            // Each string in the response's scripts array is turned into a fragment with
            // createContextualFragment and appended to the body, which lets its script elements
            // run, unlike innerHTML. The header and footer are shown only when present, and
            // "?external=yes" is appended to their clickthru links.
            script += "var xmlhttp = new XMLHttpRequest();xmlhttp.onreadystatechange = function() {    if (this.readyState == 4 && this.status == 200) {       var internalAds = JSON.parse(this.responseText);       function processScriptFancily( script ){           let range = document.createRange(), fragment = range.createContextualFragment( script );           document.body.appendChild( fragment );       }       if (internalAds.hasOwnProperty('scripts')) {           var adsScripts = internalAds.scripts;           var i;           for (i = 0; i < adsScripts.length; i++) {               processScriptFancily( adsScripts[i] );           }       }       if (internalAds.hasOwnProperty('adsHeader')) {           var adsHeader = internalAds.adsHeader;           var headerElem = \"internal-ads-header-\" + articleIndex;           document.getElementById(headerElem).style.display = 'block';           var headerHTML = \"<a href='\" + adsHeader.clickthru + \"?external=yes'><img style='width: 100%; height: auto;' src='\" + adsHeader.image + \"' /></a><img src='\" + adsHeader.impression + \"' width='0' height='0' />\";           document.getElementById(headerElem).innerHTML = headerHTML;       }       if (internalAds.hasOwnProperty('adsFooter')) {            var adsFooter = internalAds.adsFooter;            var elemFooter = \"internal-ads-footer-\" + articleIndex;            document.getElementById(elemFooter).style.display = 'block';            var footerHTML = \"<h3>\" + adsFooter.title + \"</h3><p class='internal-ads-footer-container'><a href='\" + adsFooter.clickthru + \"?external=yes'><img style='width: 100%;' src='\" + adsFooter.image + \"?w=300&q=75' /></a><img src='\" + adsFooter.impression + \"' width='0' height='0' /></p>\" + adsFooter.content;            document.getElementById(elemFooter).innerHTML = footerHTML;         }    }};xmlhttp.open(\"GET\", \"" + context.getResources().getString( R.string.carbon_url_prefix ) + uri.getHost() + CarbonHelper.internalAdsURL + "?kw=\" + kws" + articleIndex + ".join(\",\"), true);xmlhttp.send();";

            script += "</script>";
        }
        return script;
    }

    /**
     * Returns the zergnet placeholder div followed by a script that appends the widget loader to
     * the page head. The loader URL is built from the page location and the page globals
     * ZERG.domain and ZERG.user, which must exist before this script runs or it throws.
     */
    static public String generateJavascriptForZergnet() {
        String zergnetString = "";
        zergnetString = "<div class=\"zergnet-widget-Under\"></div>";
        // The loader code runs inside an immediately invoked function, so qualifier, fallback and
        // mode stay local to it. The q and m parameters are added only when those values are
        // non-empty.
        zergnetString += "<script>\n" +
                "   (function(){\n" +
                "      var qualifier = \"Under\";\n" +
                "      var fallback = 84854;\n" +
                "      var mode = \"infinite\";\n" +
                "      let zergnet = document.createElement(\"SCRIPT\");\n" +
                "      zergnet.type = 'text/javascript'; zergnet.async = true;\n" +
                "      zergnet.src = \"https://www.zergnet.com/zerg-lk.js?ref=\"+encodeURIComponent(document.location.href)+\"&domain=\"+encodeURIComponent(ZERG.domain)+\"&fb=\"+encodeURIComponent(fallback)+\"&u=\"+encodeURIComponent(ZERG.user);\n" +
                "      if ( typeof( qualifier ) !== \"undefined\" && qualifier ) { zergnet.src += \"&q=\"+encodeURIComponent( qualifier ); }\n" +
                "      if ( typeof( mode ) !== \"undefined\" && mode ) { zergnet.src += \"&m=\"+encodeURIComponent( mode ); }\n" +
                "      document.getElementsByTagName(\"HEAD\")[0].appendChild( zergnet );\n" +
                "   })();</script>";
        return zergnetString;
    }

    /**
     * Returns the article page stylesheet as one string. articleImageTop, revealTop and
     * revealBottom are inserted as complete CSS lengths and must carry their units; videoHeight,
     * revealGap and mBottomPadding are pixel counts that get "px" appended, and highlightColor is
     * used as given. With a null context, the font import and custom family are empty, titles stay
     * uppercase, and the three highlight-color classes get an empty value.
     */
    static public String generateCSS( String articleImageTop, int videoHeight, String highlightColor, String revealTop, String revealBottom, int revealGap, int mBottomPadding, Context appContext ) {
        String customFontCSSImport = "";
        String customFontFamily = "";
        String postTitleTransform = "uppercase";
        String highlightColor1 = "";
        String highlightColor2 = "";
        String highlightColor3 = "";
        // Resources are read only when a context exists; an empty string resource leaves the
        // default set above.
        if ( appContext != null ) {
            if ( !appContext.getString( R.string.custom_font_css ).isEmpty() ) {
                customFontCSSImport = appContext.getString( R.string.custom_font_css );
            }
            if ( !appContext.getString( R.string.custom_font_normal ).isEmpty() ) {
                // The trailing comma lets this name be placed directly in front of the default
                // font stack; a font named X gives font-family: 'X','Roboto Condensed',...
                customFontFamily = "'" + appContext.getString( R.string.custom_font_normal ) + "',";
            }
            if ( appContext.getResources().getBoolean( R.bool.dl_font_mixed_case ) ) {
                // With the mixed-case flag set, post titles and author links keep their own case
                // instead of being uppercased.
                postTitleTransform = "none";
            }
            // replace drops an opaque alpha prefix, turning "#ff3366cc" into "#3366cc"; a color
            // string in any other form is used unchanged.
            highlightColor1 = appContext.getString( R.color.highlight_color1 ).replace( "#ff", "#" );
            highlightColor2 = appContext.getString( R.color.highlight_color2 ).replace( "#ff", "#" );
            highlightColor3 = appContext.getString( R.color.highlight_color3 ).replace( "#ff", "#" );
        }
        // The custom font text comes first so that an @import rule in it stays valid, since CSS
        // ignores @import after other rules.
        return customFontCSSImport +
                "#facebook-jssdk { width:80% !important; }" +
                "article { background-color: white; padding: 15px 15px 0px 15px; position: relative; z-index: 999; margin-left: -15px; margin-right: -15px; }" +
                "article:first-of-type { padding-top: " + articleImageTop + "; }" +
                ".mainContent iframe { width: 100%; }" +
                "#initialListPostContents img, #initialListPostContents iframe { width: 109%; margin-left: -15px; margin-right: -15px; }" +
                "figure { margin: 0; }" +
                "figcaption { text-align: center; }" +
                "p.video iframe { height: " + videoHeight + "px; width: 100%; }" +
                "html, button, input, select, textarea { font-family: 'Roboto','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; color: #45444a; }" +
                "html { font-size: 62.5%; -webkit-text-size-adjust: 100%; -ms-text-size-adjust: 100%; }" +
                "* { -webkit-font-smoothing: antialiased; -moz-osx-font-smoothing: grayscale; box-sizing: border-box; }" +
                "body { background-color: #eeeeee; font-size: 1.5rem; line-height: 1.5; margin: 0; padding: 0px 15px " + mBottomPadding + "px 15px; }" +
                "p, ol, li { margin-top: 20px; margin-bottom: 20px; font-size: 1.5rem; line-height: 2.8rem; word-wrap: break-word; overflow-wrap: break-word; }" +
                "li { margin: 0; }" +
                "h1.article, h2.article { font-family: " + customFontFamily + "'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; line-height: 1.2; font-weight: 300; color: #000; }" +
                "h1.article { font-size: 3rem; color: #000; text-transform: " + postTitleTransform + "; margin-top: 0px !important; margin-bottom: 0px; }" +
                "h2.article { font-size: 1.3rem; }" +
                "h2.article .author-image { display: inline-block; position: relative; border: 2px solid #fff; border-radius: 18px; width: 36px; height: 36px; margin: 0 8px 0 0; overflow: hidden; vertical-align: middle; z-index: 0; }" +
                "h2.article .author-image a { transition: opacity 300ms cubic-bezier(0.215, 0.61, 0.355, 1) 0ms; background-position: center; background-size: cover; background-repeat: no-repeat; display: block; width: 100%; height: 100%; position: absolute; top: 0; left: 0; }" +
                "h2.article a, h2.article span, h2.article time { display: inline-block; vertical-align: middle; }" +
                "figure.article-thumbnail { order: 1; flex: 1 0 auto; display: block; position: relative; margin-left: -15px; margin-right: -15px; margin-bottom: 15px; }" +
                "figure.article-thumbnail:before { content: ''; display: block; padding-top: 66.66%; }" +
                "figure.article-thumbnail div { overflow: hidden; position: absolute; top: 0; left: 0; }" +
                "figure.article-thumbnail img { width: 100%; height: auto; background-color: #f0f0f0; }" +
                "figure.article-thumbnail figcaption { background-image: -moz-linear-gradient(to bottom, rgba(0,0,0,0) 0%, #000 100%); background-image: -webkit-gradient(linear, 0 0, 0% 100%, from(rgba(0,0,0,0)), to(#000)); background-image: -webkit-linear-gradient(top, rgba(0,0,0,0), #000); background-image: -o-linear-gradient(top, rgba(0,0,0,0), #000); background-image: linear-gradient(to bottom, rgba(0,0,0,0) 0%, #000 100%); background-repeat: repeat-x; position: absolute; width: 100%; bottom: 0; color: #fff; text-align: right; padding: 20px 20px 5px 10px; font-size: 1.3rem; font-family: 'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; font-weight: 300; display: block; }" +
                "a.author { text-transform: " + postTitleTransform + "; }" +
                "img.header { width:100%; }" +
                "button.article { border: none; background-color: " + highlightColor + "; color: white; padding: 10px; width: 100%; text-align: center; font-family: \"Roboto Condensed\"; font-size: 16px; border-radius: 4px; }" +
                "div.listPostContainer { margin-top: 20px; clear: both; }" +
                "div.listPostNumber { float: left; background-color: " + highlightColor + "; color: white; font-size: 24pt; font-weight: bold; padding: 15px; padding-top: 10px; padding-bottom: 10px; margin-right: 15px; }" +
                "div.listPostTitleContainer { float: left; clear: right; width: 70%; }" +
                "div.listPostTitleContainer h2 { font-size: 16pt; margin-top: 0px; margin-bottom: 5px; }" +
                "div.listPostTitleContainer h3 { font-size: 13pt; margin-top: 5px; color: DarkGray; }" +
                "p.listPostDescription { font-size: 12pt; clear: both; }" +
                "ul.media-poll { list-style: none; padding: 0; border-top: 1px solid #cacaca; }" +
                "ul.media-poll li { border-top: 1px solid #fff; border-bottom: 1px solid #cacaca; padding: 6px; margin: 0; display: table; }" +
                "ul.media-poll figure { position: relative; width: 40%; float: left; }" +
                "ul.media-poll img, ul.media-poll span.desc1 { display: block; }" +
                "ul.media-poll section { margin-left: 42%; }" +
                "ul.media-poll h3 { margin: 8px; margin-top: 0px; text-align: center; font-family: inherit; font-weight: bold; }" +
                "ul.media-poll div.description { text-align: center; font-size: 18px; margin: 8px 0; line-height: 1.1; }" +
                "ul.media-poll p { width: 70%; margin: 0 auto; }" +
                "a { text-decoration: none; color: " + highlightColor + "; }" +
                ".zergnet-widget { margin-left: -15px; margin-right: -15px; margin-top: 15px; margin-bottom: 0px !important; }" +
                ".zergnet-widget .zergheader, .zergnet-widget .zerghead { background: " + highlightColor + " !important; font-size: 1.4rem !important; font-family: 'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif !important; line-height: 39px !important; }" +
                ".dfp-bannerAd { padding-top: 0px; padding-bottom: 0px; margin-left: -15px; margin-right: -15px; text-align: center; }" +
                ".dfp-bannerAd-bottom { background-color: #d0d0d2; padding-top: 20px; padding-bottom: 20px; }" +
                "#dfp-anchored-container { text-align: center; margin-left: -15px; margin-right: -15px; }" +
                "#dfp-anchored div[id^=\"google_ads_iframe\"] { z-index: 9999; position: fixed; bottom: 0px; left: 50%; transform: translateX(-50%); width: 100% !important; background: #cecece; }" +
                "#dfp-anchored div[id^=\"google_ads_iframe\"]:before, #dfp-anchored div[id^=\"google_ads_iframe\"]:after { content: ' '; display: block; height: 5px; }" +
                "#dfp-anchored-container div[id^=\"google_ads_iframe_\"] { margin: 0px auto; }" +
                "#dfp-revealAd { position: fixed; text-align: center; top: 0; left: 0; right: 0; bottom: 0; transform: initial; z-index: 1; }" +
                "#dfp-revealAd iframe { top: " + revealTop + " !important; height: calc(100% - " + revealBottom + ") !important; }" +
                ".dfp-revealAd-gap { background-color: transparent; height: " + revealGap + "px; margin-left: -15px; margin-right: -15px; position: relative; font-size: 12px; color: #dddddd; display: none; }" +
                "#dfp-revealAd-gap-top { position: absolute; width: 100%; top: 0; left: 0; height: 20px; text-align: center; background-color: black; line-height: 20px; -webkit-box-shadow: 0px 4px 5px 0px rgba(0,0,0,0.3); -moz-box-shadow: 0px 4px 5px 0px rgba(0,0,0,0.3); box-shadow: 0px 4px 5px 0px rgba(0,0,0,0.3); z-index: 2; }" +
                "#dfp-revealAd-gap-top .triangle { color: black; font-size: 13px; display: block; transform: scaleX(5); margin-top: -7px; text-shadow: 0px 4px 2px rgba(0,0,0,0.3); z-index: 2; }" +
                "#dfp-revealAd-gap-bottom { position: absolute; bottom: 0; left: 0; height: 20px; text-align: center; background-color: black; line-height: 20px; width: 100%; -webkit-box-shadow: 0px -4px 5px 0px rgba(0,0,0,0.3); -moz-box-shadow: 0px -4px 5px 0px rgba(0,0,0,0.3); box-shadow: 0px -4px 5px 0px rgba(0,0,0,0.3); z-index: 2; }" +
                ".ndn_embed { margin-left: -15px; margin-right: -15px; width: 100%/*calc(100% + 30px)*/ !important; }" +
                "hr.articleDivider { border-style: solid; border-width: 2.5px; border-color: #000; margin: 0px -15px 0px -15px; padding: 0; }" +
                "#next-article { margin-left: -15px; margin-right: -15px; margin-top: -15px; padding: 0; z-index: 999; }" +
                "#next-article a { height: 100px; display: block; width: 100%; background-color: #fff; margin: 0; text-decoration: none; }" +
                "#next-article a figure { width: 100px; float: left; height: 100%; position: relative; display: block; margin: 0; }" +
                "#next-article a figure img { width: 100%; height: 100%; display: block; position: absolute; top: 0; left: 0; }" +
                "#next-article a div.arrow { line-height: 100px; width: 26px; font-size: 24px; background-color: #aaaaaa; height: 100%; float: right; color: #fff; text-align: center; }" +
                "#next-article a div.arrow div { border-right: 2px solid; border-bottom: 2px solid; height: 10px; width: 10px; transform: rotate(-45deg); margin-top: 45px; margin-left: 3px; }" +
                "#next-article a div.text { flex-flow: column nowrap; padding-left: 10px; display: flex; justify-content: center; height: 100%; padding: 0 5px 0 21px; vertical-align: middle; }" +
                "#next-article a div.text span.label { text-transform: uppercase; flex: 0 0 auto; font-size: 16px; font-weight: bold; margin-bottom: 5px; }" +
                "#next-article a div.text h2 { max-height: 56px; flex: 0 0 auto; color: #000; font-weight: 400; text-transform: capitalize; line-height: 28px; margin: 0; overflow: hidden; font-size: 20px; }" +
                ".after-post-sponsor { margin-bottom: 1em; margin-left: -15px; margin-right: -15px; }" +
                ".after-post-sponsor .sub-title { padding: 0 20px; }" +
                ".sub-title h2, .sub-title h3 { font-family: " + customFontFamily + "'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; font-size: 2.4rem; line-height: 1.2; margin: 0; font-weight: normal; color: #000; margin-bottom: 0.8em; }" +
                ".after-post-sponsor .post-sponsor { width: calc(50% - 4.5px); position: relative; display: inline-block; vertical-align: top; padding: 0 1.5px 3px 3px; }" +
                ".after-post-sponsor .post-sponsor:nth-of-type(2n) { padding: 0 3px 3px 1.5px; }" +
                ".after-post-sponsor img { display: block; }" +
                ".internal-ads-header { margin-left: -15px; margin-right: -15px; margin-top: -15px; margin-bottom: 15px; display: none; }" +
                ".internal-ads-header img, .internal-ads-header a { display: block; }" +
                ".internal-ads-footer { display: none; }" +
                ".internal-ads-footer-container { text-align: center; margin-left: -15px; margin-right: -15px; }" +
                ".internal-ads-footer h3 { font-family: 'Roboto Condensed', HelveticaNeue-CondensedBold, 'Helvetica Neue', Helvetica, Arial, Geneva, sans-serif; font-size: 2.4rem; line-height: 1.2; font-weight: 300; margin: 0px; padding: 0; }" +
                "table.wp-table-reloaded tr:nth-child(2n+1) { background-color: #f0f0f6; }" +
                "table.wp-table-reloaded tr:nth-child(2n) { background-color: #fff; }" +
                "table.wp-table-reloaded th { background-color: #d6d6d6; padding: 4px 4px 4px 10px; padding-left: 10px; color: #080808; }" +
                "table.wp-table-reloaded td { padding: 4px 4px 4px 10px; vertical-align: top; }" +
                ".easyentry-wrapper .widget-content .cto-container .cto { display: inline-block; padding: 0 30px; }" +
                ".cto-container { clear: both; padding: 0 20px; font-size: 14px; text-transform: uppercase; text-align: center; }" +
                ".cto, .cto:hover, .cto:visited { height: 30px; line-height: 30px; background-color: " + highlightColor + "; color: #fff; display: block; overflow: hidden; text-transform: uppercase; font-size: 12px; border: 0; text-align: center; padding: 0; }" +
                ".carbon-overlay { position: fixed; top: 0; left: 0; width: 100%; height: 100%; z-index: 1000; }" +
                ".carbon-overlay:before { content: \"\"; display: block; position: fixed; top: 0; left: 0; width: 100%; height: 100%; background-color: rgba(0,0,0,0.65); cursor: pointer; }" +
                ".easyentry-wrapper .easyentry-terms-overlay .carbon-overlay-content { background: #fff; padding: 20px; position: absolute; top: 50%; transform: translateY(-50%); max-height: 80vh; overflow: auto; }" +
                ".carbon-overlay .carbon-overlay-content { display: flex; flex-flow: column nowrap; }" +
                ".carbon-overlay .carbon-overlay-content { backface-visibility: hidden; }" +
                ".carbon-overlay .carbon-overlay-content>* { flex: 0 0 auto; }" +
                ".carbon-overlay .icon-close { position: absolute; right: 0; top: 0; cursor: pointer; color: #fff; width: 30px; height: 30px; text-align: center; background-color: rgba(0,0,0,0.65); font-weight: bold; }" +
                ".carbon-overlay .icon-close:before { line-height: 30px; }" +
                ".icon-close:before { content: \"X\"; }" +
                ".newsletter-frame h2 { color: white; }" +
                ".full-width { margin-left: -15px; margin-right: -15px; }" +
                ".photogallery-wrapper { margin-bottom: 1.5em; position: relative; outline: none; line-height: 2.8rem; }" +
                ".photogallery-credit { text-align: right; font-style: italic; }" +
                ".photogallery-container { margin-left: -15px; margin-right: -15px; height: 100%; top: 0; left: 0; position: relative; overflow: hidden; }" +
                ".photogallery-wrapper.list-photogallery .photogallery-item { margin-bottom: 2em; }" +
                ".photogallery-wrapper.grid-photogallery .photogallery-item { float: left; width: 50%; cursor: pointer; position: relative; padding: 0 1.5px 3px 3px; }" +
                ".photogallery-title { text-transform: uppercase; border-top: 3px solid rgba(69,68,74,0.25); padding-top: 20px; }" +
                ".photogallery-wrapper div>br { content: \"\"; height: 1em; display: block; }" +
                ".photogallery-wrapper .photogallery-description div:last-of-type { margin-bottom: 1em; }" +
                ".frameme { display: block; margin: 0; position: relative; }" +
                ".frameme:before { padding-top: 66.67%; width: 100%; display: block; content: ''; }" +
                ".frameme .theframe { transition: opacity 300ms cubic-bezier(0.215, 0.61, 0.355, 1) 0ms; background-position: center; background-size: cover; background-repeat: no-repeat; width: 100%; height: 100%; position: absolute; top: 0; left: 0; }" +
                ".photogallery-container .sub-title h2 { font-size: 1.8rem; font-weight: normal; margin-top: 1em; padding: 0 20px; }" +
                ".photogallery-container .item-description { line-height: 1.5; padding: 0 20px; }" +
                ".photogallery-container .photogallery-item div { padding: 0 20px; }" +
                ".photogallery-container .caption { font-size: 1.3rem; margin: 0; text-align: right; font-family: 'Roboto Condensed','HelveticaNeue-CondensedBold','Helvetica Neue',Helvetica,Arial,Geneva,sans-serif; font-weight: 300; word-break: break-word; line-height: 1.5rem; padding: 0 20px; }" +
                ".highlight-color-1-bg { background-color: " + highlightColor1 + "; }.highlight-color-1-text { color: " + highlightColor1 + "; }" +
                ".highlight-color-2-bg { background-color: " + highlightColor2 + "; }.highlight-color-2-text { color: " + highlightColor2 + "; }" +
                ".highlight-color-3-bg { background-color: " + highlightColor3 + "; }.highlight-color-3-text { color: " + highlightColor3 + "; }" +
                ".podcast-player-container { margin-top: 15px; margin-bottom: 15px; }"
                ;
    }

    /**
     * Makes a server-relative URL absolute. "//host/p.jpg" becomes carbon_url_prefix +
     * "host/p.jpg", and "/p.jpg" becomes base_url + "/p.jpg"; anything else, including "" and full
     * URLs, is returned unchanged. The "//" test has to come first because such URLs also start
     * with "/". With a null context the URL is returned as is; with a context, url must not be
     * null.
     */
    static public String parseCarbonURL( String url, Context appContext ) {
        if ( appContext != null ) {
            if ( url.startsWith( "//" ) ) {
                url = appContext.getString( R.string.carbon_url_prefix ) + url.substring( 2 );
            } else if ( url.startsWith( "/" ) ) {
                url = appContext.getString( R.string.base_url ) + url;
            }
        }
        return url;
    }

    /**
     * Sends the current Parse user's email and profile fields to the subscription endpoint. This
     * happens only when a user exists and has emailUpdates set to true; otherwise the method does
     * nothing. The request is queued on the shared Volley queue and runs asynchronously, so the
     * method returns before any response arrives.
     */
    static public void subscribeUserToSailthru(final Context context) {
        if ( context != null ) {
            // userData is the request body; vars holds the profile fields nested under its "vars"
            // key.
            JSONObject userData = new JSONObject();
            JSONObject vars = new JSONObject();
            ParseUser currentUser = ParseUser.getCurrentUser();
            // Both has and getBoolean must pass, so a user whose emailUpdates is absent or false
            // is skipped.
            if (currentUser != null && currentUser.has("emailUpdates") && currentUser.getBoolean("emailUpdates")) {
                try {
                    // Each field is added only when the user holds a value for it. The body then
                    // looks like {"email": …, "vars": {"source": "mobile_app_account", "nickname":
                    // …, "postal_city": …, "postal_code": …, "phone": …}}.
                    if (currentUser.get("emailAddress") != null) {
                        userData.put("email", currentUser.getString("emailAddress"));
                    }
                    vars.put("source", "mobile_app_account");
                    if (currentUser.get("nickname") != null) {
                        vars.put("nickname", currentUser.getString("nickname"));
                    }
                    if (currentUser.get("city") != null) {
                        vars.put("postal_city", currentUser.getString("city"));
                    }
                    if (currentUser.get("zip") != null) {
                        vars.put("postal_code", currentUser.getString("zip"));
                    }
                    if (currentUser.get("phone") != null) {
                        vars.put("phone", currentUser.getString("phone"));
                    }
                    // If a put throws, vars may be left out, but the request below is still sent
                    // with whatever userData holds.
                    userData.put("vars", vars);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println("SAILTHRU DATA: " + userData);

                // The endpoint is base_url + sailthruURL, sent as POST with userData as the JSON
                // body.
                BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(context, Request.Method.POST, context.getString(R.string.base_url) + sailthruURL, userData,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println("SAILTHRU RESPONSE: " + response.toString());
                                // The flag goes into the private preferences file
                                // "com.quarotor.branded"; apply writes it to disk asynchronously.
                                SharedPreferences.Editor editor = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit();
                                editor.putBoolean(sailthruUserPreferenceKey, true);
                                editor.apply();
                            }
                        },
                        new Response.ErrorListener() {
                            // Failures are neither logged nor retried here; the flag simply stays
                            // as it was.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }) {
                    /** Passing some request headers* */
                    @Override
                    public Map<String, String> getHeaders() {
                        // Returns a new map without calling the parent, so these headers replace
                        // any that BrandedJsonObjectRequest would otherwise supply.
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };
                // The listeners keep a reference to the passed context until the response or error
                // arrives.
                VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
            }
        }
    }

}
