/*
 * Binds the current user's recipes to list rows, each showing the name, a rating, an enabled flag
 * and a thumbnail or placeholder. getView reuses rows through a ViewHolder cached in the row's tag
 * and rebinds every field from values on each call. Tapping the name or either image opens
 * ActRecipeDetail with the whole list; tapping edit runs AsyncCallDownloadRecipeDetails, which
 * refreshes the recipe in the background and then opens ActRecipeCreateAndEdit. The constructor's
 * context argument is kept both as a Context and as the raw calling object, which the download
 * task inspects to hand its progress dialog to a favorites activity.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.splunk.mint.Mint;

import java.util.ArrayList;

public class ArrayAdapterMyRecipes extends ArrayAdapter<ClsRecipeListItem> {
	private final Context context;
	public final ArrayList<ClsRecipeListItem> values;
	private LayoutInflater mInflater;
	private RatingBar mRatingBar;
	private Float mAverageRating;
	private Object mCallingObject;

	/**
	 * Reads a string from the application's manifest meta-data; returns null when there is no
	 * meta-data bundle or the package lookup fails, and logs the latter to Mint.
	 */
	private static String getMetadata(Context context, String name) {
		try {
			ApplicationInfo ap = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ap.metaData != null) {
				return ap.metaData.getString(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// if we can't find it in the manifest, just return null
			Mint.logException(e);
		}
		return null;
	}

	/**
	 * context is typed Object but must be a Context, since it is cast at once; the same object is
	 * also stored as mCallingObject.
	 */
	public ArrayAdapterMyRecipes(Object context,
			ArrayList<ClsRecipeListItem> values) {
		super((Context) context, R.layout.recipe_list_fragment_my_recipes,
				values);
		this.context = (Context) context;
		mCallingObject = context;
		this.values = values;

		this.mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated;
	 * recipeID and mainIngredientID are refreshed on every bind.
	 */
	static class ViewHolder {
		int recipeID;
		int mainIngredientID;
		TextView textViewFirstLine;
		TextView textViewCreationDate;
		TextView editButton;
		RelativeLayout itemContent_myrecipes;
		TextView textRecipeNotEnabled;
		RatingBar rbrecipe;
		ImageView imageView;
		ImageView imageViewNoPic;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		final int editRecipeID;

		if (null == convertView) {

			convertView = mInflater.inflate(
					R.layout.recipe_list_fragment_my_recipes, null);
			holder = new ViewHolder();
			holder.textViewFirstLine = (TextView) convertView
					.findViewById(R.id.firstLine);

			holder.itemContent_myrecipes = (RelativeLayout) convertView
					.findViewById(R.id.itemContent_myrecipes);

			holder.textRecipeNotEnabled = (TextView) convertView.findViewById(R.id.txt_recipeNotEnabled);

			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			holder.imageViewNoPic = (ImageView) convertView.findViewById(R.id.icon_nopic);
			holder.editButton = (TextView) convertView
					.findViewById(R.id.txt_editButton);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Captured as final so the listeners created in this call open the recipe bound in this
		// call.
		editRecipeID = values.get(position).recipeId;

		// The row's view id is set to the recipe ID.
		convertView.setId(values.get(position).recipeId);
		holder.recipeID = values.get(position).recipeId;
		holder.mainIngredientID = values.get(position).MainIngredientID;

		// Looked up on every bind rather than cached at inflation, and null-checked so a layout
		// without ratingBar is skipped.
		holder.rbrecipe = (RatingBar) convertView.findViewById(R.id.ratingBar);
		if (holder.rbrecipe != null) {
			holder.rbrecipe.setRating(values.get(position).AverageRating);
		}
		if (!values.get(position).enabled) {
			holder.textRecipeNotEnabled.setVisibility(View.VISIBLE);
		} else {
			holder.textRecipeNotEnabled.setVisibility(View.GONE);
		}

		holder.editButton.setTag(Integer.valueOf(position));

		final int temprecipeID = holder.recipeID;

		// A new listener is attached on each bind, replacing the one from the row's previous
		// position.
		View.OnClickListener editListener = new View.OnClickListener() {
			public void onClick(View v) {
				new AsyncCallDownloadRecipeDetails().execute(temprecipeID);
			}
		};

		holder.editButton.setOnClickListener(editListener);

		String firstLineText = values.get(position).Name;
		holder.textViewFirstLine.setText(firstLineText);
		holder.textViewFirstLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All three click targets send the same extras: the recipe ID, the full values
				// list as parcelables and a fixed list title.
				Intent myIntent = new Intent(context, ActRecipeDetail.class);
				myIntent.putExtra("_recipeId", editRecipeID);
				myIntent.putParcelableArrayListExtra("_recipeListItems", values);
				myIntent.putExtra("listTitle", "Mein Rezept");
				(v.getContext()).startActivity(myIntent);

			}
		});

		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(context, ActRecipeDetail.class);
				myIntent.putExtra("_recipeId", editRecipeID);
				myIntent.putParcelableArrayListExtra("_recipeListItems", values);
				myIntent.putExtra("listTitle", "Mein Rezept");
				(v.getContext()).startActivity(myIntent);

			}
		});
		
		holder.imageViewNoPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(context, ActRecipeDetail.class);
				myIntent.putExtra("_recipeId", editRecipeID);
				myIntent.putParcelableArrayListExtra("_recipeListItems", values);
				myIntent.putExtra("listTitle", "Mein Rezept");
				(v.getContext()).startActivity(myIntent);

			}
		});

		// A path containing /0/ in any letter case marks a recipe without a picture and shows the
		// placeholder view; otherwise the thumbnail URL is stored as the image view's tag and
		// loaded. ImagePath must not be null here.
		if (values.get(position).ImagePath.toLowerCase().indexOf("/0/") < 0) {
			holder.imageView.setTag(UtilWS.getImageHost()
					+ UtilWS.getThumbNail(values.get(position).ImagePath, true));
			GlobalApplicationState gApp = (GlobalApplicationState) context
					.getApplicationContext();

			gApp.getTCImageLoader().display(
					UtilWS.getImageHost()
							+ UtilWS.getThumbNail(values.get(position).ImagePath,
									true), holder.imageView, 0, true, true);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageViewNoPic.setVisibility(View.GONE);
		} else {
			holder.imageView.setImageResource(R.drawable.no_pic);
			holder.imageView.setVisibility(View.GONE);
			holder.imageViewNoPic.setVisibility(View.VISIBLE);
		}

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		int heightPx = display.getHeight(); // deprecated
		
		holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Thumbnails take a third of the display width at 4:3, e.g. on a 1080 px wide screen 1080
		// * 1 / 3 = 360 px wide and 360 * 3 / 4 = 270 px high; the placeholder copies both values
		// so the rows line up.
		holder.imageView.getLayoutParams().width = width * 1 / 3;
		holder.imageView.getLayoutParams().height = (holder.imageView
				.getLayoutParams().width * 3) / 4;
		
		holder.imageViewNoPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.imageViewNoPic.getLayoutParams().width = holder.imageView
				.getLayoutParams().width;
		holder.imageViewNoPic.getLayoutParams().height = holder.imageView
				.getLayoutParams().height;

		return convertView;

	}

	/**
	 * Maps 2 to middle and 3 to difficult; every other value, including 1, 0 and negatives, yields
	 * easy.
	 */
	private String GetSeverity(int severity) {
		String ResultS = "";
		switch (severity) {
		case 2:
			ResultS = context.getString(R.string.middle);
			break;
		case 3:
			ResultS = context.getString(R.string.difficult);
			break;
		default:
			ResultS = context.getString(R.string.easy);
			break;
		}
		return ResultS;
	}

	private class AsyncCallDownloadRecipeDetails extends
			AsyncTask<Object, Void, Void> {
		/**
		 * The progress dialog is built when the task object is created, on the thread that creates
		 * it.
		 */
		CustomProgressDialog dialog = new CustomProgressDialog(context, "Das Rezept wird heruntergeladen...");
		int tempRecipeID;

		@Override
		protected Void doInBackground(Object... params) {
			tempRecipeID = (Integer) params[0];
			// Blocks until the recipe data has been refreshed; the ID is the Integer passed to
			// execute.
			UtilRecipeUpload.RefreshRecipeData(tempRecipeID, context);
			return null;
		}

		protected void onPreExecute() {
			dialog.show();
			// Matches the caller by its toString text; only when that text contains
			// ActRecipeListFavorites is the dialog stored in that activity's mDialogAA.
			if (mCallingObject.toString().indexOf("ActRecipeListFavorites") >= 0) {
				((ActRecipeListFavorites) mCallingObject).mDialogAA = dialog;
			}
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(Void result) {
			// A failure to dismiss is logged and does not stop the editor from opening.
			if (dialog.isShowing()) {
				try {
				    dialog.dismiss();
				} catch(Exception e) {
					Mint.logException(e);
				}
			}
			// Opens the editor with the ID recorded in doInBackground; if the editor is already in
			// the task, the activities above it are cleared.
			Intent i = new Intent(context, ActRecipeCreateAndEdit.class);
			i.putExtra("_recipeID", tempRecipeID);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}

	}
}
