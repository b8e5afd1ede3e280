package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import de.jaldezo.crop.ActCropAndUploadImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Popup menu for a step's photo: take one with the camera, pick one from the gallery, or (when the
 * step has one) delete it. A new photo is returned as "_imageUri", the file Uri string of a JPEG
 * copy that the step editor stores and then deletes; a delete as "_deleteImage" = "delete". Both
 * finish with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
public class ActRecipeCreateAndEditPhoto extends Activity {

	private static final int CAMERA_REQUEST = 1888;
	private static final int SELECT_PHOTO = 1007;
	/**
	 * Longest side of the returned copy; keeps the stored step image well below DB's 1.9 MB limit.
	 */
	private static final int MAX_IMAGE_SIZE = 1280;

	private File mCaptureFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.leaveBreadcrumb("ActRecipeCreateAndEditPhoto");
		//----------------------------------
		// Präsentationseinstellungen
		//----------------------------------
		setContentView(R.layout.activity_recipe_create_edit_photo);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		findViewById(R.id.textview_take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCamera();
			}
		});

		findViewById(R.id.textview_choose_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			}
		});

		// Only a step that already has a photo offers to delete it.
		TextView textViewDelete = (TextView) findViewById(R.id.textview_delete_photo);
		if (getIntent().getBooleanExtra("_stepAlreadyHasImage", false)) {
			textViewDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent result = new Intent();
					result.putExtra("_deleteImage", "delete");
					setResult(Activity.RESULT_OK, result);
					finish();
				}
			});
		} else {
			textViewDelete.setVisibility(View.GONE);
		}

		findViewById(R.id.textview_cancel_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
			}
		});
	}

	/**
	 * The camera writes into a new file of the app's picture folder (EXTRA_OUTPUT); the result is
	 * handled in onActivityResult.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
			return;
		}
		try {
			mCaptureFile = createImageFile();
		} catch (IOException e) {
			Mint.logException(e);
			Toast.makeText(this, getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	private File createImageFile() throws IOException {
		return File.createTempFile("step-image", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
	}

	/**
	 * A taken or picked photo is decoded at a bounded size and written as JPEG: over the camera's
	 * file, or for a picked photo into a new file. Other results keep the menu open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || (requestCode != CAMERA_REQUEST && requestCode != SELECT_PHOTO)) return;

		Uri source = null;
		if (requestCode == CAMERA_REQUEST && mCaptureFile != null) source = Uri.fromFile(mCaptureFile);
		if (requestCode == SELECT_PHOTO && data != null) source = data.getData();
		Bitmap bitmap = (source != null) ? ActCropAndUploadImage.decodeSampledBitmap(this, source, MAX_IMAGE_SIZE) : null;
		if (bitmap == null) {
			Toast.makeText(this, getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
			return;
		}

		try {
			File imageFile = (requestCode == CAMERA_REQUEST) ? mCaptureFile : createImageFile();
			FileOutputStream out = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();

			Intent result = new Intent();
			result.putExtra("_imageUri", Uri.fromFile(imageFile).toString());
			setResult(Activity.RESULT_OK, result);
			finish();
		} catch (IOException e) {
			Mint.logException(e);
			Toast.makeText(this, getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
		}
	}
}
