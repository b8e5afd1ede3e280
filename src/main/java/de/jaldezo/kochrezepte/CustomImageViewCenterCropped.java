/*
 * An ImageView that sizes itself to the drawable's aspect ratio, keeping the larger of the two
 * offered dimensions and deriving the other; without a drawable it measures as a plain ImageView.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewCenterCropped extends ImageView {

	public CustomImageViewCenterCropped(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Drawable drawable = getDrawable();

		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec); // needed to call
			return;
		}

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		// For a spec of 400 by 300 and a 200 by 100 drawable, the width wins, the height becomes
		// ceil(400*100/200) = 200, and the view measures 400 by 200.
		if (widthSize >= heightSize) {
			heightSize = (int) Math.ceil((float) widthSize * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
		} else {
			widthSize = (int) Math.ceil((float) heightSize * (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight());
		}
		setMeasuredDimension(widthSize, heightSize);

	}
}
