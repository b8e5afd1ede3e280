package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import de.jaldezo.crop.ActCropAndUploadImage;

/**
 * Tab 1 of ActRecipeDetail: the recipe itself. When online it loads the recipe
 * (LoadRecipeOnlyRead) and its steps (LoadRecipeSteps) and stores them locally, which puts the
 * recipe into the recently viewed list and gives the other tabs and ActSaveRecipeInFolder the row
 * they read. It then shows the stored recipe, so a recipe seen before also shows offline. Photos
 * and videos come through ClsRecipe. It offers saving into a folder, adding an own photo, paging
 * through the list the detail was opened from, and hosts FragRecipeRecommendationList.
 */
public class FragRecipeDetail extends Fragment {

	private static final int SAVE_IN_FOLDER = 1;
	private static final int SELECT_PHOTO = 1007;
	private static final int CAMERA_REQUEST = 1888;

	private int mRecipeId;
	private int mMainIngredientID;
	private int mGerichtID;
	private int mSeasonID;
	private String mKeyword;
	private Boolean mImageJustUploaded = false;
	/**
	 * ClsRecipeListItem or ClsRandomRecipeListItem objects, or null when not opened from a list.
	 */
	private ArrayList<Parcelable> mRecipeListItems;

	/**
	 * Set on the worker thread of AsyncCallWSLoadRecipe and read in its onPostExecute. Null when
	 * the recipe is neither stored nor loadable.
	 */
	private ClsRecipe mRecipe;
	private ArrayList<ClsRecipeStep> mSteps = new ArrayList<ClsRecipeStep>();

	private Context mContext;
	private DB mDB;
	private View mView;
	private Dialog mDialog;
	/**
	 * File the camera writes the photo into.
	 */
	private String mPhotoPath;

