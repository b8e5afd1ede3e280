package de.jaldezo.kochrezepte;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that draws its image cut to the largest circle centred in the view (user pictures).
 * Any drawable works, so Picasso, setImageBitmap and setImageResource can all fill it.
 */
public class CustomCircledImageView extends ImageView {

	private final Path mClipPath = new Path();

	public CustomCircledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Hardware canvases clip to a path only from API 18 on.
		if (Build.VERSION.SDK_INT < 18) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mClipPath.reset();
		mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
