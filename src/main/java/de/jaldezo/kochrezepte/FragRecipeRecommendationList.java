/*
 * Shows a short list of recommended recipes, fetched from a SOAP web service and filtered by the
 * user's last favourite main ingredient. onCreateView checks the network, reads that ingredient id
 * from the local DB, wires the row click handler and starts AsyncCallWS. The background step calls
 * getExtendedSearchForRecipesContent, which fills recipeListItems and sets
 * mGetRecipeListSuccessful. onPostExecute then either binds those items to the ListView or shows a
 * retry dialog. onDestroy dismisses any dialog still open.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class FragRecipeRecommendationList extends Fragment {

	/**
	 * Holds the failure alert from SetFavoriteRecipes so onDestroy can dismiss it.
	 */
	private Dialog mDialog;
	public Dialog mDialogAA;
	/**
	 * Sent as the pageSize parameter, so at most three recommendations are requested per call.
	 */
	private final int mItemsPerPage = 3;
	/**
	 * The click listener reads it when the click happens, not when the listener is created.
	 */
	private ArrayAdapterRecipe mAdapter;
	/**
	 * Replaced with a new list on each successful call and left unchanged when the call fails, so
	 * a retry after a failure reuses the old contents.
	 */
	private ArrayList<ClsRecipeListItem> recipeListItems = new ArrayList<ClsRecipeListItem>();
	private ListView mListview;
	private String mSuchwort = "";
	private int mGerichtID = 0;
	private int mSeasonID = 0;
	private int mMainIngredientID = 0;
	/**
	 * Sent as pageIndex; the shown code never changes it, so only the first page is requested.
	 */
	private int mActResultSet = 0;
	/**
	 * Set only while it is still 0, so the total count from the first response is kept across
	 * later calls.
	 */
	private int mCompleteResultCount = 0;
	/**
	 * Stays null until onCreateView loads it from the DB.
	 */
	private String mFavoriteMainIngredientID = null;
	private DB db;
	/**
	 * Written in the background thread and read in onPostExecute; AsyncTask makes the background
	 * work visible to onPostExecute.
	 */
	private Boolean mGetRecipeListSuccessful = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		com.splunk.mint.Mint.leaveBreadcrumb("FragRecipeRecommendationList");
		LinearLayout inflatedView = (LinearLayout) inflater.inflate(R.layout.recipe_detail_view_similars, container, false);
		//prüfen Netz
		if(UtilWS.isConnctd(getActivity().getApplication(), getResources().getString(R.string.no_network_available))){	
			// The DB is only opened when a network is available; the offline branch leaves db
			// null.
			db = new DB(getActivity().getApplication());
			mFavoriteMainIngredientID = db.LoadLastFavoriteRecipeMainIngredientID();

			mListview = (ListView) inflatedView.findViewById(R.id.listview_similars);
			//event listener
			AdapterView.OnItemClickListener listner = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {	

					GlobalApplicationState globalApplicationState;
					globalApplicationState = (GlobalApplicationState) getActivity().getApplication();
					//tracking
					globalApplicationState.doTracking(getActivity().getResources().getString(R.string.track_listview_recipes), "Click", "RecipeID: " + ((RelativeLayout) v).getId());

					// The row view's id is passed as the recipe id, and the whole adapter list
					// goes along so the detail screen gets the same items.
					startActivity(new Intent(getActivity(), ActRecipeDetail.class)
					.putExtra("_gerichtID", mGerichtID)
					.putExtra("_seasonID", mSeasonID)
					.putExtra("_mainIngredientID", mAdapter.values.get(position).MainIngredientID)
					.putExtra("_keyword", mSuchwort)
					.putExtra("_recipeId", ((RelativeLayout) v).getId())
					.putParcelableArrayListExtra("_recipeListItems", mAdapter.values)
					.putExtra("listTitle", "Aehnliche Rezepte"));
				}
			};

			mListview.setOnItemClickListener(listner);
			((TextView) inflatedView.findViewById(R.id.textview_no_results_similars)).setVisibility(View.GONE);
			// The hidden no-results text is never shown again in this class, so an empty result
			// leaves a blank list.
			new AsyncCallWS().execute();
		} else {
			// With no network, the user is sent to ActMain, but the inflated layout is still
			// returned so the fragment has a view.
			Intent intent = new Intent(getActivity().getApplicationContext(), ActMain.class);
			//kill all other activities
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		return inflatedView;
	}

	private class AsyncCallWS extends AsyncTask<String, Void, Void> {	

		@Override
		protected Void doInBackground(String... params) {
			// Only the keyword, dish, season and main-ingredient filters are used here; the
			// ingredient, country and branding filters go as empty strings.
			getExtendedSearchForRecipesContent(String.valueOf(mItemsPerPage), String.valueOf(mActResultSet), mSuchwort, "", "", String.valueOf(mGerichtID), String.valueOf(mSeasonID), "", "", String.valueOf(mFavoriteMainIngredientID));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A fragment that has gone away meanwhile shows nothing.
			if (isAdded()) {
				// isAdded guards against getActivity() returning null once the fragment has been
				// detached.
				SetFavoriteRecipes();
			}
		}

		//ListView mit den Ergebnissen des Webservice füllen
		private void SetFavoriteRecipes() {
			// The adapter is built even when the call failed, but it is attached only on success.
			mAdapter = new ArrayAdapterRecipe(getActivity(), recipeListItems, false, false, 0, "");			

			if(mGetRecipeListSuccessful){
				// With zero items no adapter is set, so the list stays empty.
				if(mAdapter.getCount() != 0){

					mListview.setAdapter(mAdapter);
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(getResources().getString(R.string.network_problems));
				// Setting Dialog Message
				alert.setMessage(getResources().getString(R.string.no_network_available));

				// Setting Positive "Retry" Button
				alert.setPositiveButton(getResources().getString(R.string.retry),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Retry starts a fresh task because an AsyncTask instance can only be
						// executed once.
						new AsyncCallWS().execute();
					}
				});

				// Setting Negative "Homepage" Button
				alert.setNegativeButton(getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						//zu Activity Start wechseln
						Intent intent = new Intent(alert.getContext(), ActMain.class);
						//kill all other activities 
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
				// Showing Alert Message
				AlertDialog dlg = alert.create();
				dlg.show();
				// Only the latest alert is kept; if retries fail repeatedly, earlier alerts are no
				// longer referenced.
				mDialog = dlg;
			}
		}	
	}

	//Rezeptliste aufbauen
	public void getExtendedSearchForRecipesContent(String number, String resultset, String searchword, String includedIngredients, String excludedIngredients, String gerichtID, String seasonID, String countryID, String brandingID, String mainIngredienientID){
		// Runs on the AsyncTask background thread and builds the ten SOAP parameters in the order
		// the service call receives them.
		SoapObject response = null;

		ArrayList<PropertyInfo> list = new ArrayList<PropertyInfo>();	

		//pro seite
		PropertyInfo prop = new PropertyInfo();
		prop.setName("pageSize");
		prop.setValue(number);
		prop.setType(int.class);
		list.add(prop);

		//resultset
		prop = new PropertyInfo();
		prop.setName("pageIndex");
		prop.setValue(resultset);
		prop.setType(int.class);
		list.add(prop);

		//KeyWord parameter
		prop = new PropertyInfo();
		prop.setName("keyword");
		prop.setValue(searchword);
		prop.setType(String.class);
		list.add(prop);

		//includedIngredients parameter
		prop = new PropertyInfo();
		prop.setName("includedIngredients");
		prop.setValue(includedIngredients);
		prop.setType(String.class);
		list.add(prop);

		//excludedIngredients parameter
		prop = new PropertyInfo();
		prop.setName("excludedIngredients");
		prop.setValue(excludedIngredients);
		prop.setType(String.class);
		list.add(prop);

		//gerichtID parameter
		prop = new PropertyInfo();
		prop.setName("gerichtID");
		prop.setValue(gerichtID);
		prop.setType(String.class);
		list.add(prop);

		//seasonID parameter
		prop = new PropertyInfo();
		prop.setName("seasonID");
		prop.setValue(seasonID);
		prop.setType(String.class);
		list.add(prop);

		//countryID parameter
		prop = new PropertyInfo();
		prop.setName("countryID");
		prop.setValue(countryID);
		prop.setType(String.class);
		list.add(prop);

		//brandingID parameter
		prop = new PropertyInfo();
		prop.setName("brandingID");
		prop.setValue(brandingID);
		prop.setType(String.class);
		list.add(prop);

		//mainingredientid parameter
		prop = new PropertyInfo();
		prop.setName("mainingredientID");
		prop.setValue(mainIngredienientID);
		prop.setType(String.class);
		list.add(prop);


		//Aufruf der Methode mit Wrapper
		response = UtilWS.callWS("SearchForRecipesV1", list ,false, 0, null, new DB(getActivity()).LoadLoginCredentials());

		// A null response counts as failure and leaves recipeListItems untouched.
		if (response != null){
			//Objekte extrahieren
			SoapObject diffgram = null;
			SoapObject newDataSet = null;

			diffgram = (SoapObject) response.getProperty("diffgram");
			// The diffgram and NewDataSet are cast without checks, so a response without them
			// throws inside doInBackground.
			newDataSet = (SoapObject) diffgram.getProperty("NewDataSet");

			//ergebniss mit allen dazugehörigen Infos
			SoapObject lstObj = null;
			//anzahl der Einträge im ergebnis 
			int lstCount = newDataSet.getPropertyCount();
			//Info Eintrag lesen
			lstObj = (SoapObject) newDataSet.getProperty(0);
			//Anzahl der Ergebniseinträge
			if(mCompleteResultCount == 0 && lstObj.hasProperty("CompleteResultCount") && !"".equals(lstObj.getPropertyAsString("CompleteResultCount"))){
				// A blank or missing CompleteResultCount leaves the total at 0, so a later call
				// can still set it.
				mCompleteResultCount =  Integer.parseInt(lstObj.getPropertyAsString("CompleteResultCount"));
			}

			//erzeuge Listeneinträge
			recipeListItems = new ArrayList<ClsRecipeListItem>(lstCount - 1);

			for (int i = 1; i < lstCount; i++) {
				lstObj = (SoapObject) newDataSet.getProperty(i);
				// Missing Media_ID, SeasonID or GerichtID fall back to "" or "0"; the other
				// properties must be present.
				recipeListItems.add(new ClsRecipeListItem(
						lstObj.getAttributeAsString("id"), 
						lstObj.getAttributeAsString("rowOrder"), 
						lstObj.getAttributeAsString("hasChanges"),
						lstObj.getPropertyAsString("RecipeID"), 
						lstObj.getPropertyAsString("Name"), 
						lstObj.getPropertyAsString("Servings"), 
						lstObj.getPropertyAsString("PreparationTime"), 
						lstObj.getPropertyAsString("AverageRating"), 
						UtilWS.getImageUrlFromMediaID(lstObj.hasProperty("Media_ID") ? lstObj.getPropertyAsString("Media_ID") : "","3", false), 

						lstObj.getPropertyAsString("Severity"), 
						lstObj.getPropertyAsString("AllowChangeServings"),
						lstObj.getPropertyAsString("UserID"),
						lstObj.getPropertyAsString("CommentCount"), 
						"0", "0", "","", "0", 
						lstObj.getPropertyAsString("MainIngredientID"),
						lstObj.hasProperty("SeasonID") ? lstObj.getPropertyAsString("SeasonID") : "0",
								lstObj.hasProperty("GerichtID") ? lstObj.getPropertyAsString("GerichtID") : "0",
										true));	
			}

			//ende Import
			mGetRecipeListSuccessful = true;
		} else {
			// Makes the next onPostExecute show the network alert.
			mGetRecipeListSuccessful = false;
		}
	}


	@Override
	public void onDestroy() {
		//Activity finished ondestroy dialog
		try {
			// Dismissing the dialogs here keeps them from outliving the fragment's activity; any
			// exception is only logged so that super.onDestroy still runs.
			if(mDialog != null){
				mDialog.dismiss();
			}	
			// mDialogAA is public and never assigned in this class, so it is only dismissed if
			// other code sets it.
			if(mDialogAA != null){
				mDialogAA.dismiss();
			}
		}
		catch (Exception e) {
			com.splunk.mint.Mint.logException(e);
		}  
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Adds nothing to the default behaviour; the list is loaded once in onCreateView, not on
		// each resume.
		super.onResume();
	}
}
