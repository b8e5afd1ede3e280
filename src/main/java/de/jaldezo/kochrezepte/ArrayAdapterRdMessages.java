/*
 * Binds locally stored messages to list rows, each showing a headline, a leading image and the
 * first paragraph rendered from HTML. Tapping a row opens the message screen for that message id.
 * Tapping the delete icon asks for confirmation, then marks the message deleted in the DB and
 * refreshes the message list. When the adapter belongs to ActRdMessageList, the open confirmation
 * dialog is handed to that activity so it can close it.
 */
package de.jaldezo.kochrezepte;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArrayAdapterRdMessages extends ArrayAdapter<ClsRdMessage> {
    private final Activity context;
    private final ArrayList<ClsRdMessage> values;
    private AlertDialog mDialog = null;
    private Object mCallingObject = null;

    public ArrayAdapterRdMessages(Object pCallingObject, ArrayList<ClsRdMessage> pValues){
        super((Context) pCallingObject, R.layout.rdmessages_list_fragment, pValues);
        // The calling object must be an Activity, because it is used for its layout inflater and
        // to start activities.
        this.context = (Activity) pCallingObject;
        this.values = pValues;
        this.mCallingObject = pCallingObject;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Inflates and caches views only when no recycled row is supplied; every row then reads
        // its holder from the tag.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.rdmessages_list_fragment, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tv_rdtitle);
            viewHolder.ivImage = (ImageView) rowView.findViewById(R.id.iv_rdimage);
            viewHolder.tvMessage = (TextView) rowView.findViewById(R.id.tv_rdmessage);
            viewHolder.ivDeleteMessage = (ImageView) rowView.findViewById(R.id.iv_delete_message);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int width = display.getWidth();
        int height = display.getHeight();

        holder.tvTitle.setText(values.get(position).GetFirstHeadline());

        holder.ivImage.setTag(values.get(position).GetFirstImageUrl());
        ((GlobalApplicationState)context.getApplicationContext()).getTCImageLoader().display(values.get(position).GetFirstImageUrl(), holder.ivImage, 0, true, true);

        // show image (Picasso refuses an empty path: a message without an image block has none)
        if (values.get(position).GetFirstImageUrl().length() > 0) {
            Picasso.with(context.getApplicationContext()).load(values.get(position).GetFirstImageUrl()).into(holder.ivImage);
        }
        holder.ivImage.setPadding(10, 20, 20, 20);
        holder.ivImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The image height is half the display width at a 4:3 ratio, computed left to right in
        // integers. For 1080 px that is 1080/2 = 540, then 540*3 = 1620, then 1620/4 = 405 px.
        holder.ivImage.getLayoutParams().height = width * 1 / 2 * 3 / 4;

        holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Only the first paragraph of the first text block is shown, with its HTML markup
        // rendered.
        holder.tvMessage.setText(Html.fromHtml(values.get(position).GetFirstParagraphOfFirstTextBlock()));

        // Delete Message
        final int rdMessageID = values.get(position).id;
        holder.ivDeleteMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.delete));
                builder.setMessage(context.getResources().getString(R.string.delete_rdmessage_confirm));

                builder.setPositiveButton(context.getResources().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int which) {
                        // Marks the message deleted by its id, then reloads the list so the row
                        // disappears.
                        new DB(context).UpdateRdMessageDeleted(rdMessageID);
                        UtilRdMessages.refreshRdMessages(context);
                    }
                });

                builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int i) {
                        try {
                            // A failing dismiss is logged to Mint rather than raised.
                            pDialog.dismiss();
                        } catch (Exception msgEx) {
                            Mint.logException(msgEx);
                        }
                    }
                });

                // mDialog holds only the most recently shown confirmation dialog.
                mDialog = builder.create();
                mDialog.show();
                // save dialog to calling object, so it can be destroyed overall
                if (mCallingObject.toString().indexOf("ActRdMessageList") >= 0) {
                    ((ActRdMessageList) mCallingObject).mDialogAA = mDialog;
                }
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(context, ActRdMessage.class);
                mIntent.putExtra("_RdMessageID", rdMessageID);
                // CLEAR_TOP means an existing message screen already in the task is reused, and
                // the activities above it are closed.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mIntent);
            }
        });
        return rowView;
    }

    /**
     * Caches a message row's four child views so recycled rows can be filled without new lookups.
     */
    static class ViewHolder {
        public TextView tvTitle;
        public ImageView ivImage;
        public TextView tvMessage;
        public ImageView ivDeleteMessage;
    }
}
