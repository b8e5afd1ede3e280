/*
 * Turns a list of comment objects into list rows that show the author picture, a nickname, a
 * timestamp cut to minutes and the comment text, plus a report button on each row. Pressing the
 * button opens a confirmation dialog and hands it to the owning fragment. Confirming stores the
 * row's comment ID in the shared field mReportCommentID and then starts a background task that
 * reads that field and calls the report web service. The field must therefore be set before the
 * task is executed. Without a network connection the app returns to ActMain instead of reporting.
 */
package de.jaldezo.kochrezepte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.serialization.PropertyInfo;

/**
 * Adapter for comments of the CommentListFragment
 * 
 */
public class ArrayAdapterComment extends ArrayAdapter<ClsComment>{
	private final Context context;
    private final ArrayList<ClsComment> values;
    private String commentTitle;
    /**
     * Written by the confirm handler just before the task starts, and read in doInBackground, so
     * it holds the ID of the most recently confirmed report.
     */
    private int mReportCommentID;
    private FragRecipeCommentList mFrcl;

    
	/**
	 * The same list is passed to the superclass and kept here, so getItem and getView read the
	 * items the base adapter counts.
	 */
	public ArrayAdapterComment(Context context, ArrayList<ClsComment> values, FragRecipeCommentList frcl) {
		super(context, R.layout.comment_list_fragment, values);
		this.context = context;
		this.values = values;
		mFrcl = frcl;
	}

	@Override
	public ClsComment getItem(int position) {
		return values.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ClsComment comment = values.get(position);
		ViewHolder holder;

		// Child views are looked up only when a row is first inflated; recycled rows get them back
		// from the ViewHolder stored in their tag.
		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			convertView = vi.inflate(R.layout.comment_list_fragment, parent,
					false);
			holder = new ViewHolder();
			holder.mImageView = (CustomCircledImageView) convertView.findViewById(R.id.userImage);
			holder.mCommentTime = (TextView) convertView.findViewById(R.id.textViewCommentTitleTime);
			holder.mCommentTitle = (TextView) convertView.findViewById(R.id.textViewCommentTitle);
			holder.mCommentText = (TextView) convertView.findViewById(R.id.textViewComment);
			holder.mCommentReport = (Button) convertView.findViewById(R.id.buttonReportComment);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		convertView.setId(values.get(position).CommentID);
		//Fill comment table view/list element
		commentTitle = "";
		// This pattern yields 19 characters, two-digit day and month, four-digit year, then hours,
		// minutes and seconds.
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
		// If the date cannot be formatted, the exception is logged and the title stays empty, so
		// the time label of this row is emptied.
		try{
			commentTitle = dateFormat.format(values.get(position).CommentDate);			
		}catch(Exception ex){
			Mint.logException(ex);
		}
		String commentNick = getContext().getString(R.string.somebody);
		// A nick of zero or one character shows the localized "somebody" text instead.
		if(values.get(position).Nick.length()>1)
			commentNick = values.get(position).Nick;
		// The image is set in both branches, so a recycled row never keeps the previous comment's
		// picture.
		if(comment.getImage()!=null)//Fill image view with display image
			holder.mImageView.setImageBitmap(comment.getImage());
		else//Fill image view with default image
			holder.mImageView.setImageResource(R.drawable.ic_chef);
		// Cutting the 19-character string to 16 keeps the date, hours and minutes and drops ":ss".
		if(commentTitle.length()>16)//Shorten date
			commentTitle = commentTitle.substring(0, 16);
		// An empty title, left by a failed format, stays empty; otherwise it becomes "<at>
		// dd.MM.yyyy HH:mm <oclock>:".
		if(commentTitle.length()>1){
			commentTitle = getContext().getString(R.string.at)+" "+commentTitle+" "+getContext().getString(R.string.oclock)+":";
		}
		holder.mCommentTime.setText(commentTitle);
		holder.mCommentTitle.setText(commentNick);
		holder.mCommentText.setText(values.get(position).Comment);
		
		//Report clicked on
		holder.mCommentReport.setTag(values.get(position).CommentID);
		// The listener is replaced on every bind and reads the ID from the button tag, so a
		// recycled row reports the comment it shows now.
		holder.mCommentReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int buttonTag = (int) v.getTag();
				//Ask user for confirmation
				final AlertDialog.Builder reportCommentDialog = new AlertDialog.Builder(context);
				reportCommentDialog.setMessage(context.getResources().getString(R.string.report_comment)).setTitle(context.getResources().getString(R.string.report_comment_sure));
				//Report
				reportCommentDialog.setPositiveButton(context.getResources().getString(R.string.report_comment), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Kept in the adapter field because the background task takes no arguments
						// and reads the ID from there.
						mReportCommentID = buttonTag;
						// When there is no connection, no report is sent and ActMain is started
						// with CLEAR_TOP instead.
						if(UtilWS.isConnctd(context, context.getResources().getString(R.string.no_network_available)))
								new AsyncCallWSReportComment().execute();
						else{
							//Show actMain
							Intent intent = new Intent(context.getApplicationContext(), ActMain.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);
						}
						//Track report action
						GlobalApplicationState globalTrack = (GlobalApplicationState)context.getApplicationContext();
						// The tracking call runs after either branch, so it is recorded even when
						// no report was sent.
						globalTrack.doTracking(context.getApplicationContext().getResources().getString(R.string.track_detail_view_comments), "Kommentar gemeldet", "KommentarID: "+mReportCommentID);
					}
				});
				//Dismiss
				reportCommentDialog.setNegativeButton(context.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						//Do nothing (dismiss)
					}
				});
				AlertDialog dialog = reportCommentDialog.create();
				dialog.show();
				// Each click overwrites the fragment's reference, so the fragment holds only the
				// newest dialog.
				mFrcl.mDialogAA = dialog;
			}
		});

		return convertView;
	}
		
	static class ViewHolder {
		CustomCircledImageView mImageView;
		TextView mCommentTime;
		TextView mCommentTitle;
		TextView mCommentText;
		Button mCommentReport;
	}
	
	/**
     * Reports the comment through the webservice in the background
     */
    private class AsyncCallWSReportComment extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The execute arguments are ignored; the stored ID is turned into a string for the
			// service call.
			return getCreateRecipeCommentReportingContent(""+mReportCommentID);
		}
		
		/**
		 * True shows the success text and false shows the network-problems text, both as a long
		 * toast.
		 */
		@Override
		protected void onPostExecute(Boolean reported) {
			//Notify user whether the report was successful
			Toast.makeText(context, context.getResources().getString(reported ? R.string.report_success : R.string.network_problems),  Toast.LENGTH_LONG).show();
		}
	}
    
    /**
	 * Call webservice to report the comment with CommentID
	 */
	public boolean getCreateRecipeCommentReportingContent(String commentID){
		//Set parameter
		ArrayList<PropertyInfo> parameter = new ArrayList<PropertyInfo>();

		PropertyInfo commentIDInfo = new PropertyInfo();
		commentIDInfo.setName("commentID");
		// The ID is passed as a string while the declared SOAP type is int.
		commentIDInfo.setValue(""+commentID);
		commentIDInfo.setType(int.class);
		parameter.add(commentIDInfo);

		DB dbCredentials = new DB(context);
		// Success means only that callWS returned a non-null result; the content of that result is
		// not examined. Login credentials are loaded from the local database on every call.
		return UtilWS.callWS("CreateRecipeCommentReporting", parameter, false, 0, null, dbCredentials.LoadLoginCredentials()) != null;
	}
}
