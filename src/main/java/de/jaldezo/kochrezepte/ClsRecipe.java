/*
 * Holds one recipe's data and loads its images and videos for a detail screen, drawing them into
 * layouts handed in by the caller. loadImages and loadVideos store the target views, then an
 * AsyncTask runs the load off the UI thread and draws the result in onPostExecute. Each load reads
 * the local DB first, falls back to the SOAP web service, and writes every fetched row back to the
 * DB. When images were drawn from the DB cache and a connection exists, a second task reloads them
 * with forceReload so the cache is refreshed. The view fields must be set before a load runs,
 * since the load takes its Context from them.
 */
package de.jaldezo.kochrezepte;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ClsRecipe {

	public int RecipeID;
	public String Name;
	public String Ingredients;
	public String Preparation;
	public String Remark;
	public int Servings;
	public int PreparationTime;
	public Float AverageRating;
	public String ImagePath;
	public int Severity;
	public String Url;
	/**
	 * Recreated on each load from the view's context, and every load path reads and writes through
	 * it.
	 */
	private DB mDB;
	public ArrayList<ClsRecipeImage> imagesList = new ArrayList<ClsRecipeImage>();
	public ArrayList<ClsRecipeVideo> videosList = new ArrayList<ClsRecipeVideo>();
	public Boolean AllowChangeServings;
	public String Nick; 
	public int UserID; 
	public String Fat;
	public String Carbohydrates;
	public String Protein;
	public String Calories;
	public int CommentCount;
	public int MainIngredientID;
	public int SeasonID;
	public int GerichtID;
	/**
	 * When true, showImages scrolls the strip to its right end once and then clears this flag.
	 */
	private Boolean mImageJustUploaded = false;
	private Boolean mVideoJustUploaded = false;
    public LinearLayout llImageFrame;
    public LinearLayout llVideoFrame;
    public TextView mTvRecipeDetailMoreImages;
    /**
     * Set from the list size after each load. showImages draws images only when this is above
     * zero.
     */
    public int ImagesCount;
    public int VideosCount;

	
    /**
     * Set by getLoadRecipeImagesContent. It is true when images came from the DB or the service
     * answered, and false when offline or when the call returned null. showImages goes to
     * ShowNetworkError when it is false.
     */
    private Boolean mWebServiceCallSuccessful = false;
    /**
     * True only when the images came from the DB cache, which makes showImages start a background
     * refresh.
     */
    private Boolean mLoadedFromDB = false;
    private Context refContext;

    
    /**
     * Leaves RecipeID at 0 and every object field that has no initializer at null.
     */
    public ClsRecipe() {
    	this.RecipeID = 0;
    }

	
	/**
	 * Every argument is text. Integer.parseInt throws NumberFormatException on null or non-numeric
	 * text, and Float.parseFloat throws on bad text, so one malformed field aborts the whole
	 * construction. AllowChangeServings becomes true only for "true" in any letter case; anything
	 * else, including null, gives false.
	 */
	public ClsRecipe(String RecipeID, String Name, String Ingredients, String Preparation, String Remark, String Servings, String PreparationTime, String AverageRating, String ImagePath, String Severity, String Url, String AllowChangeServings, String Nick, String UserID, String Fat, String Carbohydrates, String Protein, String Calories, String CommentCount, String MainIngredientID, String SeasonID, String GerichtID) {
		this.RecipeID = Integer.parseInt(RecipeID);
		this.Name = Name;
		this.Ingredients = Ingredients;
		this.Preparation = Preparation;
		this.Remark = Remark;
		this.Servings = Integer.parseInt(Servings);
		this.PreparationTime = Integer.parseInt(PreparationTime);
		this.AverageRating = Float.parseFloat(AverageRating);
		this.ImagePath = ImagePath;
		this.Severity = Integer.parseInt(Severity);
		this.Url = Url;
		this.AllowChangeServings = Boolean.parseBoolean(AllowChangeServings);
		this.Nick = Nick;
		this.UserID = Integer.parseInt(UserID);
		this.Fat = Fat;
		this.Carbohydrates = Carbohydrates;
		this.Protein = Protein;
		this.Calories = Calories;
		this.CommentCount = Integer.parseInt(CommentCount);
		this.MainIngredientID = Integer.parseInt(MainIngredientID);
		this.SeasonID = Integer.parseInt(SeasonID);
		this.GerichtID = Integer.parseInt(GerichtID);
	}
	
	@Override
	public String toString() {
		return Name;
	}
	
	/**
	 * Must run on the UI thread. It stores the views that the load and the drawing use, then
	 * starts AsyncCallWSImages, which loads in the background and calls showImages when done.
	 */
	public void loadImages(LinearLayout llImageFrame, Boolean mImageJustUploaded, TextView mTvRecipeDetailMoreImages){
		this.llImageFrame = llImageFrame;
		this.mImageJustUploaded = mImageJustUploaded;
		this.mTvRecipeDetailMoreImages = mTvRecipeDetailMoreImages;
        new AsyncCallWSImages().execute();
		
	}

	/**
	 * Stores the frame that showVideos fills and starts AsyncCallWSVideos, which loads off the UI
	 * thread.
	 */
	public void loadVideos(LinearLayout llVideoFrame, Boolean mImageJustUploaded){
		this.llVideoFrame = llVideoFrame;
		this.mImageJustUploaded = mImageJustUploaded;
        new AsyncCallWSVideos().execute();
		
	}
	
    /**
     * Runs on a background thread and needs llImageFrame set, for its Context. The result lands in
     * imagesList, ImagesCount, mWebServiceCallSuccessful and mLoadedFromDB; nothing is drawn here.
     */
    public void getLoadRecipeImagesContent(String RecipeID, Boolean forceReload) {
    	
    	
    	mDB = new DB(llImageFrame.getContext());
    	
    	
    	//1. Bilder aus lokaler Datenbank laden, wenn dies nicht explizit untersagt ist (forceReload)
    	this.imagesList = mDB.LoadRecipeImages("" + RecipeID);
    	
    	// Only a non-empty DB result counts as the cache, so a recipe with no stored images asks
    	// the service whenever a connection exists. forceReload skips the cache even when rows
    	// exist.
    	if (this.imagesList.size() != 0 && !forceReload){
    		//DB ergab ein oder mehrere Bilder
    	    this.mWebServiceCallSuccessful = true;
    	   	this.ImagesCount = this.imagesList.size();
    	   	this.mLoadedFromDB = true;
    	} else {
    		// When offline, imagesList keeps whatever the DB returned, ImagesCount keeps its old
    		// value, and the call counts as failed.
    		if (UtilWS.isConnctd(llImageFrame.getContext(), "")){
    			//2. Bilder aus WebService laden 
    			ArrayList<PropertyInfo> propList = new ArrayList<PropertyInfo>(0);
    			    			
    			// The service takes one parameter, recipeID, declared as int though its value is
    			// sent as text.
    			PropertyInfo pInfo = new PropertyInfo();
                pInfo.setName("recipeID");
                pInfo.setValue("" + RecipeID);
                pInfo.setType(int.class);
                propList.add( pInfo );
    
    			SoapObject resultObj = UtilWS.callWS("LoadRecipeImagesFromMediaStorage", propList, false, 0, null, mDB.LoadLoginCredentials());
    			if (resultObj != null) {
    				
    				SoapObject diffGram = (SoapObject) resultObj.getProperty("diffgram");
    				if (diffGram.hasProperty("NewDataSet")) {
    					SoapObject NewDataSet = (SoapObject) diffGram.getProperty("NewDataSet");
    					
    					int recipeCount = NewDataSet.getPropertyCount();
    					// A fresh list replaces the DB result. On a forced reload the recipe's
    					// stored rows are deleted before the new ones are inserted.
    					this.imagesList = new ArrayList<ClsRecipeImage>(recipeCount);
    					//clear old records of this recipe
    					if (forceReload) mDB.DeleteAllImagesFromRecipe(RecipeID);  
    					
    					SoapObject aRecipe = (SoapObject)NewDataSet.getProperty(0);
    					for (int i = 0; i < recipeCount; i++) {
    			            aRecipe = (SoapObject) NewDataSet.getProperty(i);
    			            // Each missing column falls back to an empty string, except User_ID,
    			            // which falls back to "0". The image address is derived from Media_ID
    			            // through UtilWS.getImageUrlFromMediaID, and the same values are
    			            // written to the DB below.
    			            this.imagesList.add(new ClsRecipeImage(aRecipe.hasProperty("Media_ID") ? aRecipe.getPropertyAsString("Media_ID") : "",
    			            										RecipeID,
    			            										UtilWS.getImageUrlFromMediaID(aRecipe.hasProperty("Media_ID") ? aRecipe.getPropertyAsString("Media_ID") : "","3",false),
    			            										aRecipe.hasProperty("UploadDateTime") ? aRecipe.getPropertyAsString("UploadDateTime") : "",
    			            										aRecipe.hasProperty("User_ID") ? aRecipe.getPropertyAsString("User_ID") : "0",
    			            										aRecipe.hasProperty("Nick") ? aRecipe.getPropertyAsString("Nick") : "",
    			            										aRecipe.hasProperty("Description") ? aRecipe.getPropertyAsString("Description") : "",
    			            										aRecipe.hasProperty("Sort") ? aRecipe.getPropertyAsString("Sort") : "",
    			            										aRecipe.hasProperty("isPreparation") ? aRecipe.getPropertyAsString("isPreparation"): "",
    			            										aRecipe.hasProperty("isApproved") ? aRecipe.getPropertyAsString("isApproved") : ""
    			            										));
    			            //als nur die Informl-Version in DB speichern
    			            
    			            mDB.InsertRecipeImage(aRecipe.hasProperty("Media_ID") ? aRecipe.getPropertyAsString("Media_ID") : "",
	            										RecipeID,
	            										UtilWS.getImageUrlFromMediaID(aRecipe.hasProperty("Media_ID") ? aRecipe.getPropertyAsString("Media_ID") : "","3",false),
	            										aRecipe.hasProperty("UploadDateTime") ? aRecipe.getPropertyAsString("UploadDateTime") : "",
	            										aRecipe.hasProperty("User_ID") ? aRecipe.getPropertyAsString("User_ID") : "0",
	            										aRecipe.hasProperty("Nick") ? aRecipe.getPropertyAsString("Nick") : "",
	            										null, //der ImageBLOB 
	            										aRecipe.hasProperty("Description") ? aRecipe.getPropertyAsString("Description") : "",
	            										aRecipe.hasProperty("Sort") ? aRecipe.getPropertyAsString("Sort") : "",
	            										aRecipe.hasProperty("isPreparation") ? aRecipe.getPropertyAsString("isPreparation") : "",
	            										aRecipe.hasProperty("isApproved") ? aRecipe.getPropertyAsString("isApproved") : "",
	            										false);
    			        }
    					
    					// Counted from the rebuilt list, so it equals the number of rows in
    					// NewDataSet.
    					this.ImagesCount = this.imagesList.size();
    				}else{
    					this.ImagesCount = 0;
    				}
    				

    				
    				// Any non-null answer counts as success, even one without rows.
    				this.mWebServiceCallSuccessful = true;
    	        } else {
    	        	//no result
    	        	this.mWebServiceCallSuccessful = false;
    	        }
    		
    		}else{
    			this.mWebServiceCallSuccessful = false;
    		}
        // Reached on every non-cache path, online or not, so showImages does not start a second
        // background refresh from this result.
        this.mLoadedFromDB = false;
    	}
    }
    
    /**
     * Same cache-first flow as the images. The stream address (MediaServiceFileName) is the video's
     * source, in the list and in the stored video row.
     */
    public void getLoadRecipeVideosContent(String RecipeID, Boolean forceReload) {
    	
    	
    	// Unlike the image load, this sets no success or cache flags; showVideos simply draws
    	// whatever videosList holds.
    	mDB = new DB(llVideoFrame.getContext());
    	
    	
    	//1. Videos aus lokaler Datenbank laden, wenn dies nicht explizit untersagt ist (forceReload)
    	this.videosList = mDB.LoadRecipeVideos("" + RecipeID);
    	
    	// A forced reload skips cached rows. When the service fails or the device is offline,
    	// videosList keeps the rows read from the DB and VideosCount stays unchanged.
    	if (this.videosList.size() != 0 && !forceReload){
    		//DB ergab ein oder mehrere Videos
    	   	this.VideosCount = this.videosList.size();
    	} else {
    		if (UtilWS.isConnctd(llVideoFrame.getContext(), "")){
    			//2. Videos aus WebService laden 
    			ArrayList<PropertyInfo> propList = new ArrayList<PropertyInfo>(0);
    			    			
    			PropertyInfo pInfo = new PropertyInfo();
                pInfo.setName("recipeID");
                pInfo.setValue("" + RecipeID);
                pInfo.setType(int.class);
                propList.add( pInfo );
    
    			// Same request shape as the image call, with one recipeID parameter, sent to
    			// LoadRecipeVideosFromMediaStorage.
    			SoapObject resultObj = UtilWS.callWS("LoadRecipeVideosFromMediaStorage", propList, false, 0, null, mDB.LoadLoginCredentials());
    			if (resultObj != null) {
    				
    				SoapObject diffGram = (SoapObject) resultObj.getProperty("diffgram");
    				if (diffGram.hasProperty("NewDataSet")) {
    					SoapObject NewDataSet = (SoapObject) diffGram.getProperty("NewDataSet");
    					
    					int recipeCount = NewDataSet.getPropertyCount();
    					// On a forced reload the recipe's stored video rows are deleted before the
    					// fetched ones are inserted.
    					this.videosList = new ArrayList<ClsRecipeVideo>(recipeCount);
    					//clear old records of this recipe
    					if (forceReload) mDB.DeleteAllVideosFromRecipe(RecipeID);  
    					
    					SoapObject aRecipe = (SoapObject)NewDataSet.getProperty(0);
    					for (int i = 0; i < recipeCount; i++) {
    			            aRecipe = (SoapObject) NewDataSet.getProperty(i);
    			            // Missing columns default to an empty string and User_ID to "0",
    			            // matching the image rows.
    			            this.videosList.add(new ClsRecipeVideo(aRecipe.hasProperty("Media_ID") ? aRecipe.getPropertyAsString("Media_ID") : "",
    			            										RecipeID,
    			            										aRecipe.hasProperty("MediaServiceFileName") ? aRecipe.getPropertyAsString("MediaServiceFileName") : "",
    			            										aRecipe.hasProperty("UploadDateTime") ? aRecipe.getPropertyAsString("UploadDateTime") : "",
    			            										aRecipe.hasProperty("User_ID") ? aRecipe.getPropertyAsString("User_ID") : "0",
    			            										aRecipe.hasProperty("Nick") ? aRecipe.getPropertyAsString("Nick") : "",
    			            										aRecipe.hasProperty("Description") ? aRecipe.getPropertyAsString("Description") : "",
    			            										aRecipe.hasProperty("Sort") ? aRecipe.getPropertyAsString("Sort") : "",
    			            										aRecipe.hasProperty("isPreparation") ? aRecipe.getPropertyAsString("isPreparation"): "",
    			            										aRecipe.hasProperty("isApproved") ? aRecipe.getPropertyAsString("isApproved") : ""
    			            										));
    			            //als nur die Informl-Version in DB speichern
    			            
    			            mDB.InsertRecipeVideo(aRecipe.hasProperty("Media_ID") ? aRecipe.getPropertyAsString("Media_ID") : "",
	            										RecipeID,
	            										aRecipe.hasProperty("MediaServiceFileName") ? aRecipe.getPropertyAsString("MediaServiceFileName") : "",
	            										aRecipe.hasProperty("UploadDateTime") ? aRecipe.getPropertyAsString("UploadDateTime") : "",
	            										aRecipe.hasProperty("User_ID") ? aRecipe.getPropertyAsString("User_ID") : "0",
	            										aRecipe.hasProperty("Nick") ? aRecipe.getPropertyAsString("Nick") : "",
	            										aRecipe.hasProperty("Description") ? aRecipe.getPropertyAsString("Description") : "",
	            										aRecipe.hasProperty("Sort") ? aRecipe.getPropertyAsString("Sort") : "",
	            										aRecipe.hasProperty("isPreparation") ? aRecipe.getPropertyAsString("isPreparation") : "",
	            										aRecipe.hasProperty("isApproved") ? aRecipe.getPropertyAsString("isApproved") : "",
	            										false);
    			        }
    					
    					this.VideosCount = this.videosList.size();
    				}else{
    					this.VideosCount = 0;
    				}
    				

    	        }
    		}
    	}
    }

 // Async Task to access the web service
    private class AsyncCallWSVideos extends AsyncTask<String, Void, Void> {
    	@Override
		protected Void doInBackground(String... params) {
		    // RecipeID is passed as text, and forceReload false lets cached rows be used.
		    getLoadRecipeVideosContent("" + RecipeID, false);
			return null;
		}
    	@Override
		protected void onPostExecute(Void result) {
		    // Runs on the UI thread after the load, so adding views to llVideoFrame is allowed
		    // here.
		    showVideos();
		}
    }
    
    /**
     * Adds one entry per loaded video to llVideoFrame; a tap plays the video in ActVideoView.
     */
    private void showVideos(){
    	
    	// Adds entries without clearing llVideoFrame first, so each call appends its own set.
    	for (int i = 0; i < this.videosList.size(); i++) {
    		// Captured as final so each listener sends its own video's Source.
    		final ClsRecipeVideo video = this.videosList.get(i);
    		TextView tvVideo = new TextView(llVideoFrame.getContext());
    		tvVideo.setText(llVideoFrame.getContext().getResources().getString(R.string.play_video));
    		tvVideo.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The player receives the recipe id, the stream name and the recipe name as
    				// extras.
    				v.getContext().startActivity(new Intent(v.getContext(), ActVideoView.class).putExtra("_recipeID", RecipeID)
    						.putExtra("_mediaServiceFileName", video.Source).putExtra("_recipename", Name));
    			}
    		});
    		llVideoFrame.addView(tvVideo);
    	}
    	
    	
    }
    
    
 // Async Task to access the web service
    private class AsyncCallWSImages extends AsyncTask<String, Void, Void> {
    	@Override
		protected Void doInBackground(String... params) {
		    // Normal load, where cached rows win when present.
		    getLoadRecipeImagesContent("" + RecipeID, false);
			return null;
		}
    	@Override
		protected void onPostExecute(Void result) {
		    // Drawing runs on the UI thread once the background load has finished.
		    showImages();
		}
    }
	
    


    private void showImages(){
    	// A failed load goes to ShowNetworkError. A successful load with zero images draws
    	// nothing.
    	if (this.mWebServiceCallSuccessful) {
    		if (ImagesCount>0){
    			LinearLayout llToAdd;
    			for (int i = 0; i < this.imagesList.size(); i++) {
		            // Each image gets its own centred wrapper layout with right and bottom
		            // padding, appended to llImageFrame.
		            llToAdd = new LinearLayout(llImageFrame.getContext());
		            LinearLayout.LayoutParams layoutParamsTmp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    llToAdd.setLayoutParams(layoutParamsTmp);
				    llToAdd.setPadding(0, 0, 10, 20);
				    llToAdd.setGravity(Gravity.CENTER);
		            
		            WindowManager wm = (WindowManager) llImageFrame.getContext().getSystemService(Context.WINDOW_SERVICE);

		            Display display = wm.getDefaultDisplay();

		            Point size = new Point();
		            // Display.getWidth gives the screen width in pixels, which is used below to
		            // size each image.
		            int screenWidth = display.getWidth();
		            int screenHeight = display.getHeight();
		            
		            
		            ImageView image = new ImageView(llImageFrame.getContext());
		            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

	            	image.setLayoutParams(layoutParams);

	            	image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		            // The full image URL goes into the content description and the uploader's Nick
		            // into the tag.
		            image.setContentDescription(UtilWS.getImageHost() + this.imagesList.get(i).Source);
		            image.setTag(this.imagesList.get(i).Nick);
		            
		            //wir stopfen das Bild hier rein
		            ((GlobalApplicationState) llImageFrame.getContext().getApplicationContext()).getTCImageLoader().display((UtilWS.getImageHost() + this.imagesList.get(i).Source), image,0,true,false);

		            // full screen width, 4:3 aspect ratio
		            image.getLayoutParams().width = screenWidth;
		            // Integer math: a 1080 px wide screen gives 1080 * 3 / 4 = 810 px height, and
		            // widths not divisible by 4 round down.
		            image.getLayoutParams().height = screenWidth * 3 / 4;
		            
		            // Final copies of the loop index and its image, so each listener opens its own
		            // image, also while a background sync refills imagesList.
		            final int imageIndex = i;
		            final ClsRecipeImage shownImage = this.imagesList.get(i);
		            image.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                	if (shownImage != null) {
			                	Intent myIntent = new Intent(llImageFrame.getContext(), ActFullScreenView.class);
			                	myIntent.putExtra("position", imageIndex);
			                	//as it's not possible to pass directly the image, we open the activity again and fetch this image 
			                	myIntent.putExtra("imageID",shownImage.ImageID);
			                	myIntent.putExtra("recipeID", RecipeID);
			                	
			                	llImageFrame.getContext().startActivity(myIntent);
		                	}
		                }
		            });

		            llToAdd.addView(image);
		            
		            
		            llImageFrame.addView(llToAdd);
    			}
    			
    			// Scrolling waits for the next layout pass, because the frame's measured width is
    			// known only after the new images are laid out.
    			if (mImageJustUploaded) {
	            	//Sroll to the right
    				if (this.imagesList.size() > 1){
	        			// The frame's parent must be a HorizontalScrollView, otherwise this cast
	        			// throws.
	        			final HorizontalScrollView hsv = (HorizontalScrollView)llImageFrame.getParent();
						ViewTreeObserver observer = llImageFrame.getViewTreeObserver();
	                    observer.addOnGlobalLayoutListener(
	                        new ViewTreeObserver.OnGlobalLayoutListener() {              
	                            @Override
	                            public void onGlobalLayout() {
	                            	// Removed first so the animation runs on one layout pass only,
	                            	// not on every later one.
	                            	llImageFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                            	// The target is the right end: with a 3240 px frame in a 1080
	                            	// px scroll view, scrollX animates to 2160 over 1000 ms.
	                            	ObjectAnimator a = ObjectAnimator.ofInt(hsv, "scrollX", llImageFrame.getMeasuredWidth() - hsv.getMeasuredWidth());
	        	            		a.setDuration(1000);
	        	            		a.start();
	                            }});
	        		}
        			// Cleared at once, so a later showImages on this object does not scroll again.
        			mImageJustUploaded = false;
	            }
    			
    	    	//Show the option -  TextView 
    			try{
		    		// The hint shows only with more than one image. Exceptions here are logged
		    		// with Mint.logException instead of stopping the drawing.
		    		if (this.imagesList.size() > 1 && mTvRecipeDetailMoreImages != null){
		    			mTvRecipeDetailMoreImages.setVisibility(View.VISIBLE);
		    		} else {
		    			mTvRecipeDetailMoreImages.setVisibility(View.GONE);
		    		}
    			} catch(Exception e) {
	                Mint.logException(e);
    			}
    	    	
    			
    		}
    		
    		// Images shown from the DB are refreshed in the background when online. That refresh
    		// rewrites the DB and imagesList but draws nothing, so the new set appears on the next
    		// load.
    		if (this.mLoadedFromDB){
    			
    			if (UtilWS.isConnctd(llImageFrame.getContext(), "")){
    	            //2. Sync DB
    				new AsyncCallWSUpdateRecipeImagesDBContent().execute();
    	        }
    		}
    		
    	} else {
            //no result
    		ShowNetworkError();
    	}
    }
    



    

    


	
 // Async Task to access the web service
    private class AsyncCallWSUpdateRecipeImagesDBContent extends AsyncTask<String, Void, Void> {
    	@Override
		protected Void doInBackground(String... params) {
		    // forceReload true bypasses the cache, deletes this recipe's stored image rows and
		    // refetches them. There is no onPostExecute, so nothing is redrawn.
		    getLoadRecipeImagesContent("" + RecipeID, true);
			return null;
		}
    }
    
 // Async Task to access the web service
    private class AsyncCallWSUpdateRecipeVideoDBContent extends AsyncTask<String, Void, Void> {
    	@Override
		protected Void doInBackground(String... params) {
		    getLoadRecipeVideosContent("" + RecipeID, true);
			return null;
		}
    }
    
    private void ShowNetworkError(){
    }
	
}
