/*
 * Saves a chosen set of category tags in private SharedPreferences and registers the device for
 * push messages under those tags, first with Google Cloud Messaging and then with an Azure
 * notification hub. storeCategoriesAndSubscribe writes the set and then subscribes.
 * retrieveCategories reads the same key back. subscribeToCategories does both registrations on a
 * worker thread. The constructor builds the GCM instance and the hub once, and every subscribe
 * call reuses them.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.util.HashSet;
import java.util.Set;

public class Notifications {
    /**
     * Store and retrieve both use this preferences file and the "categories" key, so renaming
     * either one loses the saved set.
     */
    private static final String PREFS_NAME = "BreakingNewsCategories";
    private Context context;
    private GoogleCloudMessaging gcm;
    private NotificationHub hub;
    private String senderId;

    public Notifications(Context context, String SenderID){
        this.context = context;
        this.senderId = SenderID;

        gcm = GoogleCloudMessaging.getInstance(context);
        hub = new NotificationHub("iosapp",
                "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY", context);
    }

    public void storeCategoriesAndSubscribe(Set<String> tags)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putStringSet("categories", tags);
        // commit writes synchronously before registration starts, so retrieveCategories returns
        // the new set even if registration later fails.
        editor.commit();

        subscribeToCategories(tags);
    }

    public Set<String> retrieveCategories()
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Returns an empty set when nothing has been stored yet.
        return settings.getStringSet("categories", new HashSet<String>());
    }

    public void subscribeToCategories(Set<String> categories) {
        final Set<String> categoriesFinal = categories;
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // The GCM registration id is required by the hub call, so the two calls must
                    // stay in this order.
                    String regid = gcm.register(senderId);
                    hub.register(regid, categoriesFinal.toArray(new String[categoriesFinal.size()]));
                }
                catch (Exception e) {
                    // A failure in either registration becomes the task result instead of being
                    // thrown, so the caller never sees it.
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                String message = "Subscribed for categories: " + categoriesFinal.toString();
            }
        };

        // execute runs doInBackground off the main thread; the three null arguments are not read.
        task.execute(null, null, null);
    }
}
