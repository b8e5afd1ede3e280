/*
 * Lets the user edit the ingredient rows of one recipe, given by the "_recipeID" intent extra, in
 * a full-screen transparent window. onCreate loads the rows from DB into MyArrayAdapter. Its
 * getView binds each row view to a ClsRecipeIngredient through view tags, so edits to amount, unit
 * and name are written straight into those objects. Rows can be added, deleted or dragged: the
 * sort handle calls startDrag, the list's touch listener moves the dragged object while mSortable
 * is set, and stopDrag ends the drag. Saving validates the rows and then replaces all stored
 * ingredients of the recipe, while cancelling asks for confirmation first. Typing a name can start
 * an AsyncTask that fetches suggestions from a web service.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ActRecipeCreateAndEditIngredients extends Activity {
	
	
	/**
	 * ID of the edited recipe, or -1 when the intent carried none.
	 */
	private int mRecipeID;
	private ListView mListView ;
	/**
	 * Unit list loaded from DB when the first row view is inflated, then shared by every row's
	 * spinner.
	 */
	private ClsIngredientUnit[] mIngredientUnits;
	private MyArrayAdapter mAdapter;
	private DB mDB;
    private Intent mIntent;
	/**
	 * True only between startDrag and stopDrag; while it is false the list's touch listener lets
	 * every event pass through.
	 */
	private boolean mSortable = false;
	/**
	 * Row object being dragged; getView compares each row to it to decide which row is
	 * highlighted.
	 */
	private ClsRecipeIngredient mDragIngredient;
	/**
	 * Last list position the dragged row was moved to, or -1 before the first move, so the list is
	 * reordered only when the finger reaches a different row.
	 */
	private int mPosition = -1;
	/**
	 * Last confirmation dialog shown, kept so onDestroy can dismiss it.
	 */
	public Dialog mDialog;
	private TextView mTextViewSaveButton;
	private TextView mTextViewCancelButton;
	private TextView mTextViewAddIngredient;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// With the next flag, touches outside the window go to whatever lies beneath it, while the
		// activity still receives ACTION_OUTSIDE in onTouchEvent, which opens the cancel dialog.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		setContentView(R.layout.activity_recipe_create_edit_ingredients);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
				
		// Layoutelemente in Variablen speichern
		mListView = (ListView) findViewById(R.id.listview_recipe_ingredients);
		 
    	mDB = new DB(this);
		
    	// Intent referenzieren
		mIntent = getIntent();
		
		// Gespeicherte Übergabe des Rezepts aus der Intent-Erfassung übernehmen
		mRecipeID = mIntent.getIntExtra("_recipeID", -1);
		// Without a recipe ID from the intent, nothing can be loaded or saved, so the activity
		// reports RESULT_CANCELED and finishes.
		if(mRecipeID == -1){
			Toast.makeText(this, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		
		// Arrayadapter mit dem Layout der Ingredients initialisieren
		mAdapter = new MyArrayAdapter(this, R.layout.activity_recipe_create_edit_ingredient);
		
		// A recipe with no stored ingredients gets three blank rows, matching the minimum of three
		// that the save button enforces.
		ArrayList<ClsRecipeIngredient> ingredients = mDB.LoadRecipeIngredients(mRecipeID);
		
		// Falls das Rezept noch keine Zutaten enthält, einfach mal 3 leere reinhängen :)
		if(ingredients.size()==0){
			mAdapter.add(new ClsRecipeIngredient(0, mRecipeID, 0, 0, "", 0, "", 0, ""));
			mAdapter.add(new ClsRecipeIngredient(0, mRecipeID, 0, 0, "", 0, "", 0, ""));
			mAdapter.add(new ClsRecipeIngredient(0, mRecipeID, 0, 0, "", 0, "", 0, ""));
		}
		
		// Zutaten dem Arrayadapter hinzufügen
		for(int x = 0; x < ingredients.size(); x++) mAdapter.add(ingredients.get(x));
		mListView.setAdapter(mAdapter);
        
		
		// Listener hinter den Abbrechen-Button haengen
		mTextViewCancelButton = (TextView)findViewById(R.id.textview_recipe_ingredients_cancel);
		mTextViewCancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancelIngredientEdit();
			}
		});
		
		// Listener hinter den Save-Button haengen
		mTextViewSaveButton = (TextView)findViewById(R.id.textview_recipe_ingredients_save);
		mTextViewSaveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Eingabe validieren
				Boolean validateInput = true;        	
				// Starts empty; each failing check below overwrites it, so the last failing check
				// decides which message is shown.
				String validateMessage = "";
	        	// Alle Zutaten muessen einen Namen haben
	        	for(int x = 0; x<mAdapter.getCount();x++)
	        		if("".equals(mAdapter.getItem(x).ingredient)){
	        			validateInput = false;
	        			validateMessage = getResources().getString(R.string.validate_ingredients);
	        		}
	        	// Alle Zutaten brauchen eine positive Mengenangabe
	        	for(int x = 0; x<mAdapter.getCount();x++)
	        		if(mAdapter.getItem(x).portion<=0) {
	        			validateInput = false;
	        			validateMessage = getResources().getString(R.string.validate_ingredients);
	        		}
	        	// Es muessen 3 Zutaten vorhanden sein (diese Meldung hat Vorrang)
	        	if(mAdapter.getCount()<3) {
	        		validateInput = false;
	        		validateMessage = getResources().getString(R.string.validate_min_ingredients);
	        	}
	        		
	        	// Example: three rows where one has amount 0 fail the second loop, so the
	        	// ingredients message is shown and nothing is saved.
	        	if(validateInput){
	        		// Wenn alles ok, Rezept speichern
	        		saveIngredientList();
	        		
	        	}else{
	        		Toast.makeText(ActRecipeCreateAndEditIngredients.this, validateMessage, Toast.LENGTH_SHORT).show();
	        	}
				
			}
		});
		
		// Listener hinter den Hinzufügen-Button haengen
		mTextViewAddIngredient = (TextView)findViewById(R.id.textview_recipe_ingredients_add_ingredient);
		mTextViewAddIngredient.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Eine neue Zutatenzeile dem Adapter hinzufügen und die Ansicht aktualisieren
				mAdapter.add(new ClsRecipeIngredient(0, mRecipeID, 0, 5, "", 0, "", 0, ""));
				// New rows start with amount 0 and an empty name, so they have to be filled in
				// before saving passes validation.
				mAdapter.notifyDataSetChanged();
			}
		});
		
		// Listener hinter der Liste haengen, um die Sortierungsaktionen durchzuführen.
		mListView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View view, MotionEvent event) {
	        	// Outside a drag the event is not consumed, so the list can scroll and the widgets
	        	// in each row still get their touches.
	        	if (!mSortable) return false;
	        	
	            switch (event.getAction()) {
	             case MotionEvent.ACTION_MOVE:
	                    int x = (int) event.getX();
	                    int y = (int) event.getY();
	                    // pointToPosition gives the row under the finger, or a negative value
	                    // between or outside rows, in which case the event is left unconsumed.
	                    int itemnum = mListView.pointToPosition(x, y);
	                    if (itemnum < 0) break;
	                    // Example: dragging row 0 down over row 2 removes the object and inserts
	                    // it at index 2. Further moves over row 2 change nothing until another row
	                    // is reached.
	                    if (itemnum != mPosition) {
	                            mPosition = itemnum;
	                            mAdapter.remove(mDragIngredient);
	                            mAdapter.insert(mDragIngredient, mPosition);
	                    }
	                    return true;
	            // Lifting the finger, a cancelled gesture or a touch outside the window each end
	            // the drag and clear the highlight.
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	                stopDrag();
	                return true;
	            default:
	                break;
	            }
				return false;
	        }
	    });
		
		
	}
	
	// Verschiebevorgang für Zutaten starten
	public void startDrag(ClsRecipeIngredient ing) {
        // Resetting the position means the first move always reorders; the redraw then shows the
        // highlight on the dragged row.
        mPosition = -1;
        mSortable = true;
        mDragIngredient = ing;
        mAdapter.notifyDataSetChanged();
	}
 
 
 // Verschiebevorgang für Zutaten stoppen
	public void stopDrag() {
        mPosition = -1;
        mSortable = false;
        mDragIngredient = null;
        mAdapter.notifyDataSetChanged();
	}

	// Hardware-Tap auf zurueck oder ausserhalb der View -> Ingredients abbrechen
	@Override
	public void onBackPressed(){
		// The back button goes through the same confirmation dialog instead of finishing at once.
		cancelIngredientEdit();
	}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try
        {
            // ACTION_OUTSIDE arrives because of the window flags set in onCreate. Any exception
            // here is swallowed and the event still reaches the superclass.
            if (MotionEvent.ACTION_OUTSIDE == event.getAction()){
            	cancelIngredientEdit();
                return super.onTouchEvent(event);
            }
        }
        catch (Exception e){}
        return super.onTouchEvent(event);
    }
    @Override
    protected void onDestroy(){
    	try
    	{
    	// Dismissing the dialog before the activity goes away avoids leaking its window; any
    	// failure is only logged with Mint.
    	if(mDialog!=null) mDialog.dismiss();
    	}catch(Exception e){
    		Mint.logException(e);
    	}
    	super.onDestroy();
    }
    
    // Abspeichern der geaenderten Zutatenliste in die Datenbank
    public void saveIngredientList(){
    	// All stored rows of the recipe are deleted first and then written again, so the database
    	// holds the list's current rows in list order.
    	mDB.DeleteRecipeIngredientsByRecipeID(mRecipeID);
    	// Sort numbers count only the rows that are written. Example: rows "Mehl", "" and "Salz"
    	// are stored as "Mehl" with sort 0 and "Salz" with sort 1.
    	int sortID = 0;
    	for(int x = 0; x < mAdapter.getCount(); x++)
    		if(!"".equals(mAdapter.getItem(x).ingredient)){
    			mDB.InsertEditRecipeIngredient(
    				mRecipeID, 
    				mAdapter.getItem(x).portion, 
    				mAdapter.getItem(x).unitID, 
    				mAdapter.getItem(x).ingredient,
    				sortID++,
    				"",
    				0,
    				"");
        	}
    	
		Intent resultIntent = new Intent();
		// The caller gets RESULT_OK after saving and after a confirmed cancel. Only a missing
		// recipe ID returns RESULT_CANCELED.
		setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    /**
     * Shows the confirmation dialog; the activity stays open until one of its buttons is pressed.
     */
    public void cancelIngredientEdit(){
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
		 
		// Setting Dialog Title
		alertDialog2.setTitle("Wirklich abbrechen?");
 
		// Setting Dialog Message
		alertDialog2.setMessage("Wenn du jetzt abbrichst, gehen alle deine Änderungen verloren");
		// Not cancelable, so the dialog closes only through one of its two buttons.
		alertDialog2.setCancelable(false);
		
		// Setting OK Button
		alertDialog2.setPositiveButton("Ich weiss, schließen", new DialogInterface.OnClickListener() {
		            // Confirming drops every edit made since the screen opened and finishes with
		            // RESULT_OK.
		            public void onClick(DialogInterface dialog, int which) {
		            	Intent resultIntent = new Intent();
		         		setResult(RESULT_OK, resultIntent);
		                 finish();
		            }
		});
		// Settings zurück-Button
		alertDialog2.setNegativeButton("Zurück zur Eingabe", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }
		});
 
		// Showing Alert Message
		AlertDialog alertD2 = alertDialog2.create();
		alertD2.show();
		
		mDialog = alertD2;
    }
    
    /*
     *
     *  AsyncTask-Klasse
     *	Stellt im Hintergrund Vorschlaege fuer die Eingabe der Zutaten bereit
     * 
     */
    private class AsyncCallWSIngredientsAutoCompleteData extends AsyncTask<String, Void, Void> {
    	/**
    	 * Field that receives the suggestions, and the adapter whose web-service lookup is used.
    	 * results is written in the background and read in onPostExecute.
    	 */
    	AutoCompleteTextView autoCompleteTextBox;
    	MyArrayAdapter arrayAdapter;
    	String[] results;
    	public AsyncCallWSIngredientsAutoCompleteData(AutoCompleteTextView autoCompleteTextBox,
						MyArrayAdapter arrayAdapter) {
			this.autoCompleteTextBox = autoCompleteTextBox;
			this.arrayAdapter = arrayAdapter;
		}
    	
        @Override
        protected Void doInBackground(String... params) {
        	// The lookup runs off the main thread with the text read on it. The suggestion
        	// adapter is built in onPostExecute on the main thread.
        	results = arrayAdapter.getLoadIngredientListContent(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Each finished lookup replaces the field's suggestion adapter; an empty result gives
        	// an empty dropdown.
        	ArrayAdapter<String> adapter = 
        		      new ArrayAdapter<String>
        		      	(ActRecipeCreateAndEditIngredients.this,android.R.layout.simple_dropdown_item_1line, results);
        	autoCompleteTextBox.setAdapter(adapter);
        	// Threshold 1 lets the dropdown open from the first typed character once suggestions
        	// are set.
        	autoCompleteTextBox.setThreshold(1);
        	adapter.notifyDataSetChanged();
        }
    }
    
    // Adapterklasse für die Liste
    public class MyArrayAdapter extends ArrayAdapter<ClsRecipeIngredient> {

        /**
         * Second list kept beside ArrayAdapter's own items, and getView reads rows from it by
         * position. add, insert, remove and clear each update both lists, so every change to the
         * rows must go through these four methods to keep them in step.
         */
        private LayoutInflater inflater;
        private ArrayList<ClsRecipeIngredient> ingredients = new ArrayList<ClsRecipeIngredient>();
        /**
         * Layout resource inflated for every new row view.
         */
        private int mLayout;

        public MyArrayAdapter(Context context, int layout) {
            super(context, layout);
            inflater = (LayoutInflater) context.getSystemService
              (Context.LAYOUT_INFLATER_SERVICE);
            mLayout = layout;
        }
 
        @Override
        public void add(ClsRecipeIngredient object) {
            super.add(object);
            ingredients.add(object);
        }
        
        @Override
        public void insert(ClsRecipeIngredient object, int index) {
            super.insert(object, index);
            // The index means the same as in super.insert, so the row lands at the same position
            // in both lists.
            ingredients.add(index, object);
        }
        
        @Override
        public void remove(ClsRecipeIngredient object) {
            super.remove(object);
            // Removes the first element equal to the object from both lists; the delete button and
            // the drag both pass the row object itself.
            ingredients.remove(object);
        }
        
        @Override
        public void clear() {
            super.clear();
            ingredients.clear();
        }

        /**
         * Binds row pos to a view. The view, its holder and all listeners are created only when no
         * recycled view is passed in.
         */
        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {
            final ViewHolder holder;
            
            final ClsRecipeIngredient ing = ingredients.get(pos);

            if (inView == null) {
            	
          	  inView = inflater.inflate(mLayout, null);
	            holder = new ViewHolder();
	            holder.portion = (EditText) inView.findViewById(R.id.portion);
	            holder.unit = (Spinner) inView.findViewById(R.id.unit);
	            holder.ingredient = (AutoCompleteTextView) inView.findViewById(R.id.ingredient);
	            ArrayAdapter<ClsIngredientUnit> unitAdapter 
					 = new ArrayAdapter<ClsIngredientUnit>(ActRecipeCreateAndEditIngredients.this,R.layout.spinner_item);
	            
	     		holder.ingredient.setAdapter(unitAdapter);
	     		holder.sortHandle = (TextView) inView.findViewById(R.id.sortHandle);
	     		holder.deleteButton = (TextView) inView.findViewById(R.id.deleteBtn);
	     		
	     		//Listener fuer Aenderungen an der Mengenangabe
	     		holder.portion.addTextChangedListener(new TextWatcher(){
	     		  // Turns the amount text into a number on every change and stores it in the row
	     		  // currently tagged on the field.
	     		  @Override
	     		   public void onTextChanged(CharSequence s, int start, int before, int count)
	     		   {
	     			// A comma is accepted as the decimal separator. Example: "1,5" becomes "1.5"
	     			// and is stored as 1.5, while an empty field stores 0.0.
	     			String newText = s.toString().replace(",",".");
	     		   	double newNr = 0.0;
	     			if(newText.length()!=0) {
	     				// Unvollstaendige Eingaben wie "," gelten als 0
	     				try {
	     					newNr = Double.parseDouble(newText);
	     				} catch (NumberFormatException e) {
	     					newNr = 0.0;
	     				}
	     			}
	     			((ClsRecipeIngredient)holder.portion.getTag()).portion = newNr;
	     			
	     		   }
	     		  @Override
	     		   public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
	     		  @Override
	     		   public void afterTextChanged(Editable s) { }
	     		 });
	     		
	     		//Listener fuer Aenderungen an der Mengeneinheit
	     		holder.unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	     		    // Stores the unitid of the chosen unit in the tagged row; this also fires
	     		    // after getView calls setSelection.
	     		    @Override
	     		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	     		    	((ClsRecipeIngredient)holder.unit.getTag()).unitID = ((ClsIngredientUnit)
	     		    			holder.unit.getSelectedItem()).unitid;

	     		    }

	     		    @Override
	     		    public void onNothingSelected(AdapterView<?> parentView) {
	     		    }
	     		});
	     		
	     		//Mengeneinheiten nur bei der ersten Instanz laden
		     	 if(mIngredientUnits == null || mIngredientUnits.length<=0){
		     		// The query runs only while the array is missing or empty, so later rows reuse
		     		// the loaded units.
		     		ArrayList<ClsIngredientUnit> unitList = mDB.LoadIngredientUnits();
			     	
			     	mIngredientUnits = new ClsIngredientUnit[unitList.size()];
			     	mIngredientUnits = unitList.toArray(mIngredientUnits);
		     	 }
	     		 ArrayAdapter<ClsIngredientUnit> unitAdapter2 
	     			 = new ArrayAdapter<ClsIngredientUnit>(ActRecipeCreateAndEditIngredients.this, R.layout.spinner_item, mIngredientUnits);
	     		holder.unit.setAdapter(unitAdapter2);
	     		
	     		//Listener fuer Aenderungen am Zutatentext
	     		holder.ingredient.addTextChangedListener(new TextWatcher(){
	     		  @Override
	     		   public void onTextChanged(CharSequence s, int start, int before, int count)
	     		   {
	     			  
	     			  // A lookup starts only when at least two characters are typed and the text
	     			  // differs from the stored name. getView's setText writes back the stored
	     			  // name, so rebinding a row starts no lookup. Example: "Ei" starts a task,
	     			  // but getLoadIngredientListContent returns no suggestions for fewer than
	     			  // three characters.
	     			  if(s.length()>1 && !((ClsRecipeIngredient)holder.ingredient.getTag())
					    	    .ingredient.equals(s.toString()))
	     			  {
	     				  //http-Request ausloesen
	     				  AsyncCallWSIngredientsAutoCompleteData task = new 
	     					AsyncCallWSIngredientsAutoCompleteData(holder.ingredient, MyArrayAdapter.this);
						  task.execute(s.toString());
	     			  }
	     			  
	     			  ((ClsRecipeIngredient)holder.ingredient.getTag()).ingredient = s.toString();
	     		   }
	     		  @Override
	     		   public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
	     		  @Override
	     		   public void afterTextChanged(Editable s) { }
	     		 });
	     		
	     		//Listener fuer den Listeneintrag loeschen Button
	     		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
	     		  @Override
	     		  public void onClick(View v) {
	     		    // The row comes from the tag, so the button deletes whichever row the recycled
	     		    // view shows at that moment.
	     		    ClsRecipeIngredient element = (ClsRecipeIngredient) holder.deleteButton.getTag();
	     		    remove(element);
	     		    notifyDataSetChanged();
	     		  }
	     		});
	     		
	     		//Listener fuer den Sortieren-Handle
	     		holder.sortHandle.setOnTouchListener(new View.OnTouchListener() {
	     		            @Override
	     		            public boolean onTouch(View v, MotionEvent event) {
	     		                    // Pressing the handle starts the drag; from then on the list's
	     		                    // touch listener follows the finger.
	     		                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	     		                            startDrag((ClsRecipeIngredient) holder.sortHandle.getTag());
	     		                            return true;
	     		                    }
	     		                    return false;
	     		            }
	     		    });
	            
	            // Tags bind each widget to this row's object. The listeners read the tag on every
	            // event rather than keeping ing.
	            holder.portion.setTag(ing);
	            holder.unit.setTag(ing);
	            holder.ingredient.setTag(ing);
	            holder.sortHandle.setTag(ing);
	            holder.deleteButton.setTag(ing);
	            
	            inView.setTag(holder); 
            }else{
            	
            	// For a recycled view only the tags move to the new row before the widgets are
            	// refilled below, so the watchers that fire during the refill write into the right
            	// object.
            	holder = (ViewHolder) inView.getTag();
            	holder.portion.setTag(ing);
                holder.unit.setTag(ing);
                holder.ingredient.setTag(ing);
                holder.sortHandle.setTag(ing);
                holder.deleteButton.setTag(ing);
            }
            
            //Texte in den Listenelementen und Spinnern setzen und nicht direkt bei der 
            //Erstellung, um recycelte Listenelemente so anzuzeigen
            if(((ClsRecipeIngredient)holder.portion.getTag()).portion>0) 
            	holder.portion.setText(""+((ClsRecipeIngredient)holder.portion.getTag()).portion);
            else
            	holder.portion.setText("");
            
            // Amounts of 0 or less are shown as an empty field. The spinner is set to the entry
            // whose unitid equals the row's unitID; with no match it keeps its current selection.
            ArrayAdapter<ClsIngredientUnit> myAdap = 
            		(ArrayAdapter<ClsIngredientUnit>) holder.unit.getAdapter();
            for(int idx = 0; idx<myAdap.getCount(); idx++){
            	//Unit-Spinner durch die ID setzen
            	if(myAdap.getItem(idx).unitid 
            			== ((ClsRecipeIngredient)holder.unit.getTag()).unitID)
            	{  
            		holder.unit.setSelection(idx);  
            		break;  
            	}
    		}
    		holder.ingredient.setText(ing.ingredient);
    		
    		//Ausgewaehltes Listenelement farblich hervorheben
    		if((mDragIngredient != null) && mDragIngredient.equals(ing)){
    			// Only the dragged row gets the highlight color. Every other row has its
    			// background reset, since a recycled view may still carry the highlight.
    			inView.setBackgroundColor(Color.parseColor("#9933b5e5"));
    		}
    		else
    			inView.setBackgroundColor(Color.parseColor("#00000000"));
            
            return inView;
        }
        
        // Webservice aufrufen, um die Zutaten in Abhaengigkeit der vorherigen Eingabe zu ermitteln
        // Dann als Vorschlaege in der AutoCompleteTextView darstellen
        public String[] getLoadIngredientListContent(String prefx){
        	
        	List<String> list = new ArrayList<String>();
        	SoapObject response;
	                
	        // A prefix shorter than three characters, or a missing connection, gives an empty
	        // array without any service call.
	        if(prefx.length()<3) return new String[0];
	        
	        if(UtilWS.isConnctd(ActRecipeCreateAndEditIngredients.this, "")){
	        	
		        // The request carries the typed prefix as "prefixText" and "20" as "count".
		        ArrayList<PropertyInfo> propertyList = new ArrayList<PropertyInfo>();
		        
		        PropertyInfo propClassName = new PropertyInfo();
		        propClassName.setName("prefixText");
		        propClassName.setValue(prefx);
		        propClassName.setType(String.class);
		        propertyList.add(propClassName);
		        PropertyInfo propClassName2 = new PropertyInfo();
		        propClassName2.setName("count");
		        propClassName2.setValue("20");
		        propClassName2.setType(int.class);
		        propertyList.add(propClassName2);
	                
		        // Calls "LoadIngredientList" with the stored login credentials; a null response
		        // leaves the list empty.
		        response = UtilWS.callWS("LoadIngredientList", propertyList, false, 0, 
						null, mDB.LoadLoginCredentials());
		        if(response!=null){
			        // Suggestions are read from "diffgram" and then "NewDataSet". Each child adds
			        // its "name", or an empty string when it has none, in child order.
			        SoapObject diffgram = (SoapObject) response.getProperty("diffgram");
				    if(diffgram.hasProperty("NewDataSet")){
				    	SoapObject lst = (SoapObject) diffgram.getProperty("NewDataSet");
				    	int propCount = lst.getPropertyCount();
						SoapObject da = (SoapObject) lst.getProperty(0);
						
						String itm = "";
						for(int x = 0; x < propCount; x++) {
							da = (SoapObject) lst.getProperty(x);
							itm = da.hasProperty("name")?da.getPropertyAsString("name"):"";
							list.add(x, itm);
						}
					}
		        }
	        }
	        // The result is an array in every case, never null, so onPostExecute can pass it
	        // straight to ArrayAdapter.
	        if(list.size()>0)
	        	return list.toArray(new String[list.size()]);
	        else
	        	return new String[0];
	        
        }

    }
    
    // Fuer das Recycling der einzelnen Listenelemente der Komponenten
    static class ViewHolder {
        /**
         * Widgets of one row view, looked up once on inflation and stored as the view's tag for
         * reuse.
         */
        EditText portion;
        Spinner unit;
        AutoCompleteTextView ingredient;
        TextView sortHandle;
        TextView deleteButton;
    }
    
}
