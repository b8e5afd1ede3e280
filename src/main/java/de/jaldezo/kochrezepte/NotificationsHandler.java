/*
 * Turns an incoming push bundle into a system notification and a Toast. onReceive stores the
 * context and passes four bundle strings to sendNotification. sendNotification picks the tap
 * target in priority order: an rdMessage id opens the message list, otherwise a link opens in a
 * viewer, otherwise a recipe-of-the-day id opens the recipe detail, and otherwise the main screen
 * opens. Every notification is posted under the same id, so a newer one replaces the one already
 * shown.
 */
package de.jaldezo.kochrezepte;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class NotificationsHandler extends com.microsoft.windowsazure.notifications.NotificationsHandler {
    /**
     * Every notify call uses this fixed id, so a second push overwrites the first instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1001;
    Context ctx;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        // Must be set before sendNotification runs, because that method reads ctx for every system
        // call.
        ctx = context;
        String nhMessage = bundle.getString("msg");
        sendNotification(nhMessage,bundle.getString("link"), bundle.getString("recipeOfTheDay"), bundle.getString("rdMessage"));
    }

    private void sendNotification(String msg, String msgLink, String msgRecipeOfTheDay, final String msgRdMessage) {
        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent;
        String contentTitle = "Rezeptwelt";

        // rdMessage takes priority over link and recipeOfTheDay when several are present; null and
        // empty strings both count as absent.
        if (msgRdMessage != null && msgRdMessage.length() > 0) {

            contentTitle = "Neues von Rezeptwelt";

            Intent DetailIntentCallingActivity = new Intent(ctx, ActRdMessageList.class);
            // The value must be a decimal integer: "42" gives 42, while a non-numeric value makes
            // parseInt throw, and then no notification is posted.
            int intentRdMessageID = Integer.parseInt(msgRdMessage);

            Bundle DetailIntentCallingActivityBundle = new Bundle();
            DetailIntentCallingActivityBundle.putInt("_rdMessageID", intentRdMessageID);
            DetailIntentCallingActivityBundle.putBoolean("isNotificationClick", true);
            DetailIntentCallingActivity.putExtras(DetailIntentCallingActivityBundle);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target and
            // overwrites its extras with the newest values.
            contentIntent = PendingIntent.getActivity(ctx, 0, DetailIntentCallingActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else if (msgLink != null && msgLink.length() > 0)
        {
            Intent messageIntent = new Intent(Intent.ACTION_VIEW);
            messageIntent.setData(Uri.parse(msgLink));
            contentIntent = PendingIntent.getActivity(ctx, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else if (msgRecipeOfTheDay != null && msgRecipeOfTheDay.length() > 0) {
            // msgLink now holds the recipe id, but it is only parsed here, so the link branch
            // above is not affected.
            msgLink = msgRecipeOfTheDay;
            contentTitle = "Rezept des Tages";
            int intentRecipeID = Integer.parseInt(msgLink);
            Intent RecipeDetailIntentCallingActivity = new Intent(ctx, ActRecipeDetail.class);

            Bundle bRecipeDetailIntentCallingActivity = new Bundle();
            bRecipeDetailIntentCallingActivity.putInt("_recipeId", intentRecipeID);
            bRecipeDetailIntentCallingActivity.putString("listTitle", "Rezept des Tages");
            bRecipeDetailIntentCallingActivity.putBoolean("isNotificationClick", true);

            RecipeDetailIntentCallingActivity.putExtras(bRecipeDetailIntentCallingActivity);

            contentIntent = PendingIntent.getActivity(ctx, 0, RecipeDetailIntentCallingActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            contentIntent = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, ActMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // msg serves as both the collapsed text and the expanded big-text body; auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_stat_notify_msg)
                .setContentTitle(contentTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // The Toast prefix follows the branch chosen above, but only the rdMessage and
        // recipeOfTheDay cases change it, so link and plain pushes keep the default prefix.
        String s = "Rezeptwelt: " + msg;
        if (msgRdMessage != null && msgRdMessage.length() > 0)
        {
            s = "rezeptwelt.example: " + msg;
        }
        else if (msgRecipeOfTheDay != null && msgRecipeOfTheDay.length() > 0)
        {
            s = "Rezept des Tages: " + msg;
        }

        Toast toast = Toast.makeText(ctx, s, Toast.LENGTH_LONG);
        toast.show();
    }

}
