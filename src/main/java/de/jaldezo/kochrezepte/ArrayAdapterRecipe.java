/*
 * Binds recipe list items to rows in one of two layouts: a saved/viewed layout with a date and a
 * delete icon, or a plain layout with rating stars. getView inflates a row only when none is
 * recycled, caches its child views in a ViewHolder kept as the row's tag, then fills text, a
 * thumbnail and, in saved/viewed mode, listeners for opening details, tracking and deleting.
 * Thumbnails whose path is a jpg not ending in "i.jpg" are first re-resolved through a web service
 * in an AsyncTask, which writes the new path to the database and into the shared values list.
 * Deletion always passes through a confirmation dialog in removeItemFromList, which edits values
 * and then restarts the favorites screen.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.splunk.mint.Mint;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Each row's view id and holder carry the recipe id, so listeners and background work find the
 * recipe without relying on the row's current position.
 */
public class ArrayAdapterRecipe extends ArrayAdapter<ClsRecipeListItem> {
	private final Context context;
	/**
	 * Shared with the row listeners, the background image refresh, the delete dialog and the
	 * detail screen; the refresh and the delete step both change it in place.
	 */
	public final ArrayList<ClsRecipeListItem> values;
	/**
	 * Chooses both the inflated layout and which view ids are looked up; it must match the layout
	 * given to the superclass.
	 */
	private Boolean isFavoriteOrVisited = false;
	/**
	 * Only read inside saved/viewed mode: true labels rows with the save date and uses the folder
	 * name as list title, false uses the last visit date.
	 */
	private Boolean isFavorite = false;
	/**
	 * Deleting is offered only for folder 0 or ids of 1000 and up; for example folder 5 gets no
	 * delete listeners at all.
	 */
	private int mFolderID;
	private String mFolderName;
	private RatingBar mRatingBar;
	/**
	 * Written while binding a plain row and read again later in the same getView call to print the
	 * points.
	 */
	private Float mAverageRating;
	private LayoutInflater mInflater;
	/**
	 * Same object as context, kept untyped so removeItemFromList can hand the dialog back to the
	 * caller.
	 */
	private Object mCallingObject;

