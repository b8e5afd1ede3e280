/*
 * A fragment that shows a recipe's comments in a tab and lets the user post a new one.
 * onCreateView reads the recipe id argument and keeps the title view of the second tab. If a
 * network is available, it starts AsyncCallWSLoadCommentList; otherwise it offers going back or to
 * the main screen. It then inflates a layout whose send button starts AsyncCallWSCreateComment.
 * The background tasks call the SOAP methods, which set commentsList and the success flags. On the
 * UI thread, onPostExecute then calls showComments or showCommentCreated, which read those flags.
 * A successful post hides the input and reloads the list.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class FragRecipeCommentList extends Fragment {
  /**
   * Replaced as a whole on the background thread by getLoadRecipeCommentListContent, and read by
   * showComments on the UI thread after the task finishes. A failed load keeps the previous list.
   */
  private ArrayList<ClsComment> commentsList = new ArrayList<ClsComment>(); 
  /**
   * Written in doInBackground and read in showComments. It starts false, so a load that never
   * completes is treated as failed.
   */
  private Boolean mGetCommentsSuccessful = false;
  private Boolean mCreateCommentSuccessful = false;
  private ListView mListview;
  private ArrayAdapterComment mAdapter;
  /**
   * Holds whichever dialog was shown last. Each new dialog overwrites it, so onDestroy dismisses
   * only the most recent one.
   */
  private Dialog mDialog;
  private TabHost mTabHost;
  private TabWidget mWidget;
  private LinearLayout mTabView;
  private TextView mTabTitle;
  private String mNewCommentText;
  /**
   * Set from the "_recipeId" argument. It stays 0 when the fragment has no arguments.
   */
  private int mRecipeId;
  private int mRecipeID;
  /**
   * Dismissed in onDestroy together with mDialog when it is non-null.
   */
  public Dialog mDialogAA;
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Mint.leaveBreadcrumb("FragRecipeCommentList");
    Bundle arguments = getArguments();
    if (arguments != null) {
      mRecipeId = arguments.getInt("_recipeId");
    }
    // The tab host comes from the hosting activity, not from this fragment's layout. The casts
    // assume tab index 1 is a LinearLayout whose second child is a TextView, and they throw if the
    // layout differs.
    mTabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
    mWidget = mTabHost.getTabWidget();
    mTabView = (LinearLayout)mWidget.getChildTabViewAt(1);
    mTabTitle = (TextView)mTabView.getChildAt(1);
    String tabName = (String)mTabTitle.getText();
    
    // Kommentare laden
    if(UtilWS.isConnctd(getActivity(), getResources().getString(R.string.no_network_available))==true){
      // The load starts before the container check, so it runs even when no view is returned.
      // showComments later finds its views through the activity.
      new AsyncCallWSLoadCommentList().execute();
    }else{
      // No network: the dialog lets the user finish the activity or return to ActMain.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getResources().getString(R.string.network_problems));
      builder.setMessage(getResources().getString(R.string.no_network_available));
      builder.setNegativeButton(getResources().getString(R.string.go_back), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              finishActivity();
          }
      });
      builder.setPositiveButton(getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent nextScreen = new Intent(builder.getContext(), ActMain.class);
            // add next line to prevent navigating back to this screen
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextScreen);
        }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
      // Stored so onDestroy can dismiss the dialog if the fragment goes away while it is showing.
      mDialog = dialog;
    }

   
    // With no container there is nothing to attach the layout to, so no view is created.
    if (container == null) {
      return null;
    }else{
      LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.recipe_detail_view_comments, container, false);
      ImageView OK = (ImageView) layout.findViewById(R.id.button_send_comment);
      OK.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          
          // The field is looked up through the activity, so it must be in the window by the time
          // the button is clicked.
          EditText addCommentField = (EditText)getActivity().findViewById(R.id.edit_comment);
          mNewCommentText = addCommentField.getText().toString();
          // Only a zero-length text is rejected. Text made of spaces alone passes and is sent.
          if(mNewCommentText.length()==0){
            Toast.makeText(v.getContext(), getActivity().getResources().getString(R.string.commentform_validation), Toast.LENGTH_SHORT).show();
          }else{
            if(UtilWS.isConnctd(v.getContext(), getResources().getString(R.string.no_network_available))==true){
              @SuppressWarnings("rawtypes")
              AsyncTask task = new AsyncCallWSCreateComment().execute();
            }else{
              // Offline: the dialog's retry checks the connection again and sends only if it is
              // now available. mNewCommentText still holds the text from this click.
              AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
              builder.setTitle(getResources().getString(R.string.network_problems));
              builder.setMessage(getResources().getString(R.string.comment_save_error));
              builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if(UtilWS.isConnctd(builder.getContext(), getResources().getString(R.string.no_network_available))==true){
                      @SuppressWarnings("rawtypes")
                      AsyncTask task = new AsyncCallWSCreateComment().execute();
                    }
                  }
              });
              builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) { }
              });
              AlertDialog dialog = builder.create();
              dialog.show();
              mDialog = dialog;
            }

            // The field can be cleared right after the task starts because the text was already
            // copied into mNewCommentText, which the task reads in the background.
            addCommentField.setText(null);
            ((GlobalApplicationState)getActivity().getApplication()).doTracking(getActivity().getApplication().getResources().getString(R.string.track_detail_view_comments),
                                                                                "Kommentar eintragen", "RecipeID: " + mRecipeId);
          }

        }
      });
      
      ((GlobalApplicationState)getActivity().getApplication()).doTrackingScreen(getActivity().getResources().getString(R.string.track_detail_view_comments));
      return layout;
    }
  }

  
  @Override
  public void onDestroy(){
    try{
      if(mDialog != null)mDialog.dismiss();
      if(mDialogAA != null)mDialogAA.dismiss();
    }catch(Exception e){
      Mint.logException(e);
    }
    super.onDestroy();
  }


  //Asynctask Comments Laden
  private class AsyncCallWSLoadCommentList extends AsyncTask<String, Void, Void> {

      /**
       * Built when the task object is constructed on the UI thread, so getActivity must be
       * non-null when a load is started.
       */
      CustomProgressDialog mDialog = new CustomProgressDialog(getActivity(), getResources().getString(R.string.recipecomments_load)); 


      @Override
      protected void onPreExecute() {
          this.mDialog.show();
          // Publishes the progress dialog to the outer mDialog, so onDestroy can dismiss it while
          // loading.
          FragRecipeCommentList.this.mDialog = mDialog; 
      }

      @Override
      protected Void doInBackground(String... params) {
          // Runs off the UI thread. The outcome reaches onPostExecute only through commentsList
          // and mGetCommentsSuccessful.
          getLoadRecipeCommentListContent(""+mRecipeId);
          return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Dismissal sits in a try because the window may already be gone; a failure is logged
        // instead of stopping showComments.
        if (this.mDialog.isShowing()) {
          try{
            this.mDialog.dismiss();
          }catch(Exception e){
            Mint.logException(e);
          }

        }
        // Nothing to show once the user has left the screen.
        if (getActivity() != null) showComments();
      }
  }

  /**
   * Reads diffgram.NewDataSet, which has one child per comment, and uses "" for any missing field
   * ("0", anonymous, for a missing UserID).
   * For example, 3 children give a list of 3 comments. A diffgram without NewDataSet gives an
   * empty list and still counts as success. A null response marks failure and keeps the previous
   * list.
   */
  public void getLoadRecipeCommentListContent(String recipeID) {
    ArrayList<PropertyInfo> arPropertyInfo = new ArrayList<PropertyInfo>();

    PropertyInfo recipeIDInfo = new PropertyInfo();
    recipeIDInfo.setName("recipeID");
    recipeIDInfo.setValue(""+recipeID);
    // The id is sent as a string value but declared as int for the SOAP serializer.
    recipeIDInfo.setType(int.class);
    arPropertyInfo.add(recipeIDInfo);

    // The stored login credentials travel with the request even for this read-only call.
    SoapObject response = UtilWS.callWS("LoadRecipeCommentList", arPropertyInfo, false, 0, null, new DB(getActivity()).LoadLoginCredentials());
        
    if (response!= null) {
      // The result is read from the diffgram child, cast to SoapObject, with each comment under
      // NewDataSet.
      SoapObject response2 = (SoapObject)response.getProperty("diffgram");
      if(response2.hasProperty("NewDataSet")){
          SoapObject newDataSet = (SoapObject)response2.getProperty("NewDataSet");      
          int count = newDataSet.getPropertyCount();
          SoapObject firstObject = (SoapObject)newDataSet.getProperty(0);
            // The list is replaced, not appended to, and sized to the number of children.
            this.commentsList = new ArrayList<ClsComment>(count);
            for (int i = 0; i<count; i++) {
                SoapObject item = (SoapObject)newDataSet.getProperty(i);
          
                    ClsComment comment = new ClsComment(
                    item.hasProperty("CommentID")?item.getPropertyAsString("CommentID"):"",
                    item.hasProperty("Comment")?item.getPropertyAsString("Comment"):"",
                    item.hasProperty("CommentDate")?item.getPropertyAsString("CommentDate"):"",
                    item.hasProperty("UserID")?item.getPropertyAsString("UserID"):"0",
                    item.hasProperty("nick")?item.getPropertyAsString("nick"):"",
                    item.hasProperty("Image")?item.getPropertyAsString("Image"):"",
                    item.hasProperty("ImageVerified")?item.getPropertyAsString("ImageVerified"):"");
                    this.commentsList.add(comment);
            } //for
      }else
        this.commentsList = new ArrayList<ClsComment>(0);
       // Success is set both for a filled list and for an empty one, so showComments shows the
       // empty-list text rather than the network dialog.
       mGetCommentsSuccessful = true;
      
     } else {
       mGetCommentsSuccessful = false;
     }
  }
  
  /**
   * Runs on the UI thread from onPostExecute, only while the fragment is attached.
   */
  private void showComments(){
    if(mGetCommentsSuccessful == true){
      mAdapter = new ArrayAdapterComment(getActivity(), commentsList, this);
      mListview = (ListView)getActivity().findViewById(R.id.listviewComments);
      // The list view is optional: when it is missing, images still load and the count is still
      // stored.
      if (mListview != null) mListview.setAdapter(mAdapter);
      // Image mit LazyLoading laden
      for (ClsComment comment : commentsList) {
        // Each comment loads its own image and is given the adapter, so the row can refresh once
        // its image arrives.
        comment.loadImage(mAdapter);
      }

      // An empty result replaces the comment text view with the "no comments" message.
      if(commentsList.size()==0){
        TextView textview = (TextView) getActivity().findViewById(R.id.recipeDetailViewCommentList);
        if(textview!=null) textview.setText(getActivity().getResources().getString(R.string.commentlist_empty));
      }
      mTabTitle.setText(getActivity().getResources().getString(R.string.comments));
      mTabTitle.setText(getActivity().getString(R.string.comments));
      ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(""+mRecipeId);
      
      // Stores the fetched comment count for this recipe in the local database. For example, 3
      // comments store 3.
      new DB(getActivity()).UpdateRecipeCommentCount(mRecipeId, commentsList.size());
    }else{
      // A failed load offers the same two ways out as the offline dialog in onCreateView.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getResources().getString(R.string.network_problems));
      builder.setMessage(getResources().getString(R.string.no_network_available));
      builder.setNegativeButton(getResources().getString(R.string.go_back), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              finishActivity();
          }
      });
      builder.setPositiveButton(getResources().getString(R.string.homepage), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              Intent nextScreen = new Intent(builder.getContext(), ActMain.class);
              // add next line to prevent navigating back to this screen
              nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(nextScreen);
          }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
      mDialog = dialog;
    }
  }
  
  private void finishActivity(){
    getActivity().finish();
  }
  
  //Asynctask Comment Erstellen
  private class AsyncCallWSCreateComment extends AsyncTask<String, Void, Void> {

      @Override
      protected Void doInBackground(String... params) {
          // mNewCommentText is read here on the background thread, so the text sent is the text
          // from the last send click.
          getCreateRecipeCommentContent(""+mRecipeId, mNewCommentText);
          return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // When the fragment is detached, no result is shown.
        if (getActivity() != null) showCommentCreated();
      }
                
  }
  
  /**
   * Posts the comment through the SOAP service and records the outcome in mCreateCommentSuccessful
   * for showCommentCreated.
   */
  public void getCreateRecipeCommentContent(String recipeID, String comment) {
          ArrayList<PropertyInfo> arPropertyInfo = new ArrayList<PropertyInfo>();

          
          PropertyInfo recipeIDInfo = new PropertyInfo();
          recipeIDInfo.setName("recipeID");
          recipeIDInfo.setValue(""+recipeID);
          recipeIDInfo.setType(int.class);
          arPropertyInfo.add(recipeIDInfo);
          
          PropertyInfo commentInfo = new PropertyInfo();
          commentInfo.setName("comment");
          commentInfo.setValue(""+comment);
          commentInfo.setType(String.class);
          arPropertyInfo.add(commentInfo);
          
          String method = "CreateRecipeComment";
          String[] loginCredentials = new DB(getActivity()).LoadLoginCredentials();
          // A first credential entry of two or more characters selects the registered-user method.
          // An empty or one-character entry keeps the anonymous method, and the credentials are
          // passed either way.
          if (loginCredentials != null &&
              loginCredentials[0].length() >= 2){ //Registrierte User
            method = "CreateRecipeCommentAsUser";
          }
          SoapObject response = UtilWS.callWS(method, arPropertyInfo, false, 0, null, loginCredentials);
          
          if (response != null) {
            // Any non-null response counts as success. Its content is not inspected.
            mCreateCommentSuccessful = true;
          } else {
            mCreateCommentSuccessful = false;
          }
  }
  
  /**
   * On success the button and field are hidden and the keyboard is closed, which allows one
   * comment per view. The list is then reloaded, which also updates the stored count.
   */
  private void showCommentCreated(){
    if(mCreateCommentSuccessful == true){
      ImageView OK = (ImageView) getActivity().findViewById(R.id.button_send_comment);
      OK.setVisibility(View.GONE);
      EditText addCommentField = (EditText)getActivity().findViewById(R.id.edit_comment);
      addCommentField.setVisibility(View.GONE);
      InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(addCommentField.getWindowToken(), 0);
      // Kommentare neu laden
      new AsyncCallWSLoadCommentList().execute();
    }else{
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getResources().getString(R.string.network_problems));
      builder.setMessage(getResources().getString(R.string.comment_save_error));
      builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if(UtilWS.isConnctd(builder.getContext(), getResources().getString(R.string.no_network_available))==true){
              // Retry sends mNewCommentText again. It still holds the text, because only the input
              // field was cleared.
              AsyncTask task = new AsyncCallWSCreateComment().execute();
            }
          }
      });
      builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) { }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
      mDialog = dialog;
    }
  }
}
