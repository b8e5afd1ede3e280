/*
 * Supplies grid cells that each show one thumbnail from an array of image URL paths; getItem and
 * getItemId return fixed values, so callers can identify cells only by position.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ArrayAdapterPreviewPurchaseFolderImage extends BaseAdapter {
    private Context mContext;
    public String[] mImgUrls;

    public ArrayAdapterPreviewPurchaseFolderImage(Context c, String[] arrayImgUrls) {
        mContext = c;
        mImgUrls = arrayImgUrls;
    }

    public int getCount() {
        return mImgUrls.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A fresh cell first gets layout params from the width and height dimensions. These are
        // then overridden to a third of the display width at 4:3, e.g. 720 px wide gives 240 × 180
        // px, and recycled cells keep that size.
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams((int) mContext.getResources().getDimension(R.dimen.width), (int) mContext.getResources().getDimension(R.dimen.height)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(0, 0, 0, 0);
            
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            int heightPx = display.getHeight();  // deprecated
            
        	imageView.getLayoutParams().width = width * 1 / 3;
            imageView.getLayoutParams().height = (imageView.getLayoutParams().width * 3) / 4;
            
        } else {
            imageView = (ImageView) convertView;
        }
        
        // Entries that are null or the literal text null are not loaded.
        if ((mImgUrls[position] != null) && !"null".equals(mImgUrls[position])) {

        	GlobalApplicationState gApp = (GlobalApplicationState) mContext.getApplicationContext();

	        // The URL is the image host followed by the thumbnail path derived from the entry.
	        gApp.getTCImageLoader().display(UtilWS.getImageHost() + UtilWS.getThumbNail(mImgUrls[position], true),
	        		imageView, 0, false, false);
        }
        
        return imageView;
    }
}
