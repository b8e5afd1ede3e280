/*
 * Uploads a recipe photo as a multipart POST and, on success, reloads the recipe's image list from
 * the web service into the local database, then reopens the recipe detail screen. startUpload
 * stores the file path, comment and two flags in fields that FotoUploadTask reads on its worker
 * thread. When the server body equals "success", the task's onPostExecute starts
 * AsyncCallWSRefreshImages. That refresh deletes the recipe's cached image rows, fetches them
 * again over SOAP, inserts them, and then opens ActRecipeDetail with a flag that marks a fresh
 * upload. Three static helpers turn a content Uri into a file path for different API levels.
 */
package de.jaldezo.kochrezepte;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class UtilFotoUpload {

	private Context mContext;
	/**
	 * mFilePath and the fields below are read by FotoUploadTask in doInBackground, so they must be
	 * assigned before execute, as startUpload does.
	 */
	String mFilePath;
	String mImageComment;
	Boolean mJaldeZoWall;
	Boolean mPreparation;
	FotoUploadTask mFotoUplTask;
	/**
	 * This one recipe id is used in the upload form field, in the refresh SOAP call and as the
	 * detail screen extra.
	 */
	int mRecipeID = 0;
	int serverResponseCode = 0;
	ProgressDialog dialog = null;
	String upLoadServerUri = null;
	
	public UtilFotoUpload(Context c, int recipeID){
		
		this.mContext = c;
		this.mFilePath = "";
		this.mRecipeID = recipeID;
		this.upLoadServerUri = "http://upload-gateway.example/RecipeImageUpload.aspx";
	}
	
	public void startUpload(String filePath, String imageComment, Boolean jaldeZoWall, Boolean preparation){

		this.mFilePath = filePath;
		this.mImageComment = imageComment;
		this.mJaldeZoWall = jaldeZoWall;
		this.mPreparation = preparation;
		
		new FotoUploadTask().execute();
	}
	
	
	/**
	 * Runs only the refresh-then-navigate step, without uploading anything.
	 */
	public void doImageRefreshAndCallRecipeDetailActivity(){
		AsyncCallWSRefreshImages task = new AsyncCallWSRefreshImages();
		task.execute();
	}
	
	// hochgeladene bilder neu rausholen
	
	private class AsyncCallWSRefreshImages extends
	AsyncTask<String, Void, Void> {


		@Override
		protected Void doInBackground(String... params) {
			
			// The database and SOAP work runs here, off the main thread; navigation waits for
			// onPostExecute.
			getLoadRefreshImages();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			  Intent intent = new Intent(mContext, ActRecipeDetail.class);
			  // If ActRecipeDetail is already on the back stack, the activities above it are
			  // closed instead of a second copy being stacked.
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  intent.putExtra("_recipeId", mRecipeID);
			  intent.putExtra("_imageJustUploaded", true);
			  mContext.startActivity(intent);
		}
		
	}
	
	private void getLoadRefreshImages(){
		
		DB mDbHelper = new DB(this.mContext);
		// The local rows are deleted before the web call, so a null response leaves this recipe
		// with no cached images.
		mDbHelper.DeleteAllImagesFromRecipe(mRecipeID+"");
		
		ArrayList<PropertyInfo> paramsList = new ArrayList<PropertyInfo>();
		
		PropertyInfo pi = new PropertyInfo();
        pi.setName("recipeID");
        pi.setValue(mRecipeID + "");
        pi.setType(int.class);
        paramsList.add(pi);
        
        // The SOAP call sends login credentials taken from the local database.
        SoapObject recipes = UtilWS.callWS("LoadRecipeImagesFromMediaStorage", paramsList, false, 0, null, mDbHelper.LoadLoginCredentials()); 

		if (recipes != null){
			
			SoapObject schemaObj = (SoapObject) recipes.getProperty("diffgram");
			
			// When the diffgram has no NewDataSet element, nothing is inserted.
			if (schemaObj.hasProperty("NewDataSet")){
				
				SoapObject resObj = (SoapObject) schemaObj.getProperty("NewDataSet");
				
				int numResults = resObj.getPropertyCount();

                int i = 0;

				SoapObject test = (SoapObject) resObj.getProperty(i);

				for (i = 0; i < numResults; i++) {
					
					SoapObject rb = (SoapObject) resObj.getProperty(i);
					

					
					String imageID = "";
					// Each column is optional and falls back to an empty string, except User_ID,
					// which falls back to "0".
					if (rb.hasProperty("Media_ID")){
						imageID = rb.getPropertyAsString("Media_ID");
					}
					
					// The URL is built from Media_ID even when that value is empty.
					String imageURL = UtilWS.getImageUrlFromMediaID(imageID, "3", false);
					
					String imageUploadDate = "";
					if (rb.hasProperty("UploadDateTime")){
						imageUploadDate = rb.getPropertyAsString("UploadDateTime");
					}
					
					String uploaderID = "0";
					if (rb.hasProperty("User_ID")){
						uploaderID = rb.getPropertyAsString("User_ID");
					}
					
					String uploaderName = "";
					if (rb.hasProperty("Nick")){
						uploaderName = rb.getPropertyAsString("Nick");
					}
					
					String imageComment = "";
					if (rb.hasProperty("Description")){
						imageComment = rb.getPropertyAsString("Description");
					}
					
					String imageSort = "";
					if (rb.hasProperty("Sort")){
						imageSort = rb.getPropertyAsString("Sort");
					}
					
					String isPreparation = "";
					if (rb.hasProperty("isPreparation")){
						isPreparation = rb.getPropertyAsString("isPreparation");
					}
					
					String isApproved = "";
					if (rb.hasProperty("isApproved")){
						isApproved = rb.getPropertyAsString("isApproved");
					}
					boolean caughtUp = false;

					// The seventh column is always null and caughtUp is always false for rows
					// loaded here.
					mDbHelper.InsertRecipeImage(imageID, "" + mRecipeID, imageURL, imageUploadDate, uploaderID, uploaderName, null, imageComment, imageSort, isPreparation, isApproved, caughtUp);
				}

		}//hasproperty
		}//schemaobject
	}
	
	
	
	
	
	
	
	
	//Fotoupload
	
	public class FotoUploadTask extends AsyncTask<Object, Integer, Void> {
		/**
		 * Created in onPreExecute on the main thread; onProgressUpdate and setProgressTitle both
		 * use it.
		 */
		public ProgressDialog dialog;
		public String responseHeader;
		public String responseBody;
	    HttpMultipartClient httpMultipartClient = new HttpMultipartClient(UtilWS.getServerUrl().replace("http://","").replace("https://",""), "/RecipeImageUpload.aspx", UtilWS.getServerUrl().toLowerCase().indexOf("https://")>=0);

		  /**
		   * Exceptions from setMessage are logged through Mint instead of being thrown to the
		   * caller.
		   */
		  public void setProgressTitle(String title) {
			  try{
		        this.dialog.setMessage(title);
			  }
			    	catch(Exception ex)
		    	{
		    		com.splunk.mint.Mint.logException(ex);
		    	}
		   }

		@Override
		protected void onPreExecute() {
			
			// The dialog cannot be cancelled or dismissed by an outside touch, so it stays up
			// until onPostExecute closes it.
			dialog = new ProgressDialog(mContext);
			dialog.setMessage("Lade hoch...");
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Object... params) {
		
			
			try {
		     		FileInputStream file;
					
					
					try {

						DB mDbHelper = new DB(mContext);
						String[] loginCredentials = mDbHelper.LoadLoginCredentials();

						
						file = new FileInputStream(mFilePath);
	
		     			// Builds an HTTP Basic header: "user:password" is Base64-encoded without
		     			// line breaks and prefixed with "Basic ".
		     			String toEncode = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD";
			     		String Coded_Data = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
			     		String AuthString = "Basic " + Coded_Data;
		     			
						httpMultipartClient.setRequestMethod("POST");
						
						httpMultipartClient.addHeader("Authorization", AuthString);
						// loginCredentials[0] is sent as ucUser and loginCredentials[1] as
						// ucToken.
						httpMultipartClient.addHeader("ucUser",loginCredentials[0]);
						httpMultipartClient.addHeader("ucToken",loginCredentials[1]);
				
						// The file length is taken from available() on the freshly opened stream.
						httpMultipartClient.addFile("filename.jpg", file, file.available());
						httpMultipartClient.addField("recipeID", mRecipeID + "");
						// A null comment becomes the text "null" before filtering, because of the
						// string concatenation.
						httpMultipartClient.addField("imageComment", characterFilter(mImageComment + ""));
						// The Boolean flags are sent as "true" or "false", or as "null" if they
						// were never set.
						httpMultipartClient.addField("jaldeZoWall", mJaldeZoWall + "");
						httpMultipartClient.addField("preparation", mPreparation +"");
						httpMultipartClient.addField("mediaType", "0");
				    	httpMultipartClient.send(this);
				    	
				    	
					} catch (FileNotFoundException e) {
						// shown by onPostExecute: a Toast needs the main thread
						responseBody = mContext.getResources().getString(R.string.upload_error_long);
                        com.splunk.mint.Mint.logException(e);
					}
					
	              } catch (IOException e) {
	            	  // Setting responseBody here marks a local failure, and onPostExecute shows
	            	  // that text instead of the server's reply.
	            	  responseBody = mContext.getResources().getString(R.string.upload_error_long);
                      com.splunk.mint.Mint.logException(e);
	              } 
			
	        // Publishes 100 whether or not the upload succeeded, so the bar fills before the
	        // dialog is dismissed.
	        publishProgress(100);
		    return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			this.dialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			
			try{
			    dialog.dismiss();

			    // Only an exact "success" body counts as success. A null body throws inside the
			    // try, and the exception is logged with no Toast shown.
			    if (httpMultipartClient.getResponseBody().equals("success")){

			    	Toast.makeText(mContext, mContext.getResources().getString(R.string.upload_success), Toast.LENGTH_LONG).show();

			    	AsyncCallWSRefreshImages task = new AsyncCallWSRefreshImages();
					task.execute();


                } else {
                    // A local error message set in doInBackground takes priority; otherwise the
                    // generic error text is shown with the server body appended.
                    Toast.makeText(mContext, responseBody != null ? responseBody : mContext.getResources().getString(R.string.upload_error) + httpMultipartClient.getResponseBody(), Toast.LENGTH_LONG).show();

                }
            } catch (Exception ex)
            {
                com.splunk.mint.Mint.logException(ex);
            }
        }

        /**
         * Strips <, > and double quotes, and returns "" for null; for example, a"<b>" becomes ab.
         */
        private String characterFilter(String incoming){

            if (incoming != null)
                return incoming.replace("<", "").replace(">", "").replace("\"", "");
            return "";
        }
    }
	
  // Retrieve the real path from the URI
  @SuppressLint("NewApi")
public static String getRealPathFromURI_API19(Context context, Uri uri){
   // Takes a document id such as "image:37", keeps the part after the first colon ("37"), and
   // queries MediaStore images for the DATA column of that _ID. Any exception, including an id
   // with no colon, falls back to the API 11–18 lookup.
   String filePath = "";
   try{    
    String wholeID = DocumentsContract.getDocumentId(uri);

    // Split at colon, use second item in the array
    String id = wholeID.split(":")[1];

    String[] column = { MediaStore.Images.Media.DATA };     

    // where id is equal to             
    String sel = MediaStore.Images.Media._ID + "=?";

    Cursor cursor = context.getContentResolver().
                              query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                        column, sel, new String[]{ id }, null);

    String filePathV = ""; 
    int columnIndex = cursor.getColumnIndex(column[0]);

    // With no matching row the result is an empty string, while the fallback returns null in that
    // case.
    if (cursor.moveToFirst()) {
       filePathV = cursor.getString(columnIndex);
    }
    cursor.close();    
    filePath = filePathV;
   }
   catch(Exception e){
    filePath = getRealPathFromURI_API11to18(context,uri);
   }
   return filePath;
  }
   
  // Retrieve the real path from the URI
  public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
      String result = null;
      String[] proj = { MediaStore.Images.Media.DATA };
      // loadInBackground runs the query synchronously on the calling thread.
      CursorLoader cursorLoader = new CursorLoader(
              context, 
              uri, proj, null, null, null);        
      // This returns null when the loader yields no cursor or no row.
      Cursor cursor = cursorLoader.loadInBackground();

      if(cursor != null){
         int column_index = 
         cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
         if (cursor.moveToFirst())
            result = cursor.getString(column_index);
         cursor.close();
      }
      return result;
}
   
  // Retrieve the real path from the URI
  public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri){
      // Queries the Uri directly through the ContentResolver and returns the DATA column of the
      // first row.
      String[] proj = { MediaStore.Images.Media.DATA };
      @SuppressWarnings("deprecation")
	Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(column_index);

  }
}
