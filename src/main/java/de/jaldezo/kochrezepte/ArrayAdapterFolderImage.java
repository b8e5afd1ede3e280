/*
 * Supplies a grid of folder tiles, each an image with a caption, and handles taps on them in one
 * of two modes fixed at construction. In shop mode a tile shows a server image that depends on
 * whether the folder is purchased. Tapping a purchased folder syncs its content when online and
 * then opens the recipe list; tapping any other folder opens a purchase preview. In personal mode
 * a trailing tile with folderID 0 either opens a create-folder dialog or starts a subscription
 * purchase, and the other tiles show their first recipe image, open on tap and can be renamed or
 * deleted on long press. Each tile's image view stores the folder ID as its view ID and the name
 * as its tag, and the click handlers read both back; any dialog shown is handed to the calling
 * activity.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.splunk.mint.Mint;

public class ArrayAdapterFolderImage extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ClsFolder[] mFolders;
	/**
	 * Chooses shop mode (false) or personal mode (true) for images, clicks and the long-press
	 * menu.
	 */
	private Boolean mdisplayPersonalFolders;
	private DB mDB;
	/**
	 * The same object as mContext, but kept so it can be cast to ActFoldersPersonal or ActFolders
	 * when dialogs are handed to the activity.
	 */
	private Object mCallingObject;
	private IabHelper mHelper;
	/**
	 * Passed to the subscription purchase flow; getView assigns it, so it is already set when any
	 * tile click runs.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	
	/**
	 * callingObject must be a Context, and an Activity for the purchase flow. In personal mode the
	 * array is copied into one that is one slot longer, so 3 folders give 4 tiles, the last being
	 * the folderID 0 entry.
	 */
	public ArrayAdapterFolderImage(Object callingObject, ClsFolder[] folders, IabHelper helper, Boolean displayPersonalFolders) {
		mContext = (Context) callingObject;
		mCallingObject = callingObject;
		mHelper = helper;
		
		mLayoutInflater = LayoutInflater.from(mContext);

		if (displayPersonalFolders) {
			//for displayPersonalFolders = true, we need one additional folder for the "add new folder" item
			this.mFolders = new ClsFolder[folders.length + 1];
			for (int i = 0; i < folders.length; i++) {
				this.mFolders[i] = folders[i];
			}
			//add last item being the special "add new folder" item for personal folders; it is identified by folderID 0 below
			this.mFolders[folders.length] = new ClsFolder(0, "Neue Sammlung", "", "", "0","0", "0", false, false, "", "", "", "0", 0, "", "");
		} else {
			// Shop mode keeps the caller's array as it is, so there is no extra tile and getCount
			// equals folders.length.
			this.mFolders = folders;
		}
		
		mdisplayPersonalFolders = displayPersonalFolders;
		
	}

	@Override
	public int getCount() {
		return mFolders.length;
	}

	@Override
	public Object getItem(int position) {
		return mFolders[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row ID because folders are looked up by index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View currentListItem = convertView;
		ViewHolder holder;
		
		// Only freshly inflated tiles get a ViewHolder; recycled tiles reuse the holder stored in
		// their tag.
		if (currentListItem == null) {
			currentListItem = mLayoutInflater.inflate(R.layout.custom_grid, parent, false);
			holder = new ViewHolder();
			holder.mImageView = (ImageView) currentListItem.findViewById(R.id.imgview);
			holder.mTextView = (TextView) currentListItem.findViewById(R.id.text);
			currentListItem.setTag(holder);
		} else {
			holder = (ViewHolder) currentListItem.getTag();
		}
		
		// A new DB is created on each getView call, and the click handlers use whichever instance
		// the field held most recently.
		mDB = new DB(mContext);
		holder.mTextView.setText(mFolders[position].name);
		// The view ID holds the folder ID so the click handlers can recover the folder from
		// v.getId(), with 0 marking the create tile.
		holder.mImageView.setId(mFolders[position].folderID);
		holder.mImageView.setTag(mFolders[position].name);
		
	    // Determine screen size
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    // Only the width feeds the tile size below.
	    int width = display.getWidth();
	    @SuppressWarnings("deprecation")
		int height = display.getHeight();

	    //different image sources for shop folders and personal folders
	    holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    if (!mdisplayPersonalFolders) {
		    String url = "";
	
			if (mFolders[position].purchased) {
				// Purchased state selects which relative image path is appended to the server URL.
				url = UtilWS.getServerUrl() + mFolders[position].imageurlpurchased;
			} else {
				url = UtilWS.getServerUrl() + mFolders[position].imageurlnotpurchased;
			}
		    ((GlobalApplicationState) mContext.getApplicationContext()).getTCImageLoader().display(url, holder.mImageView, 0, true, false);

	    } else {
	    	//personal folders show the first recipe image, the "new folder" item shows an icon
	    	
	    	if (mFolders[position].folderID == 0 ) {
	    		//new folder button
	    		if (mDB.hasActiveSubscription()) {
	    			// The create tile's icon reflects whether a subscription is active, matching
	    			// what a tap on it will do.
	    			holder.mImageView.setImageResource(R.drawable.sammlung_hinzufuegen);    			
	    		} else {
	    			holder.mImageView.setImageResource(R.drawable.sammlung_abonnieren);
	    		}
	    	} else {
	    		// Builds the URL from the image host plus the path of the folder's first recipe
	    		// image.
	    		String url = UtilWS.getImageHost() + mDB.LoadFirstRecipeImageInFolder(""+mFolders[position].folderID);
			    ((GlobalApplicationState) mContext.getApplicationContext()).getTCImageLoader().display(url, holder.mImageView, 0, true, false);
    	   }
	    
	    }
	    
	    // Set the Height and Width of the Menu Items according to the Screen Size
	    int menu_item_width = 1 * (width / 2);
	    // Each tile takes half the screen width with a 3:4 height, so a width of 1080 px gives 540
	    // by 405.
	    holder.mImageView.getLayoutParams().width = menu_item_width;
	    // Use 3:4 Ratio for Images
	    holder.mImageView.getLayoutParams().height = (menu_item_width * 3) / 4;
		
	    
	    holder.mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is the folder ID set by setId above, not a layout resource ID.
				int id = v.getId();
				
				
				if (!mdisplayPersonalFolders) {
					// Purchase state is read from the database at click time, not from the array's
					// purchased flag.
					if (mDB.isFolderPurchased(id)) {
						//show folders content in favorite view
						Intent intent = new Intent(mContext,ActRecipeListFavorites.class);
						intent.putExtra("favorites", true);
						intent.putExtra("folderName", v.getTag().toString());
						intent.putExtra("folderID", id);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						try
						{
							// When online, the folder is synced first and the task starts the
							// intent afterwards; when offline, the list opens at once with local
							// data.
							if (UtilWS.isConnctd(mContext, "")) {
								new AsyncCallWSDownloadFolderContent().execute(mDB.LoadFolder(id),intent);
							} else {
								mContext.startActivity(intent);
							}
						
						} catch (Exception e) {
							// If the connectivity check or sync setup throws, the exception is
							// logged and the list is still opened.
							Mint.logException(e);
							mContext.startActivity(intent);
						}
						
						
					} else {
						//show folders preview screen
						ClsFolder folderToPurchase = mDB.LoadFolder(id);
						
						// Unpurchased shop folders lead to the preview screen, which receives only
						// the ID.
						Intent intent = new Intent(mContext,ActPreviewPurchaseFolder.class);
						intent.putExtra("folderID", id);
						mContext.startActivity(intent);
					}
				} else {
					// ID 0 is the create tile. With an active subscription it opens the create
					// dialog, allowing creation only while fewer than 25 personal folders exist;
					// without one it launches the subscription purchase flow.
					if (id == 0) {
						//create a new personal folder 
						if (mDB.hasActiveSubscription()) {
							int foldercount = mDB.LoadPersonalFoldersCount();
							if (foldercount < 25) {
								final Dialog d = new Dialog(v.getContext());
								d.setTitle(v.getContext().getResources().getString(R.string.folder_new));
							    d.setContentView(R.layout.dialog_create_folder);
							    Button button_ok = (Button) d.findViewById(R.id.button2);
							    Button button_cancel = (Button) d.findViewById(R.id.button1);
							    final EditText editTextCreateFolder = (EditText) d.findViewById(R.id.edittext_new_folder);
					        	button_cancel.setOnClickListener(new View.OnClickListener(){
					        		public void onClick(View v)
					        		{
					        		 d.dismiss();
					        		}
					        	});
					        	button_ok.setOnClickListener(new View.OnClickListener(){
					        	public void onClick(View v)
					        		{
					        		// The duplicate-name check runs before the length check, so a
					        		// duplicate name gets the exists message even if its length is
					        		// valid.
					        		if (mDB.isFolderNameExisting(editTextCreateFolder.getText().toString().trim())) {
					        			Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.folder_already_exists), Toast.LENGTH_LONG).show();
							        		
					        		} else if ((editTextCreateFolder.getText().toString().trim().length() > 0) && (editTextCreateFolder.getText().toString().trim().length() <= 20)) {
						        		// Names are stored trimmed and must be 1 to 20 characters
						        		// after trimming.
						        		mDB.insertPersonalFolder(editTextCreateFolder.getText().toString().trim());
						        		Toast.makeText(v.getContext(), 
						        				v.getContext().getResources().getString(R.string.folder_created_info_part1) + 
						        				editTextCreateFolder.getText().toString().trim() +
						        				v.getContext().getResources().getString(R.string.folder_created_info_part2)
						        				, Toast.LENGTH_LONG).show();
						        		
						        		// Hide the soft keyboard
						        	    InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
						        	    inputManager.hideSoftInputFromWindow(editTextCreateFolder.getWindowToken(), 0);
						        	    
						        		// Restarting ActFoldersPersonal with CLEAR_TOP rebuilds
						        		// the grid so the new folder appears.
						        		Intent intent = new Intent(v.getContext(),ActFoldersPersonal.class);
						        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        		v.getContext().startActivity(intent);
						        		
						        		
					        		} else {
					        			Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.folder_error_title), Toast.LENGTH_LONG).show();
					        		}
					        		}
					        	});
					        	d.show();
					        	
					        	// "ActFolders" is contained in "ActFoldersPersonal", so the longer
					        	// name must be tested first for the right cast to be chosen.
					        	if (mCallingObject.toString().indexOf("ActFoldersPersonal")>=0) {
					        		((ActFoldersPersonal) mCallingObject).mDialogAA = d;
					        	} else if (mCallingObject.toString().indexOf("ActFolders")>=0) {
					        		((ActFolders) mCallingObject).mDialogAA = d;
					        	}

							} else {
								Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.folder_error_max), Toast.LENGTH_LONG).show();
								
							}
						} else {
							//Ask user to purchase a subscription
							mHelper.launchPurchaseFlow((Activity) mContext, "0_abonnement", "subs", 0, mPurchaseFinishedListener, "");

						}
 
						
						
					} else {
						//show personal folders content in favorite view
						Intent intent = new Intent(mContext,ActRecipeListFavorites.class);
						intent.putExtra("favorites", true);
						intent.putExtra("folderName", v.getTag().toString());
						intent.putExtra("folderID", id);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mContext.startActivity(intent);
						
					}
				
				}
			}
		});

		if (mdisplayPersonalFolders) {
		    holder.mImageView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(final View v) {
					int id = v.getId();

					// The create tile has no edit menu and falls through to return false.
					if (id != 0) {
						//show a dialog allowing edit, saving, deleting
						final ClsFolder folder = mDB.LoadFolder(id);
						AlertDialog.Builder dialogBuilderEditFolder = new AlertDialog.Builder(v.getContext());
						// v's context is cast to Activity to get its inflater, so tiles must sit
						// inside an Activity.
						LayoutInflater inflater = ((Activity) v.getContext()).getLayoutInflater();
						
						View dialogView = inflater.inflate(R.layout.dialog_edit_folder, null);
						
						
						final EditText editTextFolderName = (EditText) dialogView.findViewById(R.id.edittext_foldername);
						editTextFolderName.setText(folder.name);
						
						dialogBuilderEditFolder.setView(dialogView)
							.setTitle(v.getContext().getResources().getString(R.string.folder_edit));
						
						
			        	//init dialog, so that we can use it in subsequent onClick()s!
			        	final AlertDialog dialogEditFolder = dialogBuilderEditFolder.create();
						
			        	//buttons
			        	
						//0.1 Save button
						Button btnSave = (Button) dialogView.findViewById(R.id.btnSave);
						// Save applies the same 1 to 20 character rule as creation, then reloads
						// the personal folders screen and closes the dialog.
						btnSave.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if ((editTextFolderName.getText().toString().trim().length() > 0) && (editTextFolderName.getText().toString().trim().length() <= 20)) {
									mDB.updateFolderName(folder.folderID, editTextFolderName.getText().toString().trim());
									Toast.makeText(mContext, mContext.getResources().getString(R.string.changes_saved), Toast.LENGTH_LONG).show();
									
									Intent intent = new Intent(v.getContext(),ActFoldersPersonal.class);
					        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        		v.getContext().startActivity(intent);
					        		
									dialogEditFolder.dismiss();
								} else {
									Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.folder_error_title), Toast.LENGTH_LONG).show();
								}
								
							}
						});

						//0.2 Delete button
						Button btnDelete = (Button) dialogView.findViewById(R.id.btnDelete);
						// Delete asks for confirmation in a second dialog, which is handed to the
						// activity's mDialogAA2 so it does not replace the edit dialog in
						// mDialogAA.
						btnDelete.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(final View v) {
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
	        					dialogBuilder.setTitle(v.getContext().getResources().getString(R.string.delete)); 
	        					dialogBuilder.setMessage(v.getContext().getResources().getString(R.string.folder_delete)); 
	        					dialogBuilder.setPositiveButton(v.getContext().getResources().getString(R.string.delete), new DialogInterface.OnClickListener() 
	        					{ 
	        					    // Deletes by the folder ID loaded when the long press began,
	        					    // then reloads the personal folders screen.
	        					    public void onClick(DialogInterface dialog, int whichButton) 
	        					    { 
	        					        mDB.deleteFolder(folder.folderID);
	        					        Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.folder_deleted), Toast.LENGTH_LONG).show();
	        					        
	        					        Intent intent = new Intent(v.getContext(),ActFoldersPersonal.class);
	        					        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        					        v.getContext().startActivity(intent);
	        					    } 
	        					}); 
	        					dialogBuilder.setNegativeButton(v.getContext().getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() 
	        					{ 
	        					    public void onClick(DialogInterface dialog, int whichButton) 
	        					    { 
	        					        try {
	        					        	dialog.dismiss();
	        					        } catch (Exception e) {
	        					        	Mint.logException(e);
	        					        }
	        					    } 
	        					}); 
	        					AlertDialog dialog2 = dialogBuilder.create();
	        			     	dialog2.show(); 		
	        			     	
	        			     	if (mCallingObject.toString().indexOf("ActFoldersPersonal")>=0) {
	        			     		((ActFoldersPersonal) mCallingObject).mDialogAA2 = dialog2;
	        			     	} else if (mCallingObject.toString().indexOf("ActFolders")>=0) {
	        			     		((ActFolders) mCallingObject).mDialogAA2 = dialog2;
	        			     	}
								
							}
						});

						//0.3 Cancel button
						Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
						// Cancel only closes the edit dialog and makes no database change.
						btnCancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialogEditFolder.dismiss();								
							}
						});

						//show dialog
						dialogEditFolder.show();
			        	// Handed over after show() so the activity holds the dialog that is
			        	// actually visible.
			        	if (mCallingObject.toString().indexOf("ActFoldersPersonal")>=0) {
			        		((ActFoldersPersonal) mCallingObject).mDialogAA = dialogEditFolder;
			        	} else if (mCallingObject.toString().indexOf("ActFolders")>=0) {
			        		((ActFolders) mCallingObject).mDialogAA = dialogEditFolder;
			        	}	
						
						// consumed, so that releasing the finger does not also open the folder
						return true;
					}					
					
					// Returning false for the create tile leaves the long press unconsumed.
					return false;
				}
			});		
		}
		
		//in-app purchase result handling
	    mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	        // Re-created on every getView call; the field ends up holding the instance from the
	        // latest call.
	        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	        {
	        	// A failed or aborted purchase is tracked and shown as a payment error, and
	        	// nothing else happens.
	        	if (result.isFailure()) {
	        		((GlobalApplicationState) mContext.getApplicationContext()).doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase aborted", result.toString());
	        		Toast.makeText(mContext, mContext.getApplicationContext().getResources().getString(R.string.payment_error), Toast.LENGTH_LONG).show();
	        		return;
	        	} 
	        	

	        	((GlobalApplicationState) mContext.getApplicationContext()).doAdjustTracking(true);
	        	((GlobalApplicationState) mContext.getApplicationContext()).doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase successful", result.toString() + " sku: " + purchase.getSku());
	        	// Success is only tracked and announced; the create tile's icon is unchanged until
	        	// the grid is rebuilt.
	        	Toast.makeText(mContext, mContext.getApplicationContext().getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();


	        }
	    };		
		
		return currentListItem;
	}
	
	/**
	 * Caches a tile's child views so recycled tiles skip findViewById.
	 */
	static class ViewHolder {
		ImageView mImageView;
		TextView mTextView;
	}

	/**
	 * Syncs one shop folder off the UI thread, showing a progress dialog until it finishes, then
	 * opens the prepared recipe-list intent.
	 */
	private class AsyncCallWSDownloadFolderContent extends AsyncTask<Object, Void, Void> {
	  	ClsFolder tempFolder;
		Intent tempIntent;
		/**
		 * The dialog is built when the task is constructed, which happens in onClick on the UI
		 * thread.
		 */
		CustomProgressDialog dialog = new CustomProgressDialog(mContext, mContext.getResources().getString(R.string.folder_is_being_saved));

		@Override
		protected Void doInBackground(Object... params) {
			// Expects exactly two params in this order: the ClsFolder to sync, then the Intent to
			// start.
			tempFolder = (ClsFolder)params[0];
			tempIntent = (Intent)params[1];
			
			// Runs on the background thread and must not touch views.
			new UtilSynchronizeFolders(mContext).syncFolder(tempFolder);
			
			return null;
		}
	
		
		protected void onPostExecute(Void v){
			// The dialog is dismissed only if still showing, and a failed dismiss is logged rather
			// than stopping the navigation.
			if (dialog.isShowing())
			{
				try {
				dialog.dismiss();
				} catch (Exception e) {
					Mint.logException(e);
				}
			}
			
			// The recipe list opens after the sync, whether or not the dialog could be dismissed.
			mContext.startActivity(tempIntent);
			
		}
	       
		@Override
		protected void onPreExecute() {
	    	// Shown on the UI thread before the background work starts and handed to the activity
	    	// as mDialogAA.
	    	dialog.show();
        	if (mCallingObject.toString().indexOf("ActFoldersPersonal")>=0) {
	     	   ((ActFoldersPersonal) mCallingObject).mDialogAA = dialog;
	    	} else if (mCallingObject.toString().indexOf("ActFolders")>=0) {
	    		((ActFolders) mCallingObject).mDialogAA = dialog;
	    	}
		}
	}		
}
