/*
 * Represents one comment built from string fields and can fetch its image in the background.
 * loadImage records the adapter and, if an image name is set, starts an AsyncTask that downloads
 * and decodes the picture over HTTP. Back on the UI thread the bitmap is stored and the adapter is
 * told to redraw. Until then getImage returns null.
 */
package de.jaldezo.kochrezepte;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.splunk.mint.Mint;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClsComment {
	public int CommentID;
	public String Comment;
	public Date CommentDate;
	public int UserID;
	public String Nick;
	public String Image;
	/**
	 * Stays null until a download succeeds; a failed download leaves it unchanged.
	 */
	private Bitmap ImageBmp;
	public boolean ImgChecked;
	/**
	 * Receives notifyDataSetChanged once the image arrives; if it is null, the bitmap is stored
	 * without a redraw.
	 */
	public ArrayAdapterComment commentAdpt;
	
	
	public String getImgUrl(){
		return this.Image;
	}
	
	public void setImgUrl(String url){
		this.Image = url;
	}

	public ArrayAdapterComment getAdapter(){
		return this.commentAdpt;
	}
	
	public void setAdapter(ArrayAdapterComment adapter){
		this.commentAdpt = adapter;
	}
	
	public void loadImage(ArrayAdapterComment commentAdapter) {
		
		this.commentAdpt = commentAdapter;
		// if image exists, load it
		if (Image != null && !Image.equals("") && !Image.equals("anyType{}")) {
		  new ImageLoadTask().execute(UtilWS.getServerUrl() + "/userimages/" + Image);
		}
	 }
	
	private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

	    protected void onPreExecute() {
	    }

	    @Override
	    protected Bitmap doInBackground(String... url) {
	    	// load image in background
	    	try{
	    		// Any exception is logged and null is returned, which onPostExecute then ignores.
	    		Bitmap helperBmp = getBitmapFromURL(url[0]);
	    		return helperBmp;
	    	}catch(Exception ex){
	    		Mint.logException(ex);
	    	}
	    	
	    	return null;
	    }

	    protected void onProgressUpdate(String... progress) {
	    }

	    @Override
	    protected void onPostExecute(Bitmap image) {
	      // when image is loaded, draw entire list view again
	      if (image != null) {
		 		ImageBmp = image;
		 		if (commentAdpt != null){
		 			commentAdpt.notifyDataSetChanged();
		 		}
	      }
	    }
	}
	
	/**
	 * Opens a connection and decodes the response stream into a bitmap. An IOException is logged
	 * and yields null, and the connection is disconnected in every case by the finally block.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		HttpURLConnection connection = null;
		try {
		    URL url = new URL(src);
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setDoInput(true);
		    connection.connect();
		    InputStream input = connection.getInputStream();
		    Bitmap myBitmap = BitmapFactory.decodeStream(input);
		    input.close();
		    return myBitmap;
		} catch (IOException e) {
		    Mint.logException(e);
		    return null;
		} finally {
		    if (connection != null) connection.disconnect();
		}
	}
	
	public Bitmap getImage(){
		return this.ImageBmp;
	}
	
	public ClsComment(String commentID_str, String comment, String commentDate_str,
			String userID_str, String nick, String image, String imgChecked_str) {
		this.CommentID = Integer.parseInt(commentID_str);
		this.Comment = comment;
		// parse date
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			this.CommentDate = formatter.parse(commentDate_str);
		} catch (ParseException e) {
			Mint.logException(e);
		}
		this.UserID = Integer.parseInt(userID_str);
		this.Nick = nick;
		this.Image = image;
		// Becomes true only for "true" in any letter case; any other value, including null, gives
		// false.
		this.ImgChecked = Boolean.parseBoolean(imgChecked_str);
		this.ImageBmp = null;
	}
}
