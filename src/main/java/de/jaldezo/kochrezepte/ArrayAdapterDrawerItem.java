/*
 * Fills navigation drawer rows from an array of items, setting each row's title, left icon,
 * background and click behaviour. An item with an intent is tracked, started with CLEAR_TOP and
 * then closes the drawer. An item without an intent whose title equals the messages string
 * refreshes the messages. Every other item has its click handler cleared. The context is cast to
 * Activity, so the adapter must be created with an Activity.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for selections in the navigation drawer
 *
 */
public class ArrayAdapterDrawerItem extends ArrayAdapter<ClsDrawerItem>{
     
    Context context;
    int layoutResourceId;   
    /**
     * The same array goes to the superclass, so the row count and the items read by position
     * match.
     */
    ClsDrawerItem data[] = null;
    DrawerLayout drawer;
    
    /**
     * Constructor
     */
    public ArrayAdapterDrawerItem(Context context, int layoutResourceId, ClsDrawerItem[] data, DrawerLayout drawerL) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.drawer = drawerL;
    }
   
    
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
       View view = convertView;
       DrawerItemHolder holder;
       
       if(view == null) {
           // Casting the context to Activity fails if the adapter was built with any other kind of
           // context.
           LayoutInflater inflater = ((Activity)context).getLayoutInflater();
           view = inflater.inflate(layoutResourceId, parent, false);
           
            
           holder = new DrawerItemHolder();
           holder.txtTitle = (TextView)view.findViewById(R.id.draweritem_text);
           
           view.setTag(holder);
       }
       else {
           holder = (DrawerItemHolder)view.getTag();
       }
       
       final ClsDrawerItem drawerItem = data[position];
       
       holder.txtTitle.setText(drawerItem.title);
       holder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(drawerItem.icon, 0, 0, 0);
       holder.startIntent = drawerItem.intent;
       holder.tracking = drawerItem.tracking;
       // Only items with the white background get the draweritem text appearance.
       if(drawerItem.backgroundStyle == R.color.white)
    	   holder.txtTitle.setTextAppearance(context.getApplicationContext(), R.style.draweritem);
       holder.txtTitle.setBackgroundResource(drawerItem.backgroundStyle);
       if(holder.startIntent != null) {
    	   holder.txtTitle.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   GlobalApplicationState globalTrack = (GlobalApplicationState)context.getApplicationContext();
	        	   globalTrack.doTracking("Drawer", "Click", drawerItem.tracking);
	               // The flag is added to the item's own intent each time; setting a flag again
	               // has no further effect.
	               drawerItem.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	   context.startActivity(drawerItem.intent);
	               //Close the drawer
	               drawer.closeDrawers();
	           }
	       });
    	 //Behaviour for the messages item
       }else if(holder.txtTitle.getText().equals(context.getResources().getString(R.string.drawer_rdmessages))){
    	   // This branch is reached only by items without an intent, and it is chosen by comparing
    	   // the shown title text with the messages string.
    	   holder.txtTitle.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	        	   GlobalApplicationState globalTrack = (GlobalApplicationState)context.getApplicationContext();
	        	   globalTrack.doTracking("Drawer", "Click", drawerItem.tracking);
	        	   //Refreshes the messages
	        	   UtilRdMessages.refreshRdMessages((Activity)context);	               
	               //Close the drawer
	               drawer.closeDrawers();
	           }
	       });
       }else {
    	   // a recycled row drops the click handler of the item it showed before
    	   holder.txtTitle.setOnClickListener(null);
       }
       return view;
   }
    
   /**
    * Stored in each row's tag; getView fills txtTitle, startIntent and tracking and reads back
    * only txtTitle and startIntent.
    */
   static class DrawerItemHolder {
       String imgIcon;
       TextView txtTitle;
       int backgroundStyle;
       Intent startIntent;
       String tracking;
   }
}
