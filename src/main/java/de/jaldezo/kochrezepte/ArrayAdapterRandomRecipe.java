/*
 * Binds a list of archived random recipes to rows, each showing a name, a date and a thumbnail,
 * and opens the recipe detail screen when a row is tapped. For each row, getView fills a recycled
 * or new ViewHolder from the list item. It computes the item's age in whole days with
 * getTimeDiffFromNow. If the local DB reports no active subscription, rows three or more days old
 * are dimmed and their taps start a subscription purchase through the shared IabHelper instead.
 * The purchase result goes to a listener field that each getView call re-creates.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Works directly on the list it is given, so getItem and getCount reflect changes made to that
 * same list.
 */
public class ArrayAdapterRandomRecipe extends ArrayAdapter<ClsRandomRecipeListItem> {
    private final Context context;
    private Object mCallingObject = null;
    private LayoutInflater mInflater;
    /**
     * Also handed in full to the detail activity on every row tap.
     */
    public final ArrayList<ClsRandomRecipeListItem> values;
    private IabHelper mHelper;
    /**
     * Shared by every row; the purchase clicks read it when tapped, so they get whichever listener
     * the most recent getView call created.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Replaced with a fresh DB instance on every getView call.
     */
    private DB db;

    @Override
    public ClsRandomRecipeListItem getItem(int i) {
        return values.get(i);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    /**
     * The calling object must be a Context, since it is cast to one, and the purchase clicks
     * further cast the same context to an Activity.
     */
    public ArrayAdapterRandomRecipe(Object pCallingObject, ArrayList<ClsRandomRecipeListItem> pValues, IabHelper pHelper) {
        super((Context) pCallingObject, R.layout.recipe_list_fragment_random_recipes, pValues);
        this.context = (Context) pCallingObject;
        this.mCallingObject = pCallingObject;
        this.values = pValues;
        this.mHelper = pHelper;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Then inflate the layout for the convertView
            convertView = mInflater.inflate(R.layout.recipe_list_fragment_random_recipes, null);

            // Create an instance of a new viewholder
            holder = new ViewHolder();

            holder.textViewFirstLine = (TextView) convertView.findViewById(R.id.firstLine);
            holder.itemContent_randomrecipe = (RelativeLayout) convertView.findViewById(R.id.itemContent_randomrecipe);
            holder.itemContent_randomrecipeframe = (RelativeLayout) convertView.findViewById(R.id.itemContent_randomrecipeframe);
            holder.textViewCreationDate = (TextView) convertView.findViewById(R.id.txt_date);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon_randomrecipe);

            holder.ArchiveDate = null;
            holder.ArchiveDaysTimeFromNow = 0;
            holder.imageView.setAlpha(255);

            // Links the holder variable to the view so it can be saved for later use
            // in order to repopulate the graphics and text into the view elements.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both the row view's id and the holder carry the recipe id of the item currently bound.
        convertView.setId(values.get(position).recipeId);
        holder.recipeID = values.get(position).recipeId;
        // A date that cannot be parsed yields 0 days here, so such a row counts as recent and is
        // never locked.
        holder.ArchiveDaysTimeFromNow = getTimeDiffFromNow(values.get(position).ArchiveDate);

        // Final copy for the click listeners below, so each listener keeps the id bound at this
        // moment even after the holder is reused.
        final int editRecipeID = holder.recipeID;
        String name = values.get(position).Name;

        holder.textViewFirstLine.setText(name);

        // Parses the stored archive timestamp and re-renders it as day/month/year in Berlin time.
        // A parse failure is swallowed and leaves whatever date text the view already showed.
        DateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ");;

        try {
            Date myDate = myDateFormat.parse(values.get(position).ArchiveDate);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy ");
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
            String strMyDate = sdf.format(myDate);

            holder.textViewCreationDate.setText(strMyDate);
        } catch (Exception ex) {}

        holder.ArchiveDate = values.get(position).ArchiveDate.toString();

        // All three tap targets open the same detail screen with the recipe id, the whole list and
        // a fixed title.
        holder.textViewFirstLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newActivity = new Intent(context, ActRecipeDetail.class);
                newActivity.putExtra("_recipeId", editRecipeID);
                newActivity.putParcelableArrayListExtra("_recipeListItems", values);
                newActivity.putExtra("listTitle", "Rezept des Tages");
                view.getContext().startActivity(newActivity);
            }
        });

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newActivity = new Intent(context, ActRecipeDetail.class);
                newActivity.putExtra("_recipeId", editRecipeID);
                newActivity.putParcelableArrayListExtra("_recipeListItems", values);
                newActivity.putExtra("listTitle", "Rezept des Tages");
                view.getContext().startActivity(newActivity);
            }
        });

        holder.itemContent_randomrecipeframe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newActivity = new Intent(context, ActRecipeDetail.class);
                newActivity.putExtra("_recipeId", editRecipeID);
                newActivity.putParcelableArrayListExtra("_recipeListItems", values);
                newActivity.putExtra("listTitle", "Rezept des Tages");
                view.getContext().startActivity(newActivity);
            }
        });

        final Context tempContext = convertView.getContext();

        // The subscription check runs for every row bound; with an active subscription the whole
        // styling block below is skipped.
        db = new DB(context);

        if (!db.hasActiveSubscription()) {
            // If older than 3 days
            if (holder.ArchiveDaysTimeFromNow >= 3) {
                // Locked look: the background and image drop to alpha 50 of 255, and the name
                // becomes the premium prompt with a lock icon. The three listeners below replace
                // the detail-opening ones set above, so they must stay after them.
                holder.itemContent_randomrecipeframe.setBackgroundColor(ContextCompat.getColor(context, R.color.darkgreen));
                holder.itemContent_randomrecipeframe.getBackground().setAlpha(50);
                holder.imageView.setAlpha(50);
                holder.textViewFirstLine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_screen_locked_to_landscape, 0, 0, 0);
                holder.textViewFirstLine.setText(R.string.activate_premium);
                holder.textViewFirstLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the "0_abonnement" subscription purchase with request code 0,
                        // reporting to mPurchaseFinishedListener as read at tap time.
                        mHelper.launchPurchaseFlow((Activity) context, "0_abonnement", "subs", 0, mPurchaseFinishedListener, "");
                    }
                });
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mHelper.launchPurchaseFlow((Activity) context, "0_abonnement", "subs", 0, mPurchaseFinishedListener, "");
                    }
                });
                holder.itemContent_randomrecipeframe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mHelper.launchPurchaseFlow((Activity) context, "0_abonnement", "subs", 0, mPurchaseFinishedListener, "");
                    }
                });
            } else {
                // Rows under three days old get the normal look back, since a recycled view may
                // still carry the locked styling.
                holder.itemContent_randomrecipeframe.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.itemContent_randomrecipeframe.getBackground().setAlpha(100);
                holder.imageView.setAlpha(255);
                holder.textViewFirstLine.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.itemContent_randomrecipeframe.getBackground().setAlpha(100);
            }
        }

        // A path containing "/0/" in any letter case counts as no picture, and the image view is
        // hidden. For example, ".../0/pic.jpg" hides it, while ".../12/pic.jpg" loads the
        // thumbnail from the image host.
        if (values.get(position).ImagePath.toLowerCase().indexOf("/0/") < 0) {
            holder.imageView.setTag(UtilWS.getImageHost() + UtilWS.getThumbNail(values.get(position).ImagePath, true));
            ((GlobalApplicationState) context.getApplicationContext()).getTCImageLoader().display(UtilWS.getImageHost() + UtilWS.getThumbNail(values.get(position).ImagePath, true), holder.imageView, 0, true, true);
            holder.imageView.setVisibility(View.VISIBLE);
        } else {
            holder.imageView.setImageResource(R.drawable.no_pic);
            holder.imageView.setVisibility(View.GONE);
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail is a third of the display width with a 4:3 shape. For a 1080 px wide
        // display that is 1080*1/3 = 360 px wide and 360*3/4 = 270 px high.
        holder.imageView.getLayoutParams().width = width * 1 / 3;
        holder.imageView.getLayoutParams().height = holder.imageView.getLayoutParams().width * 3 / 4;


        // On failure, this tracks the abort and shows an error toast. On success, it tracks the
        // purchase, shows a confirmation toast and opens the folders screen with CLEAR_TOP, which
        // removes any activities above an existing folders screen.
        mPurchaseFinishedListener
                = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    ((GlobalApplicationState)tempContext.getApplicationContext()).doTracking(context.getResources().getString(R.string.track_folders),
                            "Purchase aborted", result.toString());

                    Toast.makeText(context, context.getApplicationContext().getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show();
                    return;
                } else  {
                    ((GlobalApplicationState)tempContext.getApplicationContext()).doAdjustTracking(true);
                    ((GlobalApplicationState)tempContext.getApplicationContext()).doTracking(context.getResources().getString(R.string.track_folders),
                            "Purchase successful", result.toString() + " sku: purchase.getSku()");

                    // Show a toast
                    Toast.makeText(tempContext.getApplicationContext(), context.getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();

                    // Start the folders activity
                    Intent intent = new Intent(context, ActFolders.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        };

        return convertView;
    }

    /**
     * Returns the number of whole days from the given timestamp to now, using integer division.
     * For example, 3 days and 5 hours ago gives 3, a future time gives a negative count, and
     * unparseable text gives 0.
     */
    static long getTimeDiffFromNow(String pDateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Date currentDate = new Date();
        long dayCount = 0;

        try {
            Date ArchiveDate = sdf.parse(pDateString);

            long diff = currentDate.getTime() - ArchiveDate.getTime();
            dayCount = diff / (1000 * 60 * 60 * 24);
        } catch (ParseException parseException) {
        }
        return  dayCount;
    }

    /**
     * Caches a row's child views and the values last bound to it, stored as the row view's tag so
     * recycled rows skip findViewById.
     */
    static class ViewHolder {
        int recipeID;
        String ArchiveDate;
        TextView textViewFirstLine;
        TextView textViewCreationDate;
        ImageView imageView;
        RelativeLayout itemContent_randomrecipe;
        RelativeLayout itemContent_randomrecipeframe;

        /**
         * Whole days since the archive date, and the value that decides whether the row is locked.
         */
        long ArchiveDaysTimeFromNow;
    }
}
