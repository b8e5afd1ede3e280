/*
 * Shows a downscaled preview of a picked image and collects upload details: a comment, a
 * preparation option and a wall toggle. The save button passes these to UtilFotoUpload. The
 * discard button returns to the recipe detail screen. onDestroy recycles the preview bitmap.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.splunk.mint.Mint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// In this class the image will be displayed and can be uploaded after submitting correct data.

public class ActPreviewUploadImage extends Activity{
	
	private Button mButtonCropimageSave;
	private ImageView mImageView;
	private EditText mEditTextImageComment;
	private RadioGroup mRadioGroupPreparation;
	private ToggleButton mToggleButtonJaldeZoWall;
	private int mRecipeId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_crop_image_upload_step2);
		
		mEditTextImageComment = (EditText)findViewById(R.id.edit_text_immagecomment);
        mRadioGroupPreparation = (RadioGroup)findViewById(R.id.radio_group_preparation);
        mToggleButtonJaldeZoWall = (ToggleButton)findViewById(R.id.toggle_button_fooboowall);
        mToggleButtonJaldeZoWall.setChecked(true);

			String strSave = "";
		
		Bundle e = getIntent().getExtras();
		// recipeId is read only when saveUri is present, so mRecipeId otherwise stays 0.
		if (e != null && e.getString("saveUri") != null) {
			strSave = e.getString("saveUri");		
			mRecipeId = e.getInt("recipeId", 0);		
		}
		final Uri uri = Uri.parse(strSave);

		this.mImageView = (ImageView) this.findViewById(R.id.image_view_preview);

		Bitmap bitmap;
		try {
			// getThumbnail returns null for undecodable data, which leaves the view empty. An
			// IOException is only logged.
			bitmap = getThumbnail(uri);
			mImageView.setImageBitmap(bitmap);
		} catch (IOException e1) {
			Mint.logException(e1);
		}
		int deviceHeight = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams params = mImageView.getLayoutParams();
		// Integer arithmetic, e.g. a 1920-pixel-high display gives a 640-pixel-high preview.
		params.height = (deviceHeight *1/3);
		
		this.mButtonCropimageSave = (Button) findViewById(R.id.cropimage_save);

		View.OnClickListener discardListener = new View.OnClickListener() {
			public void onClick(View v) {
				// With no recipe ID (0), discard does nothing.
				if (mRecipeId > 0) {
					Intent detailsIntent = new Intent(ActPreviewUploadImage.this, ActRecipeDetail.class);
					detailsIntent.putExtra("_recipeId", mRecipeId);
	                detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
	                startActivity(detailsIntent);
				}
			}
		};

		findViewById(R.id.cropimage_discard).setOnClickListener(
				discardListener);
		
		View.OnClickListener saveListener = new View.OnClickListener() {
			public void onClick(View v) {
				String commentText = mEditTextImageComment.getText().toString();
				// Comments longer than 4000 characters show an error and stop the upload.
				if (commentText.length() > 4000) {
					mEditTextImageComment.setError(getString(R.string.char_limitation_imagedescription));
				} else {
					Boolean showOnJaldeZoWall = mToggleButtonJaldeZoWall.isChecked();
	    	        // With nothing checked, the ID is -1, findViewById returns null and
	    	        // indexOfChild gives -1, so the flag is false.
	    	        RadioButton radioButtonLevel = (RadioButton) findViewById(mRadioGroupPreparation.getCheckedRadioButtonId());
	    	        // true when the second radio button of the group is checked
	    	        Boolean isSecondPreparationOption = (mRadioGroupPreparation.indexOfChild(radioButtonLevel) == 1);

	    	        UtilFotoUpload ufu = new UtilFotoUpload(ActPreviewUploadImage.this, mRecipeId);
					ufu.startUpload((uri.getPath()), commentText, showOnJaldeZoWall, isSecondPreparationOption);
				}
				
			}
		};

		this.mButtonCropimageSave.setOnClickListener(saveListener);
		
	}
	
    /**
     * Decodes twice: first only the bounds, then the sampled bitmap. The stream is reopened
     * because the first decode consumes it. A bounds result of -1 means the data could not be
     * decoded, so null is returned.
     */
    private Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException{
        InputStream input = this.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither=true;//optional
        onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // Integer division truncates: a 3000-pixel longest side gives ratio 2 and inSampleSize 2
        // (1500 pixels), and 4100 gives 4. Sizes up to 1024 use 1.0.
        double ratio = (originalSize > 1024) ? (originalSize / 1024) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither=true;//optional
        bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private int getPowerOfTwoForSampleRatio(double ratio){
        // Rounds down to a power of two, e.g. 3 gives 2 and 5 gives 4. A ratio below 1 floors to
        // 0, which becomes 1.
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recycles the preview bitmap, hints a garbage collection and clears the view, so the decoded
	 * image memory is released with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageView = (ImageView) this.findViewById(R.id.image_view_preview);
		
		if (mImageView != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) mImageView.getDrawable();
			if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
				bitmapDrawable.getBitmap().recycle();
				System.gc();
			}
			mImageView.setImageBitmap(null);
		}
	}
}
