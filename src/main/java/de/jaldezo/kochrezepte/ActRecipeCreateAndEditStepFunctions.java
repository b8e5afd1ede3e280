/*
 * Shows a full-screen menu for one recipe step with actions to edit, delete, move up, move down or
 * cancel, each offered as a text and an image that do the same thing. onCreate reads the step ID,
 * recipe ID, the step's list position and the list size from the intent, and the position decides
 * which move actions appear. Delete and move change the database directly and finish with
 * RESULT_OK. Edit opens ActRecipeCreateAndEditStep and finishes with RESULT_OK once it returns.
 * Cancel finishes with RESULT_CANCELED, so the caller can reload its list whenever the result is
 * OK.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.splunk.mint.Mint;

public class ActRecipeCreateAndEditStepFunctions extends Activity {

	private DB mDB;
	private Intent mIntent;
	
	private int mStepID;
	private int mRecipeID;
	private int mStepPosition;
	private int mStepCount;
	
	private TextView mTextviewStepEdit;
	private TextView mTextviewStepDelete;
	private TextView mTextviewStepSortUp;
	private TextView mTextviewStepSortDown;
	private TextView mTextViewCancel;
	private ImageView mImageViewStepEdit;
	private ImageView mImageViewStepDelete;
	private ImageView mImageViewStepSortUp;
	private ImageView mImageViewStepSortDown;
	private ImageView mImageViewCancel;
	
	/**
	 * Request code that onActivityResult matches to recognise the answer from the step editor.
	 */
	private static final int EDITSTEPACTIVITY = 1122;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//----------------------------------
		// Präsentationseinstellungen
		//----------------------------------
		setContentView(R.layout.activity_recipe_create_edit_step_functions);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		this.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		// window size
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		
		//----------------------------------
		// nötige Variablen
		//----------------------------------
		this.mDB = new DB(this);
		this.mIntent = getIntent();
		
		// Missing extras default to -1; if both position and size are missing, neither hide
		// condition below is met, since -1 is not 0 and -1+1 = 0 is not -1, so both move actions
		// are shown.
		this.mStepID = mIntent.getIntExtra("_stepID", -1);
		this.mRecipeID = mIntent.getIntExtra("_recipeID", -1);
		this.mStepPosition = mIntent.getIntExtra("_position", -1);
		this.mStepCount = mIntent.getIntExtra("_size", -1);
		
		//----------------------------------
		// UI-Objekte referenzieren
		//----------------------------------
		this.mTextviewStepEdit = (TextView) findViewById(R.id.textview_step_edit);
		this.mTextviewStepDelete = (TextView) findViewById(R.id.textview_step_delete);
		this.mTextviewStepSortUp = (TextView) findViewById(R.id.textview_step_sort_up);
		this.mTextviewStepSortDown = (TextView) findViewById(R.id.textview_step_sort_down);
		this.mTextViewCancel = (TextView) findViewById(R.id.textview_cancel_photo);
		this.mImageViewStepEdit = (ImageView) findViewById(R.id.imgEditStep);
		this.mImageViewStepDelete = (ImageView) findViewById(R.id.imgDeleteStep);
		this.mImageViewStepSortUp = (ImageView) findViewById(R.id.imageview_step_sort_up);
		this.mImageViewStepSortDown = (ImageView) findViewById(R.id.imageview_step_sort_down);
		this.mImageViewCancel = (ImageView) findViewById(R.id.imgcancel_photo);
		
		//----------------------------------
		// Funktionen
		//----------------------------------
		
		this.mTextviewStepEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor receives the step's ID, which is not 0, so it opens in edit mode and
				// loads the stored step instead of creating a new one.
				Intent editStepIntent = new Intent(ActRecipeCreateAndEditStepFunctions.this, ActRecipeCreateAndEditStep.class);
				editStepIntent.putExtra("_stepID", mStepID);
				editStepIntent.putExtra("_recipeID", mRecipeID);
				startActivityForResult(editStepIntent, EDITSTEPACTIVITY);
			}
		});
		
		this.mImageViewStepEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editStepIntent = new Intent(ActRecipeCreateAndEditStepFunctions.this, ActRecipeCreateAndEditStep.class);
				editStepIntent.putExtra("_stepID", mStepID);
				editStepIntent.putExtra("_recipeID", mRecipeID);
				startActivityForResult(editStepIntent, EDITSTEPACTIVITY);
			}
		});

		this.mTextViewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		
		this.mImageViewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
		});
		
		this.mTextviewStepDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The step is deleted at once, without a confirmation dialog, and the caller is
				// told to reload.
				mDB.DeleteRecipeStep(mStepID);
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});
		
		this.mImageViewStepDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDB.DeleteRecipeStep(mStepID);
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});
		
		// The first step (position 0) cannot move up, so both of its up controls are hidden and
		// never get click listeners.
		if (this.mStepPosition == 0) {
			this.mTextviewStepSortUp.setVisibility(View.GONE);
			this.mImageViewStepSortUp.setVisibility(View.GONE);
		} else {
			this.mTextviewStepSortUp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The up controls pass true and the down controls pass false; the database
					// reorders the steps before the menu closes.
					mDB.SortRecipeStep(mRecipeID, mStepID, true);
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
			
			this.mImageViewStepSortUp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDB.SortRecipeStep(mRecipeID, mStepID, true);
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
		}
		
		// The last step cannot move down, e.g. with 3 steps position 2 gives 2+1 = 3 and both down
		// controls are hidden.
		if (this.mStepPosition + 1 == this.mStepCount) {
			this.mTextviewStepSortDown.setVisibility(View.GONE);
			this.mImageViewStepSortDown.setVisibility(View.GONE);
		} else {
			this.mTextviewStepSortDown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDB.SortRecipeStep(mRecipeID, mStepID, false);
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
			
			this.mImageViewStepSortDown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDB.SortRecipeStep(mRecipeID, mStepID, false);
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// An OK or a cancelled result from the editor both close this menu with RESULT_OK, so
			// the caller reloads either way; any other result code leaves the menu open.
			case EDITSTEPACTIVITY:
				if (resultCode == RESULT_OK) {
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
				if (resultCode == RESULT_CANCELED) {
					Intent returnIntent = new Intent();
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
				break;
		}
	}

	private Dialog mDialog;
	/**
	 * Dismisses a dialog if one is held and logs any failure to Mint, so teardown always reaches
	 * super.onDestroy.
	 */
	@Override
	public void onDestroy() {
	    try {
	        if (this.mDialog != null) {
	        	this.mDialog.dismiss();
	        }
	    } catch (Exception e) {
	    	Mint.logException(e);
	    }
	    super.onDestroy();
	}
}
