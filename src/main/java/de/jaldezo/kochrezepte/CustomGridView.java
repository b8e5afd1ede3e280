/*
 * A GridView that measures itself at the full height of all its rows instead of scrolling, and
 * writes that height into its own layout params.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class CustomGridView extends GridView{

	CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measure with the largest possible height so all rows are laid out
		int adjustedMeasureSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
    	super.onMeasure(widthMeasureSpec, adjustedMeasureSpec);
             
    	// Storing the measured height in the layout params makes later layout passes give the grid
    	// its full content height.
    	this.getLayoutParams().height = this.getMeasuredHeight();
    }
}
