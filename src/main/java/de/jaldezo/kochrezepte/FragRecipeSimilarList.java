/*
 * Shows, inside a recipe's detail view, a paged list of other recipes fetched from a SOAP search
 * service, and opens a recipe's detail screen when a row is tapped. onCreateView reads the recipe
 * and filter IDs from the arguments, falling back to the locally stored recipe, and starts an
 * AsyncCallWS. Its background step runs getExtendedSearchForRecipesContentC, which picks an exact
 * or widened search and fills recipeListItems through getExtendedSearchForRecipesContent. Back on
 * the UI thread, the first page (mActResultSet 0) goes through fillList, and later pages,
 * requested by scrolling to the end, go through extendList. mUpdateRequestIsRunning keeps scroll
 * events from starting a second load while one is pending.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class FragRecipeSimilarList extends Fragment {

	/**
	 * Created anew by fillList for the first page; extendList appends later pages to it, and its
	 * values list is handed to the detail screen on a click.
	 */
	private ArrayAdapterRecipe mAdapter;

	private ListView mListview;
	private TextView mTextViewNoResults;
	/**
	 * Upper bound on rows: once the list holds this many, onLastListItemDisplayed requests no
	 * further pages.
	 */
	private final int mMaxResults = 100;

	/**
	 * Static, so one instance is shared by every fragment of this class; onCreateView replaces it,
	 * and it is filled from the database only when the arguments carry no filter IDs.
	 */
	private static ClsRecipe mRecipe = new ClsRecipe();
	/**
	 * Dismissed in onDestroy when set.
	 */
	public Dialog mDialogAA;
	/**
	 * The dialog last put on screen, either the first load's progress dialog or a network-problem
	 * alert, kept so onDestroy can dismiss it.
	 */
	private Dialog mDialog;

	/**
	 * Sent as pageSize on every search request.
	 */
	private final int mItemsPerPage = 10;
	/**
	 * Results of the latest search call; on a later page it holds only that page's rows, which
	 * extendList appends to the adapter.
	 */
	private ArrayList<ClsRecipeListItem> recipeListItems = new ArrayList<ClsRecipeListItem>();
	private String mSuchwort = "";
	private int mGerichtID = 0;
	private int mSeasonID = 0;
	/**
	 * Zero-based page index sent as pageIndex; 0 means the first load (progress dialog, then
	 * fillList), anything higher a scroll-triggered page (then extendList).
	 */
	private int mActResultSet = 0;
	/**
	 * Total hit count reported by the service, 0 while unknown; getExtendedSearchForRecipesContent
	 * sets it and may add the widened search's total to it.
	 */
	private int mCompleteResultCount = 0;
	private int mMainIngredientID = 0;
	private int mActVisible = 0;
	private Boolean mGetRecipeListSuccessful = false;
	/**
	 * True until the first search has run; only that run may fall back from the exact to the
	 * widened search and keep a short result list.
	 */
	private Boolean mFirstWSCall = true;
	/**
	 * Decides which search later pages repeat: exact, with the main ingredient, or widened,
	 * without it.
	 */
	private Boolean mSearchModeExact = true;
	/**
	 * ID of the recipe whose similars are listed; it is filtered out of every result.
	 */
	private int mRecipeId = 0;
	/**
	 * Set before each load and cleared by fillList, extendList or a failed connectivity check;
	 * while true, scroll events start no new request.
	 */
	private Boolean mUpdateRequestIsRunning = false;

	public FragRecipeSimilarList() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Mint.leaveBreadcrumb("FragRecipeSimilarList");

		// All paging and search state is reset so each new view starts again at page 0 with the
		// exact search.
		mRecipe = new ClsRecipe();
		recipeListItems = new ArrayList<ClsRecipeListItem>();
		mSuchwort = "";
		mGerichtID = 0;
		mSeasonID = 0;
		mActResultSet = 0;
		mCompleteResultCount = 0;
		mMainIngredientID = 0;
		mActVisible = 0;
		mGetRecipeListSuccessful = false;
		mFirstWSCall = true;
		mSearchModeExact = true;
		mRecipeId = 0;

		Bundle bundle = this.getArguments();

		if (bundle != null) {

			mRecipeId = bundle.getInt("_recipeId");
			mMainIngredientID = bundle.getInt("_mainIngredientID");
			mGerichtID = bundle.getInt("_gerichtID");
			mSeasonID = bundle.getInt("_seasonID");
			mSuchwort = bundle.getString("_keyword");

			// With no filter IDs in the arguments, the recipe is loaded from the local database
			// and its MainIngredientID, GerichtID and SeasonID become the search filters.
			if (mMainIngredientID == 0 && mGerichtID == 0 && mSeasonID == 0) {
				DB dbSql = new DB(getActivity());
				mRecipe = dbSql.LoadRecipe(mRecipeId + "");
				mMainIngredientID = mRecipe.MainIngredientID;
				mGerichtID = mRecipe.GerichtID;
				mSeasonID = mRecipe.SeasonID;
			}
		}

		// Without a container no view is built and no search starts, though the argument fields
		// above are already set.
		if (container == null) {
			return null;
		}

		LinearLayout lytRecipeSimilar = (LinearLayout) inflater.inflate(
				R.layout.recipe_detail_view_similars, container, false);

		mTextViewNoResults = (TextView) lytRecipeSimilar
				.findViewById(R.id.textview_no_results_similars);
		mListview = (ListView) lytRecipeSimilar
				.findViewById(R.id.listview_similars);

		// Endless paging: a new page is asked for when the last row comes into view.
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int priorFirst = -1;

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only lists longer than the screen page, and priorFirst keeps repeated onScroll
				// calls at one position from firing twice. Example: 10 rows with rows 4 to 9
				// visible gives 4 + 6 = 10, so a load starts once and not again until
				// firstVisibleItem changes.
				if (visibleItemCount < totalItemCount) {
					if (firstVisibleItem + visibleItemCount == totalItemCount
							&& firstVisibleItem != priorFirst) {

						if (mUpdateRequestIsRunning) {
							return;
						}

						mUpdateRequestIsRunning = true;

						this.priorFirst = firstVisibleItem;

						mActVisible = visibleItemCount;
						onLastListItemDisplayed(totalItemCount,
								visibleItemCount, mListview);
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Opens the detail screen for the tapped row, passing the filters, the row's
		// MainIngredientID and the adapter's full list.
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				GlobalApplicationState globalVariable = (GlobalApplicationState) getActivity()
						.getApplication();

				// The row view's id is used as the recipe id, both for tracking and for the detail
				// screen.
				RelativeLayout lytItem = (RelativeLayout) view;

				globalVariable.doTracking(getActivity().getResources()
						.getString(R.string.track_listview_recipes), "Click",
						"RecipeID: " + lytItem.getId());

				startActivity(new Intent(getActivity(), ActRecipeDetail.class)
						.putExtra("_gerichtID", mGerichtID)
						.putExtra("_seasonID", mSeasonID)
						.putExtra("_mainIngredientID",
								mAdapter.values.get(position).MainIngredientID)
						.putExtra("_keyword", mSuchwort)
						.putExtra("_recipeId", lytItem.getId())
						.putParcelableArrayListExtra("_recipeListItems",
								mAdapter.values)
						.putExtra(
								"listTitle",
								getActivity().getResources().getString(
										R.string.similar_recipes)));
			}
		});

		// Offline, a dialog offers a retry or a return to ActMain instead of loading.
		if (UtilWS.isConnctd(getActivity(),
				getResources().getString(R.string.no_network_available))) {

			// Set before the first load so scrolling cannot start a page request while it runs.
			mUpdateRequestIsRunning = true;

			new AsyncCallWS().execute();
		} else {

			final AlertDialog.Builder alert = new AlertDialog.Builder(
					getActivity());

			alert.setTitle(getResources().getString(R.string.network_problems));

			alert.setMessage(getResources().getString(
					R.string.no_network_available));
			alert.setPositiveButton(
					getResources().getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Retry runs the first-page load again; mActResultSet is still 0, so
							// it shows the progress dialog and ends in fillList.
							new AsyncCallWS().execute();
						}
					});
			alert.setNegativeButton(getResources().getString(R.string.homepage),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							Intent intent = new Intent(alert.getContext(),
									ActMain.class);
							// CLEAR_TOP closes the activities above an existing ActMain instead of
							// stacking a new one on top.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							startActivity(intent);
						}
					});

			final AlertDialog alertDialog = alert.create();
			alertDialog.show();
			// Kept so onDestroy can dismiss it.
			mDialog = alertDialog;
		}

		GlobalApplicationState globalVariable = (GlobalApplicationState) getActivity()
				.getApplication();

		globalVariable.doTrackingScreen(getResources().getString(
				R.string.track_detail_view_similar));

		return lytRecipeSimilar;
	}

	@Override
	public void onDestroy() {
		// Open dialogs are dismissed so they do not outlive the screen; errors while dismissing
		// are only logged.
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}

			if (mDialogAA != null) {
				mDialogAA.dismiss();
			}
		} catch (Exception ex) {
			Mint.logException(ex);
		}
		super.onDestroy();
	}

	/**
	 * Shows the first page: a fresh adapter over recipeListItems is attached when the search
	 * returned rows, an info text appears for zero rows, and a retry dialog for a failed call.
	 */
	private void fillList() {

		// Cleared first so scrolling can request the next page once the list is shown.
		mUpdateRequestIsRunning = false;

		mAdapter = new ArrayAdapterRecipe(getActivity(), recipeListItems,
				false, false, 0, "");

		if (mGetRecipeListSuccessful) {
			// The adapter is attached only when there are rows; with none, the info text is shown
			// and the list stays empty.
			if (mAdapter.getCount() == 0) {

				mTextViewNoResults.setText(getResources().getString(
						R.string.no_similar_recipes_info));

				mTextViewNoResults.setVisibility(View.VISIBLE);
			} else {

				mTextViewNoResults.setText("");
				mTextViewNoResults.setVisibility(View.GONE);

				mListview.setAdapter(mAdapter);
			}
		} else {
			// A failed call leaves the text view visible but blank, with the retry dialog on top.
			mTextViewNoResults.setText("");
			mTextViewNoResults.setVisibility(View.VISIBLE);

			final AlertDialog.Builder alert = new AlertDialog.Builder(
					getActivity());
			alert.setTitle(getResources().getString(R.string.network_problems));
			alert.setMessage(getResources().getString(
					R.string.no_network_available));
			alert.setPositiveButton(
					getResources().getString(R.string.retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Retry repeats the background search; mActResultSet is unchanged, so
							// its result again arrives in fillList.
							new AsyncCallWS().execute();
						}
					});
			alert.setNegativeButton(getResources().getString(R.string.homepage),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							Intent intent = new Intent(alert.getContext(),
									ActMain.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							startActivity(intent);
						}
					});

			final AlertDialog alertDialog = alert.create();
			alertDialog.show();
			mDialog = alertDialog;
		}
	}

	/**
	 * Finishes a scroll-triggered page load on the UI thread; clearing mUpdateRequestIsRunning
	 * lets the next end-of-list scroll fetch again.
	 */
	private void extendList() {

		mUpdateRequestIsRunning = false;

		// recipeListItems was replaced for this page, so only the new page's recipes are appended
		// here. A failed call added nothing: its page is asked for again on the next scroll.
		if (mGetRecipeListSuccessful) {
			mAdapter.addAll(recipeListItems);
		} else {
			mActResultSet--;
		}
		// Runs whether or not rows were appended, so the adapter redraws either way.
		mAdapter.notifyDataSetChanged();

		// The loading view shown by onLastListItemDisplayed sits on one of the visible rows, so
		// every visible row gets its content back and its loading view hidden.
		for (int j = 0; j < mListview.getChildCount(); j++) {

			if (mListview.getChildAt(j) != null) {

				mListview.getChildAt(j).findViewById(R.id.itemContent)
						.setVisibility(View.VISIBLE);

				mListview.getChildAt(j).findViewById(R.id.itemLoading)
						.setVisibility(View.GONE);

			}
		}

		// Tracking failures are logged and do not stop the list update.
		try {
			GlobalApplicationState globalVariable = (GlobalApplicationState) getActivity()
					.getApplication();

			globalVariable.doTracking(getActivity().getResources().getString(
					R.string.track_listview_recipes),
					"Aehnliche Rezepte weitere anzeigen", "");

		} catch (Exception ex) {
			Mint.logException(ex);
		}
	}

	// Here we add a automatic reload with the result of another WS-call
	protected void onLastListItemDisplayed(int totalItemsCount, int curVisCount,
			ListView lstView) {

		// Loads another page while the total is unknown (0), or while the list has fewer than
		// mMaxResults rows and fewer than the reported total. Example: with a total of 23, 10 rows
		// request page 1, 20 rows request page 2, and 23 rows request nothing more.
		if ((totalItemsCount < mMaxResults && (mCompleteResultCount != 0 && totalItemsCount < mCompleteResultCount))
				|| mCompleteResultCount == 0) {
			// The last visible row swaps its content for a loading indicator until extendList
			// restores it.
			View lastChild = lstView.getChildAt(curVisCount - 1);
			lastChild.findViewById(R.id.itemContent).setVisibility(View.GONE);
			lastChild.findViewById(R.id.itemLoading)
					.setVisibility(View.VISIBLE);
			// Advanced before the call so the request fetches the next page; it is undone when
			// nothing arrives.
			mActResultSet++;

			if (UtilWS.isConnctd(getActivity(),
					getResources().getString(R.string.no_network_available))) {

				// Callback: (fillList/extendList)
				new AsyncCallWS().execute();
			} else {
				mUpdateRequestIsRunning = false;
				// Nothing was loaded: the row shows its recipe again and the page is asked for
				// next time.
				mActResultSet--;
				lastChild.findViewById(R.id.itemContent).setVisibility(View.VISIBLE);
				lastChild.findViewById(R.id.itemLoading).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs one SearchForRecipesV1 call with the given filters as ten named properties and stores
	 * the outcome in recipeListItems, mCompleteResultCount and mGetRecipeListSuccessful. Every
	 * value is passed as a string, including pageSize and pageIndex, which are typed as int.
	 * Called from the AsyncTask's background thread.
	 */
	public void getExtendedSearchForRecipesContent(String mShowNItems,
			String pageIndex, String keyword, String includedIngredients,
			String excludedIngredients, String gerichtID, String seasonID,
			String countryID, String brandingID, String mMainIngredientID) {

		ArrayList<PropertyInfo> listProp = new ArrayList<PropertyInfo>();

		PropertyInfo pi = new PropertyInfo();
		pi.setName("pageSize");
		pi.setValue(mShowNItems);
		pi.setType(int.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("pageIndex");
		pi.setValue(pageIndex);
		pi.setType(int.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("keyword");
		pi.setValue(keyword);
		pi.setType(String.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("includedIngredients");
		pi.setValue(includedIngredients);
		pi.setType(String.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("excludedIngredients");
		pi.setValue(excludedIngredients);
		pi.setType(String.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("gerichtID");
		pi.setValue(gerichtID);
		pi.setType(String.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("seasonID");
		pi.setValue(seasonID);
		pi.setType(String.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("countryID");
		pi.setValue(countryID);
		pi.setType(String.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("brandingID");
		pi.setValue(brandingID);
		pi.setType(String.class);
		listProp.add(pi);
		pi = new PropertyInfo();
		pi.setName("mainingredientID");
		pi.setValue(mMainIngredientID);
		pi.setType(String.class);
		listProp.add(pi);

		// A null response marks the call as failed, so callers keep or roll back their page.
		SoapObject response = UtilWS.callWS("SearchForRecipesV1", listProp,
				false, 0, null, (new DB(this.getActivity()))
						.LoadLoginCredentials());

		if (response != null) {

			// The rows arrive under diffgram/NewDataSet; the first child is read for
			// CompleteResultCount, and recipes are taken from the second child on.
			SoapObject result = (SoapObject) response.getProperty("diffgram");
			SoapObject newDataSet = (SoapObject) result
					.getProperty("NewDataSet");

			// Anzahl der Rezepte, die zurueckgegeben wurden
			int intResponseCount = newDataSet.getPropertyCount();

			SoapObject objRecipe = (SoapObject) newDataSet.getProperty(0);

			// The total is taken from the first response that carries one. While the stored total
			// is between 1 and 4, a later total is added to it, so the widened first search counts
			// on top of a short exact one: 3 exact hits plus 20 widened gives 23.
			if (mCompleteResultCount == 0
					&& objRecipe.hasProperty("CompleteResultCount")
					&& !"".equals(objRecipe.getPropertyAsString("CompleteResultCount"))) {
				mCompleteResultCount = Integer.parseInt(objRecipe
						.getPropertyAsString("CompleteResultCount"));
			} else if (mCompleteResultCount != 0 && mCompleteResultCount < 5
					&& objRecipe.hasProperty("CompleteResultCount")
					&& !"".equals(objRecipe.getPropertyAsString("CompleteResultCount"))) {
				mCompleteResultCount = mCompleteResultCount
						+ Integer.parseInt(objRecipe
								.getPropertyAsString("CompleteResultCount"));
			}

			// Nur beim ersten Aufruf die Liste behalten, wenn die exakte
			// Suche 1 bis 4 Rezepte geliefert hat; die zweite Suche ergaenzt
			// sie dann. Sonst mit einer neuen Liste beginnen.
			if (!mFirstWSCall || recipeListItems == null
					|| recipeListItems.size() <= 0 || recipeListItems.size() >= 5) {
				// Sized for this response's recipe rows, which exclude the first child.
				recipeListItems = new ArrayList<ClsRecipeListItem>(
						intResponseCount - 1);
			}

			// Index 0 was read for the count, so recipe rows start at 1.
			for (int i = 1; i < intResponseCount; i++) {

				objRecipe = (SoapObject) newDataSet.getProperty(i);

				// Das aktuelle Rezept hinzufuegen, falls es nicht sich selbst
				// darstellt und das aktuelle Rezept noch nicht in der Liste
				// enthalten ist
				if (Integer.parseInt(objRecipe.getPropertyAsString("RecipeID")) != mRecipeId
						&& recipeAlreadyInList(
								objRecipe.getPropertyAsString("RecipeID"),
								recipeListItems) == false) {

					recipeListItems
							.add(new ClsRecipeListItem(objRecipe
									.getAttributeAsString("id"), objRecipe
									.getAttributeAsString("rowOrder"),
									objRecipe.getAttributeAsString("hasChanges"),
									objRecipe.getPropertyAsString("RecipeID"),
									objRecipe.getPropertyAsString("Name"),
									objRecipe.getPropertyAsString("Servings"),
									objRecipe
											.getPropertyAsString("PreparationTime"),
									objRecipe
											.getPropertyAsString("AverageRating"),
									UtilWS
											.getImageUrlFromMediaID(
													(objRecipe
															.hasProperty("Media_ID") ? objRecipe
															.getPropertyAsString("Media_ID")
															: ""), "3", false),
									objRecipe.getPropertyAsString("Severity"),
									objRecipe
											.getPropertyAsString("AllowChangeServings"),
									objRecipe.getPropertyAsString("UserID"),
									objRecipe.getPropertyAsString("CommentCount"),
									"0",
									"0",
									"",
									"",
									"0",
									objRecipe
											.getPropertyAsString("MainIngredientID"),
									objRecipe.hasProperty("SeasonID") ? objRecipe
											.getPropertyAsString("SeasonID")
											: "0",
									objRecipe.hasProperty("GerichtID") ? objRecipe
											.getPropertyAsString("GerichtID")
											: "0", true));
				}
			}

			// Set even when no recipe row survived the filtering; fillList then shows the
			// no-similar-recipes text.
			mGetRecipeListSuccessful = true;

		} else {
			mGetRecipeListSuccessful = false;
		}
	}

	/**
	 * Linear scan comparing recipeId with the parsed id and stopping at the first match; an empty
	 * list returns false without parsing.
	 */
	private Boolean recipeAlreadyInList(String pRecipeId,
			ArrayList<ClsRecipeListItem> pRecipeListItems) {
		Boolean result = false;

		for (int i = 0; i < pRecipeListItems.size(); i++) {
			if (pRecipeListItems.get(i).recipeId == Integer
					.parseInt(pRecipeId)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Chooses the search. The first load runs the exact search with GerichtID, SeasonID and main
	 * ingredient; if that leaves fewer than 5 recipes, a widened search without the main
	 * ingredient runs for the same page and its rows join the short list. Later pages repeat
	 * whichever mode the first load ended in.
	 */
	private void getExtendedSearchForRecipesContentC() {

		if (mFirstWSCall) {

			mSearchModeExact = true;

			getExtendedSearchForRecipesContent(mItemsPerPage + "", mActResultSet + "", "", "",
					"", mGerichtID + "", mSeasonID + "", "", "",
					mMainIngredientID + "");

			// Mind 5 recipies listings, so try again another way
			if (recipeListItems.size() < 5) {
				// From here on, later pages also use the widened search.
				mSearchModeExact = false;

				// Clearing mGerichtID lasts for this view, so later pages and row taps also pass 0
				// for it.
				if (mSeasonID > 0 && mGerichtID > 0) {
					// Bevorzuge die Jahreszeit vor der Gerichtgruppe
					mGerichtID = 0;
				}

				// Search only by mGerichtID or mSeasonID
				getExtendedSearchForRecipesContent(mItemsPerPage + "", mActResultSet + "",
						"", "", "", mGerichtID + "", mSeasonID + "", "", "",
						"");

			}

			// Cleared only after both searches, so the widened call above still keeps the exact
			// rows.
			mFirstWSCall = false;

		} else {
			if (mSearchModeExact) {
				getExtendedSearchForRecipesContent(mItemsPerPage + "", mActResultSet + "",
						"", "", "", mGerichtID + "", mSeasonID + "", "", "",
						mMainIngredientID + "");
			} else {
				// Same rule as on the first load; after it, mGerichtID is already 0 when both IDs
				// were set.
				if (mSeasonID > 0 && mGerichtID > 0) {
					// Bevorzuge die Jahreszeit vor der Gerichtgruppe
					mGerichtID = 0;
				}

				getExtendedSearchForRecipesContent(mItemsPerPage + "", mActResultSet + "",
						"", "", "", mGerichtID + "", mSeasonID + "", "", "",
						"");
			}
		}

	}

	/**
	 * Runs one search off the UI thread and routes the result to fillList or extendList; each load
	 * creates a new instance, as an AsyncTask can be executed only once.
	 */
	private class AsyncCallWS extends AsyncTask<String, Void, Void> {

		CustomProgressDialog dialog = new CustomProgressDialog(getActivity(),
				getResources().getString(R.string.recipelist_load));

		protected void onPreExecute() {
			// Only the first page blocks with a progress dialog; later pages show the row's
			// loading indicator instead.
			if (mActResultSet == 0) {
				dialog.show();

				// Stored so onDestroy can dismiss it.
				mDialog = dialog;
			}

		}

		@Override
		protected Void doInBackground(String... params) {
			// The network call runs here on a background thread; all list and view changes wait
			// for onPostExecute.
			getExtendedSearchForRecipesContentC();
			return null;
		}

		protected void onPostExecute(Void unused) {
			// Close progress dialog
			if (dialog.isShowing()) {
				// Failures while dismissing are logged and do not stop the list update.
				try {

					dialog.dismiss();

				} catch (Exception ex) {
					Mint.logException(ex);
				}
			}

			// A fragment that has gone away meanwhile shows nothing.
			if (!isAdded()) {
				return;
			}

			// The page index set before the load decides between first-page and later-page
			// handling.
			if (mActResultSet == 0) {

				fillList();

			} else {

				extendList();

			}
		}

	}
}
