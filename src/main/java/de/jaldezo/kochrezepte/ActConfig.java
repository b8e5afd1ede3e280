/*
 * Lets the user choose which push notification categories the device subscribes to. onCreate
 * registers the notification handler and creates the Notifications helper, which onStart then
 * needs to tick each checkbox from the stored categories. Clicking a checkbox rebuilds the whole
 * set from both boxes and stores and subscribes it.
 */
package de.jaldezo.kochrezepte;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuration of the notification categories.
 */
public class ActConfig extends CustomActionBarActivity {
    // Notifications handler class
    private Notifications notifications;

    // Sender ID for GCM registration
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    protected int getLayoutResourceId(){
        return R.layout.activity_config;
    }

    protected int getDrawerLayoutResourceId() {
        return R.id.drawer_layoutconfig;
    }

    protected void onStart(){
        super.onStart();
        //fill checkboxes
        Set<String> registeredCategories = notifications.retrieveCategories();
        CheckBox c = (CheckBox) findViewById(R.id.CBxRecipeOfTheDay);
        c.setChecked(registeredCategories.contains("recipeofthedayandroid"));

        c = (CheckBox) findViewById(R.id.CBxRdMessages);
        c.setChecked(registeredCategories.contains("rdmessageandroid"));
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationsManager.handleNotifications(this, SENDER_ID, NotificationsHandler.class);

        notifications = new Notifications(this, SENDER_ID);
    }
    /**
     * The clicked view is not read; the state of both checkboxes decides the set, so each click
     * rebuilds it in full.
     */
    public void itemClicked(View v)
    {

        Set<String> categories = new HashSet<String>();

        CheckBox c = (CheckBox) findViewById(R.id.CBxRecipeOfTheDay);
        if (c.isChecked()) {
            categories.add("recipeofthedayandroid");
        }
        c = (CheckBox) findViewById(R.id.CBxRdMessages);
        if (c.isChecked()) {
            categories.add("rdmessageandroid");
        }
        // The default category is added on every save regardless of the boxes, so the set is never
        // empty.
        categories.add("defaultandroid");
        notifications.storeCategoriesAndSubscribe(categories);

        Toast.makeText(getApplicationContext(),getResources().getString(R.string.config_dailyrecipe_subscription) , Toast.LENGTH_SHORT).show();

    }


}
