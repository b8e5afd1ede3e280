package de.jaldezo.kochrezepte;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Raw ArrayAdapter; every item must be a ClsRecipeStep, since getView casts it.
 */
public class ArrayAdapterRecipeStep extends ArrayAdapter {
	private Context context;
	private boolean useList = true;

	public ArrayAdapterRecipeStep(Context context, List<ClsRecipeStep> items) {
		super(context, R.layout.list_fragment_step, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Get the recipeItem data item for this position
		ClsRecipeStep clsRecipeStepItem = (ClsRecipeStep) getItem(position);

		// 2. Check if an existing view is being reused, otherwise inflate the
		// view
		ViewHolder viewHolder;

		// view lookup cache stored in tag
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_fragment_step, null);

			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.textViewStepNumber = (TextView) convertView
					.findViewById(R.id.textview_step_number);
			viewHolder.textViewPreparation = (TextView) convertView
					.findViewById(R.id.textview_step_preparation);
			viewHolder.imageViewStepImage = (ImageView) convertView
					.findViewById(R.id.imageview_step_image);
			convertView.setTag(viewHolder);
		} else {
			// view already defined, retrieve view holder
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 4. Populate data into the template view using the data object
		viewHolder.textViewStepNumber
				.setText("" + (position + 1));
		viewHolder.textViewPreparation
				.setText(clsRecipeStepItem.preparation);

		// load image from cache or download image
		DB db = new DB(context);
		// a stored image still loading for the step this row showed before must not land here
		if (viewHolder.loadDBImageTask != null) {
			viewHolder.loadDBImageTask.cancel(false);
		}
		// The image is set up only if the step has a locally stored image or a nonzero media id. A
		// stored image is used in preference to downloading.
		if (db.LoadSizeOfStepImage(clsRecipeStepItem.id) > 0
				|| clsRecipeStepItem.media_ID != 0) {
			// set Size of Imageview
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int width = display.getWidth();
			@SuppressWarnings("deprecation")
			int height = display.getHeight();

			viewHolder.imageViewStepImage.setScaleType(ScaleType.CENTER_CROP);

			if (db.LoadSizeOfStepImage(clsRecipeStepItem.id) > 0) {
				viewHolder.loadDBImageTask = new LoadDBImageTask(viewHolder.imageViewStepImage);
				viewHolder.loadDBImageTask.execute(clsRecipeStepItem.id);
			} else {
				final String dynamicImageUrl = UtilWS.getImageUrlFromMediaID(""
						+ clsRecipeStepItem.media_ID, "3", true);
				((GlobalApplicationState) this.context
						.getApplicationContext()).getTCImageLoader().display(
						dynamicImageUrl, viewHolder.imageViewStepImage, 0,
						true, false);
			}
			// The step image spans the full screen width at 4:3. Example: 1080 px wide gives 1080
			// x 810.
			viewHolder.imageViewStepImage.getLayoutParams().width = width;
			viewHolder.imageViewStepImage.getLayoutParams().height = width * 3 / 4;
		} else {
			// a recycled row drops the picture and size of the step it showed before
			viewHolder.imageViewStepImage.setImageDrawable(null);
			viewHolder.imageViewStepImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.imageViewStepImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// return the completed view to render on screen
		return convertView;
	}

	private class ViewHolder {
		TextView textViewStepNumber, textViewPreparation;
		ImageView imageViewStepImage;
		LoadDBImageTask loadDBImageTask;
	}

	class LoadDBImageTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Held weakly so the pending task does not keep the ImageView alive; onPostExecute skips a
		 * collected view or a null bitmap.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private int data = 0;

		public LoadDBImageTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			data = params[0];
			DB db = new DB(context);
			return db.loadRecipeStepImageByID(data);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
