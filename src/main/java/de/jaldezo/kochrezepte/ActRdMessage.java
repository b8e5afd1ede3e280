/*
 * Shows one stored message full-screen in portrait, built from its blocks, which DB loads by the
 * id in the "_RdMessageID" extra. onCreate walks the blocks in list order and adds one view per
 * block to ll_blocks: typeCode 1 is a bold headline, 2 is body text, 3 is an image loaded by
 * Picasso, and 4 is a tappable link that opens its URL through an ACTION_VIEW intent; other codes
 * add nothing. The delete icon asks for confirmation, flags the message deleted, starts a message
 * refresh through UtilRdMessages and closes the screen. The confirm dialog is kept in mDialog so
 * onDestroy can dismiss it.
 */
package de.jaldezo.kochrezepte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;

public class ActRdMessage extends Activity {
	
	private DB							mDB;
	private ClsRdMessage 		 		mRdMessage;
	private Intent						mIntent;
	/**
	 * Holds the most recently created delete confirmation; it stays null until the delete icon is
	 * tapped.
	 */
	private AlertDialog 				mDialog;
	//
	private int 						mRdMessageID;

	/**
	 * The suppression covers the toUpperCase and toLowerCase calls below, which use the default
	 * locale.
	 */
	@SuppressLint("DefaultLocale")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState); 
       
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       Mint.leaveBreadcrumb("ActRdMessage");
       setContentView(R.layout.activity_rdmessage);
       
	        //Vollbild
	       getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
         
         mDB = new DB(this);
         mIntent	= getIntent();          
         // -1 is the default and marks a start without a message id.
         mRdMessageID = mIntent.getIntExtra("_RdMessageID", -1);
         if (mRdMessageID == -1) 
         {
              Toast.makeText(ActRdMessage.this, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_SHORT).show();
              finish();
         }
         // The loaded message's messageBlocks list drives everything that is built below.
         mRdMessage = mDB.LoadRdMessage(mRdMessageID);
     
        LinearLayout llBlocks = (LinearLayout) findViewById(R.id.ll_blocks);
        ImageView ivDeleteMessage = (ImageView) findViewById(R.id.iv_delete_message_detailview);
        ImageView ivClose = (ImageView) findViewById(R.id.iv_close_message_detailview);
        
        ivDeleteMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActRdMessage.this);
				
				builder.setTitle(getResources().getString(R.string.delete));
				builder.setMessage(getResources().getString(R.string.delete_rdmessage_confirm));
	            builder.setPositiveButton(getResources().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int which) {
	                 	// The deleted flag is written before the refresh starts and before the
	                 	// screen closes.
	                 	mDB.UpdateRdMessageDeleted(mRdMessageID);
				        UtilRdMessages.refreshRdMessages(ActRdMessage.this);
				        finish();
	                } 
	            });
	            
	            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int which) 
	                {
	                  try 
	                  {
	                      // A failing dismiss is logged to Mint instead of being thrown from the
	                      // click handler.
	                      dialog.dismiss();
	                  }catch (Exception ex){Mint.logException(ex);}
	                } 
	            });
	            
	        mDialog = builder.create();     
	        ActRdMessage.this.mDialog.show();
				
			}
		});
        
        ivClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        // Tracking and view building run only when the message has at least one block; a null or
        // empty list leaves ll_blocks as the layout file defines it.
        if (mRdMessage.messageBlocks != null && mRdMessage.messageBlocks.size() > 0 ) 
        {

        	//tracking
        	GlobalApplicationState appState = ((GlobalApplicationState)getApplication());
            appState.doTracking("RDMessage", "view messaage", String.valueOf(mRdMessage.id));
        	        	
        	// Views are appended in list order, so the block order is the order on screen.
        	for (int i = 0; i < mRdMessage.messageBlocks.size(); i++)
		    {
        		//ITEM: SYSTEM
				if (mRdMessage.messageBlocks.get(i).typeCode == 1) 
				{ 
					final TextView txtSystem = new TextView(this);
     			    txtSystem.setPadding(10, 10, 10, 20);
     			    txtSystem.setText(mRdMessage.messageBlocks.get(i).messageText);
     			    txtSystem.setTextAppearance(this, R.style.headline);
     			    Typeface face = txtSystem.getTypeface();
				    txtSystem.setTypeface(face, Typeface.BOLD);
				    llBlocks.addView(txtSystem);
				}
				//ITEM: INTEXT
				else if (mRdMessage.messageBlocks.get(i).typeCode == 2)
				{ 
				  final TextView txtInText = new TextView(this);
				  txtInText.setText(mRdMessage.messageBlocks.get(i).messageText);
			      txtInText.setTextAppearance(this, R.style.description); 
			      txtInText.setPadding(10, 20, 10, 20);
                  llBlocks.addView(txtInText);
				  
				}
				//ITEM: IMAGE
				else if (mRdMessage.messageBlocks.get(i).typeCode == 3)
				{ 
	                //Display
			        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			        Point size = new Point();
			        // The display width in pixels sets the image box size further down.
			        int width = display.getWidth();
			        int height = display.getHeight();
					
					final CustomImageViewCenterCropped iv = new CustomImageViewCenterCropped(this, null);
		    		iv.setTag(mRdMessage.messageBlocks.get(i).imageUrl);
					
					 if (mRdMessage.messageBlocks.get(i) != null)
					 {
						 Picasso.with(getApplicationContext())
						  .load(mRdMessage.messageBlocks.get(i).imageUrl)
						  .into(iv);
						   						   
					   iv.setPadding(10, 20, 20, 20);
					   iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					   
				       // Integer math sizes the image to half the display width wide and three
				       // quarters tall, e.g. a width of 1080 gives 540 x 810. This replaces the
				       // params set two lines above.
				       LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(width * 1 / 2, width * 3 / 4);
				       // The 540 px wide box is narrower than the column, so gravity centers it.
				       ivParams.gravity = Gravity.CENTER_HORIZONTAL;
				       iv.setLayoutParams(ivParams);
						
			           // CENTER_CROP fills the whole box and cuts off whatever overflows, e.g. a
			           // square picture in a 540 x 810 box loses its left and right edges.
			           iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					   llBlocks.addView(iv);
					  }	
					}
					//ITEM: LINK
				else if (mRdMessage.messageBlocks.get(i).typeCode == 4)
				{ 
					TextView txtLink = new TextView(this);
			        String linkUrl = mRdMessage.messageBlocks.get(i).linkUrl;
			        // Only the label is upper-cased; the URL is kept separately in linkUrl.
			        txtLink.setText(mRdMessage.messageBlocks.get(i).linkText.toUpperCase());
			        txtLink.setMovementMethod(LinkMovementMethod.getInstance());
			        txtLink.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners));
			        if (linkUrl.toLowerCase().indexOf("kochrezepte:///") >= 0 ) {
			        	linkUrl = linkUrl.toLowerCase().replace("kochrezepte:///", "kochrezepte://");
			        }
			        
			        // The anonymous listener below can capture only a final local, so the possibly
			        // rewritten URL is copied here.
			        final String finalMMsgLnkTxt = linkUrl;
			        
			        txtLink.setOnClickListener(new View.OnClickListener() {
			        	
			        	@Override
			        	public void onClick(View v) {
			        		//tracking
			        		GlobalApplicationState appState = ((GlobalApplicationState)getApplication());
			                appState.doTracking("RDMessage", "Link click", finalMMsgLnkTxt);
			        		
			        		// The click is tracked first, then Android resolves the URI scheme to
			        		// a handling activity.
			        		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(finalMMsgLnkTxt));
			        		startActivity(intent);
			        	}
			        });
			        
			        txtLink.setTextAppearance(this,R.style.description);
			        txtLink.setTextColor(ContextCompat.getColor(getApplication(), R.color.white));
			        txtLink.setPadding(10, 20, 10, 20);
			        txtLink.setGravity(Gravity.CENTER);
			        // Full parent width, with a 20 px top margin that separates the link from the
			        // block above it.
			        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	
			        params.setMargins(0, 20, 0, 0);
			        txtLink.setLayoutParams(params);
			        llBlocks.addView(txtLink);
				}
    }
	
}
	  }
 
//#region Activity-Events
    @Override
	public void onDestroy()  
	{
		// The dismiss runs inside try so that an exception is logged through Mint and
		// super.onDestroy still runs.
		try 
		{ 
		    if (mDialog != null) {
		      mDialog.dismiss();
		    }
		} catch (Exception ex){
			Mint.logException(ex);
		}	
		
		super.onDestroy();
	}
	
//#endregion
}
