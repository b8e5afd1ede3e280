package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;

import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.splunk.mint.Mint;

import java.util.ArrayList;

/**
 * Message inbox that lists the stored messages, at most 20, and marks them read on open.
 */
public class ActRdMessageList extends CustomActionBarActivity {
	 
   	 public AlertDialog   	    mDialogAA;
   	 private String SENDER_ID       = "YOUR_GCM_SENDER_ID";
   	 
   	 private Notifications notifications;
	 private String        mtelefonNbr = "" ;

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
        // Portrait is requested again on every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_rdmessagelist;
	}

	@Override
	protected int getDrawerLayoutResourceId() {
		return R.id.drawer_layoutrdmessagelist;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState); 
         	
	    //DATA
	    DB db = new DB(this);
        ArrayList<ClsRdMessage> mRdMessages = db.LoadRdMessages(20);
        ArrayAdapterRdMessages mRdMessagesAdapter 	= new ArrayAdapterRdMessages(this, mRdMessages);
        ListView messagesListView = (ListView)findViewById(R.id.lv_messages);
        messagesListView.setAdapter(mRdMessagesAdapter);
  
        // The list was loaded before this call, so it still shows each message's read state from
        // before opening.
        db.UpdateRdMessagesRead();

        // after a notification's refresh: open the message it named
        int rdMessageID = getIntent().getIntExtra("_RdMessageID", 0);
        if (rdMessageID != 0 && db.LoadRdMessage(rdMessageID) != null) {
            startActivity(new Intent(this, ActRdMessage.class).putExtra("_RdMessageID", rdMessageID));
        }
        
        //tracking
       	GlobalApplicationState MA = ((GlobalApplicationState)getApplication());
        MA.doTrackingScreen(getResources().getString(R.string.track_rdmessageslist));             
    }
	
	@Override
	public void onDestroy()  
	{
		try 
		{ 
		    if (mDialogAA != null) {
		      mDialogAA.dismiss();
		    }
		} catch (Exception ex){
			Mint.logException(ex);
		}	
		
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, but it only reads the extras of the intent that started this
		// activity, and the notification tap is handled once.
		checkNotification();
	}
	
	public void checkNotification(){
	    // check PushNitification
		
		if(getIntent().getBooleanExtra("isNotificationClick", false)){
			 
			// Push handling and category subscription run only when the activity was opened from a
			// notification tap.
			NotificationsManager.handleNotifications(this, SENDER_ID, NotificationsHandler.class);

			// Registering the user	for Notifications

			notifications = new Notifications(this, SENDER_ID);
			notifications.subscribeToCategories(notifications.retrieveCategories());
							    
	    	// 0 means the notification carried no message id. Only a nonzero id triggers tracking
	    	// and a message refresh, which then opens that message.
	    	int rdMessageID = getIntent().getIntExtra("_rdMessageID", 0); 
			    	 
			if (rdMessageID != 0) {
			    
	    	//tracking
       	     GlobalApplicationState appState = ((GlobalApplicationState)getApplication());
             appState.doTracking("RDMessage Notification", "Click", String.valueOf(rdMessageID));
			    	
			    //RESET
		        UtilRdMessages.refreshRdMessages(this);
		    }
			getIntent().removeExtra("isNotificationClick");
		}			 			
	}	
		
}
