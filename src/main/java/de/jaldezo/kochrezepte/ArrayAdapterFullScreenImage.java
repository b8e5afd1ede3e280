/*
 * Pages through a list of recipe images full screen in a ViewPager, with one inflated overlay
 * layout per page. instantiateItem loads the picture through the application's image loader,
 * builds the owner caption from the image's preparation flag, nick, creation date and approval
 * state, and wires the close, info and delete buttons. Deleting goes from the owner-only button
 * through a confirmation dialog to AsyncCallWSDeleteImage, whose background step calls the
 * DeleteRecipeImage web service and whose result step refreshes the recipe's images. The view
 * fields are overwritten by every instantiateItem call, so they hold the most recently built page,
 * not necessarily the visible one, and the hosting activity must be an ActFullScreenView for the
 * casts in the delete path.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;

public class ArrayAdapterFullScreenImage extends PagerAdapter {

	private Activity mActivity;
	private String mImageOwner = "";
	private TextView textviewImageDescription;
	private String mImageDescription = "";
	private TextView txtImageOwner;
	private ImageView btnDelete;
	private ScrollView mSvImgDesc;
	private DB mDB;

	/**
	 * One entry per page; the page index passed to instantiateItem indexes straight into this
	 * list, which is held by reference as passed to the constructor.
	 */
	private ArrayList<ClsRecipeImage> _images;
	private LayoutInflater inflater;

	public ArrayAdapterFullScreenImage(Activity activity, ArrayList<ClsRecipeImage> imagePaths) {
		this.mActivity = activity;
		this._images = imagePaths;
	}

	@Override
	public int getCount() {
		return this._images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page's root view itself as the key object; the
		// cast requires that root to be a RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	public int getOrientation() {
		// Compares the display's pixel size: 1 means wider than tall, 2 otherwise, so a square
		// display counts as portrait. Only the value 1 is tested, in instantiateItem.
		if (mActivity.getResources().getDisplayMetrics().widthPixels > mActivity.getResources().getDisplayMetrics().heightPixels) {
			// Orientation is landscape
			return 1;
		} else {
			// orientation is portrait
			return 2;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int tempPos) {
		// A new DB is created for each page and kept in the field; it is used below to load the
		// signed-in user.
		mDB = new DB(container.getContext());
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.activity_fullscreen_view_overlay, container,
				false);

		CustomTouchImageView imgDisplay = (CustomTouchImageView) viewLayout
				.findViewById(R.id.imgDisplay);
		ImageView btnClose = (ImageView) viewLayout.findViewById(R.id.btnClose);
		textviewImageDescription = (TextView) viewLayout.findViewById(R.id.textviewImageDescription);
		txtImageOwner = (TextView) viewLayout.findViewById(R.id.txtImageOwner);
		mSvImgDesc = (ScrollView) viewLayout.findViewById(R.id.svImgDesc);

		WindowManager wm = (WindowManager) mActivity
				.getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();

		// Limits the description scroll area to a quarter of the display height, e.g. (1920 / 2 *
		// 1) / 2 = 480 px on a 1920 px tall screen.
		mSvImgDesc.getLayoutParams().height = (height / 2 * 1) / 2;

		GlobalApplicationState gApp = (GlobalApplicationState) imgDisplay
				.getContext().getApplicationContext();

		gApp.getTCImageLoader().display(UtilWS.getImageHost() + _images.get(tempPos).Source, imgDisplay, 0,
				true, false);
		
		ClsUserInfo mUserInfo = mDB.loadUserData();

		btnDelete = (ImageView) viewLayout.findViewById(R.id.btnDelete);
		// The delete button is shown only to a signed-in user (userID neither "0" nor empty) whose
		// nick equals the image's Nick; for any other user this code sets no listener and leaves
		// the layout's own visibility.
		if (mUserInfo != null
				&& (!mUserInfo.userID.equals("0") && !mUserInfo.userID.equals(""))
				&& mUserInfo.nick.equals(_images.get(tempPos).Nick)) {
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// DELETE IMAGE
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setMessage(mActivity.getResources().getString(R.string.delete_own_image))
					.setTitle(
							mActivity.getResources()
									.getString(R.string.delete_own_image_sure));
					builder.setPositiveButton(
							mActivity.getResources()
									.getString(R.string.delete_own_image),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// With a connection, the image ID is read from the list at
									// click time and deleted off the UI thread; without one, the
									// app returns to ActMain, clearing the activities above it.
									if (UtilWS.isConnctd(
											mActivity,
											mActivity.getResources().getString(
													R.string.no_network_available))) {
										long imageID = _images.get(tempPos).ImageID;
										new AsyncCallWSDeleteImage().execute(imageID);
									} else {
										Intent i = new Intent(mActivity.getApplicationContext(),
												ActMain.class);
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mActivity.startActivity(i);
									}
								}
							});
					builder.setNegativeButton(
							mActivity.getResources().getString(R.string.dismiss),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// do nothing.
								}
							});

					// The shown dialog is handed to the activity's mDialogAA, which needs
					// mActivity to be an ActFullScreenView.
					AlertDialog dialog = builder.create();
					dialog.show();
					((ActFullScreenView) mActivity).mDialogAA = dialog;
				}
			});
		}

		// The caption is rebuilt on each call, since this first assignment replaces earlier text:
		// the preparation or finished title, then " " + imageowner + " " + nick, then a new line
		// with "vom" and the date as dd.MM.yyyy HH:mm:ss, then imageCheck if the image is not yet
		// approved.
		if (_images.get(tempPos).isPreparation) {
			mImageOwner = mActivity.getResources().getString(
					R.string.radio_button_preparation_preparation_title);
		} else {
			mImageOwner = mActivity.getResources().getString(
					R.string.radio_button_preparation_finished_title);
		}

		// A null, empty or literal anyType{} nick falls back to the generic imageOwnerNick string.
		if (_images.get(tempPos).Nick != null && _images.get(tempPos).Nick.length() != 0
				&& !_images.get(tempPos).Nick.equals("anyType{}")) {
			mImageOwner += " " + mActivity.getResources().getString(R.string.imageowner) + " "
					+ _images.get(tempPos).Nick;
		} else {
			mImageOwner += " "
					+ mActivity.getResources().getString(R.string.imageowner)
					+ " "
					+ mActivity.getResources().getString(
							R.string.imageOwnerNick);
		}

		DateFormat curFormater = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		if (_images.get(tempPos).CreationDate != null) {
			mImageOwner += "\n" + "vom " + curFormater.format(_images.get(tempPos).CreationDate);
		}

		// isApproved values below 1 mark an image still awaiting approval.
		if (_images.get(tempPos).isApproved < 1) {
			mImageOwner += mActivity.getResources().getString(R.string.imageCheck);
		}

		txtImageOwner.setText(mImageOwner);
		
		// Only a non-empty description replaces the text view's contents; the landscape check
		// below reads the view's text, not this field.
		if ((_images.get(tempPos).description != null)
				&& (_images.get(tempPos).description.length() > 0)) {
			mImageDescription = _images.get(tempPos).description;
			textviewImageDescription.setText(mImageDescription);
		}

		// close button click event
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closing any page finishes the whole activity.
				mActivity.finish();
			}
		});
		
		// In landscape the description view is hidden; when it has text, the info button is shown
		// instead and displays the description as a short toast.
		if (getOrientation() == 1) {
			// landscape
			if(textviewImageDescription.getText().length() > 0) {
				ImageView btnInfo = (ImageView) viewLayout.findViewById(R.id.btnInfo);
				
				btnInfo.setVisibility(View.VISIBLE);
	
				btnInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Toast.makeText(arg0.getContext(), _images.get(tempPos).description, Toast.LENGTH_SHORT).show();
					}
				});
			}
			textviewImageDescription.setVisibility(View.INVISIBLE);
		}

		((ViewPager) container).addView(viewLayout);

		// This root is the key object that is later passed to isViewFromObject and destroyItem.
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);

	}
	
	/**
	 * Runs on the background thread of AsyncCallWSDeleteImage. It sends a single Long parameter
	 * named mediaID with the stored login credentials; any non-null web service result counts as
	 * success, a null one as failure.
	 */
	private boolean getDeleteRecipeImageContent(Long imageID) {

		ArrayList<PropertyInfo> propertyInfo = new ArrayList<PropertyInfo>();

		PropertyInfo property = new PropertyInfo();
		property.setName("mediaID");
		property.setValue(imageID);
		property.setType(Long.class);
		propertyInfo.add(property);

		DB db = new DB(mActivity);

		return UtilWS.callWS("DeleteRecipeImage",
				propertyInfo, false, 0, null, db.LoadLoginCredentials()) != null;

	}
	
	private class AsyncCallWSDeleteImage extends
			AsyncTask<Long, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Long... params) {
			return getDeleteRecipeImageContent(params[0]);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(Boolean deleted) {
			// A failed call only shows the network toast; on success the recipe's images are
			// refreshed through UtilFotoUpload for the activity's mRecipeId, which again requires
			// an ActFullScreenView.
			if (!deleted) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.network_problems), Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(
					mActivity,
					mActivity.getResources().getString(
							R.string.delete_own_image_success),
					Toast.LENGTH_LONG).show();
			UtilFotoUpload uitlFotoUpload = new UtilFotoUpload(mActivity, ((ActFullScreenView) mActivity).mRecipeId);
			uitlFotoUpload.doImageRefreshAndCallRecipeDetailActivity();
        }

	}
}