	/**
	 * classContext is cast to Context, so the caller must be one; the layout is chosen by the same
	 * flag getView uses.
	 */
	public ArrayAdapterRecipe(Object classContext,
			ArrayList<ClsRecipeListItem> values, Boolean isFavoriteOrVisited,
			Boolean isFavorite, int folderID, String folderName) {
		super((Context) classContext, isFavoriteOrVisited ? R.layout.recipe_list_fragment_favorite
				: R.layout.recipe_list_fragment, values);
		this.context = (Context) classContext;
		this.mCallingObject = classContext;
		this.values = values;
		this.isFavoriteOrVisited = isFavoriteOrVisited;
		this.isFavorite = isFavorite;
		this.mFolderID = folderID;
		this.mFolderName = folderName;
		mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns null when the manifest has no meta-data bundle or no such key, or when the package
	 * lookup fails, which is logged.
	 */
	private static String getMetadata(Context context, String name) {
		try {
			ApplicationInfo ai = null;
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				return bundle.getString(name);
			}
		} catch (NameNotFoundException e1) {
			Mint.logException(e1);
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row already has its holder as tag, so lookups and listener wiring happen only
		// for new rows.
		if (convertView == null) {
			rowView = mInflater.inflate(
					isFavoriteOrVisited ? R.layout.recipe_list_fragment_favorite
							: R.layout.recipe_list_fragment, null);
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();

			viewHolder.textViewFirstLine = (TextView) rowView
					.findViewById(isFavoriteOrVisited ? R.id.firstLine_favorite
							: R.id.firstLine);
			viewHolder.textViewSecondLine = (TextView) rowView
					.findViewById(isFavoriteOrVisited ? R.id.secondLine_favorite
							: R.id.secondLine);

			viewHolder.textSeverity = (TextView) rowView
					.findViewById(isFavoriteOrVisited ? R.id.txt_severity_favorite
							: R.id.txt_severity);

			// Fields of the other layout stay null in the holder; the later ratingBar null checks
			// rely on this to tell the two modes apart.
			if (isFavoriteOrVisited) {
				viewHolder.textDBInsertDate = (TextView) rowView
						.findViewById(R.id.txt_db_insert_date_favorite);
				viewHolder.iconDeleteFavorite = (ImageView) rowView
						.findViewById(R.id.txt_delete_favorite);
			} else {
				viewHolder.ratingBar = (RatingBar) rowView
						.findViewById(R.id.ratingBar);
				viewHolder.ratingPoints = (TextView) rowView
						.findViewById(R.id.recipeDetailRatingPoints);
			}
			viewHolder.imageView = (ImageView) rowView
					.findViewById(isFavoriteOrVisited ? R.id.icon_favorite
							: R.id.icon);
			rowView.setTag(viewHolder);

		} else {
			rowView = convertView;
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// Long click and swipe read the recipe id back through getId, so this must be set on every
		// bind, including recycled rows.
		rowView.setId(values.get(position).recipeId);
		// Updated on each bind; the async image steps compare it with the list entry to notice
		// that the row was recycled.
		holder.recipeID = values.get(position).recipeId;
		holder.mainIngredientID = values.get(position).MainIngredientID;

		if (isFavoriteOrVisited) {
			String lastVisited = "";
			if (isFavorite) {
				lastVisited = getContext().getString(R.string.saved) + ": "
						+ values.get(position).dbInsertDate;
			} else {
				lastVisited = getContext().getString(R.string.viewed)
						+ ": "
						+ values.get(position).lastVisitDate;
			}
			holder.textDBInsertDate.setText(lastVisited);
			// Folder 0 hides the icon, yet the next check still wires long click deletion; folder
			// 1000 keeps the icon visible; folder 5 hides it and wires nothing.
			if (!isFavorite || (isFavorite && mFolderID < 1000)) {
				holder.iconDeleteFavorite.setVisibility(View.GONE);
			}
			if (isFavorite && (mFolderID == 0 || mFolderID >= 1000)) {
				// The position stored here is parsed back in the icon's click listener to find the
				// recipe.
				holder.iconDeleteFavorite.setTag(position);
				holder.iconDeleteFavorite = (ImageView) rowView
						.findViewById(R.id.txt_delete_favorite);
				holder.iconDeleteFavorite
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								removeItemFromList(
										values.get(Integer.parseInt(v.getTag()
												.toString())).recipeId,
										mFolderID);
								if (isFavorite) {
									((GlobalApplicationState) context
											.getApplicationContext())
											.doTracking(
													context.getResources().getString(
															R.string.track_listview_favorites_fav),
													"Click Delete Button",
													"RecipeID: "
															+ values.get(
																	Integer.parseInt(v
																			.getTag()
																			.toString()))
																	.recipeId);
								} else {
									((GlobalApplicationState) context
											.getApplicationContext())
											.doTracking(
													context.getResources().getString(
															R.string.track_listview_favorites_last),
													"Click Delete Button",
													"RecipeID: "
															+ values.get(
																	Integer.parseInt(v
																			.getTag()
																			.toString()))
																	.recipeId);
								}
							}
						});
				// Deletion by long click uses the row id set above, not the holder.
				rowView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (isFavorite) {
							((GlobalApplicationState) context
									.getApplicationContext())
									.doTracking(context.getResources().getString(
											R.string.track_listview_favorites_fav),
											"Longclick ListItem", "RecipeID: "
													+ ((RelativeLayout) v)
															.getId());
						} else {
							((GlobalApplicationState) context
									.getApplicationContext())
									.doTracking(
											context.getResources()
													.getString(
															R.string.track_listview_favorites_last),
											"Longclick ListItem", "RecipeID: "
													+ ((RelativeLayout) v)
															.getId());
						}
						removeItemFromList(((RelativeLayout) v).getId(),
								mFolderID);
						return true;
					}
				});
			}
			// Hook listener to each Item
			rowView.setOnClickListener(new OnClickListener() {

				// The holder is read from the clicked row's tag, so the detail screen gets the
				// recipe last bound to that row.
				@Override
				public void onClick(View v) {
					if (isFavorite) {
						((GlobalApplicationState) context
								.getApplicationContext())
								.doTracking(context.getResources().getString(
										R.string.track_listview_favorites_fav),
										"Click ListItem",
										"RecipeID: "
												+ ((ViewHolder) v.getTag()).recipeID);
					} else {
						((GlobalApplicationState) context
								.getApplicationContext())
								.doTracking(
										context.getResources()
												.getString(
														R.string.track_listview_favorites_last),
										"Click ListItem", "RecipeID: "
												+ ((ViewHolder) v.getTag()).recipeID);
					}
					Intent intent = new Intent(context, ActRecipeDetail.class);
					intent.putExtra("_recipeId",
							((ViewHolder) v.getTag()).recipeID);
					intent.putExtra("_mainIngredientID",
							((ViewHolder) v.getTag()).mainIngredientID);

					// The whole list goes along, including paths already replaced by the image
					// refresh.
					intent.putParcelableArrayListExtra("_recipeListItems",
							values);
					if (isFavorite) {
						intent.putExtra("listTitle", mFolderName);
					} else {
						intent.putExtra("listTitle", context.getResources()
								.getString(R.string.recipes_last_opened));
					}
					v.getContext().startActivity(intent);
				}
			});
			// enable swipe left for favorite list
			if (isFavorite) {
				// A swipe counts when the horizontal move exceeds 100 pixels and twice the
				// vertical move: down at (300,50), up at (150,80) gives swipeX 150 and swipeY -30,
				// so it is a right-to-left swipe.
				rowView.setOnTouchListener(new OnTouchListener() {
					private float downX, downY, upX, upY;

					@Override
					public boolean onTouch(View v, MotionEvent m) {
						if (m.getAction() == MotionEvent.ACTION_UP) {
							upX = m.getX();
							upY = m.getY();
							float swipeX = downX - upX;
							float swipeY = downY - upY;
							if (Math.abs(swipeX) > 100
									&& Math.abs(swipeX) > Math.abs(swipeY) * 2) {
								// A left-to-right swipe does nothing but still consumes the up
								// event by returning true.
								if (swipeX < 0) {
									// from left to right
								} else if (swipeX > 0) {
									// from right to left
									if (isFavorite
											&& (mFolderID == 0 || mFolderID >= 1000)) {
										removeItemFromList(v.getId(), mFolderID);
									}
									if (isFavorite) {
										((GlobalApplicationState) context
												.getApplicationContext())
												.doTracking(
														context.getResources().getString(
																R.string.track_listview_favorites_fav),
														"Swipe left ListItem",
														"RecipeID: "
																+ v.getId());
									} else {
										((GlobalApplicationState) context
												.getApplicationContext())
												.doTracking(
														context.getResources().getString(
																R.string.track_listview_favorites_last),
														"Swipe left ListItem",
														"RecipeID: "
																+ v.getId());
									}
								}
							} else {
								return false;
							}
							return true;
						} else if (m.getAction() == MotionEvent.ACTION_DOWN) {
							// Down returns false so the click and long click listeners still
							// receive the gesture.
							downX = m.getX();
							downY = m.getY();
							return false;
						} else {
							return false;
						}
					}
				});
			}
		} else {
			// Only plain rows have a rating bar; clicks on it are turned off, so the stars only
			// display.
			if (holder.ratingBar != null) {
				// update rating stars
				mAverageRating = values.get(position).AverageRating.floatValue();
				holder.ratingBar.setRating(mAverageRating);
				holder.ratingBar.setClickable(false);
			}
		}

		// The thumbnail size follows the screen width; the height read here is not used in the
		// sizing.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();

		// set Thumbnailsize of Images
		holder.imageView.setScaleType(ScaleType.CENTER_CROP);
		// With a width of 1080 the thumbnail becomes 360 by 270.
		holder.imageView.getLayoutParams().width = width * 1 / 3;
		holder.imageView.getLayoutParams().height = (width * 1 / 3) * 3 / 4;

		// "abc.jpg" is refreshed through the web service, while "abci.jpg", an empty path or
		// "x.png" is loaded directly.
		if (!values.get(position).ImagePath.toLowerCase().endsWith("i.jpg")
				&& values.get(position).ImagePath.length() != 0
				&& values.get(position).ImagePath.toLowerCase().indexOf(".jpg") >= 0) {
			// refresh image data; until then no earlier image of this row may land in it
			holder.imageView.setTag(null);
			// Position is boxed to Integer here and unboxed by the task.
			new AsyncCallLoadFirstImageOfRecipe().execute(holder, position);
		} else {
			final String dynamicImageUrl = UtilWS.getImageHost()
					+ UtilWS.getThumbNail(values.get(position).ImagePath, true);
			// The tag records the URL this view is now expected to show.
			holder.imageView.setTag(dynamicImageUrl);
			((GlobalApplicationState) context.getApplicationContext())
					.getTCImageLoader().display(dynamicImageUrl,
							holder.imageView, 0, true, true);
		}

		// load correct rating stars and points
		if (holder.ratingBar != null) {
			// Prints up to two decimals without trailing zeros, for example 3.5 as "(3.5/5)" and
			// 4.0 as "(4/5)".
			DecimalFormat df1 = new DecimalFormat("###.##");
			holder.ratingPoints.setText("(" + df1.format(mAverageRating)
					+ "/5)");
		}

		// set text data
		String firstLine = values.get(position).Name;
		holder.textViewFirstLine.setText(firstLine);
		// Severity ids map to text through GetSeverity, where unknown ids read as easy.
		holder.textSeverity.setText(GetSeverity(values.get(position).Severity));
		// Preparation time is shown followed by the localized minutes word.
		String secondLine = values.get(position).PreparationTime + " "
				+ context.getString(R.string.minutes);
		holder.textViewSecondLine.setText(secondLine);
		return rowView;
	}

	/**
	 * Takes the holder and the position as captured at bind time. The lookup runs off the UI
	 * thread, and the image is displayed in onPostExecute on the UI thread if the holder still
	 * shows that position's recipe.
	 */
	private class AsyncCallLoadFirstImageOfRecipe extends
			AsyncTask<Object, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step finishes.
		 */
		ViewHolder holder;
		int position;

		@Override
		protected Void doInBackground(Object... params) {
			holder = (ViewHolder) params[0];
			position = (Integer) params[1];
			RefreshImagePath(holder, position);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showImageAfterRefresh(holder, position);
		}
	}

	/**
	 * Runs on the background thread, calling the LoadFirstImageOfRecipe web service with the row's
	 * recipe id and the stored login credentials.
	 */
	private void RefreshImagePath(ViewHolder holder, int position) {
		// get first image from webservice and fill listview
		String MediaID = "";
		ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

		PropertyInfo paraRecipeId = new PropertyInfo();
		paraRecipeId.setName("recipeId");
		paraRecipeId.setValue(values.get(position).recipeId);
		paraRecipeId.setType(int.class);
		properties.add(paraRecipeId);

		DB db = new DB(this.context);
		String[] userPwd = db.LoadLoginCredentials();
		SoapObject soapObjectRoot = UtilWS.callWS("LoadFirstImageOfRecipe",
				properties, false, 0, null, userPwd);

		if (soapObjectRoot != null) {
			SoapObject diffObj = (SoapObject) soapObjectRoot
					.getProperty("diffgram");
			SoapObject dataObj = (SoapObject) diffObj.getProperty("NewDataSet");
			SoapObject resultObj = (SoapObject) dataObj
					.getProperty("FirstImageOfRecipe");
			// The path walked is diffgram, NewDataSet, FirstImageOfRecipe; MediaID stays empty
			// when the call returns null or the field is absent.
			if (resultObj.hasProperty("Media_ID"))
				MediaID = resultObj.getPropertyAsString("Media_ID");
		}
		String webPath = UtilWS.getImageUrlFromMediaID(MediaID, "3", false);
		// An empty or one-character media id yields an empty path, so the next bind of this row
		// takes the direct loader branch instead of calling the service again.
		if (MediaID.length() <= 1) {
			webPath = "";
		}
		// update imagepath in database
		db.UpdateRecipeImagePath("" + values.get(position).recipeId, webPath);

		// tag image view with the new thumbnail url, unless its row shows another recipe by now
		final String dynamicImageUrl = UtilWS.getImageHost()
				+ UtilWS.getThumbNail(webPath, true);
		// The tag is only replaced while the row still shows this recipe.
		if (holder.recipeID == values.get(position).recipeId) {
			holder.imageView.setTag(dynamicImageUrl);
		}

		// set list values with new path
		values.get(position).ImagePath = webPath;
	}

	/**
	 * Runs on the UI thread after the refresh and reads the path it stored in values.
	 */
	private void showImageAfterRefresh(ViewHolder holder, int position) {
		// A row recycled for another recipe meanwhile keeps its own image; the tag check keeps it
		// if that happens while the image loads.
		if (holder.recipeID != values.get(position).recipeId) {
			return;
		}
		((GlobalApplicationState) context.getApplicationContext())
				.getTCImageLoader().display(
						UtilWS.getImageHost()
								+ UtilWS.getThumbNail(
										values.get(position).ImagePath, true),
						holder.imageView, 0, true, true);
	}

	/**
	 * Id 2 maps to middle and 3 to difficult; any other id, including 0 and 1, maps to easy.
	 */
	private String GetSeverity(int severigyId) {
		String severity = "";
		switch (severigyId) {
		case 2:
			severity = context.getString(R.string.middle);
			break;
		case 3:
			severity = context.getString(R.string.difficult);
			break;
		default:
			severity = context.getString(R.string.easy);
			break;
		}
		return severity;
	}

	/**
	 * Holds one row's child views plus the ids of the recipe last bound to it; which view fields
	 * are null depends on the layout.
	 */
	static class ViewHolder {
		TextView textViewFirstLine, textViewSecondLine;
		TextView textSeverity, textDBInsertDate;

		ImageView imageView, iconDeleteFavorite;
		RatingBar ratingBar;
		TextView ratingPoints;

		int recipeID;
		int mainIngredientID;
	}

	/**
	 * Shows a confirmation dialog; on confirm the recipe is deleted from the given folder in the
	 * database, matching entries leave values, and the favorites screen is started with that
	 * folder's id and name.
	 */
	protected void removeItemFromList(final int recipeID, final int folderID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(context.getResources().getString(R.string.delete));
		builder.setMessage(context.getResources().getString(
				R.string.delete_confirm));
		builder.setPositiveButton(context.getResources()
				.getString(R.string.delete).toUpperCase(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DB db = new DB(context);
						// delete recipe from database
						db.DeleteRecipe("" + recipeID, folderID);

						// refresh recipe list
						for (int a = 0; a < values.size(); a++) {
							// Entries are matched by recipe id, not by position, because positions
							// move as rows are removed.
							if (values.get(a).recipeId == recipeID) {
								values.remove(a);
							}
						}

						Intent toListFav = new Intent(context,
								ActRecipeListFavorites.class);
						toListFav.putExtra("favorites", true);
						toListFav.putExtra("folderID", folderID);
						toListFav.putExtra("folderName", mFolderName);
						// With CLEAR_TOP an existing favorites screen in the task is brought
						// forward and the screens above it are closed.
						toListFav.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(toListFav);
					}
				});
		builder.setNegativeButton(
				context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							Mint.logException(e);
						}
					}
				});
		// create the alert dialog with alert dialog builder
		AlertDialog dialog = builder.create();
		dialog.show();
		// The caller is matched by the text of its toString; the ActRecipeListFavorites test must
		// come before ActRecipeList, which is contained in it.
		if (mCallingObject.toString().indexOf("FragRecipeRecommendationList") >= 0)
			((FragRecipeRecommendationList) mCallingObject).mDialogAA = dialog;
		else if (mCallingObject.toString().indexOf("FragRecipeSimilarList") >= 0)
			((FragRecipeSimilarList) mCallingObject).mDialogAA = dialog;
		else if (mCallingObject.toString().indexOf("ActRecipeListFavorites") >= 0)
			((ActRecipeListFavorites) mCallingObject).mDialogAA = dialog;
		else if (mCallingObject.toString().indexOf("ActRecipeList") >= 0)
			((ActRecipeList) mCallingObject).mDialogAA = dialog;
	}

}
