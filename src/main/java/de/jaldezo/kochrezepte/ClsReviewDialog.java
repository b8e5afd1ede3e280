/*
 * Decides on each app start whether to ask the user for a store rating, and builds that prompt.
 * app_launched keeps a launch counter, the first-launch time and an opt-out flag in the private
 * "AppReview" preferences. Once there have been at least seven launches and three days have
 * passed, it calls showRateDialog with its uncommitted editor. The dialog's second button writes
 * the opt-out flag through that editor, which stops all later counting. The rate button only opens
 * the store page, so the prompt comes back on later launches.
 */
package de.jaldezo.kochrezepte;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ClsReviewDialog {

    private static final String APP_TITLE = "Kochrezepte - Rezepte kochen";
    private static final String APP_PNAME = "de.jaldezo.kochrezepte";

    // Anzahl der Tage, die zwischen dem ersten Start der App und der Nachfrage liegen sollen
    private static final int DAYS_UNTIL_PROMPT = 3;
    // Anzahl der Appstarts bis zur Nachfrage
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Meant to run once per launch. The new counter and first-launch time are saved by the commit
     * at the end, after any dialog has been shown.
     */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("AppReview", Context.MODE_PRIVATE);

        // Nachfrage wurde schon beantwortet
        if (prefs.getBoolean("disableReviewDialog", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0);
        launch_count++;
        editor.putLong("launch_count", launch_count);

        // Datum des ersten Starts merken, falls noch nicht gesetzt
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so the current time is saved
        // once and kept on later starts.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // If application has been launched often enough and long enough ago, then show the rate dialog
        if (launch_count >= LAUNCHES_UNTIL_PROMPT)  {
            // The delay is computed in int milliseconds: 3 × 86,400,000 = 259,200,000, inside int
            // range. Values above 24 days would overflow before being added to the long.
            if (System.currentTimeMillis() >= date_firstLaunch  + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }
        editor.commit();
    }

    @SuppressWarnings("CanBeFinal")
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle( mContext.getResources().getString(R.string.rate) );

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display d = wm.getDefaultDisplay();
        final LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(700, 700));
        layout.setPadding(20, 20, 20, 20);
        layout.requestLayout();

        // info text
        TextView infoTv = new TextView(mContext);
        infoTv.setText(mContext.getResources().getString(R.string.rate_info));
        infoTv.setTextAppearance(mContext, R.style.description);
        infoTv.setPadding(10, 10, 10, 10);
        layout.addView(infoTv);

        // Bewerten Button
        Button rButton = new Button(mContext);
        rButton.setBackgroundColor(mContext.getResources().getColor(R.color.lightgreen));
        rButton.setText(mContext.getResources().getString(R.string.rate_now));
        rButton.setTextColor(mContext.getResources().getColor(R.color.white));
        rButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This needs an app that handles market: URIs; without one the dialog just closes.
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException ex) {
                }
                dialog.dismiss();
            }
        });
        layout.addView(rButton);

        // spacer
        LinearLayout layoutSpacer = new LinearLayout(mContext);
        layoutSpacer.setOrientation(LinearLayout.VERTICAL);
        layoutSpacer.setPadding(10, 10, 10, 10);
        layout.addView(layoutSpacer);

        // hat bereits bewertet Button
        Button cButton = new Button(mContext);
        cButton.setText("Nein, ich habe schon bewertet.");
        cButton.setTextColor(mContext.getResources().getColor(R.color.white));
        cButton.setBackgroundColor(mContext.getResources().getColor(R.color.lightred));
        cButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // The flag is committed right away, since app_launched has already committed
                    // before this button can be pressed.
                    editor.putBoolean("disableReviewDialog", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        layout.addView(cButton);

        dialog.setContentView(layout);
        dialog.show();
        ActMain mActivity = (ActMain) mContext;
        // Storing the dialog on the activity lets ActMain reach the open dialog after this method
        // returns.
        mActivity.mDialog = dialog;
    }
}
