/*
 * Shows the user's folders as image tiles, plus one trailing "new folder" tile, so that a single
 * recipe can be saved into one of them. Tapping a real folder stores the recipe there and finishes
 * the activity with a result. Tapping the trailing tile opens a create-folder dialog for
 * subscribers or starts a subscription purchase for everyone else. Long-tapping a real folder
 * opens a rename/delete dialog. After a create, rename, delete or purchase, the activity is
 * restarted with the recipe id so the list is rebuilt. Each tile's view id carries its folder id,
 * and id 0 marks the trailing tile.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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

public class ArrayAdapterSaveRecipeInFolder extends BaseAdapter {

	/**
	 * The folders passed in, followed by one placeholder entry with folder id 0 that stands for
	 * "new folder".
	 */
	private ClsFolder[] mFolders;
    private Context mContext;
    private DB mDB;
    /**
     * The same object as mContext, cast to the concrete activity so that open dialogs can be
     * handed to its mDialogAA and mDialogAA2 fields.
     */
    private ActSaveRecipeInFolder mActSaveRecipeInFolder;
    private LayoutInflater mLayoutInflater;
    private IabHelper mHelper;
	/**
	 * Id of the recipe being saved; it is put into every restart intent so the rebuilt screen
	 * still refers to it.
	 */
	private int mRecipeID;    
    /**
     * Assigned anew in every getView call, so it is only set once at least one row has been bound;
     * the purchase flow reads the field at tap time.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
 
    /**
     * The activity argument must be both a Context and an ActSaveRecipeInFolder, otherwise one of
     * the casts throws ClassCastException.
     */
    public ArrayAdapterSaveRecipeInFolder(Object activity, ClsFolder[] folders, IabHelper helper, int recipeID) {
        mContext = (Context) activity;
        mActSaveRecipeInFolder = (ActSaveRecipeInFolder) activity;
        mHelper = helper;
        mRecipeID = recipeID;
        mLayoutInflater = LayoutInflater.from(mContext);

        // One slot longer than the input. For example, 3 folders give 4 entries, with index 3
        // holding the placeholder.
        mFolders = new ClsFolder[folders.length + 1];
        for (int i=0;i<folders.length; i++) {
        	mFolders[i] = folders[i];
        }
        // add 'New Folder' to folders array
        mFolders[folders.length] = new ClsFolder(0, "Neue Sammlung", "", "", "0", "0", "0", false, false, "", "", "", "0", 0, "", "");
    }
 
    
 // **************************************************************************** //
 // mandatory methods for an adapter
 // **************************************************************************** //
    

    @Override
    public int getCount() {
        // Includes the placeholder, so an empty folder list still yields one row.
        return mFolders.length;
    }
 
    @Override
    public Object getItem(int position) {
        return mFolders[position];
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is rebuilt with a
        // different folder set.
        return position;
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {    
    	ViewHolder holder;
        // Rows are recycled: a new layout is inflated only when no old view is offered, and the
        // holder is then found again through the view's tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_fragment_save_recipe_in_folder, parent, false);
            holder = new ViewHolder();
            holder.mImageView = (ImageView) convertView.findViewById(R.id.iconSaveRecipeInFolder);
            holder.mTextViewFirstLine = (TextView) convertView.findViewById(R.id.firstLineSaveRecipeInFolder);
            convertView.setTag(holder);      
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final Context tempContext = convertView.getContext();
        // A new DB helper is created on every bind and stored in the shared field; all click
        // listeners use whichever instance was bound last.
        mDB = new DB(mContext);
        int intRecipeCounter = mDB.LoadRecipesInFolderCount("" + mFolders[position].folderID);

    	// The label shows the name and the recipe count, for example "Desserts (4)". For the
    	// placeholder it is overwritten just below.
    	holder.mTextViewFirstLine.setText(mFolders[position].name + " (" + intRecipeCounter + ")");
    	holder.mTextViewFirstLine.setTypeface(null,Typeface.BOLD); // need this to keep formatting when reusing views

        // The placeholder's label is replaced by a string resource, so no count is shown for it.
        if (mFolders[position].folderID == 0) {
        	holder.mTextViewFirstLine.setText(mContext.getResources().getString(R.string.folder_new_short));
        }

        // The folder id is stored as the view id and read back by both click handlers through
        // getId(). A real folder with id 0 would therefore behave like the placeholder.
        holder.mImageView.setId(mFolders[position].folderID);
        holder.mImageView.setTag(mFolders[position].name);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int deviceWidth = display.getWidth();  
        int deviceHeight = display.getHeight();
		holder.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Integer arithmetic evaluated left to right. A 1080 px wide display gives a 540 x 360
		// tile, and 1081 px also gives 540, since 1081*1/2 truncates.
		int intWidth = deviceWidth * 1/2;
		holder.mImageView.getLayoutParams().width = intWidth;
		holder.mImageView.getLayoutParams().height = intWidth * 2/3;

		// The placeholder's picture depends on the subscription state: it shows an add-folder
		// image for subscribers and a subscribe image otherwise.
		if (mFolders[position].folderID == 0) {
			if (mDB.hasActiveSubscription()) {
				holder.mImageView.setImageResource(R.drawable.sammlung_hinzufuegen);
			} else {
				holder.mImageView.setImageResource(R.drawable.sammlung_abonnieren);				
			}
		} else {
			String filePath = "" + mFolders[position].folderID;
			// The thumbnail is the first recipe image stored in the folder, prefixed with the
			// image host. It is loaded asynchronously by the app-wide loader.
			String imageUrl = UtilWS.getImageHost() + UtilWS.getThumbNail(mDB.LoadFirstRecipeImageInFolder(filePath), true);
			
			GlobalApplicationState applicationState = (GlobalApplicationState) mContext.getApplicationContext();
	        applicationState.getTCImageLoader().display(imageUrl, holder.mImageView, 0, true, false);
		}

		holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
            	int intFolderID = v.getId();

       			// For the placeholder, subscribers get the create dialog and non-subscribers are
       			// sent into the purchase flow.
       			if (intFolderID == 0) { // check if user clicked on 'New Folder' --> Create new folder
           			if (mDB.hasActiveSubscription()) {
                		// check if max folder count is reached
            			int intPersonalFolderCounter = mDB.LoadPersonalFoldersCount();

               			// A subscriber may own at most 25 personal folders. At a count of 24 the
               			// dialog still opens; at 25 only a toast is shown.
               			if (intPersonalFolderCounter < 25) {
               				// max. not reached
                			final Dialog d = new Dialog(v.getContext());
                			d.setTitle(v.getContext().getResources().getString(R.string.folder_new));
                			d.setContentView(R.layout.dialog_create_folder);
                			Button b1 = (Button) d.findViewById(R.id.button1);
                			Button b2 = (Button) d.findViewById(R.id.button2);
                			final EditText editTextCreateFolder = (EditText) d.findViewById(R.id.edittext_new_folder);
                			b2.setOnClickListener(new View.OnClickListener() {
                                @Override
                				public void onClick(View v) {
                    				// The duplicate check runs before the length check, and both
                    				// use the trimmed text.
                    				if (mDB.isFolderNameExisting(editTextCreateFolder.getText().toString().trim())) {
                    					Toast.makeText(mContext.getApplicationContext(),mContext.getResources().getString(R.string.folder_already_exists), Toast.LENGTH_LONG).show();
                    				} else {
                        				// Accepts 1 to 20 characters after trimming. For example,
                        				// "  Pasta  " is stored as "Pasta" (5 characters), while a
                        				// blank name is rejected.
                        				if (editTextCreateFolder.getText().toString().trim().length() > 0 && editTextCreateFolder.getText().toString().trim().length() <= 20) {
                        					// text OK, insert into folder
                        					mDB.insertPersonalFolder(editTextCreateFolder.getText().toString().trim());
                        					Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.folder_created_info_part1) + 
                                                    editTextCreateFolder.getText().toString().trim() +
                        							mContext.getResources().getString(R.string.folder_created_info_part2), Toast.LENGTH_LONG).show();
                        		 	        // Hides the keyboard before dismissing the dialog and
                        		 	        // restarting.
                        		 	        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
                        		 	      		      Context.INPUT_METHOD_SERVICE);
                        		 	        imm.hideSoftInputFromWindow(editTextCreateFolder.getWindowToken(), 0);
                        		 	        d.dismiss();
                        					// Restarts this activity with CLEAR_TOP and request
                        					// code 999, so the list is rebuilt and includes the
                        					// new folder.
                        					Intent intent = new Intent(mContext, ActSaveRecipeInFolder.class);
                        					intent.putExtra("recipeID", mRecipeID);
                        					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        					((Activity) mContext).startActivityForResult(intent, 999);                         				
                        				} else { // show info
                        					Toast.makeText(mContext.getApplicationContext(),mContext.getResources().getString(R.string.folder_error_title), Toast.LENGTH_LONG).show();
                        				}
                    				}
                				}
                			});
                			// b1 only closes the dialog; nothing is written.
                			b1.setOnClickListener(new View.OnClickListener() {
                                @Override
                				public void onClick(View v) {
                				d.dismiss();
                				}
                			});
                			d.show();
                			
            	    		// Hands the open dialog to the activity's field.
            	    		mActSaveRecipeInFolder.mDialogAA = d;

                		} else { // max reached
                			Toast.makeText(mContext.getApplicationContext(),mContext.getResources().getString(R.string.folder_error_max), Toast.LENGTH_LONG).show();
                		}
           			} else {
           		    	// Starts the subscription purchase; the outcome arrives in
           		    	// mPurchaseFinishedListener as it stood when this tap happened.
           		    	mHelper.launchPurchaseFlow((Activity) mContext, "0_abonnement", "subs",
            		    		   0, mPurchaseFinishedListener, "");
           			}
				} else {
					// insert recipe into selected folder
					if (!mDB.hasActiveSubscription() && mDB.LoadRecipesInFolderCount("" + intFolderID) >= 15) {
						// Without a subscription, a folder already holding 15 or more recipes
						// rejects the save. At 14 recipes the save goes through; at 15 this toast
						// appears.
						Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.folder_error_max_recipes), Toast.LENGTH_LONG).show();
					} else {
						// Links the recipe to the folder, marks the recipe as a favourite and
						// tracks the save. It then returns RESULT_OK with "saved" = "true" and
						// closes the activity.
						mDB.insertFolder_Recipes("" + intFolderID, "" + mRecipeID, null, 0, 0);
						mDB.markRecipeAsFavorite("" + mRecipeID);
						Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.recipe_saved), Toast.LENGTH_LONG).show();
						((GlobalApplicationState) mContext.getApplicationContext()).doTracking("recipetracking", "save", String.valueOf(mRecipeID));

						Intent intent = new Intent();
						intent.putExtra("saved", "true");
						((Activity) mContext).setResult(Activity.RESULT_OK,intent);
						((Activity) mContext).finish(); // close activity
					}
				}
			}
		});

		// long tap on folder icon
		holder.mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
			public boolean onLongClick(View view) {
            	final int intFolderID = view.getId();
    	    	final AlertDialog dialogEditFolder;

           		// Only real folders can be edited. For the placeholder the handler returns false,
           		// so the press is not consumed and the framework may still deliver a normal tap on
           		// release.
           		if (intFolderID != 0) {
            		final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()); 
            		LayoutInflater inflater = ((Activity) view.getContext()).getLayoutInflater();
            		// Loads the folder again from the database to prefill the current name.
            		final ClsFolder folder = mDB.LoadFolder(intFolderID);
            		View row = inflater.inflate(R.layout.dialog_edit_folder, null);
            		final EditText editTextFolderName = (EditText) row.findViewById(R.id.edittext_foldername);
            		editTextFolderName.setText(folder.name);
            		builder.setView(row).setTitle(row.getContext().getResources().getString(R.string.folder_edit));
            		

					// The dialog is created before the button listeners are set, because they
					// dismiss it through this final reference.
					dialogEditFolder = builder.create();
    	    		Button btnSave = (Button) row.findViewById(R.id.btnSave);
    	    		Button btnDelete = (Button) row.findViewById(R.id.btnDelete);
    	    		Button btnCancel = (Button) row.findViewById(R.id.btnCancel);
    	    		
    	    		btnSave.setOnClickListener(new View.OnClickListener() {
            		    @Override
            		    public void onClick(View v) {
        					// Same 1 to 20 character rule as creation, checked on the trimmed
        					// text. The trimmed name is stored, and there is no
        					// duplicate-name check here.
        					if (editTextFolderName.getText().toString().trim().length() > 0 && 
        							editTextFolderName.getText().toString().trim().length() <= 20) {
        						mDB.updateFolderName(folder.folderID, editTextFolderName.getText().toString().trim());
        						Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.changes_saved), Toast.LENGTH_LONG).show();
        						Intent intent = new Intent(mContext, ActSaveRecipeInFolder.class);
        						intent.putExtra("recipeID", mRecipeID);
        						// this flag will make sure the activity is only started once    						        
        						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        						((Activity) mContext).startActivityForResult(intent, 999);
            					dialogEditFolder.dismiss();
        					}  else { // show info
        						Toast.makeText(v.getContext().getApplicationContext(),v.getContext().getResources().getString(R.string.folder_error_title), Toast.LENGTH_LONG).show();
        					}
            		    };
            		
    	    		});
    	    		
    	    		// Asks for confirmation in a second dialog. Only the positive button deletes
    	    		// the folder and restarts the activity.
    	    		btnDelete.setOnClickListener(new View.OnClickListener() {
            		    @Override
            		    public void onClick(final View deleteView) {
            		        AlertDialog.Builder builder2 = new AlertDialog.Builder(deleteView.getContext()); 

            		        builder2.setTitle(deleteView.getContext().getResources().getString(R.string.delete));
            		        builder2.setMessage(deleteView.getContext().getResources().getString(R.string.folder_delete));
            		        
            		        builder2.setPositiveButton(deleteView.getContext().getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            		            @Override
            		            public void onClick(DialogInterface dialog, int which) {
            		            	mDB.deleteFolder(folder.folderID);
            						Toast.makeText(deleteView.getContext().getApplicationContext(),deleteView.getContext().getResources().getString(R.string.folder_deleted), Toast.LENGTH_LONG).show();
            						Intent intent = new Intent(mContext, ActSaveRecipeInFolder.class);
            						intent.putExtra("recipeID", mRecipeID);	
            						// this flag will make sure the activity is only started once    						        
            						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            						((Activity) mContext).startActivityForResult(intent, 999);
            		            }
            		        });

            		        builder2.setNegativeButton(deleteView.getContext().getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                                @Override
            		            public void onClick(DialogInterface dialog, int which) {
            		            	// Any exception while dismissing is logged to Mint instead of
            		            	// being thrown.
            		            	try {
            		            		dialog.dismiss();
            		            	} catch(Exception e) {
            		 				    Mint.logException(e);
            		            	}
            		            }
            		        });

            		        AlertDialog alert2 = builder2.create();
            		        alert2.show();
    	            		// The confirmation dialog goes into the activity's second dialog
    	            		// field, separate from the edit dialog.
    	            		mActSaveRecipeInFolder.mDialogAA2 = alert2;

            		    }
    	    		});
    	    		
    	    		btnCancel.setOnClickListener(new View.OnClickListener() {
            		    @Override
            		    public void onClick(View v) {
            		    	dialogEditFolder.dismiss();
            		    }
    	    		});
    	    		
    	    		// The edit dialog is shown and then stored on the activity, replacing any
    	    		// earlier mDialogAA reference.
    	    		dialogEditFolder.show();
    	    		
    	    		mActSaveRecipeInFolder.mDialogAA = dialogEditFolder;
    	    		// consumed, so that releasing the finger does not also save into the folder
    	    		return true;
           		}
           		return false;
			}
		});

		// handle the result of the subscription purchase
		mPurchaseFinishedListener = new
		      IabHelper.OnIabPurchaseFinishedListener() {
		      @Override
		      public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		         // On failure the abort is tracked, a short toast is shown and the activity is
		         // restarted. Unlike the other restarts, this uses startActivity without a request
		         // code.
		         if (result.isFailure()) { // Handle error
		        	 // track aborted payment in Play Store
		        		((GlobalApplicationState) mContext.getApplicationContext()).doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase aborted", result.toString());
				        	Toast.makeText(tempContext.getApplicationContext(),mContext.getResources().getString(R.string.payment_error), Toast.LENGTH_SHORT).show();
					      	Intent intent = new Intent(mContext, ActSaveRecipeInFolder.class);
							intent.putExtra("recipeID", mRecipeID);	
							// this flag will make sure the activity is only started once    						        
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mContext.startActivity(intent);

		         }  
		         else { // Handle success
                     ((GlobalApplicationState) mContext.getApplicationContext()).doAdjustTracking(true);
				        // track successful payment
				        ((GlobalApplicationState) mContext.getApplicationContext()).doTracking(mContext.getResources().getString(R.string.track_folders), "Purchase successful", result.toString() + " sku: " + purchase.getSku());
				        	// On success adjust tracking runs, the SKU is tracked and the activity
				        	// is restarted, so the placeholder tile is drawn again using the
				        	// subscription state.
				        	Toast.makeText(tempContext.getApplicationContext(),mContext.getResources().getString(R.string.payment_success), Toast.LENGTH_LONG).show();
					      	Intent intent = new Intent(mContext, ActSaveRecipeInFolder.class);
							intent.putExtra("recipeID", mRecipeID);
							// this flag will make sure the activity is only started once    						        
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mContext.startActivity(intent);
		         }
		      }
		};
        
        return convertView;
    }


	

 // **************************************************************************** //
 // ViewHolders - used to store references to the views for the current row
 // **************************************************************************** //

    
    static class ViewHolder {
        /**
         * Cached row views, so that findViewById runs only when a row is first inflated.
         */
        ImageView mImageView;
        TextView mTextViewFirstLine;
    }
}
