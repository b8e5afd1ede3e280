/*
 * Fills the main screen's image grid with fourteen tiles: the daily recipe, a season recipe, a
 * teaser and fixed dish categories. Tapping a tile opens the matching screen. The constructor
 * reads ids, image URLs and texts from a teaser map and checks the subscription once. getView
 * fills slots 0 to 2 of three index-aligned arrays (search ids, image URLs, captions) from that
 * data. It stores the position's search id as the ImageView's view id and its caption as the
 * view's tag. The click listener reads both back to choose a target. Dish clicks also keep
 * ad-click counters in shared preferences and send non-subscribers through an interstitial screen.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class ArrayAdapterCategoryImage extends BaseAdapter {

    /**
     * Extra keys under which the chosen dish, season, branding or search text is passed to the
     * recipe list.
     */
    public static final String GERICHT_ID = "de.jaldezo.kochrezepte.GERICHT_ID";

    public static final String SEASON_ID = "de.jaldezo.kochrezepte.SEASON_ID";

    public static final String BRANDING_ID = "de.jaldezo.kochrezepte.BRANDING_ID";

    public static final String SEARCH_STRING = "de.jaldezo.kochrezepte.SEARCH_STRING";

    public boolean isOldVersion = false;
    private String[] mThumbTags;
    private String mDailyRecipeImgUrl = "";
    private String mSeasonRecipeImgUrl = "";
    private String mSeasonRecipeName = "";
    private SharedPreferences mApp_preferences;
    private Context mContext;
    private DB mDB;
    private int mDailyRecipeID;
    private int mFilterSeasonID;
    private int mFilterGerichtID;
    private int mFilterBrandingID;
    /**
     * Read once in the constructor, so a subscription change is only seen by a new adapter.
     */
    private boolean mHasSubscription;
    static class ViewHolder {
        ImageView mImageView;
        TextView mTextView;
    }

    private LayoutInflater mLayoutInflater;
    private String mTeaserTxt = "";
    private String mTeaserImgUrl = "";
    private String mTeaserUrl = "";
    /**
     * Equals the fixed search id of slot 2, so the teaser tile routes to TeaserIntentHandler.
     */
    private int mTeaserID = 1;
    /**
     * Any tile whose id is 2, except position 1, opens the recipe folder screen.
     */
    private int mTeaserFolderID = 2;
    /**
     * Index-aligned with mThumbIds. Slots 0 and 1 are overwritten in getView with the daily recipe
     * id and the season tile's filter id. Slot 2 is the teaser id. The rest are fixed dish ids
     * passed to the dish list.
     */
    private Integer[] mThumbSearchIds =
            {0, 0, 1, 1107, 1008, 1011, 1050, 1015, 1014, 1006, 1007, 1046, 1054, 1010};

    /**
     * Null means the tile shows its bundled drawable; only slots 0 to 2 receive URLs in getView.
     */
    private String[] mThumbUrls = {null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    // references to our images
    public Integer[] mThumbIds = {
            R.drawable.no_pic_small,
            R.drawable.no_pic_small,
            R.drawable.no_pic_small,
            R.drawable.video,
            R.drawable.fleisch,
            R.drawable.gemuese,
            R.drawable.party,
            R.drawable.pizza,
            R.drawable.pasta,
            R.drawable.fettarm,
            R.drawable.fisch,
            R.drawable.kuchen,
            R.drawable.guenstig,
            R.drawable.gefluegel
    };
    public ArrayAdapterCategoryImage(Context c, HashMap<String, Object> teaserData) {
        mContext = c;
        mLayoutInflater = LayoutInflater.from(mContext);
        // The integer values are unboxed, so each of these four keys must be present and non-null
        // or the constructor throws NullPointerException.
        mDailyRecipeID = (Integer) teaserData.get("RecipeOfTheDayID");

        mFilterSeasonID = (Integer) teaserData.get("SeasonRecipeSeasonID");
        mFilterGerichtID = (Integer) teaserData.get("SeasonRecipeGerichtID");
        mFilterBrandingID = (Integer) teaserData.get("SeasonRecipeBrandingID");
        mDailyRecipeImgUrl = (String) teaserData.get("RecipeOfTheDayURL");
        // Must be non-null, since getView calls replace on it.
        mSeasonRecipeImgUrl = (String) teaserData.get("SeasonRecipeURL");
        mSeasonRecipeName = (String) teaserData.get("SeasonRecipeName");
        mTeaserTxt = (String) teaserData.get("TeaserText");
        mTeaserImgUrl = (String) teaserData.get("TeaserImgURL");
        mTeaserUrl = (String) teaserData.get("TeaserURL");
        mApp_preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDB = new DB(mContext);
        mHasSubscription = mDB.hasActiveSubscription();
    }

    //static constant DAYS_UNTIL_CLEAR = 1 => how many days should the prefences be cleared
    private static final int DAYS_UNTIL_CLEAR = 1;


    /**
     * Routes a teaser target string. An empty string does nothing, and an address containing
     * "http" opens the browser. Otherwise the keywords are checked in order, case-insensitively:
     * "gerichtid=1008" opens dish list 1008, and a non-numeric value after "=" gives id 0.
     */
    private void TeaserIntentHandler(String targetActivity, View view) {
        if (targetActivity.length() > 0) {
            if (targetActivity.toLowerCase().contains("http")) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(targetActivity));
                mContext.startActivity(browser);
            } else {
                int i = 0;
                Intent intent = new Intent();
                try {
                    if (targetActivity.toLowerCase().contains("gerichtid")) {
                        i = tryParse(targetActivity.split("=")[1]);
                        showListByGerichtID(view, i);
                    } else if (targetActivity.toLowerCase().contains("seasonid")) {
                        i = tryParse(targetActivity.split("=")[1]);
                        showListBySeasonID(view, i);
                    } else if (targetActivity.toLowerCase().contains("brandingid")) {
                        i = tryParse(targetActivity.split("=")[1]);
                        showListByBrandingID(view, i);
                    } else if (targetActivity.toLowerCase().contains("recipeid")) {
                        i = tryParse(targetActivity.split("=")[1]);
                        showRecipeByID(view, i);
                    } else if (targetActivity.contains("_")) {
                        Intent ii = new Intent(mContext.getApplicationContext(), ActLogin.class);
                        Bundle b = new Bundle();
                        b.putBoolean(targetActivity, true);
                        ii.putExtras(b);
                        mContext.startActivity(ii);
                    } else if (!targetActivity.equals("anyType{}")) {
                        intent.setClassName(mContext, mContext.getPackageName() + targetActivity);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(intent);
                    } else {
                        Intent ii = new Intent(mContext.getApplicationContext(), ActFolders.class);
                        ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(ii);
                    }
                } catch (Exception ex) {
                    final Intent intentRecipeFolder
                            = new Intent(mContext.getApplicationContext(), ActFolders.class);
                    intentRecipeFolder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intentRecipeFolder);
                }
            }
        }


    }

    /**
     * Always fourteen tiles, one per drawable.
     */
    public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return mThumbIds[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View grid;
        ViewHolder viewHolder;

        // View-holder pattern: the child views are looked up once per inflated cell and reused on
        // recycling.
        if (convertView == null) {
            grid = mLayoutInflater.inflate(R.layout.custom_grid, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.mImageView = (ImageView) grid.findViewById(R.id.imgview);
            viewHolder.mTextView = (TextView) grid.findViewById(R.id.text);

            //Tag a view with object
            grid.setTag(viewHolder);

        } else {
            grid = convertView;
            viewHolder = (ViewHolder) grid.getTag();
        }

        // the season tile uses the most specific filter set: branding, then dish, then season
        int seasonFilterId = mFilterSeasonID > 0 ? mFilterSeasonID : 0;
        int gerichtFilterId = mFilterGerichtID > 0 ? mFilterGerichtID : seasonFilterId;
        // Example: season 12, dish 0, branding 0 gives 12; with branding 3 it gives 3. If all
        // three are 0 or below, the tile id is 0.
        int brandingFilterId = mFilterBrandingID > 0 ? mFilterBrandingID : gerichtFilterId;
        // Slots 0 to 2 are refilled on every getView call, so all tiles reflect the current teaser
        // data.
        mThumbSearchIds[0] = mDailyRecipeID;
        mThumbSearchIds[1] = brandingFilterId;
        mThumbUrls[0] = mDailyRecipeImgUrl;
        // Season images are loaded from the Android-specific subfolder of the category image path.
        mThumbUrls[1] = mSeasonRecipeImgUrl.replace("/appKategorieBilder/", "/appKategorieBilder/android/");
        mThumbUrls[2] = mTeaserImgUrl;
        // Captions come from the dish resource array, with slot 1 replaced by the season recipe
        // name and slot 2 by the teaser text.
        mThumbTags = mContext.getResources().getStringArray(R.array.recipeDish_array);
        mThumbTags[1] = mSeasonRecipeName;
        mThumbTags[2] = mTeaserTxt;

        // The listener reads the view id and tag at click time; both are set below on every call,
        // so recycled cells route by their current position.
        viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The first match wins, in this order: teaser, folder, season, dish, branding,
                // daily recipe. An id shared by two of these goes to the earlier branch, but the
                // season tile's filter id never goes to the teaser or folder. Fixed category tiles
                // fall through to the dish list.
                int mainId = view.getId();

                if (position != 1 && mainId == mTeaserID) {
                    TeaserIntentHandler(mTeaserUrl, view);
                    ((GlobalApplicationState) mContext.getApplicationContext())
                            .doTracking("Teaser", "Click",
                                    mTeaserTxt);

                } else if (position != 1 && mainId == mTeaserFolderID) {
                    Intent intentRecipeFolder = new Intent(mContext.getApplicationContext(), ActFolders.class);
                    intentRecipeFolder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intentRecipeFolder);
                } else if (mainId == mFilterSeasonID) {
                    // With season 12 the season tile matches here. With branding 3 it reaches
                    // showListByBrandingID, unless 3 is also the season or dish id.
                    showListBySeasonID(view, mainId);

                } else if (mainId == mFilterGerichtID) {
                    showListByGerichtID(view, mainId);
                } else if (mainId == mFilterBrandingID) {
                    showListByBrandingID(view, mainId);
                } else if (mainId == mDailyRecipeID) {
                    showRecipeByID(view, mainId);
                } else {
                    showListByGerichtID(view, mainId);
                }
            }
        });

        // The view id is used as data: the click listener compares it with the stored ids.
        viewHolder.mImageView.setId(mThumbSearchIds[position]);
        viewHolder.mImageView.setTag(mThumbTags[position]);

        viewHolder.mTextView.setText(mThumbTags[position]);

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int deviceWidth = display.getWidth();  // deprecated

        viewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // A remote URL is used when set; otherwise the bundled drawable for that position is
        // loaded.
        if (mThumbUrls[position] != null) {
            Picasso.with(mContext).load(mThumbUrls[position]).into(viewHolder.mImageView);
        } else {
            Picasso.with(mContext).load(mThumbIds[position]).into(viewHolder.mImageView);
        }

        // Each image is half the screen width with a 4:3 ratio: a 1080 px screen gives 540 by 405.
        viewHolder.mImageView.getLayoutParams().width = deviceWidth * 1 / 2;
        viewHolder.mImageView.getLayoutParams().height = viewHolder.mImageView.getLayoutParams().width * 3 / 4;

        return grid;
    }


    /**
     * Any unparseable text, including null, which makes parseInt throw NumberFormatException,
     * yields 0.
     */
    public Integer tryParse(String text) {
        Integer result = 0;
        try {
            result = Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            result = 0;
        }
        return result;
    }

    /**
     * The tile caption in the view tag serves as both the tracking label and the list title.
     */
    private void showListByBrandingID(View view, int mainId) {
        ((GlobalApplicationState) mContext.getApplicationContext())
                .doTracking(mContext.getResources().getString(R.string.track_main), "Click",
                        view.getTag().toString());

        Intent intent = new Intent(view.getContext(), ActRecipeList.class);
        Bundle bundle = new Bundle();
        //mainId ist hier der branding ID Wert
        bundle.putInt(ArrayAdapterCategoryImage.BRANDING_ID, mainId);
        bundle.putString("listTitle", view.getTag().toString());
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * Reads the per-category ad-click count and maintains a shared first-click timestamp.
     */
    private void showListByGerichtID(View view, int mainId) {
        int adClicks = mApp_preferences.getInt("fyberAdsClicksCategory_" + mainId, 0);

        //. get the editor, we need this to write to the shared preferences
        SharedPreferences.Editor editor = mApp_preferences.edit();

        // get the first click on a category
        Long clickTime = mApp_preferences.getLong("fyberAdsClicksFirstClick", 0);
        // The first dish click ever stores the current time as the start of the counting window.
        if (clickTime == 0) {
            clickTime = System.currentTimeMillis();
            editor.putLong("fyberAdsClicksFirstClick", clickTime);
        }

        // once the time span has passed, clear the saved ad click preferences
        if (System.currentTimeMillis() >= (clickTime + (DAYS_UNTIL_CLEAR * 24 * 60 * 60 * 1000))) {
            Map<String, ?> keys = mApp_preferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().toString().contains("fyberAds")) {

                    editor.remove(entry.getKey());
                }
            }
        }
        // Writes synchronously before the next screen starts.
        editor.commit();

        Intent intent;
        // Non-subscribers go to the interstitial screen with the same extras a subscriber's list
        // receives; both branches log the same event.
        if (!mHasSubscription) {
            ((GlobalApplicationState) mContext.getApplicationContext())
                    .doTracking(mContext.getResources().getString(R.string.track_main), "Click",
                            view.getTag().toString());

            intent = new Intent(view.getContext(), ActAdMobInterstitial.class);
        } else {
            ((GlobalApplicationState) mContext.getApplicationContext())
                    .doTracking(mContext.getResources().getString(R.string.track_main), "Click",
                            view.getTag().toString());

            intent = new Intent(view.getContext(), ActRecipeList.class);
        }

        Bundle bundle = new Bundle();

        //mainId ist hier ID des jeweiligen Gerichts
        bundle.putInt(ArrayAdapterCategoryImage.GERICHT_ID, mainId);
        bundle.putInt("_requestCode", 2);
        bundle.putString("listTitle", view.getTag().toString());
        intent.putExtras(bundle);

        mContext.startActivity(intent);
    }

    /**
     * Title and tracking label are fixed texts, not the tile caption.
     */
    private void showRecipeByID(View view, int mainId) {
        Intent intent = new Intent(view.getContext(), ActRecipeDetail.class);

        ((GlobalApplicationState) mContext.getApplicationContext())
                .doTracking(mContext.getResources().getString(R.string.track_main), "Click",
                        "Rezept des Tages");
        Bundle bundle = new Bundle();

        //mainId ist hier ID des jeweiligen Rezepts
        bundle.putInt("_recipeId", mainId);
        bundle.putInt("_requestCode", 2);
        bundle.putString("listTitle", "Rezept des Tages");
        intent.putExtras(bundle);
        mContext.startActivity(intent);

    }

    private void showListBySeasonID(View view, int mainId) {

        ((GlobalApplicationState) mContext.getApplicationContext())
                .doTracking(mContext.getResources().getString(R.string.track_main), "Click",
                        view.getTag().toString());

        Intent intent = new Intent(view.getContext(), ActRecipeList.class);
        Bundle bundle = new Bundle();

        //mainId ist hier der season ID Wert
        bundle.putInt(ArrayAdapterCategoryImage.SEASON_ID, mainId);
        bundle.putString("listTitle", view.getTag().toString());
        intent.putExtras(bundle);
        mContext.startActivity(intent);

    }

    /**
     * Passes the keyword as the search extra; the tracking label is the keyword with a "Keyword: "
     * prefix.
     */
    private void showListByKeyword(View view, String keyword) {

        ((GlobalApplicationState) mContext.getApplicationContext())
                .doTracking(mContext.getResources().getString(R.string.track_main), "Click",
                        "Keyword: " + keyword);
        Intent intent = new Intent(view.getContext(), ActRecipeList.class);
        intent.putExtra(ArrayAdapterCategoryImage.SEARCH_STRING, keyword);
        mContext.startActivity(intent);
    }

}
