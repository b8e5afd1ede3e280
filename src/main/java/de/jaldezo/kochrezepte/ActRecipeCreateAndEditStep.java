/*
 * Lets the user write or change one preparation step of a recipe in a full-screen window with a
 * transparent background, and saves it to the local database. onCreate reads the recipe and step
 * IDs from the launching intent, then loads the step or builds a new one at the end of the order.
 * It wires the buttons and calls displayStep. Choosing an image happens in a separate photo
 * activity whose result only changes tempImageUri, and displayStep and saveStep both read that
 * field: empty means no pending image, "d" means delete the saved image, anything else is a picked
 * image URI. Saving passes through the annotation validator, and cancel, back and outside touches
 * all go through one confirmation dialog.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.splunk.mint.Mint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ActRecipeCreateAndEditStep extends Activity implements Validator.ValidationListener {

	private DB mDB;
	private ClsRecipeStep mClsRecipeStep;
	private Intent mIntent;
	private int mRecipeID;
	private int mStepID;
	
	private TextView mTextViewCancelButton;
	private TextView mTextViewSaveButton;
	private TextView mTextViewStepNumber;
	
	/**
	 * The validator checks these rules in their order values: presence first, then a trimmed
	 * length of 5 to 4000 characters; the first failure goes to onValidationFailed and stops the
	 * save.
	 */
	@Required(order = 1, message = "Bitte Zubereitungsschritt eingeben!")
	@TextRule(order = 2, minLength = 5, maxLength = 4000, trim = true, message = "Bitte mindestens 5 und maximal 4000 Buchstaben eingeben!")
	private TextView mTextViewPreparation;
	
	private ImageView mImageViewStepImage;
	private TextView mTextViewStepImage;
	private Validator mValidator;
	
	/**
	 * Request code that onActivityResult matches to recognise the photo activity's answer.
	 */
	private static final int PHOTOACTIVITY = 1844;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//----------------------------------
		// Präsentationseinstellungen
		//----------------------------------
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
	    // The outside-touch flag set just before this lets onTouchEvent receive ACTION_OUTSIDE,
	    // which opens the cancel dialog.
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
	    setContentView(R.layout.activity_recipe_create_edit_step);
	    this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		//----------------------------------
		// nötige Variablen
		//----------------------------------
		this.mDB = new DB(this);
		this.mIntent = getIntent();
		// -1 marks a missing recipe ID; a step ID of 0 means a new step is being created rather
		// than an existing one edited.
		this.mRecipeID = mIntent.getIntExtra("_recipeID", -1);
		this.mStepID = mIntent.getIntExtra("_stepID", 0);
		
		this.mValidator = new Validator(this);
		this.mValidator.setValidationListener(this);
		
		// Without a recipe the activity reports RESULT_CANCELED to its caller and finishes.
		if(this.mRecipeID == -1) {
			// Abbruch
			Toast.makeText(this, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_SHORT).show();
			Intent result = new Intent();
			setResult(Activity.RESULT_CANCELED, result);
			finish();
		}
		
		//----------------------------------
		// Anzeigeobjekt laden
		//----------------------------------
		if(this.mStepID != 0) {
			// bearbeiten
			this.mClsRecipeStep = this.mDB.LoadRecipeStep(this.mStepID);
		} else {
			// neu anlegen
			int last_steps_count = this.mDB.LoadRecipeSteps(this.mRecipeID).size();
			// New steps go after the highest order ID, e.g. a maximum of 2 gives 3, shown as step
			// number 4.
			int last_orderid = this.mDB.LoadMaxStepOrderID(this.mRecipeID);
			int next_orderid = 0;
			// With no steps yet the first step gets order 0, whatever the maximum query returns,
			// so it is shown as step 1.
			if (last_steps_count != 0) {
				next_orderid = last_orderid + 1;
			}
			// An id of 0 makes saveStep insert instead of update, and an empty tempImageUri means
			// no image has been chosen yet.
			this.mClsRecipeStep = new ClsRecipeStep(0, this.mRecipeID, "", 0, next_orderid, 0, "");
		}
		
		//----------------------------------
		// UI-Objekte referenzieren und mit Eventhandlern belegen
		//----------------------------------
		this.mTextViewCancelButton = (TextView) findViewById(R.id.textview_recipe_step_cancel);
		this.mTextViewSaveButton = (TextView) findViewById(R.id.textview_recipe_step_save);
		this.mTextViewStepNumber = (TextView) findViewById(R.id.textview_step_number);
		this.mTextViewPreparation = (TextView) findViewById(R.id.textview_preparation);
		this.mImageViewStepImage = (ImageView) findViewById(R.id.imageview_stepimage);
		this.mTextViewStepImage = (TextView) findViewById(R.id.textview_stepimage);
		
		this.mTextViewCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelStepEdit();
			}
		});
		
		this.mTextViewSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving starts only from onValidationSucceeded, so invalid text never reaches the
				// database.
				mValidator.validate();
			}
		});
		
		this.mTextViewPreparation.addTextChangedListener(new TextWatcher() {
			// Debounce: every edit cancels the pending timer and starts a new one, because a
			// cancelled Timer cannot be reused; the model copy is updated 300 ms after the last
			// keystroke.
			private Timer timer = new Timer();
			private final long DELAY = 300; // milliseconds

		    @Override
		    public void afterTextChanged(Editable s) {
		    	timer.cancel();
		    	timer = new Timer();
		    	timer.schedule(
						new TimerTask() {
					         @Override
					         public void run() {
					             // The TimerTask runs on the timer's own thread, so reading the
					             // view and writing the model is handed to the UI thread.
					             runOnUiThread(new Runnable() {
					                 @Override
					                 public void run() {
					                     mClsRecipeStep.preparation = mTextViewPreparation.getText().toString();
					                 }
					             });
					         }
					    }, 
					DELAY 
				);
		    	
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		this.displayStep();
	}
	
	/**
	 * Renders the current model and is called again after every photo result, so the click
	 * listeners are registered again each time with the latest stepHasImage value.
	 */
	public void displayStep() {	
		int screenwidth;
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		screenwidth = display.getWidth();
		final int screenheight = display.getHeight();
		
		
		// Schrittnummer anzeigen
		this.mTextViewStepNumber.setText("" + (this.mClsRecipeStep.orderID + 1));
		
		// Zubereitungsschritt anzeigen
		this.mTextViewPreparation.setText(this.mClsRecipeStep.preparation);
		
		// Bild anzeigen
		final Boolean stepHasImage;
		// A pending picked image (any value other than "" or the delete marker "d") takes priority
		// over whatever is saved for the step.
		if (!this.mClsRecipeStep.tempImageUri.equals("") && !this.mClsRecipeStep.tempImageUri.equals("d")) {
			// temporärer Bildpfad ist vorhanden
			stepHasImage = true;
			this.mImageViewStepImage.setImageURI(Uri.parse(this.mClsRecipeStep.tempImageUri));
			this.mImageViewStepImage.setVisibility(View.VISIBLE);
    		this.mTextViewStepImage.setVisibility(View.GONE);
    		this.mImageViewStepImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.mImageViewStepImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.mImageViewStepImage.getLayoutParams().width = screenwidth;
            // Width fills the screen and height is 9/16 of it, using integer division, e.g. 1080
            // gives 1080*3/4 = 810, then 810*3/4 = 607.
            this.mImageViewStepImage.getLayoutParams().height = screenwidth * 3 / 4 * 3 / 4;
            this.mImageViewStepImage.requestLayout();
		} else {
			// A saved image counts only for a stored step (id not 0) that has a blob or a nonzero
			// media_ID, and only while no deletion is pending.
			if (mClsRecipeStep.id != 0 && (this.mDB.LoadSizeOfStepImage(this.mClsRecipeStep.id) > 0 || this.mClsRecipeStep.media_ID != 0) && !this.mClsRecipeStep.tempImageUri.equals("d")) {
				// Bild in der DB vorhanden
				stepHasImage = true;
				// A local blob is preferred over the server copy and is decoded off the UI thread
				// by LoadDBImageTask.
				if(this.mDB.LoadSizeOfStepImage(this.mClsRecipeStep.id) > 0) {
					// Bild in der DB
					LoadDBImageTask task = new LoadDBImageTask(this.mImageViewStepImage);
					task.execute(this.mClsRecipeStep.id);
				} else {
					// Bild ist auf dem Server
					((GlobalApplicationState) this.getApplicationContext()).getTCImageLoader().display(UtilWS.getImageUrlFromMediaID("" + this.mClsRecipeStep.media_ID, "3", true), this.mImageViewStepImage, 0, true, false);
				}
				this.mImageViewStepImage.setVisibility(View.VISIBLE);
	    		this.mTextViewStepImage.setVisibility(View.GONE);
	    		this.mImageViewStepImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	            this.mImageViewStepImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            this.mImageViewStepImage.getLayoutParams().width = screenwidth;
	            this.mImageViewStepImage.getLayoutParams().height = screenwidth * 3 / 4 * 3 / 4;
	            this.mImageViewStepImage.requestLayout();
			} else {
				// Bild nicht vorhanden
				stepHasImage = false;
				this.mImageViewStepImage.setVisibility(View.GONE);
	    		this.mTextViewStepImage.setVisibility(View.VISIBLE);
	    		
			}
		}
		// stepHasImage is passed on to the photo activity so it knows whether the step already has
		// an image.
		this.mTextViewStepImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageNewEditClick(stepHasImage);
			}
		});
		
		this.mImageViewStepImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageNewEditClick(stepHasImage);
			}
		});
		
	}
	
	/**
	 * The photo activity gets the recipe ID, the step's ID (0 for an unsaved step) and the image
	 * flag, and answers in onActivityResult under PHOTOACTIVITY.
	 */
	public void ImageNewEditClick(boolean StepAlreadyHasImage) {
		// Fotoaktivität öffnen für einen temporären Speicherort der Fotos bekommen
		Intent compose = new Intent(this, ActRecipeCreateAndEditPhoto.class);
		compose.putExtra("_recipeID", this.mRecipeID);
		compose.putExtra("_stepID", this.mClsRecipeStep.id);
		compose.putExtra("_stepAlreadyHasImage", StepAlreadyHasImage);
		startActivityForResult(compose, PHOTOACTIVITY);
	}
	
	/**
	 * Both paths read the text straight from the view rather than from the debounced model field,
	 * so edits from the last 300 ms are still saved; both end with RESULT_OK.
	 */
	public void saveStep() {
		if (this.mClsRecipeStep.id == 0) {
			// Neu anlegen in DB
			this.mDB.InsertEditRecipeStep(this.mClsRecipeStep.recipeID, this.mTextViewPreparation.getText().toString(), 0, 0, this.mClsRecipeStep.orderID, this.mClsRecipeStep.tempImageUri);
			// Tempfile löschen
			if (!this.mClsRecipeStep.tempImageUri.equals("")) {
				File file = new File(Uri.parse(this.mClsRecipeStep.tempImageUri).getPath());
				if (file.exists()) {
				  file.delete();
				  // MediaScanner infomieren, dass die Datei nicht mehr vorhanden ist
				  Intent mediaScanIntent_after = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				  mediaScanIntent_after.setData(Uri.parse(this.mClsRecipeStep.tempImageUri));
				  // The broadcast tells the media scanner that the file at this URI has changed,
				  // so its index drops the deleted file.
				  this.sendBroadcast(mediaScanIntent_after);
				}
			}
		} else {
			// vorhanden in DB
			if(this.mClsRecipeStep.tempImageUri.equals("d")) {
				// lösche das Bild aus der DB
				this.mDB.DeleteRecipeStepImageBlob(this.mClsRecipeStep.id);
				this.mClsRecipeStep.media_ID = 0;
				this.mClsRecipeStep.tempImageUri = "";
			}
			this.mDB.UpdateRecipeStep(this.mClsRecipeStep.id, this.mClsRecipeStep.recipeID, this.mTextViewPreparation.getText().toString(), this.mClsRecipeStep.media_ID, this.mClsRecipeStep.isImageApproved, this.mClsRecipeStep.orderID, this.mClsRecipeStep.tempImageUri);
			// Tempfile löschen
			if (!this.mClsRecipeStep.tempImageUri.equals("")) {
				File file = new File(Uri.parse(this.mClsRecipeStep.tempImageUri).getPath());
				if (file.exists()) {
				  file.delete();
				  // MediaScanner infomieren, dass die Datei nicht mehr vorhanden ist
				  Intent mediaScanIntent_after = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				  mediaScanIntent_after.setData(Uri.parse(this.mClsRecipeStep.tempImageUri));
				  this.sendBroadcast(mediaScanIntent_after);
				}
			}
		}
		Intent result = new Intent();
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	/**
	 * The dialog cannot be dismissed by touching outside it; confirming finishes with RESULT_OK,
	 * not RESULT_CANCELED, and the dialog is kept in mDialog so onDestroy can close it.
	 */
	public void cancelStepEdit() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Wirklich abbrechen?");
		builder.setMessage("Wenn du jetzt abbrichst, gehen alle deine Änderungen verloren");
		builder.setCancelable(false);
		builder.setPositiveButton("Ich weiss, schließen", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				Intent result = new Intent();
				setResult(Activity.RESULT_OK, result);
				finish();
		    }
		});
		builder.setNegativeButton("Zurück zur Eingabe", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		this.mDialog = dialog;
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PHOTOACTIVITY:
			// A delete request wins over a returned URI; a null or empty URI keeps the earlier
			// value, and displayStep runs even when the photo activity was cancelled.
			if (resultCode == RESULT_OK) {
				 String returned_imageuri = data.getStringExtra("_imageUri");
				 String delete_image = data.getStringExtra("_deleteImage");
				 if (delete_image != null && delete_image.equals("delete")) {
					 this.mClsRecipeStep.tempImageUri = "d";
				 } else if (returned_imageuri != null && !returned_imageuri.equals("")) {
					 this.mClsRecipeStep.tempImageUri = returned_imageuri;
				 }
			 }
			displayStep();
         break;
		}
	}
	
	@Override
	public void onBackPressed() {
		cancelStepEdit();
	}
	
	// Berührung außerhalb des Fensters: Abbruch-Dialog anzeigen
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		// Any exception while checking the event is ignored, and the event always goes on to the
		// default handler.
		try {
	        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
	        	cancelStepEdit();
	            return super.onTouchEvent(event);
	        }
		} catch (Exception ex) { }
		return super.onTouchEvent(event);
	}
	 

	/**
	 * Holds the last dialog shown, so onDestroy can dismiss it while the activity's window is
	 * still attached.
	 */
	public Dialog mDialog;

	@Override
	protected void onDestroy() {
	    // Failures while dismissing are sent to Mint's exception log instead of interrupting
	    // teardown.
	    try {
	        if (this.mDialog != null) {
	        	this.mDialog.dismiss();
	        }
	    } catch (Exception e) {
	    	Mint.logException(e);
	    }
	    super.onDestroy();
	}

	@Override
	public void onValidationSucceeded() {
		
		saveStep();
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		// Only the first failing rule is reported; a text view gets focus and an inline error,
		// while other views get a toast.
		String message = failedRule.getFailureMessage();

        if (failedView instanceof TextView) {
            failedView.requestFocus();
            ((TextView) failedView).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
		
	}

	/**
	 * Loads a step's image blob as a bitmap off the UI thread; a null bitmap or a collected view
	 * leaves the image view unchanged.
	 */
	class LoadDBImageTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private int data = 0;

		public LoadDBImageTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {
			data = params[0];
			// The background thread opens its own DB instance instead of using the activity's mDB.
			DB db = new DB(ActRecipeCreateAndEditStep.this);
			return db.loadRecipeStepImageByID(data);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
