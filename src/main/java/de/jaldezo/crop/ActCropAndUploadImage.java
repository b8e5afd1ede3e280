package de.jaldezo.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import de.jaldezo.kochrezepte.ActPreviewUploadImage;
import de.jaldezo.kochrezepte.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image it is given ("uriIntent": a content Uri string, or "image-path": a file path) to
 * its largest centred square, scaled down to MAX_SCALED_SIZE when "scale" is set, and shows it.
 * Confirming writes it as JPEG to "output" (or a new file when that is empty) and returns
 * RESULT_OK with "ImageURI", the file Uri string. With a "recipeId" above 0 the cropped photo also
 * goes on to ActPreviewUploadImage ("saveUri", "recipeId"), step 2 of a recipe-photo upload.
 */
public class ActCropAndUploadImage extends Activity {

    private static final int MAX_SCALED_SIZE = 1024;
    /**
     * Photos are decoded sampled down to about this side, so a camera photo fits in memory.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    private Bitmap mCroppedBitmap;
    private String mOutputPath;
    private int mRecipeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Mint.leaveBreadcrumb("ActCropAndUploadImage");
        setContentView(R.layout.activity_crop_image_upload);

        Intent intent = getIntent();
        String uriString = intent.getStringExtra("uriIntent");
        String imagePath = intent.getStringExtra("image-path");
        mOutputPath = intent.getStringExtra("output");
        mRecipeId = intent.getIntExtra("recipeId", 0);

        Uri source = (uriString != null) ? Uri.parse(uriString) : ((imagePath != null) ? Uri.fromFile(new File(imagePath)) : null);
        Bitmap bitmap = (source != null) ? decodeSampledBitmap(this, source, MAX_DECODE_SIZE) : null;
        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        mCroppedBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        if (intent.getBooleanExtra("scale", false) && side > MAX_SCALED_SIZE) {
            mCroppedBitmap = Bitmap.createScaledBitmap(mCroppedBitmap, MAX_SCALED_SIZE, MAX_SCALED_SIZE, true);
        }
        ((ImageView) findViewById(R.id.image_view_crop)).setImageBitmap(mCroppedBitmap);

        findViewById(R.id.cropimage_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveCroppedImage();
            }
        });
        findViewById(R.id.cropimage_discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void saveCroppedImage() {
        try {
            File output = (mOutputPath != null && !mOutputPath.equals("")) ? new File(mOutputPath)
                    : File.createTempFile("image-crop", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            FileOutputStream out = new FileOutputStream(output);
            mCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            String imageUri = Uri.fromFile(output).toString();
            Intent result = new Intent();
            result.putExtra("ImageURI", imageUri);
            setResult(RESULT_OK, result);
            if (mRecipeId > 0) {
                Intent preview = new Intent(this, ActPreviewUploadImage.class);
                preview.putExtra("saveUri", imageUri);
                preview.putExtra("recipeId", mRecipeId);
                startActivity(preview);
            }
            finish();
        } catch (IOException e) {
            Mint.logException(e);
            Toast.makeText(this, getString(R.string.error_retake_photo), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the image behind a content or file Uri with the power-of-two sample size that keeps
     * its longer side at most maxSize. Returns null when it can't be read as an image.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, bounds);
            input.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) {
                options.inSampleSize *= 2;
            }
            // The first decode consumed the stream, so it is opened again.
            input = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Mint.logException(e);
            return null;
        }
    }
}