	public FragRecipeDetail() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ActRecipeDetail.onActivityResult hands every result to mHelper, so it is set here, where
		// it also happens for a restored activity that opens on another tab.
		final ActRecipeDetail activity = (ActRecipeDetail) getActivity();
		activity.mHelper = new IabHelper(activity, ((GlobalApplicationState) activity.getApplicationContext()).getGPK());
		try {
			activity.mHelper.startSetup(
					new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								Mint.logEvent("Problem setting up In-app Billing: " + result, MintLogLevel.Error);
							}
						}
					});
		} catch (Exception ex) {
			Mint.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Mint.leaveBreadcrumb("FragRecipeDetail");
		Bundle arguments = getArguments();
		if (arguments != null) {
			mRecipeId = arguments.getInt("_recipeId");
			mMainIngredientID = arguments.getInt("_mainIngredientID");
			mGerichtID = arguments.getInt("_gerichtID");
			mSeasonID = arguments.getInt("_seasonID");
			mKeyword = arguments.getString("_keyword");
			mImageJustUploaded = arguments.getBoolean("_imageJustUploaded", false);
			mRecipeListItems = arguments.getParcelableArrayList("_recipeListItems");
		}
		mContext = getActivity().getApplicationContext();
		mDB = new DB(getActivity());

		mView = inflater.inflate(R.layout.recipe_detail_view, container, false);

		setPaging((Button) mView.findViewById(R.id.recipeDetailViewPrevious), -1);
		setPaging((Button) mView.findViewById(R.id.recipeDetailViewNext), 1);

		mView.findViewById(R.id.recipeDetailViewAddPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoChooser();
			}
		});

		new AsyncCallWSLoadRecipe().execute();

		((GlobalApplicationState) getActivity().getApplication()).doTrackingScreen(getResources().getString(R.string.track_detail_view));
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The recommendations need the network (offline they send the user to ActMain). The child
		// fragment survives a tab switch, so it is added only once.
		if (UtilWS.isConnctd(getActivity(), "")) {
			if (getChildFragmentManager().findFragmentById(R.id.recipeDetailViewRecommendations) == null) {
				getChildFragmentManager().beginTransaction()
						.add(R.id.recipeDetailViewRecommendations, new FragRecipeRecommendationList())
						.commit();
			}
		} else {
			view.findViewById(R.id.recipeDetailViewRecommendationsHeadline).setVisibility(View.GONE);
			view.findViewById(R.id.recipeDetailViewRecommendations).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// CustomActionBarActivity builds the share link from the toolbar subtitle and blanks the
		// subtitle on every menu rebuild, so it is set again each time this tab comes to the front.
		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle("" + mRecipeId);
		getActivity().supportInvalidateOptionsMenu();
	}

	// Async Task to load the recipe
	private class AsyncCallWSLoadRecipe extends AsyncTask<String, Void, Void> {

		CustomProgressDialog mProgressDialog = new CustomProgressDialog(getActivity(), getResources().getString(R.string.recipe_load));
		// A tab switch during the load inflates a new view and starts a new load; only that one
		// fills it.
		View mTaskView = mView;

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
			// so onDestroy dismisses it if the fragment goes away while loading
			FragRecipeDetail.this.mDialog = mProgressDialog;
		}

		@Override
		protected Void doInBackground(String... params) {
			getLoadRecipeContent();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					Mint.logException(e);
				}
			}
			if (isAdded() && mTaskView == mView) {
				showRecipe();
			}
		}
	}

	/**
	 * Runs on the worker thread. When online, stores the recipe row (DB.InsertRecipe, which also
	 * sets its last visit date) and replaces its steps; then reads the stored recipe and steps.
	 */
	public void getLoadRecipeContent() {
		DB db = new DB(mContext);

		if (UtilWS.isConnctd(mContext, "")) {
			ArrayList<PropertyInfo> params = new ArrayList<PropertyInfo>();
			PropertyInfo pi = new PropertyInfo();
			pi.setName("recipeid");
			pi.setValue("" + mRecipeId);
			pi.setType(int.class);
			params.add(pi);

			try {
				SoapObject result = UtilWS.callWS("LoadRecipeOnlyRead", params, false, 0, null, db.LoadLoginCredentials());
				if (result != null) {
					SoapObject diffgram = (SoapObject) result.getProperty("diffgram");
					SoapObject core = (SoapObject) ((SoapObject) diffgram.getProperty("NewDataSet")).getProperty("RecipeCoreData");

					ClsRecipe recipe = new ClsRecipe(
							core.hasProperty("RecipeID") ? core.getPropertyAsString("RecipeID") : "",
							core.hasProperty("Name") ? core.getPropertyAsString("Name") : "",
							core.hasProperty("Ingredients") ? core.getPropertyAsString("Ingredients") : "",
							core.hasProperty("Preparation") ? core.getPropertyAsString("Preparation") : "",
							core.hasProperty("Remark") ? core.getPropertyAsString("Remark") : "",
							core.hasProperty("Servings") ? core.getPropertyAsString("Servings") : "",
							core.hasProperty("PreparationTime") ? core.getPropertyAsString("PreparationTime") : "",
							core.hasProperty("AverageRating") ? core.getPropertyAsString("AverageRating") : "",
							UtilWS.getImageUrlFromMediaID(core.hasProperty("Media_ID") ? core.getPropertyAsString("Media_ID") : "", "3", false),
							core.hasProperty("Severity") ? core.getPropertyAsString("Severity") : "",
							core.hasProperty("Url") ? core.getPropertyAsString("Url") : "",
							core.hasProperty("AllowChangeServings") ? core.getPropertyAsString("AllowChangeServings") : "false",
							core.hasProperty("Nick") ? core.getPropertyAsString("Nick") : "",
							core.hasProperty("UserID") ? core.getPropertyAsString("UserID") : "",
							core.hasProperty("Fat") ? core.getPropertyAsString("Fat") : "",
							core.hasProperty("Carbohydrates") ? core.getPropertyAsString("Carbohydrates") : "",
							core.hasProperty("Protein") ? core.getPropertyAsString("Protein") : "",
							core.hasProperty("Calories") ? core.getPropertyAsString("Calories") : "",
							core.hasProperty("CommentCount") ? core.getPropertyAsString("CommentCount") : "",
							core.hasProperty("MainIngredientID") ? core.getPropertyAsString("MainIngredientID") : "",
							core.hasProperty("SeasonID") ? core.getPropertyAsString("SeasonID") : "0",
							core.hasProperty("GerichtID") ? core.getPropertyAsString("GerichtID") : "0");

					// ksoap2 gives an empty element as the text "anyType{}"
					if (recipe.Remark.equals("anyType{}")) recipe.Remark = "";
					if (recipe.Ingredients.equals("anyType{}")) recipe.Ingredients = "";
					if (recipe.Preparation.equals("anyType{}")) recipe.Preparation = "";

					db.InsertRecipe(recipe);

					result = UtilWS.callWS("LoadRecipeSteps", params, false, 0, null, db.LoadLoginCredentials());
					if (result != null) {
						// the stored steps are replaced only when the service answered
						db.DeleteRecipeStepsByRecipeID(mRecipeId);
						diffgram = (SoapObject) result.getProperty("diffgram");
						if (diffgram.hasProperty("NewDataSet")) {
							SoapObject newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
							for (int i = 0; i < newDataSet.getPropertyCount(); i++) {
								SoapObject step = (SoapObject) newDataSet.getProperty(i);
								String preparation = step.hasProperty("Preparation") ? step.getPropertyAsString("Preparation") : "";
								db.InsertOrUpdateRecipeStep(
										Integer.parseInt(step.hasProperty("ID") ? step.getPropertyAsString("ID") : "0"),
										Integer.parseInt(step.hasProperty("RecipeID") ? step.getPropertyAsString("RecipeID") : "0"),
										preparation.equals("anyType{}") ? "" : preparation,
										Long.parseLong(step.hasProperty("MediaID") ? step.getPropertyAsString("MediaID") : "0"),
										Integer.parseInt(step.hasProperty("OrderID") ? step.getPropertyAsString("OrderID") : "0"),
										Integer.parseInt(step.hasProperty("isApproved") ? step.getPropertyAsString("isApproved") : "0"));
							}
						}
					}
				}
			} catch (Exception e) {
				Mint.logException(e);
			}
		}

		// Stored now or on an earlier visit: shown from the DB, and listed as viewed just now.
		if (db.IsRecipeInDB("" + mRecipeId)) {
			db.UpdateRecipeLastVisitDate("" + mRecipeId);
			mRecipe = db.LoadRecipe("" + mRecipeId);
			mSteps = db.LoadRecipeSteps(mRecipeId);
		}
	}

	/**
	 * Fills the views from mRecipe and mSteps, and starts the photo and video loads.
	 */
	private void showRecipe() {
		if (mRecipe == null || mRecipe.RecipeID == 0) {
			showNetworkError();
			return;
		}

		((TextView) mView.findViewById(R.id.recipeDetailViewName)).setText(mRecipe.Name);

		TextView textViewNick = (TextView) mView.findViewById(R.id.recipeDetailViewNick);
		if (mRecipe.Nick != null && mRecipe.Nick.length() > 0) {
			textViewNick.setText(getResources().getString(R.string.imageowner) + " " + mRecipe.Nick);
		} else {
			textViewNick.setVisibility(View.GONE);
		}

		((RatingBar) mView.findViewById(R.id.recipeDetailViewRating)).setRating(mRecipe.AverageRating);

		String severity;
		switch (mRecipe.Severity) {
			case 2:
				severity = getResources().getString(R.string.middle);
				break;
			case 3:
				severity = getResources().getString(R.string.difficult);
				break;
			default:
				severity = getResources().getString(R.string.easy);
				break;
		}
		((TextView) mView.findViewById(R.id.recipeDetailViewInfo)).setText(mRecipe.Servings + " " + getResources().getString(R.string.servings)
				+ " · " + mRecipe.PreparationTime + " " + getResources().getString(R.string.minutes) + " · " + severity);

		// the ingredients come as one text with <br> between the lines
		if (mRecipe.Ingredients != null && mRecipe.Ingredients.length() > 0) {
			((TextView) mView.findViewById(R.id.recipeDetailViewIngredients)).setText(Html.fromHtml(mRecipe.Ingredients));
		} else {
			mView.findViewById(R.id.recipeDetailViewIngredientsHeadline).setVisibility(View.GONE);
			mView.findViewById(R.id.recipeDetailViewIngredients).setVisibility(View.GONE);
		}

		showSteps();

		TextView textViewNutrition = (TextView) mView.findViewById(R.id.recipeDetailViewNutrition);
		if (mRecipe.Calories != null && mRecipe.Calories.length() > 0 && !mRecipe.Calories.equals("0")) {
			textViewNutrition.setText(getResources().getString(R.string.nutrition_values, mRecipe.Calories, mRecipe.Fat, mRecipe.Carbohydrates, mRecipe.Protein));
			textViewNutrition.setVisibility(View.VISIBLE);
		}

		if (mRecipe.Remark != null && mRecipe.Remark.length() > 0) {
			TextView textViewRemark = (TextView) mView.findViewById(R.id.recipeDetailViewRemark);
			textViewRemark.setText(Html.fromHtml(mRecipe.Remark));
			textViewRemark.setVisibility(View.VISIBLE);
		}

		// photos: stored ones first, then the service; a tap opens ActFullScreenView
		TextView textViewMoreImages = (TextView) mView.findViewById(R.id.recipeDetailViewMoreImages);
		textViewMoreImages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ActFullScreenView.class)
						.putExtra("position", 0)
						.putExtra("recipeID", mRecipeId));
			}
		});
		mRecipe.loadImages((LinearLayout) mView.findViewById(R.id.recipeDetailViewImages), mImageJustUploaded, textViewMoreImages);
		// The videos load through an instance of their own, apart from the image load.
		mDB.LoadRecipe("" + mRecipeId).loadVideos((LinearLayout) mView.findViewById(R.id.recipeDetailViewVideos), mImageJustUploaded);

		final Button buttonSave = (Button) mView.findViewById(R.id.recipeDetailViewSave);
		showSavedState(mDB.isRecipeFavorite("" + mRecipeId));
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), ActSaveRecipeInFolder.class).putExtra("recipeID", mRecipeId), SAVE_IN_FOLDER);
			}
		});
	}

	/**
	 * One row per step through ArrayAdapterRecipeStep (number, text, image); a tap on a step image
	 * shows it in ActFullScreenImage. Without steps the preparation text is shown.
	 */
	private void showSteps() {
		LinearLayout linearLayoutSteps = (LinearLayout) mView.findViewById(R.id.recipeDetailViewSteps);
		if (mSteps.size() > 0) {
			ArrayAdapterRecipeStep adapter = new ArrayAdapterRecipeStep(getActivity(), mSteps);
			for (int i = 0; i < mSteps.size(); i++) {
				View row = adapter.getView(i, null, linearLayoutSteps);
				final ClsRecipeStep step = mSteps.get(i);
				if (step.media_ID != 0) {
					row.findViewById(R.id.imageview_step_image).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getActivity(), ActFullScreenImage.class)
									.putExtra("ImageUrl", UtilWS.getImageUrlFromMediaID("" + step.media_ID, "3", true))
									.putExtra("UserName", mRecipe.Nick));
						}
					});
				}
				linearLayoutSteps.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		} else if (mRecipe.Preparation != null && mRecipe.Preparation.length() > 0) {
			TextView textViewPreparation = new TextView(getActivity());
			textViewPreparation.setText(Html.fromHtml(mRecipe.Preparation));
			linearLayoutSteps.addView(textViewPreparation);
		} else {
			mView.findViewById(R.id.recipeDetailViewPreparationHeadline).setVisibility(View.GONE);
		}
	}

	private void showSavedState(boolean saved) {
		((Button) mView.findViewById(R.id.recipeDetailViewSave)).setText(saved ? R.string.recipe_saved : R.string.save_in_folder);
	}

	/**
	 * Without a recipe to show, the user can go back or go to ActMain.
	 */
	private void showNetworkError() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.network_problems));
		builder.setMessage(getResources().getString(R.string.no_network_available));
		builder.setNegativeButton(getResources().getString(R.string.go_back), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent nextScreen = new Intent(builder.getContext(), ActMain.class);
				nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nextScreen);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		mDialog = dialog;
	}

	// ---------------- PAGING THROUGH THE LIST THE DETAIL WAS OPENED FROM ----------------

	/**
	 * Shows the button when the list has an openable recipe in that direction.
	 */
	private void setPaging(Button button, int direction) {
		final int index = findNeighbour(direction);
		if (index < 0) {
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openListItem(index);
			}
		});
	}

	private static int getRecipeId(Parcelable item) {
		if (item instanceof ClsRecipeListItem) return ((ClsRecipeListItem) item).recipeId;
		if (item instanceof ClsRandomRecipeListItem) return ((ClsRandomRecipeListItem) item).recipeId;
		return 0;
	}

	/**
	 * The next list index in direction (1 or -1) whose recipe may be opened, or -1. Archive
	 * recipes of the day that are 3 or more days old are locked without a subscription, as in
	 * ArrayAdapterRandomRecipe, and are skipped.
	 */
	private int findNeighbour(int direction) {
		if (mRecipeListItems == null) {
			return -1;
		}
		int position = -1;
		for (int i = 0; i < mRecipeListItems.size(); i++) {
			if (getRecipeId(mRecipeListItems.get(i)) == mRecipeId) {
				position = i;
				break;
			}
		}
		if (position < 0) {
			return -1;
		}
		boolean subscribed = mDB.hasActiveSubscription();
		for (int i = position + direction; i >= 0 && i < mRecipeListItems.size(); i += direction) {
			Parcelable item = mRecipeListItems.get(i);
			if (item instanceof ClsRandomRecipeListItem && !subscribed
					&& ArrayAdapterRandomRecipe.getTimeDiffFromNow(((ClsRandomRecipeListItem) item).ArchiveDate) >= 3) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Opens the recipe at index in a new detail with the same list, filters and title, in place of
	 * this one.
	 */
	private void openListItem(int index) {
		Parcelable item = mRecipeListItems.get(index);
		CharSequence title = getActivity().getTitle();
		// list callers pass the row's own main ingredient; others pass 0, which lets the similar
		// recipes tab read the stored recipe
		int mainIngredientID = (mMainIngredientID != 0 && item instanceof ClsRecipeListItem) ? ((ClsRecipeListItem) item).MainIngredientID : mMainIngredientID;
		startActivity(new Intent(getActivity(), ActRecipeDetail.class)
				.putExtra("_gerichtID", mGerichtID)
				.putExtra("_seasonID", mSeasonID)
				.putExtra("_mainIngredientID", mainIngredientID)
				.putExtra("_keyword", mKeyword)
				.putExtra("_recipeId", getRecipeId(item))
				.putParcelableArrayListExtra("_recipeListItems", mRecipeListItems)
				.putExtra("listTitle", title != null ? title.toString() : null));
		getActivity().finish();
	}

	// ---------------- OWN PHOTO FOR THE RECIPE ----------------

	/**
	 * Gallery or camera; the photo then goes to ActCropAndUploadImage, which with a recipeId hands
	 * it on to ActPreviewUploadImage for the upload.
	 */
	private void showPhotoChooser() {
		if (!UtilWS.isConnctd(getActivity(), getResources().getString(R.string.no_network_available))) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.add_photo));
		builder.setItems(new String[]{getResources().getString(R.string.photo_choose), getResources().getString(R.string.photo_take)},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
							photoPickerIntent.setType("image/*");
							startActivityForResult(photoPickerIntent, SELECT_PHOTO);
						} else {
							openCamera();
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		mDialog = dialog;
	}

	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			try {
				File photoFile = File.createTempFile("image-" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg",
						getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				mPhotoPath = photoFile.getPath();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(intent, CAMERA_REQUEST);
			} catch (IOException ex) {
				Mint.logException(ex);
			}
		}
	}

	private void startCrop(String sourceKey, String source) {
		Intent intent = new Intent(getActivity(), ActCropAndUploadImage.class);
		intent.putExtra(sourceKey, source);
		intent.putExtra("scale", true);
		intent.putExtra("recipeId", mRecipeId);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case SAVE_IN_FOLDER:
				if (data != null && "true".equals(data.getStringExtra("saved"))) {
					showSavedState(true);
				}
				break;
			case SELECT_PHOTO:
				if (data != null && data.getData() != null) {
					startCrop("uriIntent", data.getData().toString());
				}
				break;
			case CAMERA_REQUEST:
				if (mPhotoPath != null) {
					startCrop("image-path", mPhotoPath);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			Mint.logException(e);
		}
		super.onDestroy();
		// The tabs are only detached, so this runs when the activity goes.
		ActRecipeDetail activity = (ActRecipeDetail) getActivity();
		if (activity != null && activity.mHelper != null) {
			activity.mHelper.dispose();
			activity.mHelper = null;
		}
	}
}
