/*
 * Edits a recipe's detail fields (preparation time, severity, servings and four nutrition values)
 * in a full-screen window with a transparent background. onCreate loads the recipe named by the
 * "_recipeID" extra and fills the inputs from it. Save runs the Saripaar Validator; on success the
 * inputs are written back into the loaded ClsRecipe, which is stored with InsertRecipe, and the
 * screen finishes with RESULT_OK. Cancel, Back and a touch outside the window all go through
 * cancelDetailEdit, a confirm dialog whose positive button also finishes with RESULT_OK but saves
 * nothing.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.splunk.mint.Mint;

/**
 * Implements ValidationListener so that mValidator.validate() reports back through the two
 * callbacks at the end.
 */
public class ActRecipeCreateAndEditDetails extends Activity implements Validator.ValidationListener {

	private DB 								mDB;
	private Intent							mIntent;
	private ClsRecipe 		 				mRecipe;
	private int 							mRecipeID;
	//
	@Required(order=1, message="Bitte Zubereitungszeit eingeben!")
	private EditText 						mEditTextPreparationTime; 
	/**
	 * Severity codes 1 to 3 are shown as spinner positions 0 to 2. Saving maps the selected label
	 * einfach, mittel or schwer back to 1, 2 or 3, and any other label to 0.
	 */
	private Spinner 						mSpinnerSeverity;
	private Spinner 						mSpinnerServings; 
	private EditText 						mEditTextCategories;
	private EditText 						mEditTextCalories;
	private EditText 						mEditTextCarbohydrates;
	private EditText 						mEditTextProtein;
	private EditText 						mEditTextFat;
	//
	private TextView 						mCancelButton;
	private TextView 						mSaveButton;
	//
	private Validator     					mValidator;   
	/**
	 * Holds the last cancel prompt so onDestroy can dismiss it.
	 */
	public  Dialog						    mDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
	    // Portrait is requested only below API 17; from 17 on, no orientation is requested here.
	    if (Build.VERSION.SDK_INT < 17) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	       
       Mint.leaveBreadcrumb("ActRecipeCreateAndEditDetails"); 
       
       setContentView(R.layout.activity_recipe_create_edit_details);
       
        // NOT_TOUCH_MODAL lets touches outside the window pass on. Together with
        // WATCH_OUTSIDE_TOUCH, the activity then gets the ACTION_OUTSIDE events that onTouchEvent
        // turns into the cancel prompt.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
    	 	                 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    	// receive touches outside the window
    	 getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
    			            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    	 getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    	 getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 	  
    	
     
        // Create an instance of Validator and register the ValidationListener
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
        
        mDB = new DB(this);
        mIntent	= getIntent();          
        // -1 marks a start without a recipe id; the caller then receives RESULT_CANCELED.
        mRecipeID = mIntent.getIntExtra("_recipeID", -1);
        if (mRecipeID == -1) 
        {
             Toast.makeText(ActRecipeCreateAndEditDetails.this, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_SHORT).show();
             setResult(RESULT_CANCELED, new Intent());
             finish();
        }
        // LoadRecipe takes the id as a string, so it is built by concatenation, e.g. 42 becomes
        // "42".
        mRecipe = mDB.LoadRecipe("" + mRecipeID);
        //
        mCancelButton = 	(TextView) findViewById(R.id.textview_recipe_details_cancel);
        mSaveButton = 		(TextView) findViewById(R.id.textview_recipe_details_save);
        mEditTextPreparationTime = (EditText) findViewById(R.id.edittext_recipe_preparationtime);
        mSpinnerSeverity = 	(Spinner) findViewById(R.id.spinner_recipe_severity);
        mSpinnerServings = 	(Spinner) findViewById(R.id.spinner_recipe_servings);
        mEditTextCalories =  (EditText) findViewById(R.id.edittext_recipe_calories);
        mEditTextCarbohydrates =  (EditText) findViewById(R.id.edittext_recipe_carbohydrates);
        mEditTextProtein =  (EditText) findViewById(R.id.edittext_recipe_protein);
        mEditTextFat =  (EditText) findViewById(R.id.edittext_recipe_fat);
       
        // BUTTONS
        mCancelButton.setOnClickListener(new View.OnClickListener() 
        {
		  @Override
		  public void onClick(View v) {
		  
			  cancelDetailEdit();
		  }
        });
       
       mSaveButton.setOnClickListener(new View.OnClickListener() 
       {
		  @Override
		  public void onClick(View v) 
		  {
			  mValidator.validate();
		  }
       });  
       
       //Spinner
       ArrayAdapter<CharSequence> spinnerArraySeverity = ArrayAdapter.createFromResource(this,
    		   R.array.severity_array, android.R.layout.simple_spinner_item);
       spinnerArraySeverity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       mSpinnerSeverity.setAdapter(spinnerArraySeverity);

       ArrayAdapter<CharSequence> spinnerArrayServings = ArrayAdapter.createFromResource(this,
    		   R.array.servings_array, android.R.layout.simple_spinner_item);
       spinnerArrayServings.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       mSpinnerServings.setAdapter(spinnerArrayServings);  
       
       //DATASOURCE
       if (mRecipe.PreparationTime != 0 ) {
    	 mEditTextPreparationTime.setText("" + mRecipe.PreparationTime);
       }
       if (mRecipe.Severity != 0 ) {
    	   // Example: Severity 2 selects position 1.
    	   int spinnerPosition = mRecipe.Severity - 1;
    	   mSpinnerSeverity.setSelection(spinnerPosition);
       }

