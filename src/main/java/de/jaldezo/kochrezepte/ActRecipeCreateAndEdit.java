package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editor hub of an own recipe. _recipeID 0 is the local draft (created here when missing), any
 * other id an own recipe that UtilRecipeUpload.RefreshRecipeData copied into the DB. Title and
 * remark are edited here; details, ingredients and steps in their own screens, after which the
 * hub reloads. The upload hands the recipe to UtilRecipeUpload.
 */
public class ActRecipeCreateAndEdit extends Activity {

	private DB mDB;
	private int mRecipeID;

	private EditText mEditTextTitle;
	private EditText mEditTextRemark;
	private TextView mTextViewDetails;
	private TextView mTextViewIngredients;
	private ListView mListViewSteps;

	/**
	 * Request codes of the sub-editors; every RESULT_OK reloads the recipe.
	 */
	private static final int DETAILSACTIVITY = 1201;
	private static final int INGREDIENTSACTIVITY = 1202;
	private static final int STEPACTIVITY = 1203;
	private static final int STEPFUNCTIONSACTIVITY = 1204;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.leaveBreadcrumb("ActRecipeCreateAndEdit");

		mDB = new DB(this);
		mRecipeID = getIntent().getIntExtra("_recipeID", -1);
		// Recipe 0 is the draft row every sub-editor writes to.
		if (mRecipeID == 0) mDB.CreateNewEmptyRecipeIfNotExisting();
		if (mRecipeID == -1 || !mDB.IsRecipeInDB("" + mRecipeID)) {
			Toast.makeText(this, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.activity_recipe_create_edit);
		mEditTextTitle = (EditText) findViewById(R.id.edittext_recipe_title);
		mEditTextRemark = (EditText) findViewById(R.id.edittext_recipe_remark);
		mTextViewDetails = (TextView) findViewById(R.id.textview_recipe_details);
		mTextViewIngredients = (TextView) findViewById(R.id.textview_recipe_ingredients);
		mListViewSteps = (ListView) findViewById(R.id.listview_recipe_steps);

		mTextViewDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEditor(new Intent(ActRecipeCreateAndEdit.this, ActRecipeCreateAndEditDetails.class), DETAILSACTIVITY);
			}
		});

		mTextViewIngredients.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEditor(new Intent(ActRecipeCreateAndEdit.this, ActRecipeCreateAndEditIngredients.class), INGREDIENTSACTIVITY);
			}
		});

		findViewById(R.id.textview_recipe_add_step).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step id 0 makes the step editor create a new step.
				openEditor(new Intent(ActRecipeCreateAndEdit.this, ActRecipeCreateAndEditStep.class).putExtra("_stepID", 0), STEPACTIVITY);
			}
		});

		mListViewSteps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClsRecipeStep step = (ClsRecipeStep) parent.getItemAtPosition(position);
				Intent intent = new Intent(ActRecipeCreateAndEdit.this, ActRecipeCreateAndEditStepFunctions.class);
				intent.putExtra("_stepID", step.id);
				intent.putExtra("_position", position);
				intent.putExtra("_size", parent.getCount());
				openEditor(intent, STEPFUNCTIONSACTIVITY);
			}
		});

		findViewById(R.id.button_recipe_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadRecipe();
			}
		});

		// The ingredient editor's unit spinner reads the units from the DB; without any, they are
		// fetched like the "Meine Rezepte" list does.
		if (mDB.LoadIngredientUnits().size() == 0) {
			new AsyncCallWSUpdateIngredientUnits().execute();
		}

		displayRecipe();
	}

	/**
	 * Shows the stored recipe: title, remark, a line of details, the ingredients and the steps.
	 */
	private void displayRecipe() {
		ClsRecipe recipe = mDB.LoadRecipe("" + mRecipeID);
		mEditTextTitle.setText(recipe.Name);
		mEditTextRemark.setText(recipe.Remark);

		// The details screen requires a preparation time, so 0 means it was never saved.
		if (recipe.PreparationTime > 0) {
			String details = recipe.PreparationTime + " " + getString(R.string.minutes) + ", "
					+ recipe.Servings + " " + getString(R.string.recipe_servings);
			if (recipe.Severity >= 1 && recipe.Severity <= 3) {
				details += ", " + getResources().getStringArray(R.array.severity_array)[recipe.Severity - 1];
			}
			mTextViewDetails.setText(details);
		} else {
			mTextViewDetails.setText(getString(R.string.recipe_details_add));
		}

		ArrayList<ClsRecipeIngredient> ingredients = mDB.LoadRecipeIngredients(mRecipeID);
		if (ingredients.size() > 0) {
			DecimalFormat portionFormat = new DecimalFormat("0.##");
			StringBuilder text = new StringBuilder();
			for (ClsRecipeIngredient ingredient : ingredients) {
				if (text.length() > 0) text.append("\n");
				text.append(portionFormat.format(ingredient.portion)).append(" ");
				// Unit 0 is "no unit chosen" (rows saved while no units were stored).
				if (ingredient.unitID != 0) text.append(mDB.LoadUnitNameFromUnitId(ingredient.unitID)).append(" ");
				text.append(ingredient.ingredient);
			}
			mTextViewIngredients.setText(text.toString());
		} else {
			mTextViewIngredients.setText(getString(R.string.recipe_ingredients_add));
		}

		mListViewSteps.setAdapter(new ArrayAdapterRecipeStep(this, mDB.LoadRecipeSteps(mRecipeID)));
	}

	/**
	 * The sub-editors load the recipe row themselves and Details writes all of it back, so title
	 * and remark are stored first.
	 */
	private void openEditor(Intent intent, int requestCode) {
		saveTitleAndRemark();
		intent.putExtra("_recipeID", mRecipeID);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Title and remark live only in the two fields until they are written here: before a
	 * sub-editor opens, before the upload, and when the screen is left (onPause).
	 */
	private void saveTitleAndRemark() {
		mDB.UpdateRecipeTitleAndRemark(mRecipeID, mEditTextTitle.getText().toString().trim(), mEditTextRemark.getText().toString().trim());
	}

	/**
	 * Checks that the recipe is complete (title, details, at least three ingredients as the
	 * ingredient editor demands, a step), marks every locally stored image with the file name it
	 * is sent under, and starts the upload with the recipe as JSON.
	 */
	private void uploadRecipe() {
		saveTitleAndRemark();
		ClsRecipe recipe = mDB.LoadRecipe("" + mRecipeID);
		ArrayList<ClsRecipeIngredient> ingredients = mDB.LoadRecipeIngredients(mRecipeID);
		ArrayList<ClsRecipeStep> steps = mDB.LoadRecipeSteps(mRecipeID);

		if (recipe.Name == null || recipe.Name.equals("")) {
			mEditTextTitle.requestFocus();
			mEditTextTitle.setError(getString(R.string.recipe_title_missing));
			return;
		}
		if (recipe.PreparationTime <= 0 || ingredients.size() < 3 || steps.size() == 0) {
			Toast.makeText(this, getString(R.string.recipe_upload_incomplete), Toast.LENGTH_LONG).show();
			return;
		}
		if (!UtilWS.isConnctd(this, getString(R.string.no_network_available))) return;

		ClsRecipeForUpload upload = new ClsRecipeForUpload(mRecipeID, recipe.Name, recipe.Remark, recipe.Servings,
				recipe.PreparationTime, recipe.Severity, recipe.UserID, recipe.Fat, recipe.Carbohydrates,
				recipe.Protein, recipe.Calories);
		upload.ingredients = ingredients;
		upload.steps = steps;
		upload.images = mDB.LoadRecipeImagesForUpload("" + mRecipeID);

		// Only images with a local blob are sent as files; the others are already on the server
		// (media id / image id).
		for (int i = 0; i < upload.steps.size(); i++) {
			if (mDB.LoadSizeOfStepImage(upload.steps.get(i).id) > 0) upload.steps.get(i).uploadFileName = "stepImage" + i + ".jpg";
		}
		for (int i = 0; i < upload.images.size(); i++) {
			if (mDB.LoadSizeOfRecipeImage(upload.images.get(i).imageID) > 0) upload.images.get(i).uploadFileName = "recipeImage" + i + ".jpg";
		}

		try {
			new UtilRecipeUpload(this).startUpload(upload.images, upload.steps, toJson(upload).toString(), mRecipeID);
		} catch (Exception e) {
			Mint.logException(e);
			Toast.makeText(this, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The upload's jsonText: an object with every public field of ClsRecipeForUpload under its
	 * field name; the ingredient, step and image lists become arrays of objects built the same way
	 * from ClsRecipeIngredient, ClsRecipeStep and ClsRecipeImageForUpload.
	 */
	private static Object toJson(Object object) throws Exception {
		if (object instanceof List) {
			JSONArray array = new JSONArray();
			for (Object element : (List<?>) object) array.put(toJson(element));
			return array;
		}
		JSONObject json = new JSONObject();
		for (Field field : object.getClass().getFields()) {
			Object value = field.get(object);
			if (value instanceof List) value = toJson(value);
			json.put(field.getName(), value == null ? JSONObject.NULL : value);
		}
		return json;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case DETAILSACTIVITY:
			case INGREDIENTSACTIVITY:
			case STEPACTIVITY:
			case STEPFUNCTIONSACTIVITY:
				if (resultCode == RESULT_OK) displayRecipe();
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveTitleAndRemark();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A successful upload deletes the local recipe; coming back to it closes the editor.
		if (!mDB.IsRecipeInDB("" + mRecipeID)) finish();
	}

	private class AsyncCallWSUpdateIngredientUnits extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			ActRecipeListFavorites.getIngredientUnitsContent(ActRecipeCreateAndEdit.this);
			return null;
		}
	}
}
