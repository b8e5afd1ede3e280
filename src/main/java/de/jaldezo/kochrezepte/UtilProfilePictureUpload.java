/*
 * Uploads a profile picture from a file Uri as a multipart POST. On success it deletes the local
 * file, drops Picasso's cached copy of the user's picture, broadcasts a media scan for the Uri,
 * and returns to ActUserSettings. startUpload stores the Uri, and FotoUploadTask reads it on its
 * worker thread. The task shows a progress dialog in onPreExecute and closes it in onPostExecute.
 */
package de.jaldezo.kochrezepte;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UtilProfilePictureUpload {

	private Context mContext;
	Uri mImageUri;
	String mPostContentText;
	int mPostCategoryID;
	int mParentPostID;
	int mEditPostID;
	FotoUploadTask mFotoUplTask;
	int serverResponseCode = 0;
	ProgressDialog dialog = null;
	
	public UtilProfilePictureUpload(Context c){
		
		this.mContext = c;
	}
	
	public void startUpload(Uri imageUri){

		this.mImageUri = imageUri;
		
		new FotoUploadTask().execute();
	}
	
	public class FotoUploadTask extends AsyncTask<Object, Integer, Void> {
		public ProgressDialog dialog;
		public String responseHeader;
		public String responseBody;
	    /**
	     * Host and HTTPS flag come from the server URL the same way as the recipe photo upload,
	     * but the target path is the profile endpoint.
	     */
	    HttpMultipartClient httpMultipartClient = new HttpMultipartClient(UtilWS.getServerUrl().replace("http://","").replace("https://",""), "/ProfilePictureUpload.aspx", UtilWS.getServerUrl().toLowerCase().indexOf("https://")>=0);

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

						
						// The Uri's path component is used directly as a file path, so only
						// file-style Uris point at a readable file.
						file = new FileInputStream(mImageUri.getPath().toString());
	
		     			String toEncode = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD";
			     		String Coded_Data = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
			     		String AuthString = "Basic " + Coded_Data;
		     			
						httpMultipartClient.setRequestMethod("POST");
						
						httpMultipartClient.addHeader("Authorization", AuthString);
						httpMultipartClient.addHeader("ucUser",loginCredentials[0]);
						httpMultipartClient.addHeader("ucToken",loginCredentials[1]);
				
						// The length comes from File.length() cast to int.
						httpMultipartClient.addFile("filename1.jpg", file, (int) new File(mImageUri.getPath()).length());
				    	httpMultipartClient.send(this);

						
					} catch (FileNotFoundException e) {
						// Local failures are only logged and responseBody stays null, so
						// onPostExecute judges the result only from the server body.
						e.printStackTrace();
                        com.splunk.mint.Mint.logException(e);
					}
					
	              } catch (IOException e) {
					e.printStackTrace();
                      com.splunk.mint.Mint.logException(e);
	              }
			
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

			    // Unlike the recipe upload, any body that starts with "success" is accepted.
			    if (httpMultipartClient.getResponseBody().startsWith("success")){





					File file = new File(mImageUri.getPath());
					// The result of the delete is not checked before continuing.
					boolean deleted = file.delete();
					// The picture's URL stays the same, so Picasso's cached copy of the old one goes.
					com.squareup.picasso.Picasso.with(mContext).invalidate(UtilWS.getUserImageUrlFromUserID(new DB(mContext).LoadLoginCredentials()[0], 5, true));

					// Asks the media scanner to rescan the Uri after the file has been deleted.
					Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent2.setData(mImageUri);
					mContext.sendBroadcast(intent2);

					 Intent myIntent = new Intent(mContext, ActUserSettings.class);


					// If ActUserSettings is already on the back stack, the activities above it are
					// closed.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					mContext.startActivity(myIntent);


			    	Toast.makeText(mContext, "Dein Profilbild wurde erfolgreich hochgeladen", Toast.LENGTH_LONG).show();


			    	
			    	
	        	}else{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.upload_error) + httpMultipartClient.getResponseBody(), Toast.LENGTH_LONG).show();

			    }
			} catch (Exception ex)
			{
				ex.printStackTrace();
                com.splunk.mint.Mint.logException(ex);
			}
		}

		private String characterFilter(String incoming){

			if (incoming != null)
				return incoming.replace("<","").replace(">","").replace("\"","");
			return "";
		}
	}



}