       if (mRecipe.Servings != 0 ) {
    	   // getPosition looks up the servings value as text, e.g. 4 is looked up as "4", and
    	   // returns -1 when that text is not among the array items.
    	   int spinnerPosition = spinnerArrayServings.getPosition("" + mRecipe.Servings);
    	   mSpinnerServings.setSelection(spinnerPosition);
       }
       
       // For these text fields null, "" and "0" all count as not set.
       if (mRecipe.Calories != null && !mRecipe.Calories.equals("") && !mRecipe.Calories.equals("0") ) {
    	 mEditTextCalories.setText("" + mRecipe.Calories);
       } 
       if (mRecipe.Carbohydrates != null && !mRecipe.Carbohydrates.equals("") && !mRecipe.Carbohydrates.equals("0") ) {
      	 mEditTextCarbohydrates.setText("" + mRecipe.Carbohydrates);
       }
       if (mRecipe.Protein != null && !mRecipe.Protein.equals("") && !mRecipe.Protein.equals("0") ) {
       	 mEditTextProtein.setText("" + mRecipe.Protein);
       }
       if (mRecipe.Fat != null && !mRecipe.Fat.equals("") && !mRecipe.Fat.equals("0") ) {
       	 mEditTextFat.setText("" + mRecipe.Fat);
       }       
    }
	
	private void saveContentToDatabase() 
	{
		// An empty preparation time is stored as 0, the same value onCreate treats as not set.
		if (mEditTextPreparationTime.getText() != null && !mEditTextPreparationTime.getText().toString().equals("") ) {
		  mRecipe.PreparationTime = Integer.parseInt(mEditTextPreparationTime.getText().toString());
		} else { 
		  mRecipe.PreparationTime = 0;
		}
        int recipeSeverityCode = 0;
        if (mSpinnerSeverity.getSelectedItem().toString().equals("einfach")) {
        	recipeSeverityCode = 1;
        } else if (mSpinnerSeverity.getSelectedItem().toString().equals("mittel")) {
    	    recipeSeverityCode = 2;
        } else if (mSpinnerSeverity.getSelectedItem().toString().equals("schwer")) {
        	recipeSeverityCode = 3;
        }
		mRecipe.Severity = recipeSeverityCode;
		// Servings is parsed from the selected label, so the servings array items must be integer
		// strings.
		mRecipe.Servings = Integer.parseInt(mSpinnerServings.getSelectedItem().toString());
		// The nutrition values are stored as raw text; empty input is kept as "", which onCreate
		// treats as not set.
		mRecipe.Calories = mEditTextCalories.getText().toString();
		mRecipe.Carbohydrates = mEditTextCarbohydrates.getText().toString();
		mRecipe.Protein = mEditTextProtein.getText().toString();
		mRecipe.Fat = mEditTextFat.getText().toString();
		
		// InsertRecipe receives the recipe object loaded in onCreate with only these fields
		// replaced, so fields not edited on this screen keep their loaded values.
		mDB.InsertRecipe(mRecipe);
	}
    
    public void cancelDetailEdit() 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Wirklich abbrechen?");
        builder.setMessage("Wenn du jetzt abbrichst, gehen alle deine Änderungen verloren");
        // Not cancelable, so the prompt closes only through one of its two buttons.
        builder.setCancelable(false);
        
        builder.setPositiveButton("Ich weiss, schließen", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            { 
              Intent intent = new Intent(); 
              // RESULT_OK is also the result of a successful save, so the caller cannot tell the
              // two apart by result code.
              setResult(RESULT_OK, intent); 
              finish();
            }

        });
	           
        builder.setNegativeButton("Zurück zur Eingabe", new DialogInterface.OnClickListener() 
        {

            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    	
      // The prompt is kept in the public mDialog field, so onDestroy can dismiss it.
      mDialog = alertDialog;
    }

    @Override
    protected void onDestroy() {
        // Dismissing the last prompt here keeps its window from outliving the activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
    
  //Back asks before discarding the detail edit
    @Override
    public void onBackPressed() 
    { 
    	cancelDetailEdit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Both branches reach super.onTouchEvent; any exception thrown here is swallowed.
    	try { if (MotionEvent.ACTION_OUTSIDE == event.getAction()) { cancelDetailEdit(); return super.onTouchEvent(event); }
    	} catch (Exception ex) { }
    	
    	return super.onTouchEvent(event);
    } 
    
//#region Validation Listener
	
	@Override
	public void onValidationSucceeded() 
	{
		// The recipe is written before the result is set and the screen finishes.
		saveContentToDatabase();
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) 
	{
		// Each failure shows the rule's message. An EditText gets focus and an inline error, and
		// any other view gets a short toast.
		String mMessage = failedRule.getFailureMessage();
        
		if (failedView instanceof EditText) {
			failedView.requestFocus();
	        ((EditText) failedView).setError(mMessage);
		} else if (failedView instanceof Spinner) {
        	failedView.requestFocus();
	        ((TextView) failedView).setError(mMessage);
        } else {
			Toast.makeText(this, mMessage, Toast.LENGTH_SHORT).show();
		}
		
	}

//#endregion	
}
